/*
 * Background task that loads a thumbnail through ImageUtil.loadScaledBitmapAndRotate() in exec().
 * Then onPostExecute() hides the placeholder and shows the thumbnail view with the bitmap.
 */
package com.symeria.athena.tasks.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.utils.ImageUtil;

/**
 * Loads an image file scaled down to thumbSize and turned upright, then shows it.
 */
public class ImageThumbTask extends BaseAsyncTask<Bitmap> {
    private String imagePath;
    private ImageView thumbView;
    private View placeholderView;
    private int thumbSize;
    /**
     * Passed straight to ImageUtil along with the path.
     */
    private boolean throughContentProvider;

    public ImageThumbTask(Context context, String path, ImageView thumb, View placeholderView, int thumbSize, boolean throughContentProvider) {
        super(context, null);

        this.imagePath = path;
        this.thumbView = thumb;
        this.placeholderView = placeholderView;
        this.thumbSize = thumbSize;
        this.throughContentProvider = throughContentProvider;
    }

    @Override
    protected Bitmap exec() throws Exception {
        // thumbSize is given as both the target width and the target height, so a value of 200
        // asks for 200 by 200.
        return ImageUtil.loadScaledBitmapAndRotate(context, imagePath, thumbSize, thumbSize, throughContentProvider);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }

        // The thumb view is made visible only on success, so callers can keep it hidden until a
        // bitmap arrives; on a null result it stays as it was.
        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
            thumbView.setVisibility(View.VISIBLE);
        }
    }
}
