/*
 * Sends in-process broadcasts through LocalBroadcastManager to tell other components about
 * uploads, media migration, chat messages and filter choices. Each method pairs an action from
 * Extras with extras stored under Extras keys. Receivers must register for the same action strings
 * and read the same keys.
 */
package com.symeria.mojocorelib.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class Broadcaster {

    public static void broadcastAction(Context context, String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Carries the post id as a long under EXTRA_POST_ID and the status text under EXTRA_MESSAGE.
     */
    public static void broadcastPostUploadStatus(Context context, long articleId, String status) {
        Intent intent = new Intent(Extras.ACTION_POST_UPLOAD_STATUS);
        intent.putExtra(Extras.EXTRA_POST_ID, articleId);
        intent.putExtra(Extras.EXTRA_MESSAGE, status);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Only the post id is sent, so receivers learn which post finished but get no status text.
     */
    public static void broadcastPostUploadFinished(Context context, long articleId) {
        Intent intent = new Intent(Extras.ACTION_POST_UPLOAD_FINISHED);
        intent.putExtra(Extras.EXTRA_POST_ID, articleId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastMojoMediaMigrate(Context context) {
        Intent intent = new Intent(Extras.ACTION_MOJO_MEDIA_MIGRATE);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastMojoChatMessage(Context context) {
        Intent intent = new Intent(Extras.ACTION_MOJO_CHAT_RECEIVED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The chosen filter travels as an int under EXTRA_FILTER_POSTS.
     */
    public static void broadcastPostFilterSelected(Context context, int filterPosts) {
        Intent intent = new Intent(Extras.ACTION_POST_FILTER_SELECTED);
        intent.putExtra(Extras.EXTRA_FILTER_POSTS, filterPosts);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
