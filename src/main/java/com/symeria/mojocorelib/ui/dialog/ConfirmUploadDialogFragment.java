/*
 * Shows a confirmation dialog before an article is uploaded, where the user chooses visibility,
 * location, which media kinds to include and whether videos are converted. onViewCreated reveals
 * only the rows allowed by resources and preferences and, when media upload is enabled, starts
 * MediaInfoTask. That task scans the article's attachment rows and files and returns counts, byte
 * sizes and an estimated converted video size. showMediaInfo fills the checkbox labels from that
 * result and updateTotals sums the selected sizes, while the checkbox listener keeps the boolean
 * fields in step with the user's choices. On confirm, submitUpload hands those flags to a
 * PostActivity host or, for any other host, sends them with the article id as a local broadcast.
 */
package com.symeria.mojocorelib.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.utils.StringUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.PublishMediaDto;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.ui.PostActivity;
import com.symeria.mojocorelib.videos.compression.EncodingType;

import java.io.File;

/**
 * Implements the checkbox listener itself, so one onCheckedChanged handles every option row and
 * tells the rows apart by view id.
 */
public class ConfirmUploadDialogFragment extends DialogFragment implements CompoundButton.OnCheckedChangeListener {

    /**
     * Read from the arguments in onViewCreated; used as the attachment query's selection argument
     * and sent on the broadcast path.
     */
    private long articleId;
    /**
     * Kept so the task callback and the listener can look checkboxes up again after onViewCreated
     * returns.
     */
    private View rootView;
    /**
     * Hidden only by updateTotals, so it stays visible until media totals have been computed at
     * least once.
     */
    private View progressView;

    /**
     * Upload choices sent by submitUpload; each mirrors one checkbox and is updated in
     * onCheckedChanged. The media ones start true, so an option whose checkbox is never toggled is
     * sent as enabled.
     */
    private boolean uploadImages = true;
    private boolean uploadVideos = true;
    private boolean uploadAudio = true;
    /**
     * Starts false, becomes true when the visibility row is shown, and then follows its checkbox.
     */
    private boolean uploadAsPrivate = false;
    /**
     * Overwritten in onViewCreated with the combined config and user preference result.
     */
    private boolean uploadLocation = true;
    private boolean convertVideos = true;

    /**
     * Null until the media scan reports back; onCheckedChanged uses that to skip total updates
     * before any sizes exist.
     */
    private PublishMediaDto mediaInfo;

    /**
     * Stores the article id in the fragment arguments so it is available again when the system
     * recreates the fragment.
     */
    public static ConfirmUploadDialogFragment newDialog(long articleId) {
        Bundle args = new Bundle();
        args.putLong("com.symeria.mojocorelib.extra.article_id", articleId);

        ConfirmUploadDialogFragment fragment = new ConfirmUploadDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Supplies the dialog content; the window itself comes from onCreateDialog.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirm_upload_new, container, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // size of dialog...
        rootView = view;
        // Sets the window to fixed pixel sizes from dimension resources; getDialog() returns the
        // Dialog built in onCreateDialog.
        int dlgWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
        int dlgHeight = getResources().getDimensionPixelSize(R.dimen.dialog_height);
        getDialog().getWindow().setLayout(dlgWidth, dlgHeight);
        getDialog().setTitle(R.string.article_upload_popup_header);

        Bundle args = getArguments();
        // No default is given, so missing arguments yield 0 as the article id.
        this.articleId = args.getLong("com.symeria.mojocorelib.extra.article_id");

        progressView = view.findViewById(R.id.progress_upload_dialog);

        // visibility (only if show as private is supported)
        if (getResources().getBoolean(R.bool.mojo_show_upload_as_private)) {
            CheckBox cbVisibility = (CheckBox) view.findViewById(R.id.cb_publish_visibility);
            cbVisibility.setOnCheckedChangeListener(this);
            view.findViewById(R.id.tv_publish_visibility_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.v_div_publish).setVisibility(View.VISIBLE);
            cbVisibility.setVisibility(View.VISIBLE);
            // A shown visibility row starts with private upload on; onCheckedChanged changes the
            // flag when the box is toggled.
            this.uploadAsPrivate = true;
        }

        // Location
        boolean autoLocationUpload = getResources().getBoolean(R.bool.mojo_ui_post_upload_auto_location);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // A missing preference counts as enabled, so location follows the resource flag until the
        // user turns it off in settings.
        boolean autoLocationUserPref = pref.getBoolean(getString(R.string.pref_key_auto_location), true);

        // Both must be true; otherwise the location row stays hidden and uploadLocation stays
        // false, so no location is sent.
        this.uploadLocation = (autoLocationUpload && autoLocationUserPref);
        if (this.uploadLocation) {
            CheckBox cbLocation = (CheckBox) view.findViewById(R.id.cb_publish_location);
            cbLocation.setOnCheckedChangeListener(this);
            view.findViewById(R.id.tv_publish_location_header).setVisibility(View.VISIBLE);
            view.findViewById(R.id.v_div_location).setVisibility(View.VISIBLE);
            cbLocation.setVisibility(View.VISIBLE);
        }

        /* Check media info if media upload is turned on in config */
        TextView tvMediaHeader = (TextView) view.findViewById(R.id.tv_publish_media_header);
        CheckBox cbMediaImages = (CheckBox) view.findViewById(R.id.cb_publish_media_images);
        CheckBox cbMediaVideos = (CheckBox) view.findViewById(R.id.cb_publish_media_videos);
        CheckBox cbMediaAudio = (CheckBox) view.findViewById(R.id.cb_publish_media_audio);
        CheckBox cbMediaVideosConvert = (CheckBox) view.findViewById(R.id.cb_publish_media_convert);
        // With media upload off in config the scan is never started, so mediaInfo stays null and
        // the media flags keep their true defaults.
        if (!getResources().getBoolean(R.bool.mojo_upload_medias)) {
            // media upload not supported (show message header, hide other)...
            tvMediaHeader.setText(R.string.article_upload_not_supported);
            cbMediaImages.setVisibility(View.GONE);
            cbMediaVideos.setVisibility(View.GONE);
            cbMediaAudio.setVisibility(View.GONE);
            cbMediaVideosConvert.setVisibility(View.GONE);
        } else {
            // media upload is turned on in config...
            cbMediaImages.setOnCheckedChangeListener(this);
            cbMediaVideos.setOnCheckedChangeListener(this);
            cbMediaAudio.setOnCheckedChangeListener(this);
            cbMediaVideosConvert.setOnCheckedChangeListener(this);

            // check whether we have media and prepare info
            loadMediaInfo();
        }

        Button btnCancel = (Button) view.findViewById(R.id.btn_upload_cancel);
        Button btnUpload = (Button) view.findViewById(R.id.btn_upload_ok);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Submits the current choices first, then closes the dialog; cancel closes without sending
        // anything.
        btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitUpload();
                dismiss();
            }
        });
    }

    /**
     * Dispatches on the view id: the visibility and location rows update their label and flag,
     * while media rows update their flag and, once media info exists, the size total.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.cb_publish_visibility) {
            if (isChecked)
                buttonView.setText(R.string.article_upload_as_private_on);
            else
                buttonView.setText(R.string.article_upload_as_private_off);
            this.uploadAsPrivate = isChecked;
        } else if (id == R.id.cb_publish_location) {
            if (isChecked)
                buttonView.setText(R.string.article_upload_include_location_on);
            else
                buttonView.setText(R.string.article_upload_include_location_off);
            this.uploadLocation = isChecked;
        } else {
            if (id == R.id.cb_publish_media_images) {
                this.uploadImages = isChecked;
            } else if (id == R.id.cb_publish_media_videos) {
                this.uploadVideos = isChecked;
                // Unchecking videos hides the conversion option, which only affects videos; the
                // convert box keeps its checked state.
                rootView.findViewById(R.id.cb_publish_media_convert)
                        .setVisibility(this.uploadVideos ? View.VISIBLE : View.GONE);
            } else if (id == R.id.cb_publish_media_audio) {
                this.uploadAudio = isChecked;
            } else if (id == R.id.cb_publish_media_convert) {
                if (isChecked) {
                    // Rebuilds the label from the base string so the size suffix appears only
                    // once; showMediaInfo instead appends the suffix to the initial text.
                    if (mediaInfo != null && !TextUtils.isEmpty(mediaInfo.compressedSizeStr)) {
                        buttonView.setText(getString(R.string.article_upload_video_convert_on) + ": " + mediaInfo.compressedSizeStr);
                    } else {
                        buttonView.setText(R.string.article_upload_video_convert_on);
                    }
                } else {
                    buttonView.setText(R.string.article_upload_video_convert_off);
                }
                this.convertVideos = isChecked;
            }

            // Runs for all media checkboxes, but not for the visibility or location ones. Until the
            // media info arrives there are no sizes; showMediaInfo then counts the totals.
            if (mediaInfo != null) {
                updateTotals();
            }
        }
    }

    /**
     * Builds a plain themed Dialog whose content is the view from onCreateView.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.AppTheme_Dialog);
    }

    /**
     * Starts the attachment scan; the success result goes to showMediaInfo, so labels and totals
     * are filled only after the task reports back.
     */
    private void loadMediaInfo() {
        new MediaInfoTask(getContext(), new SimpleTaskCallback<PublishMediaDto>() {
            @Override
            public void onTaskSuccess(PublishMediaDto dto) {
                showMediaInfo(dto);
            }
        }).run();
    }

    /**
     * Stores the scan result and shows each media row only when it has at least one file,
     * labelling it with a plural string built from the count and formatted size.
     */
    private void showMediaInfo(PublishMediaDto dto) {
        this.mediaInfo = dto;

        CheckBox cbMediaImages = (CheckBox) rootView.findViewById(R.id.cb_publish_media_images);
        CheckBox cbMediaVideos = (CheckBox) rootView.findViewById(R.id.cb_publish_media_videos);
        CheckBox cbMediaAudio = (CheckBox) rootView.findViewById(R.id.cb_publish_media_audio);
        CheckBox cbMediaVideosConvert = (CheckBox) rootView.findViewById(R.id.cb_publish_media_convert);

        if (dto.imageCount > 0) {
            // The count is passed twice: once to select the plural form and once as the first
            // format argument, followed by the size text.
            cbMediaImages.setText(getResources().getQuantityString(
                    R.plurals.article_upload_include_images, dto.imageCount, dto.imageCount, dto.imageSizeStr));
            cbMediaImages.setVisibility(View.VISIBLE);
        } else {
            cbMediaImages.setVisibility(View.GONE);
        }

        if (dto.videoCount > 0) {
            cbMediaVideos.setText(getResources().getQuantityString(
                    R.plurals.article_upload_include_videos, dto.videoCount, dto.videoCount, dto.videoSizeStr));

            // Appends the estimated converted size to whatever label the convert box has at this
            // point.
            if (!TextUtils.isEmpty(dto.compressedSizeStr)) {
                CharSequence origText = cbMediaVideosConvert.getText();
                cbMediaVideosConvert.setText(origText + ": " + dto.compressedSizeStr);
            }

            cbMediaVideos.setVisibility(View.VISIBLE);
            // The conversion row is visible only when videos exist, matching the videos checkbox.
            cbMediaVideosConvert.setVisibility(View.VISIBLE);
        } else {
            cbMediaVideos.setVisibility(View.GONE);
            cbMediaVideosConvert.setVisibility(View.GONE);
        }

        if (dto.audioCount > 0) {
            cbMediaAudio.setText(getResources().getQuantityString(
                    R.plurals.article_upload_include_audio, dto.audioCount, dto.audioCount, dto.audioSizeStr));
            cbMediaAudio.setVisibility(View.VISIBLE);
        } else {
            cbMediaAudio.setVisibility(View.GONE);
        }

        // update totals
        updateTotals();
    }

    /**
     * Sums sizes from the checkboxes' checked states, not from the flags, and uses the converted
     * estimate for videos only when conversion is checked and the estimate is positive. Example:
     * images of 2 MB and videos of 50 MB checked, with conversion checked and a 10 MB estimate,
     * gives 12 MB; unchecking conversion gives 52 MB.
     */
    private void updateTotals() {
        CheckBox cbMediaImages = (CheckBox) rootView.findViewById(R.id.cb_publish_media_images);
        CheckBox cbMediaVideos = (CheckBox) rootView.findViewById(R.id.cb_publish_media_videos);
        CheckBox cbMediaAudio = (CheckBox) rootView.findViewById(R.id.cb_publish_media_audio);
        CheckBox cbMediaVideosConvert = (CheckBox) rootView.findViewById(R.id.cb_publish_media_convert);

        long totalMediaSize = 0;
        if (cbMediaImages.isChecked()) {
            totalMediaSize += mediaInfo.imageSize;
        }
        if (cbMediaVideos.isChecked()) {
            if (cbMediaVideosConvert.isChecked() && mediaInfo.compressedSize > 0) {
                totalMediaSize += mediaInfo.compressedSize;
            } else {
                totalMediaSize += mediaInfo.videoSize;
            }
        }
        if (cbMediaAudio.isChecked()) {
            totalMediaSize += mediaInfo.audioSize;
        }

        TextView tvMediaTotal = (TextView) rootView.findViewById(R.id.tv_publish_media_totals);
        tvMediaTotal.setText(getString(R.string.article_upload_included_media_totals, StringUtil.getBytesString(totalMediaSize)));
        tvMediaTotal.setVisibility(View.VISIBLE);

        // The first completed total ends the loading state.
        progressView.setVisibility(View.GONE);
    }

    /**
     * Two delivery paths: a PostActivity host receives an UploadConfigDto directly, while any
     * other host gets the same flags plus the article id as extras on a local broadcast.
     */
    private void submitUpload() {
        if (getActivity() instanceof PostActivity) {
            UploadConfigDto config = new UploadConfigDto();
            config.uploadMediaImages = this.uploadImages;
            config.uploadMediaVideos = this.uploadVideos;
            config.uploadMediaAudio = this.uploadAudio;
            config.uploadAsPrivate = this.uploadAsPrivate;
            config.uploadLocation = this.uploadLocation;
            config.doVideoConversion = this.convertVideos;

            ((PostActivity) getActivity()).startPostPublish(config);
        } else {
            Bundle params = new Bundle();
            params.putBoolean("com.symeria.mojocorelib.extra.upload.media_images", uploadImages);
            params.putBoolean("com.symeria.mojocorelib.extra.upload.media_videos", uploadVideos);
            params.putBoolean("com.symeria.mojocorelib.extra.upload.media_audio", uploadAudio);
            params.putBoolean("com.symeria.mojocorelib.extra.upload.post.as_private", uploadAsPrivate);
            params.putBoolean("com.symeria.mojocorelib.extra.upload.post_location", uploadLocation);
            params.putBoolean("com.symeria.mojocorelib.extra.upload.post_video_convert", convertVideos);
            // The article id travels only on this path; the PostActivity path passes just the
            // config.
            params.putLong("com.symeria.mojocorelib.extra.article_id", articleId);

            Intent intent = new Intent("com.symeria.mojocorelib.action.post.confirm.upload.start");
            intent.putExtras(params);
            // Local broadcasts are delivered only to receivers registered inside this app's
            // process.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * A non-static inner class, so the query can read the enclosing fragment's articleId.
     */
    class MediaInfoTask extends MojoAsyncTask {
        MediaInfoTask(Context context, SimpleTaskCallback<PublishMediaDto> callback) {
            super(context, callback);
        }

        @Override
        protected Object exec() throws Exception {
            return queryMediaInfo();
        }

        /**
         * Queries the attachment rows for this article, skips rows whose file no longer exists,
         * and adds each existing file's length to the image, video or audio totals by its type;
         * other types are ignored. If the cursor is null it returns a dto with its default values.
         */
        protected PublishMediaDto queryMediaInfo() throws Exception {
            final String[] mediaColumns = {
                    "origin_type",
                    "origin_uri"
            };
            final String selection = "post_row_id=?";
            // Selection arguments are strings, so the id is concatenated into text.
            final String[] selectionArgs = {articleId+""};

            PublishMediaDto dto = new PublishMediaDto();

            // execute query to fetch media records
            Cursor mediasCursor = getReadableDatabase().query("attachments", mediaColumns, selection, selectionArgs, null, null, null);
            if (mediasCursor != null) {
                int imgCount = 0;
                int vidCount = 0;
                int audCount = 0;
                long imgSize = 0;
                long vidSize = 0;
                long audSize = 0;
                long vidCompressedSize = 0;

                while (mediasCursor.moveToNext()) {
                    String type = mediasCursor.getString(0);
                    String path = mediasCursor.getString(1);

                    // Sizes come from the file on disk, not from the database, so a missing file
                    // is neither counted nor sized.
                    File file = new File(path);
                    if (file.exists()) {
                        long fileSize = file.length();

                        if (type.equals("image")) {
                            imgCount++;
                            imgSize += fileSize;
                        } else if (type.equals("video") || type.equals("video_enc")) {
                            vidCount++;
                            vidSize += fileSize;

                            // try to extract specific bitrate and duration of the original video
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(path);
                            // These keys report the bitrate in bits per second and the duration in
                            // milliseconds, both as strings.
                            String videoBitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                            String videoDurationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            retriever.release();
                            // Missing or non-numeric metadata leaves the value at 0;
                            // Integer.parseInt(null) also throws NumberFormatException, so a null
                            // result ends up here too.
                            int videoBitrate = 0, videoDuration = 0;
                            try {
                                videoBitrate = Integer.parseInt(videoBitrateStr);
                            } catch (NumberFormatException nfe) {
                                // do nothing
                            }
                            try {
                                videoDuration = Integer.parseInt(videoDurationStr);
                            } catch (NumberFormatException nfe) {
                                // do nothing
                            }

                            // The bitrate is divided by 1000 to compare in thousands with the
                            // preset's bitrate. A video at or below the preset, or with an
                            // unreadable bitrate, is assumed not to shrink and adds its full file
                            // size.
                            if (videoBitrate / 1000 > EncodingType.WIDE_360p.bitrate) {
                                // estimate the possible size of the video when compressed...
                                long videoKbits = (videoDuration / 1000) * EncodingType.WIDE_360p.bitrate;
                                long audioKbytes = (videoDuration / 1000) * 96 / 8;
                                long estimatedSize = ((videoKbits / 8) + audioKbytes) * 1024; // in bytes

                                System.out.println("======= SIZE - old=" + fileSize + " ; new=" + estimatedSize);
                                System.out.println("======= BITRATE - old=" + videoBitrate / 1000 + " ; new=" + EncodingType.WIDE_360p.bitrate);

                                vidCompressedSize += estimatedSize;
                            } else {
                                vidCompressedSize += fileSize;
                            }
                        } else if (type.equals("audio")) {
                            audCount++;
                            audSize += fileSize;
                        }
                    }
                }
                mediasCursor.close();

                // Counts and sizes are written only for media kinds that were found, so the dto's
                // defaults apply to the others.
                if (imgCount > 0) {
                    dto.imageCount = imgCount;
                    dto.imageSize = imgSize;
                    dto.imageSizeStr = StringUtil.getBytesString(imgSize);
                }

                if (vidCount > 0) {
                    dto.videoCount = vidCount;
                    dto.videoSize = vidSize;
                    dto.videoSizeStr = StringUtil.getBytesString(vidSize);
                }

                if (audCount > 0) {
                    dto.audioCount = audCount;
                    dto.audioSize = audSize;
                    dto.audioSizeStr = StringUtil.getBytesString(audSize);
                }

                // only compressed size if really smaller
                if (vidCompressedSize >= vidSize) {
                    // If the estimate is not smaller, the original video size is reported, so the
                    // convert option never shows a larger figure. With no videos both sums are 0,
                    // so this branch sets the compressed size to 0.
                    dto.compressedSize = vidSize;
                    dto.compressedSizeStr = "~" + StringUtil.getBytesString(vidSize);
                } else {
                    dto.compressedSize = vidCompressedSize;
                    dto.compressedSizeStr = "~" + StringUtil.getBytesString(vidCompressedSize);
                }
            }

            // Returned even when the cursor is null, with all fields left at their defaults.
            return dto;
        }
    }
}
