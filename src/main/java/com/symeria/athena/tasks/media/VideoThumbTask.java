/*
 * Produces a mini-kind video thumbnail and caches it as a PNG in the external cache's "bitmaps"
 * folder, under a name built from the video path. exec decodes the cached file when it exists, and
 * otherwise creates the thumbnail with ThumbnailUtils and saves it. onPostExecute hides the
 * optional placeholder and fades the thumbnail in.
 */
package com.symeria.athena.tasks.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.symeria.athena.tasks.BaseAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoThumbTask extends BaseAsyncTask<Bitmap> {
    private String videoPath;
    private ImageView thumbView;

    private View placeholderView;

    public VideoThumbTask(Context context, String path, ImageView thumb, View placeholderView) {
        super(context, null);

        this.videoPath = path;
        this.thumbView = thumb;
        this.placeholderView = placeholderView;
    }

    @Override
    protected Bitmap exec() throws Exception {

        File bitmapDir = new File(context.getExternalCacheDir(), "bitmaps");
        // The "THUMB_MINI" prefix keeps these files apart from the "PREVIEW" frames in the same
        // folder; "/sdcard/a.mp4" becomes "THUMB_MINI_sdcard_a.mp4.png".
        String filename = "THUMB_MINI" + videoPath.replace("/", "_") + ".png";
        File file = new File(bitmapDir, filename);

        Bitmap bmp = null;

        // An existing file is used as is; if it cannot be decoded, the result is null rather than
        // a fresh thumbnail.
        if (file.exists()) { //ok let's try to get thumb
            bmp = BitmapFactory.decodeFile(file.getPath());
        } else {
//            ok we need to gen the thumb..
            bmp = ThumbnailUtils.createVideoThumbnail(videoPath,
                    MediaStore.Images.Thumbnails.MINI_KIND);

            // createVideoThumbnail can return null for an unreadable video, and then nothing is
            // cached.
            if (bmp != null) {
                if (bitmapDir.exists() || bitmapDir.mkdirs()) {
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // The in-memory thumbnail is returned directly, not reloaded from disk, so
                        // a failed write still yields an image.
                        bmp.compress(Bitmap.CompressFormat.PNG, 100, out); // bmp is your Bitmap instance
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if (out != null) {
                                out.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return bmp;
    }


    @Override
    protected void onPostExecute(Bitmap bitmap) {
// placeholderView can be null
        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }

        if (bitmap != null) {
            thumbView.setImageBitmap(bitmap);
            thumbView.setVisibility(View.VISIBLE);
            // Alpha is reset to 0 before animating so the view fades in from invisible, even if it
            // was already shown.
            thumbView.setAlpha(0f);
            thumbView.animate()
                    .alpha(1f)
                    .start();
        }
    }
}
