/*
 * Turns content uris into local image files. For each uri it reads the display name from the
 * provider, decodes the stream to a bitmap and writes it as a PNG into the images folder under the
 * app's external files directory. Each uri has its own try block, so an error is logged and that
 * uri skipped. The result holds one image MediaDto for each uri whose provider row was read, even
 * if writing the PNG failed.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class FetchDriveMediaTask extends MojoAsyncTask<ArrayList<MojoMediaDto>> {

    private ArrayList<Uri> uris;

    public FetchDriveMediaTask(Context applicationContext, ArrayList<Uri> uris, BaseTaskCallback<ArrayList<MojoMediaDto>> callback) {
        super(applicationContext, callback);
        this.uris = uris;
    }

    @Override
    protected ArrayList<MojoMediaDto> exec() throws Exception {
        ArrayList<MojoMediaDto> mediaList = new ArrayList<>();
        for (Uri uri : uris) {
            try {
                String mimeType = context.getContentResolver().getType(uri);
                Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
                // Only the first provider row is used. When there is none, nothing is added for
                // this uri.
                if (cursor != null && cursor.moveToFirst()) {
                    // These are the standard openable column names. getColumnIndex returns -1 when
                    // a column is absent, reading at -1 throws, and the outer catch then skips the
                    // uri.
                    int displayNameCol = cursor.getColumnIndex("_display_name");
                    int sizeCol = cursor.getColumnIndex("_size");

                    String displayName = cursor.getString(displayNameCol);
                    String size = Long.toString(cursor.getLong(sizeCol));

                    InputStream imageIS;
                    Bitmap bitmap;

                    imageIS = context.getContentResolver().openInputStream(uri);
                    bitmap = BitmapFactory.decodeStream(imageIS);

                    File mediaDir = new File(context.getExternalFilesDir(null), "images");
                    if (!mediaDir.exists()) {
                        if (!mediaDir.mkdirs()) {
                            throw new IOException("Unable to create parent dirs for image file.");
                        } else {
                            LogUtils.d("Created parent dir structure for file.");
                            // The .nomedia file is written only when the folder is first created,
                            // which keeps these images out of media scans.
                            File noMediaFile = new File(mediaDir, ".nomedia");
                            noMediaFile.createNewFile();
                        }
                    }

                    // The provider's display name becomes the file name, so a later uri with the
                    // same name overwrites the earlier file.
                    File imagePath = new File(mediaDir, displayName);
                    // Canonical paths resolve segments such as "..", so a name like ../x.png
                    // resolves outside mediaDir and the uri is rejected. The trailing separator
                    // also rejects a name that resolves to mediaDir itself.
                    if (!imagePath.getCanonicalPath().startsWith(mediaDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name for image file : " + displayName);
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(imagePath);
                        // The quality value 60 has no effect, because Android encodes PNG
                        // losslessly.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
                        // TODO Transcode just to be sure there are no problems with the image, and so we know MIME type
                    } catch (Exception e) {
                        // A failed write is only printed, and the media item below is still added
                        // with this path.
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    MojoMediaDto media = new MojoMediaDto();
                    media.type = "image";
                    media.uri = imagePath.getPath();
                    mediaList.add(media);

                }
                cursor.close();
            } catch (Exception e) {
                LogUtils.w("Error while getting Drive images : " + uri.toString());
            }
        }
        return mediaList;
    }
}
