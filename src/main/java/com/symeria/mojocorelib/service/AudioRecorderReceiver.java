/*
 * Handles the buttons on the recording notification that AudioRecorderService posts. A stop
 * broadcast is passed on to the service as a stop command. A delete broadcast removes the recorded
 * file and announces the deletion through Broadcaster. It then cancels the notification whose id
 * the intent carries. Any other action is ignored.
 */
package com.symeria.mojocorelib.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.symeria.athena.utils.MediaUtil;
import com.symeria.mojocorelib.util.Broadcaster;
import com.symeria.mojocorelib.util.Extras;

public class AudioRecorderReceiver extends BroadcastReceiver {

    /**
     * These action and extra keys must match the ones the service puts into its PendingIntents, or
     * the buttons do nothing.
     */
    public static final String ACTION_STOP = "action.stop";
    public static final String ACTION_DELETE = "action.delete";
    public static final String EXTRA_FILE_PATH = "extra.filepath";
    public static final String EXTRA_NOTIFY_ID = "extra.notify_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(ACTION_STOP))
            AudioRecorderService.stopRecorder(context, true);
        else if (action.equals(ACTION_DELETE)) {
            // Delete the file
            MediaUtil.deleteFile(intent.getStringExtra(EXTRA_FILE_PATH));

            // Notify the caller of audio recorder delete
            Broadcaster.broadcastAction(context, Extras.ACTION_AUDIO_RECORDER_DELETE);

            // Delete the notification
            int notifyId = intent.getIntExtra(EXTRA_NOTIFY_ID, -1);
            if (notifyId != -1) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(notifyId);
            }
        }
    }
}
