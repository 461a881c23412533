/*
 * Removes each listed media item. It deletes the item's file, deletes its media row by id, resets
 * orig_id to -1 on rows that point at it, and deletes attachment rows whose origin_uri equals its
 * uri. exec returns true once the loop finishes, and deleteSingle wraps one item in a list to
 * follow the same path.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.ContentValues;
import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Delete a MojoMedia object and actual file(s)
 */
public class DeleteMojoMediaTask extends MojoAsyncTask<Boolean> {


    public static DeleteMojoMediaTask deleteSingle(Context applicationContext, MojoMediaDto media, BaseTaskCallback<Boolean> callback) {
        List<MojoMediaDto> list = new ArrayList<MojoMediaDto>();
        list.add(media);
        return new DeleteMojoMediaTask(applicationContext, list, callback);
    }

    private List<MojoMediaDto> mediaList;

    public DeleteMojoMediaTask(Context applicationContext, List<MojoMediaDto> mediaList, BaseTaskCallback<Boolean> callback) {
        super(applicationContext, callback);
        this.mediaList = mediaList;
    }

    @Override
    protected Boolean exec() throws Exception {

        for (MojoMediaDto pendingMedia : mediaList) {
            // Delete actual file

            MediaUtil.deleteFile(pendingMedia.uri);

            // Record in the database
            String selection = "_id=?";
            // The same id argument serves both the row delete and the orig_id update below.
            String[] selectionArgs = {"" + pendingMedia.id};
            this.getWritableDatabase().delete("media", selection, selectionArgs);


            // Set orig_id to -1 for any media derived from this one
            ContentValues values = new ContentValues();
            // Rows derived from this media stay in the table with orig_id -1 rather than being
            // deleted.
            values.put("orig_id", -1);
            this.getWritableDatabase().update("media", values, "orig_id=?", selectionArgs);

            // Attachments are matched by uri rather than id, so the uri must still equal the value
            // stored as origin_uri.
            String[] uriArgs = {pendingMedia.uri};
            this.getWritableDatabase().delete("attachments", "origin_uri=?", uriArgs);

        }

        return true;
    }
}
