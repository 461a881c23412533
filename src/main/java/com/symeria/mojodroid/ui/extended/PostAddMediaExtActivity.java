/*
 * Lets the user add images, videos or attachments to an article, then copies the chosen media
 * before the list is reloaded. Three static starters open this screen with a start code (100 for
 * image, 200 for video, 300 for attach), the article id and the public-media flag. When the base
 * activity hands over the selected media, a non-cancelable progress dialog is shown and
 * CopyMojoMediaTask runs for the current itemId. The task's callback, on success or failure,
 * dismisses the dialog and reloads the adapter. The dialog is created once and reused for later
 * copies in the same activity.
 */
package com.symeria.mojodroid.ui.extended;

import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.ui.PostAddMediaActivity;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.mojodroid.data.tasks.mojomedia.CopyMojoMediaTask;

import java.util.ArrayList;
import java.util.List;

public class PostAddMediaExtActivity extends PostAddMediaActivity {

  private ProgressDialog progressDialog;

  public static void startForImage(AppCompatActivity activity, long articleId, boolean isMediaPublic) {
    launchMediaActivity(activity, articleId, 100, isMediaPublic);
  }

  public static void startForVideo(AppCompatActivity activity, long articleId, boolean isMediaPublic) {
    launchMediaActivity(activity, articleId, 200, isMediaPublic);
  }

  public static void startForAttach(AppCompatActivity activity, long articleId, boolean isMediaPublic) {
    launchMediaActivity(activity, articleId, 300, isMediaPublic);
  }

  private static void launchMediaActivity(AppCompatActivity activity, long articleId, int startCode, boolean isMediaPublic) {
    Intent intent = new Intent(activity, PostAddMediaExtActivity.class);
    intent.putExtra("com.symeria.mojocorelib.extra.arg.start", startCode);
    intent.putExtra("com.symeria.mojocorelib.extra.article_id", articleId);
    intent.putExtra("com.symeria.mojocorelib.extra.mojo_media.public", isMediaPublic);
    // All three modes return under the same REQUEST_CODE_PREVIEW, so the caller cannot tell image,
    // video and attach results apart by request code.
    activity.startActivityForResult(intent, ActivityUtil.REQUEST_CODE_PREVIEW);
  }

  /**
   * Media from the base activity is copied first. The adapter reloads when the copy ends, also
   * when it fails, with what was copied before the failure.
   */
  @Override protected void setMojoMediaData(final ArrayList<MojoMediaDto> data) {
    copyMedia(data);
  }

  private void copyMedia(List<MojoMediaDto> files) {
    // The dialog is built on first use, so show() below has an instance to work with.
    if (progressDialog == null) {
      createProgressDialog();
    }
    progressDialog.show();

    // itemId is inherited from the base activity, and this activity is passed as the task's
    // context.
    CopyMojoMediaTask task = new CopyMojoMediaTask(this, itemId, files, new SimpleTaskCallback() {
      @Override public void onTaskSuccess(Object data) {
        // The cast is unchecked: the success data is taken to be the list of copied media.
        onMediaCopied((List<MojoMediaDto>) data);
      }

      public void onMediaCopied(List<MojoMediaDto> results) {
        progressDialog.dismiss();
        loadAdapterData();
      }

      @Override public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
        // onMediaCopied follows the base failure handling because the dialog cannot be cancelled
        // by the user, and without this call it would stay on screen.
        super.onTaskFailure(task, errorMessage);
        onMediaCopied(null);
      }
    });

    // The dialog is already showing when the task starts, so it covers the whole copy.
    task.run();
  }

  @Override protected void finishPreview() {
    super.finishPreview();
  }

  private void createProgressDialog() {
    progressDialog = new ProgressDialog(this);
    progressDialog.setTitle("Adding media...");
    progressDialog.setMessage("Please wait while your media is added.");
    // Since the dialog is not cancelable, the back button leaves it up, and only the task callback
    // in copyMedia dismisses it.
    progressDialog.setCancelable(false);
  }

}
