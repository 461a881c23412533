/*
 * Inserts each given Meta for a local post in the current blog, passing -1 as the post id, and
 * then marks the post as needing an update. newTask wraps a single Meta in a list.
 */
package com.symeria.mojocorelib.data.task.meta;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Meta;

import java.util.ArrayList;
import java.util.List;

public class PersistPostMetaTask extends MojoAsyncTask<Boolean> {

    private long postRowId;
    private List<Meta> metas;

    public static PersistPostMetaTask newTask(Context context, long postRowId, Meta meta, BaseTaskCallback<Boolean> callback) {
        List<Meta> metaList = new ArrayList<>();
        metaList.add(meta);
        return new PersistPostMetaTask(context, postRowId, metaList, callback);
    }

    public PersistPostMetaTask(Context context, long postRowId, List<Meta> metas, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.postRowId = postRowId;
        this.metas = metas;
    }

    @Override
    protected Boolean exec() throws Exception {
        // The current blog id is looked up again for every meta in the list.
        for (Meta meta : metas) {
            DatabaseUtil.insertMeta(getWritableDatabase(), WpConfig.getCurrentBlogId(context), -1L, postRowId, meta);
        }
        // Set once after all inserts, and also when the list is empty.
        setUpdatedFlag(postRowId);

        return true;
    }
}
