package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.Context;
import android.database.Cursor;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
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
        // Newest first. Rows inserted by these tasks hold the file's lastModified time in
        // milliseconds.
        Cursor cursor = this.getReadableDatabase().query("media",
                null, null, null, null, null, "date DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                MojoMediaDto media = new MojoMediaDto();
                // With a null projection, columns come back in table order. Reading by position
                // therefore relies on the order id, type, uri, caption, thumbnail, date, size,
                // orig_id, exported.
                media.id = cursor.getLong(0);
                media.type = cursor.getString(1);
                media.uri = cursor.getString(2);
                media.caption = cursor.getString(3);
                media.thumbnail = cursor.getString(4);
                media.date = cursor.getLong(5);
                media.size = cursor.getLong(6);
                media.origId = cursor.getLong(7);
                // exported is stored as an integer. Only 1 reads as true.
                media.exported = cursor.getShort(8) == 1;
                mediaList.add(media);
            }
            cursor.close();
        }
        return mediaList;
    }
}
