/*
 * Picasso image transformation: square images pass through untouched, and others are replaced by a
 * new cropped bitmap.
 */
package com.symeria.mojocorelib.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.squareup.picasso.Transformation;

// Crops non-square bitmaps from the top-left corner to a 2:1 aspect ratio.
public class CropTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int targetWidth = 0;
        int targetHeight = 0;

        if (source.getWidth() != source.getHeight()) {
            float aspectRatio = (float) source.getWidth() / source.getHeight();
            // A source wider than 2:1 keeps its full height and is trimmed in width; otherwise it
            // keeps its full width and is trimmed in height. For example, 1000x300 becomes 600x300
            // and 400x300 becomes 400x200.
            if (aspectRatio > 2.0f) {
                targetHeight = source.getHeight();
            } else {
                targetWidth = source.getWidth();
            }

            if (targetWidth != 0) {
                targetHeight = (int) (targetWidth / 2.0f);
            } else if (targetHeight != 0) {
                targetWidth = (int) (targetHeight * 2.0f);
            }

            Rect r = new Rect(0, 0, targetWidth, targetHeight);

            Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            // Using the same rectangle as source and destination copies that region without
            // scaling.
            canvas.drawBitmap(source, r, r, null);

            // Picasso requires a transformation that returns a new bitmap to recycle the source.
            source.recycle();
            return output;
        }
        return source;
    }

    @Override
    public String key() {
        // Constant cache key that Picasso uses to tell this transformation's cached results apart
        // from others.
        return "CropTransformation";
    }
}
