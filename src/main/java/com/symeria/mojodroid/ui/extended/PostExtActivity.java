/*
 * Extends the post editor with the public-media preference, routing of media actions and an
 * optional Google Drive upload. Image, video and device-attach actions open
 * PostAddMediaExtActivity, and the attach dialog can also open MojoMediaActivity. When the Drive
 * resource flag is on, the Drive button leads to a confirmation dialog, or to DriveSetupActivity
 * if no root Drive id is stored. Confirmation comes back as a broadcast, which saves the post,
 * starts DriveUploadIntentService and sets isUploading. A second broadcast reports the result and
 * clears the flag. Both actions must be registered in onRegisterReceiver for this flow to work.
 */
package com.symeria.mojodroid.ui.extended;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.mojocorelib.ui.PostActivity;
import com.symeria.mojocorelib.ui.dialog.AttachMediaDialog;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.drive.DrivePreferences;
import com.symeria.mojodroid.drive.DriveSetupActivity;
import com.symeria.mojodroid.drive.tasks.DriveUploadIntentService;
import com.symeria.mojodroid.ui.MojoMediaActivity;
import com.symeria.mojodroid.ui.dialog.ConfirmDriveUploadDialogFragment;

public class PostExtActivity extends PostActivity {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // The preference defaults to false when unset. It is read only here, so a change made while
    // this activity is alive is picked up only after it is recreated.
    isMediaPublic = prefs.getBoolean(getString(R.string.pref_key_switch_media_store), false);

    if (getResources().getBoolean(R.bool.google_drive_enabled)) {
      Button btnDrive = (Button) findViewById(R.id.btn_post_upload_drive);
      btnDrive.setOnClickListener(this);

      // With the Drive button shown, the row's weight sum becomes 2. A container that is not a
      // LinearLayout is left unchanged.
      if (vUploadActions instanceof LinearLayout) {
        ((LinearLayout) vUploadActions).setWeightSum(2f);
      }

      btnDrive.setVisibility(View.VISIBLE);
      View vDiv = findViewById(R.id.v_article_upload_div);
      vDiv.setVisibility(View.VISIBLE);
    }
  }

  @Override public void onClick(View v) {
    // The base handles its own buttons first, and the switch only adds the Drive button.
    super.onClick(v);

    switch (v.getId()) {
      case R.id.btn_post_upload_drive :
        confirmDriveUpload();
        break;
    }
  }

  @Override
  protected void startAttachAction() {
    showAttachDialog(itemId);
  }

  /**
   * articleId and attachDialog are captured by the anonymous listener, so both must stay
   * effectively final.
   */
  private void showAttachDialog(long articleId) {
    AttachMediaDialog attachDialog = new AttachMediaDialog();
    attachDialog.setClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (v.getId() == R.id.btn_media_attach_device) {
          PostAddMediaExtActivity.startForAttach(PostExtActivity.this, articleId, isMediaPublic);
          attachDialog.dismiss();
        } else if (v.getId() == R.id.btn_media_attach_mojo) {
          MojoMediaActivity.startForAttach(PostExtActivity.this, articleId);
          attachDialog.dismiss();
        }
      }
    });
    attachDialog.show(getSupportFragmentManager(), AttachMediaDialog.class.getSimpleName());
  }

  @Override
  protected void startImageAction() {
    PostAddMediaExtActivity.startForImage(this, itemId, isMediaPublic);
  }

  @Override
  protected void startVideoAction() {
    PostAddMediaExtActivity.startForVideo(this, itemId, isMediaPublic);
  }

  private void confirmDriveUpload() {
    // Without a stored root id the user is sent to setup, and nothing starts the upload
    // afterwards, so the button must be pressed again.
    if (DrivePreferences.hasRootDriveId(this)) {
      ConfirmDriveUploadDialogFragment fragment = ConfirmDriveUploadDialogFragment.newDialog(itemId);
      fragment.show(getSupportFragmentManager(), fragment.getClass().getSimpleName());
    } else {
      Intent intent = new Intent(this, DriveSetupActivity.class);
      startActivity(intent);
    }
  }

  private void startDriveUpload() {
    // isUploading becomes true only after the save succeeds, and the uploaded broadcast resets it.
    if (!isUploading) {
      onPostPublishStatus("Saving post to GoogleDrive");
      fragment.savePostToDb(false, new SimpleTaskCallback() {

        @Override public void onTaskSuccess(Object data) {
          onPostSaved((Long)data);
        }

        public void onPostSaved(Long postId) {
          // itemId is replaced by the saved post's id before the service starts, so the upload and
          // later actions use the stored post.
          itemId = postId;
          DriveUploadIntentService.startUploadTask(getApplicationContext(), itemId);
          isUploading = true;
        }
      });
    }
  }

  @Override protected void onRegisterReceiver() {
    super.onRegisterReceiver();
    registerBroadcastAction("com.symeria.mojocorelib.action.post.confirm.drive.upload.start",
        "com.symeria.mojocorelib.action.drive.uploaded");
  }

  @Override protected void onBroadcastReceived(String action, Bundle extras) throws Exception {
    // The base handles its own broadcasts first, and only the two Drive actions are added here.
    super.onBroadcastReceived(action, extras);

    if (action.equals("com.symeria.mojocorelib.action.post.confirm.drive.upload.start")) {
      startDriveUpload();
    } else if (action.equals("com.symeria.mojocorelib.action.drive.uploaded")) {
      extras.getBoolean("success");
      String message = extras.getString("msg");
      // The status bar shows the service's message with its spinner hidden, and the upload actions
      // are shown again.
      TextView tvUploadStatus = (TextView) vUploadStatus.findViewById(R.id.tv_toolbar_upload_status);
      tvUploadStatus.setText(message);
      vUploadStatus.findViewById(R.id.progress_toolbar_upload).setVisibility(View.GONE);
      vUploadStatus.setVisibility(View.VISIBLE);
      vUploadActions.setVisibility(View.VISIBLE);
      // Clearing the flag lets the next confirmation start another upload.
      isUploading = false;
    }
  }
}
