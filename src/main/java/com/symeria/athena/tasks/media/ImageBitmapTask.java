/*
 * Background task that loads an image file through ImageUtil.loadBitmapAndRotate() in exec(). In
 * onPostExecute() it puts the result into the given ImageView and hides the placeholder view
 * either way.
 */
package com.symeria.athena.tasks.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.utils.ImageUtil;

/**
 * Loads an image file at screen size, turned upright, then shows it.
 */
public class ImageBitmapTask extends BaseAsyncTask<Bitmap> {

    private ImageView imageView;
    private String imagePath;
    private View placeholderView;

    public ImageBitmapTask(Context context, ImageView imageView, View placeholderView, String imagePath) {
        super(context, null);

        this.imageView = imageView;
        this.placeholderView = placeholderView;
        this.imagePath = imagePath;
    }

    @Override
    protected Bitmap exec() throws Exception {
        // Uses the context held by the base task; the path is passed on unchanged.
        return ImageUtil.loadBitmapAndRotate(context, imagePath);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // The placeholder goes away even when loading gave no bitmap.
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }

        // A null result leaves the view showing whatever it showed before.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
