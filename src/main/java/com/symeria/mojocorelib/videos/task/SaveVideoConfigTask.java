/*
 * Saves the encoding settings of one VideoOutputDto into the encoding_configs table as a
 * MojoAsyncTask, keeping one row per media_row_id. exec first checks with the readable database
 * whether a row for that id exists, then updates it or inserts a new one through the writable
 * database, and returns true unless a call throws.
 */
package com.symeria.mojocorelib.videos.task;

import android.content.ContentValues;
import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.MojoMediaContract;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.videos.VideoOutputDto;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;

public class SaveVideoConfigTask extends MojoAsyncTask<Boolean> {
    private VideoOutputDto outputDto;

    public SaveVideoConfigTask(Context context, VideoOutputDto outputDto, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.outputDto = outputDto;
    }

    @Override
    protected Boolean exec() throws Exception {
        // This map is used only for the existence check; the update matches on the same column
        // through whereArgs.
        ContentValues where = new ContentValues();
        where.put("media_row_id", Long.valueOf(outputDto.mediaId));

        ContentValues cv = MojoMediaContract.EncodingConfig.makeContentValues(outputDto);
        // Repeated saves for the same media id update the existing row instead of adding a second
        // one.
        if (DatabaseUtil.containsData(getReadableDatabase(), "encoding_configs", where)) {
            String[] whereArgs = {outputDto.mediaId + ""};
            getWritableDatabase().update("encoding_configs", cv,
                "media_row_id=?", whereArgs);
        } else {
            getWritableDatabase().insert("encoding_configs", null, cv);
        }
        return true;
    }
}
