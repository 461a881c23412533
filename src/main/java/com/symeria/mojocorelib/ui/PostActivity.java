/*
 * Hosts the screen for writing a post: it places a PostCreateFragment, routes the fragment's media
 * and location requests through runtime permission checks, and hands a confirmed post to the bound
 * upload service. Permission requests are asynchronous, so a requested action is parked in
 * pendingAction with actionAwaitingPermission set. onRequestPermissionsResult then records the
 * answer in permissionGranted, and onResume replays the action. itemId ties everything together:
 * it comes from the intent, the fragment or saved state, and it selects which service task,
 * broadcast and media batch belong to this screen. Upload progress reaches the toolbar when the
 * service binds and through broadcasts.
 */
package com.symeria.mojocorelib.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.utils.ApiUtil;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.athena.utils.NetUtils;
import com.symeria.athena.utils.PermissionUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.data.task.media.BatchMediaTask;
import com.symeria.mojocorelib.ui.dialog.AudioRecorderDialogFragment;
import com.symeria.mojocorelib.ui.dialog.ConfirmUploadDialogFragment;
import com.symeria.mojocorelib.ui.fragment.PostCreateFragment;
import com.symeria.mojocorelib.ui.widgets.DividerItemDecoration;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.mojocorelib.wordpress.UploadException;
import com.symeria.mojocorelib.wordpress.UploadExceptionAdapter;
import com.symeria.mojocorelib.wordpress.UploadTaskResult;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class PostActivity extends MojoBaseActivity implements
        View.OnClickListener,
        AudioRecorderDialogFragment.AudioRecorderListener,
        PostCreateFragment.PostListener {

    /**
     * Action codes the fragment passes to startAction; pendingAction holds one of them while a
     * permission request is open, and 0 there means nothing is waiting.
     */
    public static final int ACTION_CAMERA = 1;
    public static final int ACTION_VIDEO = 2;
    public static final int ACTION_AUDIO = 3;
    public static final int ACTION_LOCATION = 4;
    public static final int ACTION_ATTACH = 5;

    /**
     * Each of these marks a flow that asked for a permission: locationPermissionPending makes the
     * location result resume startPostPublish, and sharePermissionPending makes a storage grant
     * rerun handleShareIntent.
     */
    private boolean videoPermissionPending = false;
    private boolean sharePermissionPending = false;
    private boolean locationPermissionPending = false;
    protected PostCreateFragment fragment;
    /**
     * Kept between the first startPostPublish call and the location permission result, which
     * writes the grant into uploadLocation and publishes again with the same object.
     */
    private UploadConfigDto uploadConfig;

    protected View vUploadActions;
    protected View vUploadStatus;
    protected View vUploadExceptions;
    /**
     * -1 means no article id yet; it is replaced from the intent, saved state, onItemIdReceived or
     * startAction, and it must match the service task and broadcast ids for status to show here.
     */
    protected long itemId = -1;
    /**
     * Blocks a second startPostPublish while a save and upload are in flight; within this class
     * only onPostPublishCompleted with a non-null result clears it.
     */
    protected boolean isUploading = false;
    /**
     * Tracks whether the exceptions panel is slid in; toggleExceptionsPanel flips it only when its
     * animation ends.
     */
    protected boolean isShowingExceptions = false;
    /**
     * Forwarded to PostAddMediaActivity with every image, video and attach launch; onCreate sets
     * it to true.
     */
    protected boolean isMediaPublic = false;

    /**
     * Handshake with onResume: onRequestPermissionsResult sets permissionGranted, and onResume
     * runs pendingAction only when actionAwaitingPermission is also set, then resets the pending
     * state.
     */
    private boolean permissionGranted = false;
    private boolean actionAwaitingPermission = false;
    private int pendingAction = 0;


    /**
     * Starts this screen with media already chosen. onCreate keys on the boolean post.from_media
     * extra, not on the action string, to build the fragment with the list. handleShareIntent only
     * reacts to ACTION_SEND and ACTION_SEND_MULTIPLE, so it ignores this custom action.
     */
    public static void startNewPostWithMedia(Context packageContext, long articleId, ArrayList<MojoMediaDto> mediaItemArrayList) {
        Intent i = new Intent(packageContext, PostActivity.class);
        i.setAction("com.symeria.mojocorelib.action.post.from_mojo_media");
        i.putExtra("com.symeria.mojocorelib.extra.article_id", articleId);
        i.putExtra("post.from_media", true);
        i.putParcelableArrayListExtra("com.symeria.mojocorelib.extra.media_item_list", mediaItemArrayList);
        packageContext.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_create);

        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.article_title_new);

        vUploadActions = findViewById(R.id.toolbar_upload_actions);
        vUploadStatus = findViewById(R.id.toolbar_upload_status);
        vUploadExceptions = findViewById(R.id.view_upload_exceptions);

        // The label formats the app_name string into article_upload_to_mojo, and clicks reach
        // onClick below.
        Button buttonPublish = (Button) findViewById(R.id.btn_post_publish);
        buttonPublish.setText(getString(R.string.article_upload_to_mojo, getString(R.string.app_name)));
        buttonPublish.setOnClickListener(this);

        bindService();

        isMediaPublic = true; // default is public media

        // A fresh start builds the fragment from the intent extras; a missing article id extra
        // gives -1.
        if (savedInstanceState == null) {
            itemId = getIntent().getLongExtra("com.symeria.mojocorelib.extra.article_id", -1);
            if (getIntent().getBooleanExtra("post.from_media", false)) {
                ArrayList<MojoMediaDto> mediaItemList = getIntent().getParcelableArrayListExtra("com.symeria.mojocorelib.extra.media_item_list");
                fragment = PostCreateFragment.newInstanceWithMedia(itemId, mediaItemList);
            } else {
                fragment = PostCreateFragment.newInstance(itemId);
            }

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, fragment)
                    .commit();
        } else {
            // After recreation the framework has already restored the fragment into
            // frame_container, so it is looked up instead of being added again, which would stack
            // a second copy.
            itemId = savedInstanceState.getLong("com.symeria.mojocorelib.extra.article_id", -1);
            fragment = (PostCreateFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id may have come from the fragment, so the intent alone cannot give it back.
        outState.putLong("com.symeria.mojocorelib.extra.article_id", itemId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after the permission dialog closes, because onRequestPermissionsResult only records
        // the answer. A granted action is replayed with the current itemId and now passes its
        // permission check; a denied one is dropped. Either way the pending state is cleared, so a
        // later resume does nothing.
        if (actionAwaitingPermission) {
            if (permissionGranted) {
                startAction(pendingAction, itemId);
                permissionGranted = false;
            }
            actionAwaitingPermission = false;
            pendingAction = 0;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the bindService call in onCreate.
        unbindService();
    }


    @Override
    protected void onUploadServiceBound() {
        // Restores the toolbar once the service is reachable. A running task for this itemId shows
        // the status bar and keeps its current text (null status). A finished task replays its
        // result, for example when the screen is recreated during an upload.
        if (getUploadService().hasRunningTaskForId(itemId)) {
            onPostPublishStatus(null);
        } else if (getUploadService().hasTaskResultForId(itemId)) {
            onPostPublishCompleted(getUploadService().getResultForTask(itemId));
        }
    }

    @Override
    public void onClick(View v) {
        // Publishing needs the network, so connectivity is checked before the button id. While
        // isInitialSetupDone is false, the user screen opens instead of the confirmation.
        if (!NetUtils.isConnected(this)) {
            DialogUtil.showErrorDialog(this, getString(R.string.error_net_message));
        } else {
            if (v.getId() == R.id.btn_post_publish) {
                if (WordpressPreferenceHelper.with(this).isInitialSetupDone()) {
                    confirmPublish();
                } else {
                    ActivityUtil.openUserActivity(this);

                }
            }
        }
    }

    private void confirmPublish() {
        // validate the post before publishing
        if (!fragment.readyForPublish()) {
            // readyForPublish gates the confirmation dialog; going by the message shown, a missing
            // title fails it.
            DialogUtil.showErrorDialog(this, "A post needs a title!");
        } else {
            // show a dialog to select upload location etc
            ConfirmUploadDialogFragment dialogFragment = ConfirmUploadDialogFragment.newDialog(itemId);
            // Tagged by class name; the dialog gets itemId so its upload settings apply to this
            // post.
            dialogFragment.show(getSupportFragmentManager(), dialogFragment.getClass().getSimpleName());
        }
    }


    /**
     * Saves the post and starts the upload task via the Upload Service, then finishes the activity.
     *
     * @param config confirm upload values set
     */
    public void startPostPublish(UploadConfigDto config) {
        // Repeated calls while isUploading is set are only logged, which absorbs double taps
        // during the save.
        if (isUploading) {
            LogUtils.d("Already running upload for itemId : " + itemId);
        } else {
            // set upload flags
            uploadConfig = config;

            // If location is wanted but not granted, publishing pauses here.
            // onRequestPermissionsResult writes the grant into uploadConfig.uploadLocation and
            // calls back in. On denial uploadLocation becomes false, so the second pass skips this
            // branch and uploads without location instead of asking again.
            if (uploadConfig.uploadLocation && !PermissionUtil.with(this).hasLocationPermission()) {
                locationPermissionPending = true;
                PermissionUtil.with(this).requestLocationPermission(this);
            } else {
                // Set before the asynchronous save so a click during it is refused.
                isUploading = true;
                boolean isPublish = true;
                fragment.savePostToDb(isPublish, new SimpleTaskCallback<Long>() {
                    @Override
                    public void onTaskSuccess(Long result) {
                        // The upload starts only after the save reports success, so the service
                        // works from the saved post; the activity then finishes with RESULT_OK.
                        getUploadService().startNewUploadTask(itemId, uploadConfig);
                        setResult(RESULT_OK);
                        finish();
                    }
                });
            }
        }
    }

    protected void onPostPublishStatus(String status) {
        // Switches the toolbar from actions to progress. A null status, as sent from
        // onUploadServiceBound, leaves the current text in place.
        TextView tvStatus = (TextView) vUploadStatus.findViewById(R.id.tv_toolbar_upload_status);

        if (status != null)
            tvStatus.setText(status);

        vUploadActions.setVisibility(View.GONE);
        vUploadStatus.setVisibility(View.VISIBLE);
    }

    /**
     * Called to push any errors to the UI for the completed upload task
     *
     * @param result UploadTaskResult
     */
    protected void onPostPublishCompleted(final UploadTaskResult result) {
        // A null result is only logged; the toolbar and isUploading stay as they were.
        if (result == null) {
            LogUtils.w("Trying to get NULL UploadTaskResult object for ID : " + itemId);
        } else {

            // set up the toolbar UI etc
            // scenarios - isSuccess, isCancelled, isFailure, isUploadedWithErrors

            TextView tvStatus = (TextView) vUploadStatus.findViewById(R.id.tv_toolbar_upload_status);
            // The checks run in this order and the first true flag wins. For example, a result
            // reporting both failure and upload errors shows upload_status_failed.
            int messageId = 0;
            if (result.isSuccess()) {
                messageId = R.string.upload_status_success;
            } else if (result.isCancelled()) {
                messageId = R.string.upload_status_cancelled;
            } else if (result.isFailure()) {
                messageId = R.string.upload_status_failed;
            } else if (result.isUploadedWithErrors()) {
                messageId = R.string.upload_status_uploaded_with_errors;
            }

            tvStatus.setText(getString(messageId));
            vUploadStatus.findViewById(R.id.progress_toolbar_upload).setVisibility(View.GONE);

            // The errors button appears whenever the list is non-null, even if it is empty; a
            // click re-reads the list from the result.
            List<UploadException> exceptions = result.getUploadExceptions();
            if (exceptions != null) {
                ImageButton btnErrors = (ImageButton) vUploadStatus.findViewById(R.id.btn_toolbar_upload_errors);
                btnErrors.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUploadExceptions(result.getUploadExceptions());
                    }
                });
                btnErrors.setVisibility(View.VISIBLE);
            }

            // Both bars end up visible, so the user can publish again next to the final status,
            // and isUploading is cleared to allow that.
            vUploadStatus.setVisibility(View.VISIBLE);
            vUploadActions.setVisibility(View.VISIBLE);

            isUploading = false;
        }
    }


    @Override
    public void showItemRetryCount(int retryCount) {
        TextView tvStatus = (TextView) vUploadStatus.findViewById(R.id.tv_toolbar_upload_status);
        // retryCount fills the placeholder of post_status_retry_count; for example 3 shows that
        // string with 3.
        tvStatus.setText(getString(R.string.post_status_retry_count, retryCount));

        // The errors button needs both a bound service and a stored result. Its click fetches the
        // result at click time instead of capturing it now.
        if (isServiceBound() && getUploadService().hasTaskResultForId(itemId)) {
            ImageButton btnErrors = (ImageButton) vUploadStatus.findViewById(R.id.btn_toolbar_upload_errors);
            btnErrors.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showUploadExceptions(getUploadService().getResultForTask(itemId).getUploadExceptions());
                }
            });
            btnErrors.setVisibility(View.VISIBLE);
        }

        vUploadStatus.findViewById(R.id.progress_toolbar_upload).setVisibility(View.GONE);
        vUploadStatus.setVisibility(View.VISIBLE);
    }


    @Override
    public void onItemIdReceived(long newItemId) {
        // Share intents wait for this callback because addSharedMedia attaches the shared media to
        // itemId, which the fragment only now supplies.
        itemId = newItemId;
        handleShareIntent();
    }

    @Override
    public void onAudioAdded() {
        // A recorded clip only shows once the fragment reloads its media from the database.
        fragment.loadMediaFromDb();
    }


    private void handleShareIntent() {
        // check for a share intent and add the shared media, asking for storage permission first
        String action = getIntent().getAction();
        // Both share actions need storage permission first; without it the request is sent, and
        // sharePermissionPending makes a grant run this method again. Any exception from
        // addSharedMedia, such as an unknown mime type, is logged and the share is dropped.
        try {
            if (!TextUtils.isEmpty(action)) {
                if (action.equals(Intent.ACTION_SEND)) {
                    if (!PermissionUtil.with(this).hasExternalStoragePermission()) {
                        sharePermissionPending = true;
                        PermissionUtil.with(this).requestExternalStoragePermission(this);
                    } else {
                        addSharedMedia(false);
                    }
                } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                    if (!PermissionUtil.with(this).hasExternalStoragePermission()) {
                        sharePermissionPending = true;
                        PermissionUtil.with(this).requestExternalStoragePermission(this);
                    } else {
                        addSharedMedia(true);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.w("Unable to receive share event", e);
        }
    }


    private void addSharedMedia(boolean multiMedia) throws Exception {
        String mimeType = getIntent().getType();
        String mediaType;
        if (mimeType.startsWith("image/")) {
            mediaType = "image";
        } else if (mimeType.startsWith("video/")) {
            mediaType = "video";
        } else if (mimeType.startsWith("audio/")) {
            mediaType = "audio";
        } else {
            throw new Exception("Unknown mime type for data : " + mimeType);
        }

        // failedUris collects unresolved URIs for which isGooglePhotosUri is true; other
        // unresolved items in a multiple share are only logged.
        List<Uri> failedUris = new ArrayList<>();
        List<MojoMediaDto> mediaDtos = new ArrayList<>();
        String mediaPath;

        if (multiMedia) {
            ArrayList<Uri> mediaUriList = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (final Uri mediaUri : mediaUriList) {
                mediaPath = MediaUtil.getPath(this, mediaUri);
                if (TextUtils.isEmpty(mediaPath)) {
                    LogUtils.w("Unable to add shared media : " + mediaUri);
                    if (MediaUtil.isGooglePhotosUri(mediaUri)) {
                        failedUris.add(mediaUri);
                    }
                } else {
                    // add to list
                    MojoMediaDto mediaItem = new MojoMediaDto();
                    mediaItem.uri = mediaPath;
                    mediaItem.type = mediaType;

                    mediaDtos.add(mediaItem);
                }
            }
        } else {
            // A single share shows a toast for an unresolved path, except for URIs that
            // isGooglePhotosUri accepts.
            Uri mediaUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            mediaPath = MediaUtil.getPath(this, mediaUri);
            if (TextUtils.isEmpty(mediaPath)) {
                LogUtils.w("Unable to add shared image : " + mediaUri);

                if (MediaUtil.isGooglePhotosUri(mediaUri)) {
                    failedUris.add(mediaUri);
                } else {
                    showToast("Unable to add media");
                }
            } else {
                // add to list
                MojoMediaDto mediaItem = new MojoMediaDto();
                mediaItem.uri = mediaPath;
                mediaItem.type = mediaType;

                mediaDtos.add(mediaItem);
            }
        }

        // Nothing runs when no path resolved. Otherwise BatchMediaTask receives the items with
        // itemId, and on success the fragment reloads its media from the database.
        if (mediaDtos.size() > 0) {
            // copy the media in a background task
            new BatchMediaTask(this, itemId, mediaDtos, null, new SimpleTaskCallback<Boolean>() {
                @Override
                public void onTaskSuccess(Boolean result) {
                    fragment.loadMediaFromDb();
                }
            }).run();
        }
    }


    /**
     * Called by the post fragment when the user picks a media action
     *
     * @param action the action requested
     */
    @Override
    public void startAction(int action, long articleId) {
        // itemId is updated first because every launcher below, and a replay from onResume, reads
        // the field.
        itemId = articleId;
        switch (action) {
            case ACTION_CAMERA:
                // Before Marshmallow the permissions are granted at install, so the action starts
                // at once. From Marshmallow on, a missing permission parks the action for
                // onResume.
                if (ApiUtil.supportsMarshmallow()) {
                    // check if permissions are already granted
                    if (!PermissionUtil.with(this).hasCameraStoragePermission()) {
                        actionAwaitingPermission = true;
                        pendingAction = ACTION_CAMERA;
                        PermissionUtil.with(this).requestCameraStoragePermission(this);
                    } else {
                        startImageAction();
                    }
                } else {
                    startImageAction();
                }
                break;
            case ACTION_VIDEO:
                if (ApiUtil.supportsMarshmallow()) {
                    // check if permissions are already granted
                    if (!PermissionUtil.with(this).hasCameraStoragePermission()) {
                        actionAwaitingPermission = true;
                        pendingAction = ACTION_VIDEO;
                        // Cleared only by a granted result of the camera or camera-storage request.
                        videoPermissionPending = true;
                        PermissionUtil.with(this).requestCameraStoragePermission(this);
                    } else {
                        startVideoAction();
                    }
                } else {
                    startVideoAction();
                }
                break;
            case ACTION_AUDIO:
                if (ApiUtil.supportsMarshmallow()) {
                    // check if permissions are already granted
                    if (!PermissionUtil.with(this).hasAudioPermission()) {
                        actionAwaitingPermission = true;
                        pendingAction = ACTION_AUDIO;
                        PermissionUtil.with(this).requestAudioPermission(this);
                    } else {
                        // The recorder reports back through onAudioAdded, which reloads the
                        // fragment's media.
                        AudioRecorderDialogFragment recorderDialog = AudioRecorderDialogFragment.newDialog(itemId);
                        recorderDialog.setAudioRecorderListener(this);
                        recorderDialog.show(getFragmentManager(), AudioRecorderDialogFragment.class.getSimpleName());
                    }
                } else {
                    AudioRecorderDialogFragment recorderDialog = AudioRecorderDialogFragment.newDialog(itemId);
                    recorderDialog.setAudioRecorderListener(this);
                    recorderDialog.show(getFragmentManager(), AudioRecorderDialogFragment.class.getSimpleName());
                }
                break;
            case ACTION_LOCATION:
                if (ApiUtil.supportsMarshmallow()) {
                    // check if permissions are already granted
                    if (!PermissionUtil.with(this).hasLocationPermission()) {
                        actionAwaitingPermission = true;
                        pendingAction = ACTION_LOCATION;
                        PermissionUtil.with(this).requestLocationPermission(this);
                    } else {
                        // The request code must match the location case in onActivityResult.
                        startActivityForResult(ActivityUtil.getLocationIntent(this, itemId), ActivityUtil.REQUEST_CODE_LOCATION);
                    }
                } else {
                    startActivityForResult(ActivityUtil.getLocationIntent(this, itemId), ActivityUtil.REQUEST_CODE_LOCATION);
                }
                break;
            case ACTION_ATTACH:
                if (ApiUtil.supportsMarshmallow()) {
                    // check if permissions are already granted
                    if (!PermissionUtil.with(this).hasExternalStoragePermission()) {
                        actionAwaitingPermission = true;
                        pendingAction = ACTION_ATTACH;
                        PermissionUtil.with(this).requestExternalStoragePermission(this);
                    } else {
                        startAttachAction();
                    }
                } else {
                    startAttachAction();
                }
        }
    }

    /**
     * Each launcher passes itemId and isMediaPublic to PostAddMediaActivity.
     */
    protected void startImageAction() {
        PostAddMediaActivity.startForImage(this, itemId, isMediaPublic);
    }

    protected void startVideoAction() {
        PostAddMediaActivity.startForVideo(this, itemId, isMediaPublic);
    }

    protected void startAttachAction() {
        PostAddMediaActivity.startForAttach(this, itemId, isMediaPublic);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK is handled; a cancelled picker or setup changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case ActivityUtil.REQUEST_CODE_PREVIEW:
                    // media was reviewed
                    fragment.loadMediaFromDb();
                    break;

                case ActivityUtil.REQUEST_CODE_LOCATION:
                    // location picked
                    if (data.getExtras() != null) {
                        // Coordinates fall back to -1 when an extra is missing; the address may be
                        // null.
                        PostLocationDto locationDto = new PostLocationDto();
                        locationDto.address = data.getStringExtra("com.symeria.mojocorelib.extra.loc_address");
                        locationDto.latitude = data.getDoubleExtra("com.symeria.mojocorelib.extra.loc_latitude", -1);
                        locationDto.longitude = data.getDoubleExtra("com.symeria.mojocorelib.extra.loc_longitude", -1);

                        fragment.saveLocationDto(locationDto);
                    }
                    break;
                // A setup screen returning OK resumes publishing at the validation and
                // confirmation step of confirmPublish.
                case ActivityUtil.REQUEST_CODE_USER_SETUP:
                    // confirm upload
                    confirmPublish();
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PermissionUtil.REQUEST_LOCATION_PERMISSION) {
            // Either of the two location results is enough, so one granted location permission
            // counts as granted.
            if (grantResults.length == 2 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                permissionGranted = true;
            } else {
                // During a publish a denial shows no toast, because the upload then goes ahead
                // without location.
                if (!locationPermissionPending)
                    Toast.makeText(this, R.string.error_permission_denied, Toast.LENGTH_SHORT).show();
                permissionGranted = false;
            }

            // Resumes the paused publish with the answer written into the config, so
            // startPostPublish uploads with or without location.
            if (locationPermissionPending) {
                uploadConfig.uploadLocation = permissionGranted;
                startPostPublish(uploadConfig);
                locationPermissionPending = false;
            }

        } else if (requestCode == PermissionUtil.REQUEST_STORAGE_PERMISSION) {
            // Only the first of the two storage results is checked. A grant re-reads the share
            // intent when the share flow asked; for an action request, onResume replays it.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                if (sharePermissionPending) {
                    handleShareIntent();
                }
            } else {
                Toast.makeText(this, getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
                permissionGranted = false;
            }
        } else if (requestCode == PermissionUtil.REQUEST_CAMERA_PERMISSION) {
            // The camera request expects exactly one result; a grant also clears
            // videoPermissionPending.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                videoPermissionPending = false;
            } else {
                Toast.makeText(this, getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
                permissionGranted = false;
            }
        } else if (requestCode == PermissionUtil.REQUEST_CAMERA_STORAGE_PERMISSION) {
            // Both results must be granted here, unlike the branch for the location request, where
            // either one is enough.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
                videoPermissionPending = false;
            } else {
                Toast.makeText(this, getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
                permissionGranted = false;
            }

        } else if (requestCode == PermissionUtil.REQUEST_AUDIO_PERMISSION) {
            // The audio request expects exactly one result.
            if (grantResults.length==1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else {
                Toast.makeText(this, getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
                permissionGranted = false;
            }
        }
    }


    @Override
    protected boolean hasBroadcasts() {
        // Returning true opts this activity into the base class's broadcast handling for the
        // actions registered below.
        return true;
    }

    @Override
    protected void onRegisterReceiver() {
        // broadcast actions
        registerBroadcastAction("com.symeria.mojocorelib.action.post.uploaded",
                "com.symeria.mojocorelib.action.post.confirm.upload.start",
                "com.symeria.mojocorelib.action.post.upload_status",
                "com.symeria.mojocorelib.action.post.confirm.upload.start");

    }

    @Override
    protected void onBroadcastReceived(String action, Bundle extras) throws Exception {
        System.out.println("======================== BROADCAST action=" + action);

        // Broadcasts for other articles are ignored; see isCurrentArticle.
        if (isCurrentArticle(extras)) {

            if (action.equals("com.symeria.mojocorelib.action.post.uploaded")) {

                long broadcastId = extras.getLong("com.symeria.mojocorelib.extra.article_id");
                // The finished result is fetched from the upload service by the broadcast id,
                // which equals itemId after the check above.
                onPostPublishCompleted(getUploadService().getResultForTask(broadcastId));
            } else if (action.equals("com.symeria.mojocorelib.action.post.upload_status")) {

                // The msg extra becomes the toolbar status text; a missing extra gives null, which
                // leaves the text unchanged.
                String status = extras.getString("com.symeria.mojocorelib.extra.msg");
                onPostPublishStatus(status);
            }
        }
    }

    private boolean isCurrentArticle(Bundle bundle) {
        // containsKey is needed because getLong returns 0 for a missing key. For example, with
        // itemId 42 a bundle holding 42 matches, while a bundle without the key never does, even
        // when itemId is 0.
        return bundle != null
                && bundle.containsKey("com.symeria.mojocorelib.extra.article_id")
                && bundle.getLong("com.symeria.mojocorelib.extra.article_id") == itemId;
    }

    /**
     * Rebuilds the list on each call with a vertical divider, then slides the panel. Verbose
     * switches the adapter to detailed output, and Close toggles the panel back.
     */
    private void showUploadExceptions(List<UploadException> exceptions) {

        // initialise the recycler view
        RecyclerView recyclerView = (RecyclerView) vUploadExceptions.findViewById(R.id.recycler_view_upload_exceptions);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL_LIST));
        final UploadExceptionAdapter adapter = new UploadExceptionAdapter(this);
        recyclerView.setAdapter(adapter);

        adapter.setData(exceptions);


        Button btnVerbose = (Button) vUploadExceptions.findViewById(R.id.btn_upload_error_verbose);
        btnVerbose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.setShowVerbose(true);
            }
        });

        Button btnClose = (Button) vUploadExceptions.findViewById(R.id.btn_upload_error_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleExceptionsPanel();
            }
        });

        toggleExceptionsPanel();
    }


    private void toggleExceptionsPanel() {

        // animate the view from top
        int transY = isShowingExceptions ? vUploadExceptions.getHeight() : -vUploadExceptions.getHeight();
        ObjectAnimator objAnim = ObjectAnimator.ofFloat(vUploadExceptions, "translationY", transY);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(objAnim);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // animation has ended - flip the flag
                isShowingExceptions = !isShowingExceptions;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });

        // The flag flips only in onAnimationEnd, so a toggle started while this animation runs
        // still reads the old value.
        set.start();
    }
}
