/*
 * Draws a row of dots, one per ViewPager page, with the selected page's dot in the full primary
 * color and the others in a translucent version of it. attachViewPager registers the view as the
 * pager's page-change listener and reads the page count and current item. onMeasure then sizes the
 * view from that count and computes each dot's center, and onDraw paints circles at those centers.
 * Because dotCenters is allocated in attachViewPager and filled in onMeasure, the attach call has
 * to come before a measure pass for the dots to be placed.
 */
package com.symeria.mojodroid.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.symeria.athena.utils.LogUtils;
import com.symeria.mojodroid.R;

/**
 * Draws one dot per page of a {@link ViewPager}, highlighting the selected page.
 * The dots do not follow scrolling.
 */
public class PageChangeIndicatorView extends View implements ViewPager.OnPageChangeListener {

    private int dotSize;
    private int dotSpacing;
    private int inactiveColor;
    private int activeColor;
    private Paint inactivePaint;
    private Paint activePaint;

    private int pageCount;
    private int currentPage;

    private float dotCenters[];
    private float centerY;

    private RectF bounds;

    public PageChangeIndicatorView(Context context) {
        super(context);
        init();
    }

    public PageChangeIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageChangeIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        float density = getResources().getDisplayMetrics().density;
        // Sizes are given in dp, converted to pixels and truncated: at density 2.0 a dot is 28 px
        // wide and the gaps are 24 px.
        dotSize = (int) ((14 * density));
        dotSpacing = (int) ((12  * density));
        activeColor = getResources().getColor(R.color.colorPrimary);
        // Alpha 100 out of 255 keeps the primary hue at roughly 39% opacity for the unselected
        // dots.
        inactiveColor = ColorUtils.setAlphaComponent(activeColor, 100); // semi-transparent primary

        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint.setColor(inactiveColor);
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        activePaint.setColor(activeColor);

        bounds = new RectF();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        setPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // the dots are centered within the measured view, inside its padding

        final int desiredWidth = getDesiredWidth();
        final int desiredHeight = getDesiredHeight();

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        int computedHeight = desiredHeight;
        int computedWidth = desiredWidth;

        // Measure Width
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // Must be the given size
            computedWidth = widthSpecSize;
        } else if (widthSpecMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            computedWidth = Math.min(desiredWidth, widthSpecSize);
        }

        // Measure Height
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            // Must be the given size
            computedHeight = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            computedHeight = Math.min(desiredHeight, heightSpecSize);
        }

        // Centers the dot row between the paddings. With 3 pages at density 2.0 the row needs 28*3
        // + 24*2 = 132 px, so in a 200 px wide view with no padding the offset is (200 - 132) / 2
        // = 34.
        int horizontalOffset = (computedWidth - getPaddingLeft() - getPaddingRight() - getRequiredWidth()) / 2;

        int horizontalStartX = getPaddingLeft() + horizontalOffset;
        int verticalStartY = getPaddingTop();

        for (int i = 0; i < pageCount; i++) {
            // Each center is half a dot in from the row's start plus one dot-and-gap step per
            // index; continuing the example, the centers fall at 48, 100 and 152.
            dotCenters[i] = horizontalStartX + dotSize / 2 + ((dotSize + dotSpacing) * i);
        }
        // Dots sit at the top of the padded area rather than being centered vertically, so any
        // extra height goes below them.
        centerY = verticalStartY + dotSize/2;

        bounds.left = 0;
        bounds.top = 0;
        bounds.right = widthSpecSize;
        bounds.bottom = heightSpecSize;

        // resolveSizeAndState applies the spec again to the size already limited above, so it
        // yields the same width and height computed here.
        setMeasuredDimension(
                resolveSizeAndState(computedWidth, widthMeasureSpec, 0),
                resolveSizeAndState(computedHeight, heightMeasureSpec, 0)
        );

    }

    @Override
    protected void onDraw(Canvas canvas) {

        for (int i = 0; i < pageCount; i++) {
            if (currentPage == i) {
                canvas.drawCircle(dotCenters[i], centerY, dotSize / 2, activePaint);
            } else {
                canvas.drawCircle(dotCenters[i], centerY, dotSize / 2, inactivePaint);
            }
        }

    }

    /**
     * Attaches a {@link ViewPager} to the indicator such that the pager can be properly
     * registered as an {@link OnPageChangeListener}.
     */
    public void attachViewPager(final ViewPager pager) {
        if ((pager != null) && (pager.getAdapter() != null)) {
            pager.addOnPageChangeListener(this);
            pageCount = pager.getAdapter().getCount();
            currentPage = pager.getCurrentItem();
            dotCenters = new float[pageCount];
            setPage(currentPage);
        } else {
            LogUtils.w("Setup ViewPager and Adapter first!");
        }
    }

    private void setPage(int page) {
        // Redraws only when the page actually changes, so repeated onPageSelected calls for the
        // same page cost nothing.
        if (page != currentPage) {
            currentPage = page;
            invalidate();
        }
    }

    private int getDesiredHeight() {
        return getPaddingTop() + getRequiredHeight() + getPaddingBottom();
    }

    private int getDesiredWidth() {
        return getPaddingLeft() + getRequiredWidth() + getPaddingRight();
    }

    private int getRequiredWidth() {
        // n dots need n-1 gaps between them; for example, 3 dots take 3 dot widths and 2 gaps.
        return (dotSize * pageCount) + (dotSpacing * (pageCount - 1));
    }

    private int getRequiredHeight() {
        return dotSize;// a dot is as tall as it is wide
    }

}
