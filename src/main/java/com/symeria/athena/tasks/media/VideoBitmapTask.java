/*
 * Loads a preview frame for a video file and caches it as a PNG in a "bitmaps" folder under the
 * app's external cache. exec looks for the cached file first. If it is absent, exec extracts a
 * frame with MediaMetadataRetriever, writes it to the cache and reads it back. onPostExecute hides
 * the optional placeholder and shows any bitmap in the image view.
 */
package com.symeria.athena.tasks.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ImageView;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.utils.ImageUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoBitmapTask extends BaseAsyncTask<Bitmap> {

    private ImageView imageView;
    private String videoPath;
    private View placeholderView;

    public VideoBitmapTask(Context context, ImageView imageView, View placeholderView, String videoPath) {
        super(context, null);

        this.imageView = imageView;
        this.placeholderView = placeholderView;
        this.videoPath = videoPath;
    }

    @Override
    protected Bitmap exec() throws Exception {

        File bitmapDir = new File(context.getExternalCacheDir(), "bitmaps");
        // Each slash becomes an underscore so the whole path fits in one file name, e.g.
        // "/sdcard/a.mp4" gives "PREVIEW_sdcard_a.mp4.png".
        String filename = "PREVIEW" + videoPath.replace("/", "_") + ".png";
        File file = new File(bitmapDir, filename);

        Bitmap bmp = null;

        // A cached file is never regenerated: if decodeFile cannot read it, the result is null and
        // the view keeps its current image.
        if (file.exists()) { //ok let's try to get thumb
            bmp = BitmapFactory.decodeFile(file.getPath());
        } else {
//            ok we need to gen the thumb..
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // setDataSource sits outside the try, so a failure here leaves exec with an exception
            // rather than a null bitmap.
            retriever.setDataSource(videoPath);
            try {
                // A negative time lets the retriever pick a representative frame; extraction
                // errors are swallowed and leave bmp null.
                bmp = retriever.getFrameAtTime(-1);
            } catch (IllegalArgumentException ex) {
            } catch (RuntimeException ex) {
            } finally {
                try {
                    // Release runs in finally so the native retriever is freed whether or not a
                    // frame came back.
                    retriever.release();
                } catch (RuntimeException ex) {
                }
            }

            if (bmp != null) {
                if (bitmapDir.exists() || bitmapDir.mkdirs()){
                    FileOutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // PNG is lossless, so the quality value 60 does not change the output.
                        bmp.compress(Bitmap.CompressFormat.PNG, 60, out); // bmp is your Bitmap instance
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
                    // The returned bitmap is the one read back from the saved path, and this read
                    // runs even if the write above threw. If the folder could not be created, the
                    // extracted frame is returned unchanged.
                    bmp = ImageUtil.loadBitmap(context, file.getPath());
                }

            }
        }
        return bmp;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {

        if (placeholderView != null) {
            placeholderView.setVisibility(View.GONE);
        }

        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

}
