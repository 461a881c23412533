/*
 * Paints a placeholder avatar: a filled circle in a color chosen through PaletteChooser when the
 * view is built, with one white letter centered on it. onDraw fits the oval and the text size to
 * the current width and height on every draw.
 */
package com.symeria.mojodroid.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.symeria.mojodroid.util.PaletteChooser;

public class UserPlaceholderImageView extends ImageView {

    private Paint circlePaint;
    private TextPaint textPaint;

    private RectF bounds;

    public UserPlaceholderImageView(Context context) {
        this(context, null);
    }

    public UserPlaceholderImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPlaceholderImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPaints();

    }

    private void initPaints() {
        // set up the paint
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The value from PaletteChooser.getColorInt() is used as a color resource id and resolved
        // once per view, so each view keeps its color across redraws.
        circlePaint.setColor(getResources().getColor(PaletteChooser.getColorInt()));

        // set up the text
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(0xffffffff);// white
        textPaint.setStrokeWidth(12);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        bounds = new RectF();
        bounds.left = 0;
        bounds.top = 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        bounds.right = getWidth();
        bounds.bottom = getHeight();

        textPaint.setTextSize((float) (getWidth() / 1.4));

        // draw circle
        canvas.drawOval(bounds, circlePaint);

        // ascent is negative, so subtracting the average of descent and ascent from half the
        // height lowers the baseline until the glyph is vertically centered.
        canvas.drawText("F", getWidth()/2, (int) ((getHeight()/2) - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);

    }
}
