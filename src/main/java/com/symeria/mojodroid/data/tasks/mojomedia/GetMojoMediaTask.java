/*
 * Reads every row of the media table, newest date first, into a list of MediaDto objects. It
 * returns an empty list when there are no rows or the query yields no cursor.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.MojoMediaContract;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetch all MojoMedia from the database
 */
public class GetMojoMediaTask extends MojoAsyncTask<List<MojoMediaDto>> {


    public GetMojoMediaTask(Context applicationContext, BaseTaskCallback<List<MojoMediaDto>> callback) {
        super(applicationContext, callback);
    }

    @Override
    protected List<MojoMediaDto> exec() throws Exception {
        List<MojoMediaDto> mediaList = new ArrayList<MojoMediaDto>();
        Cursor cursor = this.getReadableDatabase().query("media",
                null, null, null, null, null, "date DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MojoMediaDto media = new MojoMediaDto();
                // Column 0 is read as the id, which holds only while the id is the table's first
                // column.
                media.id = cursor.getLong(0);
                media.type = cursor.getString(MojoMediaContract.MojoMedia.IDX_TYPE);
                media.uri = cursor.getString(MojoMediaContract.MojoMedia.IDX_URI);
                media.caption = cursor.getString(MojoMediaContract.MojoMedia.IDX_CAPTION);
                media.thumbnail = cursor.getString(MojoMediaContract.MojoMedia.IDX_THUMBNAIL);
                media.date = cursor.getLong(MojoMediaContract.MojoMedia.IDX_DATE);
                media.size = cursor.getLong(MojoMediaContract.MojoMedia.IDX_SIZE);
                media.origId = cursor.getLong(MojoMediaContract.MojoMedia.IDX_ORIG_ID);
                // exported is stored as a number, and only the value 1 reads as true; any other
                // value reads as false.
                media.exported = cursor.getShort(MojoMediaContract.MojoMedia.IDX_EXPORTED) == 1;
                mediaList.add(media);
            }
            cursor.close();
        }
        return mediaList;
    }
}
