/*
 * Draws a track with two draggable thumbs marking a start and an end position as percentages from
 * 0 to 100. onMeasure lays out trackRect, and onDraw and onTouchEvent both turn a percentage into
 * an x pixel as left + width * pos / 100, while drags turn x back into a percentage. A down event
 * picks the thumb under the finger or else the nearer one, move events update that thumb and
 * report its value to the RangeSelectionListener, and an up event ends the drag.
 */
package com.symeria.mojocorelib.videos.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.IntRange;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.symeria.mojocorelib.R;

public class RangeSeekBar extends View {
    private Paint backgroundPaint, selectionPaint;
    private Rect trackRect;
    /**
     * Which thumb the current gesture moves; set on ACTION_DOWN and cleared on ACTION_UP.
     */
    private boolean draggingStart = false, draggingEnd = false;
    /**
     * Positions are percentages of the track width; touchSlop enlarges the thumb hit box.
     */
    private int startPosition, endPosition, touchSlop;

    private RangeSelectionListener selectionListener;

    public interface RangeSelectionListener {
        void onStartPositionChanged(int position);
        void onEndPositionChanged(int position);
    }

    public RangeSeekBar(Context context) {
        this(context, null);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

     public void setRangeSelectionListener(RangeSelectionListener listener) {
        selectionListener = listener;
    }

    private void init() {
        setFocusable(true);
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(Color.GRAY);
        int primaryColor = getResources().getColor(R.color.colorPrimary);
        selectionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        selectionPaint.setColor(primaryColor);
        startPosition = 0;
        endPosition = 100;
        trackRect = new Rect();
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public void setThumbPositions(@IntRange(from = 0, to = 100) int left, @IntRange(from = 0, to = 100) int right) {
        startPosition = left;
        endPosition = right;
        invalidate();
    }


    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRect(trackRect, backgroundPaint);

        // Example: track from 20 to 520 (width 500) and startPosition 30 give 500 * 30 / 100 + 20
        // = 170.
        int startX = ( (trackRect.width() * startPosition) / 100) + trackRect.left;
        // Half of trackRect.bottom is the vertical middle of the area from 0 to the track's
        // bottom; with a 50 px height it is 25.
        int startY = trackRect.bottom / 2;
        canvas.drawRect(startX, 0, startX + 10, trackRect.bottom, selectionPaint);
        canvas.drawCircle(startX + 5, startY, 25, selectionPaint);

        int endX = ( (trackRect.width() * endPosition) / 100) + trackRect.left;
        int endY = trackRect.bottom / 2;
        // The end bar reaches left from endX, so both bars sit inside the selected span.
        canvas.drawRect(endX, 0, endX - 10, trackRect.bottom, selectionPaint);
        canvas.drawCircle(endX - 5, endY, 25, selectionPaint);

        // A strip along the top edge and a fill over the track join the two thumbs.
        canvas.drawRect(startX, 0, endX, 10, selectionPaint);
        canvas.drawRect(startX, trackRect.top, endX, trackRect.bottom, selectionPaint);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = 0;
        // Width starts at 0 and height at 50, so only EXACTLY specs replace them before padding is
        // added.
        int measuredHeight = 50;

        {
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            if (widthMode == MeasureSpec.EXACTLY) {
                measuredWidth = widthSize;
            } else if (widthMode == MeasureSpec.AT_MOST) {
                measuredWidth = Math.min(measuredWidth, widthSize);
            }
            if (heightMode == MeasureSpec.EXACTLY) {
                measuredHeight = heightSize;
            } else if (heightMode == MeasureSpec.AT_MOST) {
                measuredHeight = Math.min(measuredHeight, heightSize);
            }
        }

        measuredHeight += getPaddingTop() + getPaddingBottom();
        measuredWidth += getPaddingLeft() + getPaddingRight();

        trackRect.left = getPaddingLeft();
        // The track right edge comes from the spec size whatever the mode, so it follows the width
        // the parent offers.
        trackRect.right = MeasureSpec.getSize(widthMeasureSpec) - getPaddingRight();
        // The track is the bottom 10 px of the measured height including padding; for height 50
        // and no padding it spans 40 to 50.
        trackRect.top = measuredHeight - 10;
        trackRect.bottom = trackRect.top + 10;


        setMeasuredDimension(resolveSizeAndState(measuredWidth, widthMeasureSpec, 0),
            resolveSizeAndState(measuredHeight, heightMeasureSpec, 0));
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Same mapping as onDraw, so hit tests line up with the drawn thumbs.
        int absLeft = ( (trackRect.width() * startPosition) / 100) + trackRect.left; // 100 is max
        int absRight = ( (trackRect.width() * endPosition) / 100) + trackRect.left; // 100 is max
        // Hit tests centre on the middle row of the 10 px track.
        int midY = trackRect.top + 5;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (isInsideThumb(absLeft, midY, x, y)) {
                    draggingStart = true;
                }
                else if (isInsideThumb(absRight, midY, x, y)) {
                    draggingEnd = true;
                }
                // A touch off both thumbs grabs the nearer one; on equal distance the end thumb
                // wins.
                if (!draggingStart && !draggingEnd) {
                    if (Math.abs(x - absLeft) < Math.abs(x - absRight)) {
                        draggingStart = true;
                    }
                    else {
                        draggingEnd = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                draggingStart = false;
                draggingEnd = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggingStart || draggingEnd) {
                    // Inverse of the draw mapping with integer truncation: x 170 on a track from
                    // 20 with width 500 gives 150 * 100 / 500 = 30; a finger left of the track
                    // gives a negative value that the range check drops.
                    int newPos = ((x - trackRect.left) * 100) / trackRect.width();
                    if (newPos >= 0 && newPos <= 100) {
                        if (draggingStart) {
                            // Start stays more than 5 points below end; with end at 60 the largest
                            // accepted start is 54.
                            if (newPos + 5 < endPosition) {
                                startPosition = newPos;
                            }
                        }
                        else if (draggingEnd) {
                            if (newPos - 5 > startPosition) {
                                endPosition = newPos;
                            }
                        }
                    }
                    // The listener is called on every move while dragging, even when the new
                    // position was rejected and the value is unchanged.
                    if (selectionListener != null) {
                        if (draggingStart) {
                            selectionListener.onStartPositionChanged(startPosition);
                        }
                        else if (draggingEnd) {
                            selectionListener.onEndPositionChanged(endPosition);
                        }
                    }
                }

        }
        // Returning true claims the gesture so the view keeps receiving its move and up events.
        invalidate();
        return true;
    }

    /**
     * The hit area is a square of half-side 25 plus touchSlop around the thumb centre, not a
     * circle.
     */
    private boolean isInsideThumb(int circleCenterX, int circleCenterY, int x, int y) {
        int radius = 25 + touchSlop;
        Rect rect = new Rect(circleCenterX - radius,
            circleCenterY - radius, circleCenterX + radius, circleCenterY + radius);
        return rect.contains(x, y);
    }


}
