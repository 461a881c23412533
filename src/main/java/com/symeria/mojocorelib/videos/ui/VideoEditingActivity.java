/*
 * Lets the user trim a stored video and pick its output encoding, then saves that choice. onCreate
 * loads a VideoConfig through LoadVideoConfigTask, and onConfigLoaded then points the VideoView at
 * the input file and starts GenerateFramesTask, which fills the VideoFrameView strip with
 * thumbnails. When the player reports prepared, onVideoPrepared sets the trim range and sets
 * ready, which gates seek-bar updates and both menu actions. The seek bar, frame taps, the label
 * and size estimate, and the playback timer all share startPositionMs and endPositionMs. saveEdit
 * writes them, with the chosen encoding height, through SaveVideoConfigTask.
 */
package com.symeria.mojocorelib.videos.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.symeria.athena.BaseActivity;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.videos.VideoOutputDto;
import com.symeria.mojocorelib.videos.compression.EncodingType;
import com.symeria.mojocorelib.videos.compression.VideoConfig;
import com.symeria.mojocorelib.videos.task.SaveVideoConfigTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class VideoEditingActivity extends BaseActivity implements RangeSeekBar.RangeSelectionListener, VideoConfigDialog.VideoConfigCallback, VideoFrameView.OnFrameInteraction {

	/**
	 * Formats a millisecond offset as hours, minutes and seconds, e.g. 75 000 ms gives 00:01:15.
	 */
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm:ss", Locale.US);

	static {
		// Formats a position in the clip, so no time zone offset may be added.
		TIME_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Always prints two decimal places, e.g. 3.72 or 1.50.
	 */
	private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#.00");
	/**
	 * Number of thumbnails extracted. It is also the divisor for the frame interval and the weight
	 * sum of VideoFrameView.
	 */
	public static final int VIDEO_FRAME_COUNT = 8;
	private VideoFrameView frameView;
	private VideoView videoView;
	private ImageView playButton;
	private TextView startTimeText;
	private TextView endTimeText;
	private TextView sizeText;
	private RangeSeekBar rangeSeekBar;
	private long mediaId;
	private Timer playbackTimer;
	/**
	 * -1 means not yet known. durationMs is set in onConfigLoaded, and the two positions are set
	 * in onVideoPrepared.
	 */
	private int durationMs = -1;
	private int startPositionMs = -1;
	private int endPositionMs = -1;
	private VideoConfig config;
	/**
	 * Set only after onVideoPrepared has filled in the positions. Before that, seek-bar moves and
	 * menu actions are ignored.
	 */
	private boolean ready = false;
	/**
	 * Computed once per load at 96 kbit/s, counting whole seconds only: 60 500 ms gives 60 * 96 /
	 * 8 = 720 KB.
	 */
	private int estimatedAudioKb;
	private boolean playing = false;
	private GenerateFramesTask frameTask;

	/**
	 * The extra key must match the one read in onCreate, and mediaItemId is the row id looked up
	 * in the attachments table.
	 */
	public static void openVideoForEditing(Context context, long mediaItemId) {
		Intent intent = new Intent(context, VideoEditingActivity.class);
		intent.putExtra("com.symeria.mojocorelib.extra.media.item_id", mediaItemId);
		context.startActivity(intent);
	}

	@Override
	protected boolean hasBroadcasts() {
		return false;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_edit);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Defaults to -1 when the extra is absent.
		mediaId = getIntent().getLongExtra("com.symeria.mojocorelib.extra.media.item_id", -1);

		frameView = (VideoFrameView) findViewById(R.id.video_frame_view);
		frameView.setCallback(this);

		rangeSeekBar = (RangeSeekBar) findViewById(R.id.range_selector_video);
		rangeSeekBar.setRangeSelectionListener(this);

		startTimeText = (TextView) findViewById(R.id.tv_video_time_start);
		endTimeText = (TextView) findViewById(R.id.tv_video_time_end);
		sizeText = (TextView) findViewById(R.id.tv_video_size);

		playButton = (ImageView) findViewById(R.id.iv_video_view_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					pausePlayback();
				} else {
					startPlayback();
				}
			}
		});

		videoView = (VideoView) findViewById(R.id.video_view);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				onVideoPrepared();
			}
		});
		// When the clip reaches its natural end, this resets the button and the playing flag, so
		// the next tap starts playback again.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				pausePlayback();
				stopPlaybackTimer();
			}
		});

		// The callback stores the result in config before calling onConfigLoaded, which reads that
		// field.
		new LoadVideoConfigTask(this, new SimpleTaskCallback() {
			@Override
			public void onTaskSuccess(Object result) {
				onLoaded(((VideoConfig) result));
			}

			public void onLoaded(VideoConfig result) {
				config = result;
				onConfigLoaded();
			}

		}).run();
	}

	private void onConfigLoaded() {

		if (config == null) {
			DialogUtil.getErrorDialog(this, "Unable to load video").show();
		}

		// The duration comes from the stored config, not from the player, so it is known before
		// the video is prepared.
		durationMs = config.inputDuration;
		estimatedAudioKb = (durationMs / 1000) * 96 / 8;

		videoView.setVideoURI(Uri.parse("file:// " + config.inputPath));

		// Kept in a field so onStop can raise its cancelled flag.
		frameTask = new GenerateFramesTask(config.inputPath);
		frameTask.execute();

	}

	private void onVideoPrepared() {

		//default to ends of the original video
		if (config.outputStartTime != -1) {
			startPositionMs = config.outputStartTime;
		} else {
			startPositionMs = 0;
		}

		if(config.outputEndTime != -1) {
			endPositionMs = config.outputEndTime;
		} else {
			endPositionMs = durationMs;
		}

		seekVideo(startPositionMs);

		updateLabels();

		// Converts to whole percent for the seek bar, truncating: a start of 15 500 in a 60 000 ms
		// clip gives 25.
		int startPcnt = (int) (((float) startPositionMs / (float) durationMs) * 100f);
		int endPcnt = (int) (((float) endPositionMs / (float) durationMs) * 100f);

		rangeSeekBar.setThumbPositions(startPcnt, endPcnt);

		ready = true;

	}

	@Override
	protected void onStop() {

		super.onStop();

		if (videoView != null && videoView.isPlaying()) {
			videoView.stopPlayback();
			playbackTimer.cancel();
		}

		if (frameTask != null) {
			// doInBackground checks this flag before each frame, so extraction stops at the next
			// frame boundary rather than at once.
			frameTask.cancelled = true;
		}

	}

	@Override
	public void onStartPositionChanged(int position) {
		// Maps percent back to ms. For example, 25 in a 60 000 ms clip gives 15 000. Multiplying
		// before dividing keeps precision. Only a start change seeks, so the preview shows the new
		// first frame. Until the video is loaded and prepared there is no duration to map to.
		if (ready) {
			startPositionMs = position * durationMs / 100;
			updateLabels();
			seekVideo(startPositionMs);
		}
	}

	@Override
	public void onEndPositionChanged(int position) {
		// The end change does not seek. Playback is cut at the end position by the playback timer
		// instead.
		if (ready) {
			endPositionMs = position * durationMs / 100;
			updateLabels();
		}
	}

	private void seekVideo(int position) {
		videoView.seekTo(position);
	}

	private void updateLabels() {
		startTimeText.setText(TIME_FORMAT.format(startPositionMs));
		endTimeText.setText(TIME_FORMAT.format(endPositionMs));

		// Integer division drops partial seconds before applying the bitrate. For a 30 000 ms
		// range at bitrate 800, 30 * 800 / 8 = 3000. Adding 720 of audio gives 3720, which is at
		// least 1024, so the label reads ~3.72 MB @ heightp.
		int estimatedVideoKb = ((endPositionMs - startPositionMs) / 1000 * config.outputEnc.bitrate) / 8;
		int estimatedKb = estimatedVideoKb + estimatedAudioKb;
		String estimateMsg = (estimatedKb >= 1024)
				? "~" + SIZE_FORMAT.format((float) estimatedKb / 1000) + " MB @ " + config.outputEnc.height + "p"
				: "~" + estimatedKb + " KB @ " + config.outputEnc.height + "p";

		sizeText.setText(estimateMsg);
	}

	private void startPlayback() {
		playButton.setImageResource(R.drawable.ic_pause_black_24dp);
		videoView.start();
		startPlaybackTimer();
		playing = true;

	}

	private void pausePlayback() {

		videoView.pause();
		stopPlaybackTimer();
		playButton.setImageResource(R.drawable.ic_play_arrow_black_24dp);
		playing = false;

	}

	/**
	 * A fresh Timer is created on each start because a cancelled java.util.Timer cannot schedule
	 * again.
	 */
	private void startPlaybackTimer() {

		// stops playback at the selected end position and rewinds to the start position
		playbackTimer = new Timer();
		// The timer ticks every 500 ms on a background thread, so playback can run up to about
		// half a second past the end mark. The check is posted to the UI thread because it touches
		// the player and the views.
		playbackTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				VideoEditingActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						// When the end is the clip's own end, the check is skipped and the
						// completion listener handles stopping.
						if (endPositionMs < durationMs && videoView.getCurrentPosition() >= endPositionMs) {
							pausePlayback();
							seekVideo(startPositionMs);
						}
					}
				});

			}

		}, 500, 500);

	}

	private void stopPlaybackTimer() {
		playbackTimer.cancel();
	}

	@Override
	public void onFrameClicked(int positionMsec) {

		// positionMsec is the tapped thumbnail's timestamp, i.e. frameIntervalMs * index from
		// GenerateFramesTask.
		startPositionMs = positionMsec;
		updateLabels();
		seekVideo(startPositionMs);

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_video_editing, menu);
		for (int i = 0; i < menu.size(); i++) {
			ResourceUtil.tintMenuItemWhite(getResources(), menu.getItem(i));
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		boolean handled = true;

		// Saving and configuring wait until the video is loaded and prepared.
		if (id == R.id.menu_item_video_edit_confirm) {

			if (ready) {
				saveEdit();
			}

		} else if (id == R.id.menu_item_video_config) {

			if (ready) {
				showConfigDialog();
			}

		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;

	}

	/**
	 * Only the encoding height, the media id and the two trim points are saved. The activity
	 * finishes on success whatever Boolean comes back.
	 */
	private void saveEdit() {

		VideoOutputDto output = new VideoOutputDto();
		output.mediaId = mediaId;
		output.encoding = config.outputEnc.height;
		output.startTime = startPositionMs;
		output.endTime = endPositionMs;

		new SaveVideoConfigTask(this, output, new SimpleTaskCallback() {
			@Override
			public void onTaskSuccess(Object result) {
				onSaved((Boolean) result);
			}

			public void onSaved(Boolean result) {
				finish();
			}

		}).run();

	}

	private void showConfigDialog() {
		VideoConfigDialog dialog = new VideoConfigDialog();
		dialog.setCallback(this);
		// The dialog reports its choice back through onEncodingSelected.
		dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
	}

	@Override
	public void onEncodingSelected(EncodingType encoding) {

		// Refreshes the size estimate, which depends on the new bitrate and height.
		config.outputEnc = encoding;
		updateLabels();

	}


	/**
	 * Extracts VIDEO_FRAME_COUNT evenly spaced frames in the background and reuses JPEG copies
	 * from the external cache when present. Each frame is handed to the UI thread as soon as it is
	 * ready.
	 */
	class GenerateFramesTask extends AsyncTask<Void, Void, Boolean> {

		String videoPath;
		private boolean cancelled = false;
		private int frameIntervalMs;

		public GenerateFramesTask(String videoPath) {
			this.videoPath = videoPath;
		}

		@Override
		protected Boolean doInBackground(Void... voids) {

			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource(videoPath);

			String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// Spreads frames over the clip: a 60 000 ms clip gives 7500 ms, so the frames fall at
			// 0, 7500 and so on up to 52 500.
			frameIntervalMs = (int) (Float.parseFloat(timeString) / VIDEO_FRAME_COUNT);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at one eighth of the width and height to keep the thumbnails small in
			// memory.
			options.inSampleSize = 8;

			File cacheDir = new File(getExternalCacheDir(), "bitmaps");
			if (!cacheDir.exists()) {
				cacheDir.mkdirs();
			}
			// Slashes are replaced so the whole path fits in one file name. Each video and index
			// maps to one cache file that later openings reuse.
			String cacheFileName = "PREVIEW" + videoPath.replace("/", "_");

			for (int i = 0; i < VIDEO_FRAME_COUNT; i++) {

				if (cancelled) {
					return false;
				}

				Bitmap bmp;
				File cacheFile = new File(cacheDir, cacheFileName + "_" + i);
				if (cacheFile.exists()) {
					bmp = BitmapFactory.decodeFile(cacheFile.getPath(), options);
				} else {

					// getFrameAtTime takes microseconds, hence the * 1000L, whose long math avoids
					// int overflow. OPTION_CLOSEST takes the nearest frame rather than a sync
					// frame.
					bmp = retriever.getFrameAtTime(frameIntervalMs * i * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cacheFile);
						// Quality 20 keeps the cached thumbnails small.
						bmp.compress(Bitmap.CompressFormat.JPEG, 20, fos);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {

						if (fos != null) {
							try {
								fos.close();
							} catch (IOException fe) {
								fe.printStackTrace();
							}
						}

					}

					// Fresh frames are read back from the file so they get the same downsampling
					// as cached ones.
					bmp = BitmapFactory.decodeFile(cacheFile.getPath(), options);

				}


				// A failed decode skips that slot, so the strip can hold fewer than
				// VIDEO_FRAME_COUNT frames.
				if (bmp != null) {
					showFrame(i, bmp);

				}

			}

			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return true;

		}

		@Override
		protected void onPostExecute(Boolean successful) {
			super.onPostExecute(successful);
		}

		/**
		 * addFrame adds views, so it must run on the UI thread, not the worker thread.
		 */
		private void showFrame(final int frameIndex, final Bitmap frame) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					frameView.addFrame(frame, frameIndex, frameIntervalMs * frameIndex);
				}
			});

		}

	}

	/**
	 * Resolves the input path from the attachments row, then reads any saved encoding and trim
	 * from encoding_configs and builds the config from both.
	 */
	class LoadVideoConfigTask extends MojoAsyncTask {

		public LoadVideoConfigTask(Context context, BaseTaskCallback<VideoConfig> callback) {
			super(context, callback);
		}

		@Override
		protected VideoConfig exec() throws Exception {

			String path = null;
			String[] projection = {"origin_uri"};
			String[] args = new String[]{"" + mediaId};
			// The attachment's origin_uri column holds the input file path.
			Cursor cursor = getReadableDatabase().query("attachments", projection, "_id=?", args, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					path = cursor.getString(0);
				}
				cursor.close();
			}

			// With no path there is nothing to play, so the task fails instead of returning a
			// config.
			if (TextUtils.isEmpty(path)) {
				throw new IllegalStateException("Path is null for mediaRowId : " + mediaId);
			}


			// These defaults apply when no encoding_configs row exists: 360p and no trim at either
			// end.
			EncodingType enc = EncodingType.WIDE_360p;
			int startTime = -1;
			int endTime = -1;

			cursor = getReadableDatabase().query("encoding_configs", null, "media_row_id=?", args, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {

					// Columns are read by position because the projection is null, so this depends
					// on the table's column order.
					enc = EncodingType.fromSize(cursor.getInt(2)); //encoding size
					startTime = cursor.getInt(3);
					endTime = cursor.getInt(4);

				}
				cursor.close();
			}

			// For example, /v/clip.mp4 at height 360 becomes /v/clip_360.mp4. Every ".mp4" in the
			// path is replaced.
			String outPath = path.replace(".mp4", "_" + enc.height + ".mp4");

			VideoConfig config = new VideoConfig(path, outPath, enc);
			config.outputStartTime = startTime;
			config.outputEndTime = endTime;

			return config;

		}



	}

}
