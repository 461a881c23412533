/*
 * Saves a single media item as an attachment of a local post and marks that post as needing an
 * update. The author id is read from preferences when the task runs. The attachment is inserted
 * with a post id of -1 and the dto's id as the last argument, and setUpdatedFlag runs only after
 * that insert returns.
 */
package com.symeria.mojocorelib.data.task.media;

import android.content.Context;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

public class PersistPostMediaTask extends MojoAsyncTask<Boolean> {

    private MojoMediaDto mediaDto;
    private long postRowId;

    public PersistPostMediaTask(Context context, long postRowId, MojoMediaDto mediaDto, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.postRowId = postRowId;
        this.mediaDto = mediaDto;
    }

    @Override
    protected Boolean exec() throws Exception {

        long author = WordpressPreferenceHelper.with(context).getWordPressUserId();
        Media media = mediaDto.makeMediaItem();

        DatabaseUtil.insertAttachment(getWritableDatabase(), WpConfig.getCurrentBlogId(context), author, -1L, postRowId, media, mediaDto.id);

        setUpdatedFlag(postRowId);
        return true;
    }
}
