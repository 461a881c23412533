package com.symeria.mojodroid.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Implements a simple {@link android.widget.ImageView} which draws the top-left part of its bitmap
 * that matches the view's aspect ratio, scaled to fill the view.
 */
public class CroppedImageView extends AppCompatImageView {

    private Rect srcRect;
    private Rect dstRect;

    public CroppedImageView(Context context) {
        super(context);
        initRects();
    }

    public CroppedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects();
    }

    public CroppedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initRects();
    }

    private void initRects() {
        srcRect = new Rect();
        dstRect = new Rect();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable drawable = getDrawable();
        if (drawable == null) {
            return; // no image set
        }
        if (getWidth() == 0 || getHeight() == 0) {
            return; // nothing to draw (empty bounds)
        }

        // Only BitmapDrawable images are supported. Any other drawable type fails this cast.
        Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        if (b == null) {
            return; // no bitmap to draw
        }

        float viewRatio = (float) getWidth() / (float) getHeight();

        // destination rectangle (inside imageview's content area)
        dstRect.left = 0;
        dstRect.top = 0;
        dstRect.right = getWidth();
        dstRect.bottom = getHeight();

        int width = 0, height = 0;

        // Example with a 200x100 view (ratio 2.0): a 1000x400 bitmap (2.5) keeps its full height
        // 400 and gets width 800. A 600x600 bitmap (1.0) keeps its width 600 and gets height 300.
        if ((float) b.getWidth() / (float) b.getHeight() > viewRatio) {
            // crop width
            height = b.getHeight();
        } else {
            // crop height
            width = b.getWidth();
        }

        // derive the other side from the view's aspect ratio
        if (width != 0) {
            height = (int) (width / viewRatio);
        } else if (height != 0) {
            width = (int) (height * viewRatio);
        }

        // source rectangle (inside bitmap's content area)
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.right = width;
        srcRect.bottom = height;

        // A new width x height bitmap is allocated on every draw.
        final Bitmap croppedBitmap = drawToBitmap(b, width, height, srcRect);

        // The whole copied region is scaled into the view's full bounds.
        canvas.drawBitmap(croppedBitmap, srcRect, dstRect, null);
    }

    /**
     * Copies the top-left w x h area of b, unscaled, into a new ARGB_8888 bitmap. srcRect must fit
     * within w x h.
     */
    private static Bitmap drawToBitmap(Bitmap b, int w, int h, Rect srcRect) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(b, srcRect, srcRect, null);
        return bitmap;
    }
}
