/*
 * Fills a media record's date and size from the file at its uri, asks the media scanner to index
 * the file when the record is marked exported, and inserts it as a row in the media table. exec
 * returns the same object with its new row id set, or null when the insert fails.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.MojoMediaContract;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.io.File;

/**
 * Add a MojoMedia object to the database
 */
public class AddMojoMediaTask extends MojoAsyncTask<MojoMediaDto> {


    MojoMediaDto media;

    public AddMojoMediaTask(Context applicationContext, MojoMediaDto media, BaseTaskCallback<MojoMediaDto> callback) {
        super(applicationContext, callback);
        this.media = media;
    }

    @Override
    protected MojoMediaDto exec() throws Exception {
        MojoMediaDto returnMedia = null;
        // Exported files are scanned so MediaStore gets updated
        try {
            // File.lastModified and length return 0 for a missing file rather than throwing, so
            // the row can end up with a zero date and size. Any other failure here is only logged
            // and the insert still runs.
            File mediaFile = new File(this.media.uri);
            media.date = mediaFile.lastModified();
            media.size = mediaFile.length();
            if (media.exported) {
                MediaScannerConnection.scanFile(this.context, new String[]{mediaFile.getPath()}, null, null);
            }
        } catch (Exception e) {
            LogUtils.w("Unable to read file for new media!", e);
        }
        ContentValues values = MojoMediaContract.MojoMedia.makeContentValues(media);
        long rowId = this.getWritableDatabase().insert("media", null, values);
        // SQLiteDatabase.insert returns -1 on error, and that is the only case in which the task
        // hands back null.
        if (rowId != -1) {
            media.id = rowId;
            returnMedia = media;
        }
        return returnMedia;
    }
}
