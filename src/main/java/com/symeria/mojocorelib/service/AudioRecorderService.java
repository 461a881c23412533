/*
 * Records audio in a started service and keeps a notification updated while it runs. Callers use
 * the static start and stop helpers, which send command codes 100 and 200 through startService;
 * onStartCommand reads them and calls startCapture or stopCapture. While recording, a Timer ticks
 * once a second: it raises elapsedSeconds, refreshes the ongoing notification and sends a local
 * progress broadcast, and a partial wake lock is held. Stopping releases the recorder and the wake
 * lock and turns the notification into a "finished" one with Play and Delete buttons, which
 * AudioRecorderReceiver handles. It then broadcasts the stop event and ends the service.
 */
package com.symeria.mojocorelib.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.symeria.athena.utils.ApiUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.util.Broadcaster;
import com.symeria.mojocorelib.util.Extras;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorderService extends Service implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

    private MediaRecorder mediaRecorder;
    /**
     * Formats an elapsed time in milliseconds as HH:mm:ss. For example, 75 seconds becomes 75000
     * ms, shown as "00:01:15". Hours count from midnight UTC, so 25 hours would show as
     * "01:00:00".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        // Formats a duration, so no time zone offset may be added.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private Timer timer;
    private TimerTask timerTask;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * The progress and the finished notification share this id, so the finished one replaces the
     * ongoing one instead of adding a second.
     */
    private int notifyId = 100;
    private PowerManager.WakeLock wakeLock;
    /**
     * Raised only by the timer task; it starts at 0 for each new service instance.
     */
    private long elapsedSeconds = 0;
    private String outputFile;

    public static void startRecorder(Context context, String outputFile) {
        // Default setup: camcorder microphone, AAC audio in an MPEG-4 container.
        startRecorder(context, MediaRecorder.AudioSource.CAMCORDER, MediaRecorder.AudioEncoder.AAC, MediaRecorder.OutputFormat.MPEG_4, outputFile);
    }

    public static void startRecorder(Context context, int audioSource, int audioEncoder, int format, String outputFile) {

        Intent intent = new Intent(context, AudioRecorderService.class);
        // 100 means start and 200 means stop; these codes and the extra keys must match the switch
        // in onStartCommand.
        intent.putExtra("cfg.command", 100);
        intent.putExtra("cfg.audio_source", audioSource);
        intent.putExtra("cfg.audio_encoder", audioEncoder);
        intent.putExtra("cfg.output_format", format);
        intent.putExtra("cfg.output_file", outputFile);
        context.startService(intent);
    }

    public static void stopRecorder(Context context, boolean interruptRecord) {
        Intent intent = new Intent(context, AudioRecorderService.class);
        intent.putExtra("cfg.command", 200);
        // The key uses a "cg." prefix, unlike the other keys, and must be read back with exactly
        // this spelling.
        intent.putExtra("cg.stop_from_service", interruptRecord);
        context.startService(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Wake lock to prevent phone from sleeping
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is acquired only after
        // recording has started.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());

        // Notification builder
        notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setProgress(0, 0, false)
            .setContentTitle("Recording...")
            .setOngoing(true);

        Intent intent = new Intent(this, AudioRecorderReceiver.class);
        intent.setAction(AudioRecorderReceiver.ACTION_STOP);
        // The Cancel button broadcasts ACTION_STOP to the receiver, which sends the stop command
        // back here.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_cancel, "Cancel", pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents with no extras, including a null intent from a system restart, are ignored. A
        // missing command reads as 0, which matches no case.
        if (intent != null && intent.getExtras() != null)
            switch (intent.getExtras().getInt("cfg.command")) {
                case 100:
                    startCapture(
                        intent.getExtras().getInt("cfg.audio_source"),
                        intent.getExtras().getInt("cfg.audio_encoder"),
                        intent.getExtras().getInt("cfg.output_format"),
                        intent.getExtras().getString("cfg.output_file")
                    );
                    break;
                case 200:
                    stopCapture(intent.getExtras().getBoolean("cg.stop_from_service"));
                    break;
            }

        return super.onStartCommand(intent, flags, startId);
    }

    private void startCapture(int audioSource, int audioEncoder, int audioOutputFormat, String outputFile) {
        // A second start while recording only logs; its settings and file are ignored and the
        // current recording goes on.
        if (mediaRecorder != null)
            LogUtils.v("Recorder is not null; is recording already running?");
        else {
            LogUtils.v("Starting AudioRecorder...");

            // Setup media recorder
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: source, then output format, then encoder, then
            // file, then prepare and start.
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(audioOutputFormat);
            mediaRecorder.setAudioEncoder(audioEncoder);
            mediaRecorder.setOutputFile(outputFile);

            // Set the output file globally
            this.outputFile = outputFile;

            // Set listeners
            mediaRecorder.setOnErrorListener(this);
            mediaRecorder.setOnInfoListener(this);

            // Prepare the recorder
            try {
                // If prepare fails, the recorder is released and set to null so a later start can
                // try again, and the partly created file is deleted.
                mediaRecorder.prepare();
            } catch (IOException e) {
                LogUtils.e("Unable to prepare AudioRecorder", e);
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                MediaUtil.deleteFile(this.outputFile);
                return;
            }

            // Start the recorder
            try {
                // start() runs before startTimer, so the timer never starts if the recorder fails
                // to start.
                mediaRecorder.start();
                startTimer();
            } catch (Exception e) {
                LogUtils.e("Unknown error while trying to start recording", e);
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                MediaUtil.deleteFile(this.outputFile);
                return;
            }

            // Acquire the wake lock
            wakeLock.acquire();

            // Update notification display
            updateProgressNotification();
        }
    }

    /**
     * Also runs when nothing is recording, for example after a failed prepare. The stop broadcast,
     * wake lock release and stopSelf still happen, but the finished notification is shown only if
     * a recorder existed.
     */
    private void stopCapture(boolean serviceStop) {
        LogUtils.v("Stopping AudioRecorder...");

        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop throws when no audio has been captured yet, e.g. a Cancel right after start
                LogUtils.e("Recorder stopped before capturing any audio", e);
            }
            // The recorder is released whether or not stop threw, so the microphone is freed
            // either way.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;

            // Stop timer
            stopTimer();

            // Show finished notification
            showFinishedNotification();
        }

        // Broadcast stop event
        Broadcaster.broadcastAction(getApplicationContext(), Extras.ACTION_AUDIO_RECORDER_STOP);

        // Release lock
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();

        // Destroy service
        stopSelf();
    }

    private void startTimer() {
        // Setup timer
        timer = new Timer();
        // The task runs on the Timer's own thread, so elapsedSeconds and the builder are also
        // changed off the main thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                elapsedSeconds++;
                // Update progress
                updateProgressNotification();
                // broadcast progress
                broadcastProgress();
            }
        };

        // The first tick comes after one second, then one per second at a fixed rate, so a delayed
        // tick is caught up rather than dropped.
        timer.scheduleAtFixedRate(timerTask, 1000, 1000);
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timerTask.cancel();
            timer = null;
            timerTask = null;
        }
    }

    private void updateProgressNotification() {
        notificationBuilder.setContentText(timeFormat.format(elapsedSeconds * 1000));
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    private void showFinishedNotification() {
        notificationBuilder.setContentTitle("Recording finished");
        notificationBuilder.setContentText("Length : " + timeFormat.format(elapsedSeconds * 1000));
        // Removes the Cancel button, so the finished notification offers only Play and Delete.
        notificationBuilder.mActions.clear();
        notificationBuilder.setOngoing(false);

        // Get URI suitable for all API levels
        Uri fileUri;
        if (ApiUtil.supportsNougat())
            fileUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".provider", new File(outputFile));
        else
            fileUri = Uri.parse("file://" + outputFile);

        // Play action
        Intent playIntent = new Intent(Intent.ACTION_VIEW);
        playIntent.setDataAndType(fileUri, "audio/*");
        // Lets the player app that opens the content URI read the file.
        playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The icon is set only from Lollipop on; older versions get 0, meaning no icon.
        if (ApiUtil.supportsLollipop()) {
            notificationBuilder.addAction(R.drawable.ic_play_arrow_black_24dp, "Play", pendingIntent);
        } else {
            notificationBuilder.addAction(0, "Play", pendingIntent);
        }

        // Delete action
        Intent intent = new Intent(this, AudioRecorderReceiver.class);
        intent.setAction(AudioRecorderReceiver.ACTION_DELETE);
        intent.putExtra(AudioRecorderReceiver.EXTRA_FILE_PATH, outputFile);
        intent.putExtra(AudioRecorderReceiver.EXTRA_NOTIFY_ID, notifyId);
        // This uses the same request code 0 as Cancel but a different action, so the two
        // PendingIntents stay separate. FLAG_UPDATE_CURRENT replaces the extras with the current
        // path and id.
        PendingIntent pendingDeleteIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.addAction(R.drawable.ic_cancel, "Delete", pendingDeleteIntent);

        // Update UI
        notificationManager.notify(notifyId, notificationBuilder.build());
    }

    private void broadcastProgress() {
        Intent intent = new Intent(Extras.ACTION_AUDIO_RECORDER_PROGRESS);
        // Progress is sent in whole seconds as a long. The local broadcast reaches only receivers
        // in this app's process.
        intent.putExtra(Extras.EXTRA_AUDIO_PROGRESS, elapsedSeconds);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onError(MediaRecorder mr, int what, int extra) {

    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {

    }
}
