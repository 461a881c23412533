/*
 * Deletes meta rows of a local post by key, running one delete statement per key. newTask wraps a
 * single key in a list. An empty key list deletes nothing, and the task still returns true.
 */
package com.symeria.mojocorelib.data.task.meta;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DeletePostMetaTask extends MojoAsyncTask<Boolean> {

    private long postRowId;
    private List<String> metaKeys;

    public static DeletePostMetaTask newTask(Context context, long postRowId, String metaKey, BaseTaskCallback<Boolean> callback) {
        List<String> keyList = new ArrayList<>();
        keyList.add(metaKey);
        return new DeletePostMetaTask(context, postRowId, keyList, callback);
    }

    public DeletePostMetaTask(Context context, long postRowId, List<String> metaKeys, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.postRowId = postRowId;
        this.metaKeys = metaKeys;
    }

    @Override
    protected Boolean exec() throws Exception {

        String[] args = new String[2];
        // The post row id stays fixed in args[0], while args[1] is overwritten with each key
        // before its delete runs.
        args[0] = "" + postRowId;

        for (String key : metaKeys) {
            args[1] = key;
            getWritableDatabase().delete("metas", "post_row_id=? AND meta_key=?", args);
        }

        return true;
    }
}
