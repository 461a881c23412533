/*
 * Asks the user to confirm uploading one article's attachments to Google Drive. While the dialog
 * shows, a background task counts the article's image, video and audio files that still exist on
 * disk, totals their sizes, and fills the summary text with the result. Pressing OK sends a local
 * broadcast carrying the article id and closes the dialog; the upload itself is left to whatever
 * receiver listens for that action. Cancel only closes the dialog.
 */
package com.symeria.mojodroid.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.util.AmazonUtil;
import com.symeria.mojodroid.R;

import java.io.File;

public class ConfirmDriveUploadDialogFragment extends DialogFragment {

    /**
     * The same key names both the fragment argument and the extra in the outgoing broadcast, so
     * receivers read the id under this name.
     */
    private static final String EXTRA_ARTICLE_ID = "com.symeria.mojocorelib.extra.article_id";
    private long articleId;

    public static ConfirmDriveUploadDialogFragment newDialog(long articleId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_ARTICLE_ID, articleId);
        ConfirmDriveUploadDialogFragment dialog = new ConfirmDriveUploadDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_confirm_drive_upload, container, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, after newDialog has set the arguments; the summary query and the broadcast
        // both rely on this field being filled first.
        articleId = getArguments().getLong(EXTRA_ARTICLE_ID);
        getDialog().setTitle("Upload to Google Drive");

        final TextView summaryView = (TextView) view.findViewById(R.id.tv_article_included_media);
        Button cancelBtn = (Button) view.findViewById(R.id.btn_upload_cancel);
        Button okBtn = (Button) view.findViewById(R.id.btn_upload_ok);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The broadcast goes first and the dialog closes second; the id travels inside the
                // intent, so nothing is read from this dialog afterwards.
                broadcastUploadStart();
                dismiss();
            }
        });

        SimpleTaskCallback callback = new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                showSummary((String) result);
            }

            public void showSummary(String summary) {
                summaryView.setText(summary);
            }
        };
        // The task starts after the views are found so the callback can write into summaryView;
        // the text stays as laid out until the task succeeds.
        new AttachmentSummaryTask(getContext(), callback).run();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(getActivity(), R.style.AppTheme_Dialog_Category);
    }

    private void broadcastUploadStart() {
        Bundle dataBundle = new Bundle();
        dataBundle.putLong(EXTRA_ARTICLE_ID, articleId);
        Intent intent = new Intent("com.symeria.mojocorelib.action.post.confirm.drive.upload.start");
        intent.putExtras(dataBundle);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * A non-static inner class: it reads articleId and the fragment's resources through the
     * enclosing instance, so it needs the fragment to still be attached when it runs.
     */
    class AttachmentSummaryTask extends MojoAsyncTask {

        public AttachmentSummaryTask(Context context, BaseTaskCallback<String> callback) {
            super(context, callback);
        }

        @Override
        protected Object exec() throws Exception {
            return buildAttachmentSummary();
        }

        protected String buildAttachmentSummary() throws Exception {
            String[] projection = {"origin_type", "origin_uri"};
            // Selection arguments are strings, so the numeric id is turned into text, for example
            // 42 becomes "42", to match post_row_id.
            String articleRowId = articleId + "";
            String[] selectionArgs = {articleRowId};

            String articleUploadSummary = "";
            StringBuilder summaryBuilder = new StringBuilder();

            // Each row gives an attachment's type and the local path of its file; rows for other
            // articles are filtered out by post_row_id.
            Cursor cursor = getReadableDatabase().query("attachments", projection, "post_row_id=?", selectionArgs, null, null, null);

            if (cursor != null) {
                int images = 0, videos = 0, audio = 0;
                long imagesBytes = 0, videoBytes = 0, audioBytes = 0;
                while (cursor.moveToNext()) {
                    String mediaType = cursor.getString(0);
                    File file = new File(cursor.getString(1));
                    // Attachments whose file is gone are skipped entirely, adding neither to a
                    // count nor to the bytes; types other than image, video and audio are ignored
                    // too.
                    if (file.exists()) {
                        long fileLen = file.length();
                        if (mediaType.equals("image")) {
                            images++;
                            imagesBytes += fileLen;
                        } else if (mediaType.equals("video")) {
                            videos++;
                            videoBytes += fileLen;
                        } else if (mediaType.equals("audio")) {
                            audio++;
                            audioBytes += fileLen;
                        }
                    }
                }
                // Closed once all rows are read; only the counters are needed after this point.
                cursor.close();
                String newLine = "\n";
                if (images > 0) {
                    int pluralRes = R.plurals.article_upload_include_images;
                    // The count is passed twice, once to pick the plural form and once as the
                    // format argument; the byte total is then formatted by AmazonUtil and the line
                    // ends with a newline.
                    summaryBuilder.append(ConfirmDriveUploadDialogFragment.this.getResources().getQuantityString(pluralRes, images, images))
                        .append(" ")
                        .append(AmazonUtil.getBytesString(imagesBytes))
                        .append(newLine);
                }
                if (videos > 0) {
                    int pluralRes = R.plurals.article_upload_include_videos;
                    summaryBuilder.append(ConfirmDriveUploadDialogFragment.this.getResources().getQuantityString(pluralRes, videos, videos))
                        .append(" ")
                        .append(AmazonUtil.getBytesString(videoBytes))
                        .append(newLine);
                }
                if (audio > 0) {
                    int pluralRes = R.plurals.article_upload_include_audio;
                    // The audio line comes last, so it gets no trailing newline.
                    summaryBuilder.append(ConfirmDriveUploadDialogFragment.this.getResources().getQuantityString(pluralRes, audio, audio))
                        .append(" ")
                        .append(AmazonUtil.getBytesString(audioBytes));
                }
                articleUploadSummary = summaryBuilder.toString();
            }

            // Empty when the cursor is null or no existing file matched, in which case the summary
            // text is cleared.
            return articleUploadSummary;
        }

    }

}
