/*
 * Records an audio clip to a file, plays it back with a seek bar, and saves it with a caption as a
 * media item for an article. Recording runs in AudioRecorderService, which reports elapsed seconds
 * and the end of recording through local broadcasts; the stop broadcast is what prepares the
 * MediaPlayer. The flags recording, recorded and playing decide what a tap on the record view
 * does: first record and stop, afterwards play and pause. onStart registers the broadcast receiver
 * and onStop unregisters it and releases the player and timer.
 */
package com.symeria.mojocorelib.ui.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.media.PersistPostMediaTask;
import com.symeria.mojocorelib.service.AudioRecorderService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorderDialogFragment extends DialogFragment implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {

    private TextView stateText;
    private TextView lengthText;
    private ImageView icon;
    private SeekBar seekBar;
    private View recordView;
    private TextInputEditText descriptionInput;
    private Button cancelButton;

    /**
     * -1 means no article; any other value swaps the OK button for the Add button, and either way
     * it is handed to PersistPostMediaTask.
     */
    private long articleId = -1;

    private boolean recording = false;
    /**
     * Set once by stopRecording and never cleared, so after one recording the record view only
     * controls playback.
     */
    private boolean recorded = false;
    private boolean playing = false;

    /**
     * Stays null if MediaUtil throws, since the catch only prints the trace.
     */
    private String filePath;

    private MediaPlayer player;
    private Timer timer;
    /**
     * Playback position in milliseconds, advanced by the timer rather than read from the player; a
     * user seek overwrites it.
     */
    private int position = 0;
    /**
     * Extra milliseconds added to each one-second tick so the position reaches the exact duration.
     */
    private int progressStep = 0;
    protected AudioRecorderListener listener;
    private BroadcastReceiver receiver;

    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

    static {
        // Formats a duration, so no time zone offset may be added.
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Uses -1, so the dialog shows the OK button.
     */
    public static AudioRecorderDialogFragment newDialog() {
        return newDialog(-1);
    }

    public static AudioRecorderDialogFragment newDialog(long articleId) {
        AudioRecorderDialogFragment dialogFragment = new AudioRecorderDialogFragment();
        Bundle args = new Bundle();
        // Read back in onViewCreated with -1 as the default.
        args.putLong("com.symeria.mojocorelib.extra.article_id", articleId);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_audio_recorder, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Record audio");
        // Together with the swallowed back press, this leaves the Cancel button and a successful
        // save as the only ways to close the dialog.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        if (getArguments() != null) {
            articleId = getArguments().getLong("com.symeria.mojocorelib.extra.article_id", -1);
        }

        stateText = (TextView) view.findViewById(R.id.tv_audio_record_state);
        lengthText = (TextView) view.findViewById(R.id.tv_audio_record_length);
        seekBar = (SeekBar) view.findViewById(R.id.seekbar_audio_record);
        seekBar.setOnSeekBarChangeListener(this);

        try {
            filePath = MediaUtil.getAudioFilename(getActivity()).getPath();
        } catch (IOException e) {
            e.printStackTrace();
        }

        recordView = view.findViewById(R.id.v_audio_record);
        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When playing, pausePlayback and startPlayback set playing themselves, so the
                // selected state is copied after the call.
                if (recorded) {
                    if (playing) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                    v.setSelected(playing);
                    updatePlayIcon();
                } else {
                    if (recording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                    // The flag flips only after the call, so startRecording and stopRecording run
                    // while it still holds the old state.
                    recording = !recording;
                    v.setSelected(recording);
                    updateRecordIcon();
                }
            }
        });

        icon = (ImageView) view.findViewById(R.id.iv_audio_icon);

        descriptionInput = (TextInputEditText) view.findViewById(R.id.et_audio_description);

        Button okButton = (Button) view.findViewById(R.id.btn_audio_ok);
        Button addButton = (Button) view.findViewById(R.id.btn_audio_add);
        cancelButton = (Button) view.findViewById(R.id.btn_audio_cancel);
        if (articleId != -1) {
            okButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving is refused while recording or playing; the URI is the recorded file path
                // and the caption is the typed description.
                if (!recording && !playing) {
                    MojoMediaDto media = new MojoMediaDto();
                    media.type = "audio";
                    media.uri = filePath;
                    media.caption = descriptionInput.getText().toString();
                    addToPost(media);
                } else {
                    Toast.makeText(getActivity(), "Please stop recorder first", Toast.LENGTH_SHORT).show();
                }
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!recording && !playing) {
                    MojoMediaDto media = new MojoMediaDto();
                    media.type = "audio";
                    media.uri = filePath;
                    media.caption = descriptionInput.getText().toString();
                    addToPost(media);
                } else {
                    Toast.makeText(getActivity(), "Please stop recorder first", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // startRecording hides this button and no shown code shows it again, so once recording
        // starts the dialog only closes through a save.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private void updateRecordIcon() {
        if (icon.isSelected()) {
            icon.setImageResource(R.drawable.ic_mic_black_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_mic_none_black_24dp);
        }
    }

    private void updatePlayIcon() {
        if (icon.isSelected()) {
            icon.setImageResource(R.drawable.ic_pause_black_24dp);
        } else {
            icon.setImageResource(R.drawable.ic_play_arrow_black_24dp);
        }
    }

    public void setAudioRecorderListener(final AudioRecorderListener listener) {
        this.listener = listener;
    }


    public interface AudioRecorderListener {
        void onAudioAdded();
    }

    /**
     * Runs PersistPostMediaTask for the article; on success it logs, notifies the listener if set,
     * and dismisses. The Boolean result is not checked. Protected, so subclasses can change how
     * the media is stored.
     */
    protected void addToPost(MojoMediaDto media) {
        new PersistPostMediaTask(getActivity(), articleId, media, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                handleInserted((Boolean) result);
            }

            public void handleInserted(Boolean result) {
                LogUtils.d("Inserted article media");
                if (listener != null) {
                    listener.onAudioAdded();
                }
                dismiss();
            }
        }).run();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Swallowing the back press keeps the dialog open during recording or playback.
        return new Dialog(getActivity(), R.style.AppTheme_Dialog_Category) {
            @Override
            public void onBackPressed() {
                // Do nothing
            }
        };
    }

    private void startRecording() {
        stateText.setText("Recording");
        // The service writes the recording to filePath, the same path the player later reads.
        AudioRecorderService.startRecorder(getActivity(), filePath);
        cancelButton.setVisibility(View.GONE);
    }

    private void stopRecording() {
        stateText.setText("Stopped");
        // The player is not prepared here; that happens when the service's stop broadcast arrives.
        AudioRecorderService.stopRecorder(getActivity(), false);
        recorded = true;
    }

    /**
     * Builds a new player for the file and prepares it synchronously, then sets the seek bar range
     * to the duration in milliseconds and resets the display to 00:00:00 over the total.
     */
    private void preparePlayer() {
        player = new MediaPlayer();
        player.setOnCompletionListener(this);
        try {
            player.setDataSource(filePath);
            player.prepare();

            int duration = player.getDuration();
            seekBar.setMax(duration);
            position = 0;

            // Spread the leftover milliseconds over the whole seconds
            int leftoverMs = duration % 1000;
            int seconds = (duration - leftoverMs) / 1000;
            // Example: 5400 ms gives 400 left over and 5 seconds, so progressStep is 80 and each
            // tick adds 1080 ms; five ticks reach exactly 5400.
            progressStep = seconds > 0 ? leftoverMs / seconds : 0;

            lengthText.setText(timeFormat.format(position) + "/" + timeFormat.format(duration));
            seekBar.setProgress(position);
            seekBar.setVisibility(View.VISIBLE);
            updatePlayIcon();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startPlayback() {
        // onStop releases the player, so it is prepared again after the dialog comes back.
        if (player == null) {
            preparePlayer();
        }
        player.start();
        playing = true;
        stateText.setText("Playing");

        startProgressTimer();
    }

    /**
     * Shows the current position, then every second after a one-second delay advances the position
     * on the timer thread and posts the text and seek bar update to the UI thread.
     */
    private void startProgressTimer() {
        final int duration = player.getDuration();


        lengthText.setText(timeFormat.format(position) + "/" + timeFormat.format(duration));
        seekBar.setProgress(position);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // Each tick adds one second plus the spread leftover, e.g. 1080 ms for a 5400 ms
                // clip, so the estimate tracks the player without querying it.
                position = position + (progressStep + 1000);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        lengthText.setText(timeFormat.format(position) + "/" + timeFormat.format(duration));
                        seekBar.setProgress(position);
                    }
                });
            }
        }, 1000, 1000);
    }

    private void pausePlayback() {
        // Clearing timer lets onProgressChanged see that no timer runs and start a new one on the
        // next seek.
        timer.cancel();
        timer = null;
        player.pause();
        stateText.setText("Paused");
        playing = false;
    }

    /**
     * Resets the state and icon when the clip ends; the player is kept, so the next tap starts it
     * again without preparing.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        timer.cancel();
        timer = null;
        playing = false;
        position = 0;
        stateText.setText("Stopped");
        recordView.setSelected(false);
        updatePlayIcon();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The timer's own setProgress calls also land here with fromUser false, so only drags seek
        // the player.
        if (fromUser) {
            if (player == null) {
                preparePlayer();
            }
            player.seekTo(progress);
            position = progress;
            player.start();
            // A seek while already playing keeps the running timer instead of starting a second
            // one.
            if (timer == null) {
                startProgressTimer();
            }
            playing = true;
            stateText.setText("Playing");
            recordView.setSelected(true);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * The receiver is built once per start and registered for both recorder actions, so broadcasts
     * sent while the dialog is stopped are not seen.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        try {
                            handleBroadcast(intent.getAction(), intent.getExtras());
                        } catch (Exception e) {
                            LogUtils.w("Error while receiving broadcast!", e);
                        }
                    }
                }
            };
        }
        registerReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
            receiver = null;
        }

        // Stops, resets and releases the player so the audio file and playback resources are freed
        // while the dialog is off screen.
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
            // Playback has ended with the player, so the next tap starts it again.
            playing = false;
            recordView.setSelected(false);
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void registerReceivers() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // The one receiver is registered under two filters, and handleBroadcast tells the actions
        // apart.
        manager.registerReceiver(receiver, new IntentFilter("com.symeria.mojocorelib.action.article.audio_recorder_progress"));
        manager.registerReceiver(receiver, new IntentFilter("com.symeria.mojocorelib.action.article.audio_recorder_stop"));
    }

    /**
     * Any exception here, such as a missing action or extras, is caught and logged by the receiver
     * in onStart.
     */
    private void handleBroadcast(String action, Bundle extras) throws Exception {
        if (action.equals("com.symeria.mojocorelib.action.article.audio_recorder_progress")) {
            // The extra is in whole seconds. Example: 75 becomes 75000 ms and shows as "00:01:15".
            long progressSeconds = extras.getLong("com.symeria.mojocorelib.extra.audio_progress");
            lengthText.setText(timeFormat.format(progressSeconds * 1000));
        } else if (action.equals("com.symeria.mojocorelib.action.article.audio_recorder_stop")){
            // A finished recording gets its player, seek bar and total length ready as soon as the
            // service reports the stop.
            preparePlayer();
        }
    }
}
