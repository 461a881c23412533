/*
 * Reads each picked image uri through the content resolver, decodes it to a bitmap and writes it
 * as a PNG to a new file named by MediaUtil.getImageFilename. It returns one image MediaDto for
 * each success. Each uri is handled in its own try block, so a failure is logged and skipped while
 * the rest continue. No database rows are written, and the returned items carry only uri and type.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DownloadGooglePhotoTask extends MojoAsyncTask<List<MojoMediaDto>> {

    private List<Uri> pickerImages;

    public DownloadGooglePhotoTask(Context applicationContext, List<Uri> pickerImages, BaseTaskCallback<List<MojoMediaDto>> callback) {
        super(applicationContext, callback);
        this.pickerImages = pickerImages;
    }

    @Override
    protected List<MojoMediaDto> exec() throws Exception {
        List<MojoMediaDto> mediaList = new ArrayList<>();
        for (Uri imageUri : pickerImages) {
            try {
                InputStream imageIS;
                imageIS = context.getContentResolver().openInputStream(imageUri);
                // decodeStream returns null for data it cannot decode. The compress call then
                // throws, and the catch skips this uri.
                Bitmap bitmap = BitmapFactory.decodeStream(imageIS);

                final File imageOutputPath = MediaUtil.getImageFilename(context, false);
                FileOutputStream fos = new FileOutputStream(imageOutputPath);

                // PNG is lossless, so the encoder ignores the quality value of 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                if (imageIS != null) {
                    imageIS.close();
                }
                MojoMediaDto media = new MojoMediaDto();
                media.uri = imageOutputPath.getPath();
                media.type = "image";
                mediaList.add(media);
            } catch (Exception e) {
                LogUtils.w("Unable to download uri : " + imageUri, e);
            }

        }
        return mediaList;
    }
}
