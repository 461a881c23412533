/*
 * Lets the user pick the Drive folder that article uploads go into, and shows the name of the
 * folder already chosen. A GoogleApiClient with the Drive file scope is built lazily and
 * reconnected in onStart and dropped in onStop; connected mirrors its state. Tapping the setup
 * view opens Drive's folder picker, or, if not yet connected, sets pendingFolderPicker and
 * connects, and onConnected then opens the picker. The picked folder's DriveId is encoded into
 * DrivePreferences, and its title is fetched asynchronously and shown. Connection errors with a
 * resolution start a resolution activity whose OK result connects again.
 */
package com.symeria.mojodroid.drive;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojodroid.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;

public class DriveSetupActivity extends MojoBaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "GoogleDriveSetup";
    /**
     * Request codes that onActivityResult uses to tell the resolution result from the picker
     * result.
     */
    private static final int REQUEST_RESOLVE_CONNECTION = 1;
    private static final int REQUEST_FOLDER_PICKER = 2;

    private GoogleApiClient googleApiClient;

    /**
     * True only between onConnected and the next suspension, failure or onStop; the click handler
     * relies on it to decide whether the picker can open at once.
     */
    private boolean connected = false;
    private View progressView;
    private View folderSelectedView;
    /**
     * Set by a click made while not connected and cleared by onConnected when it opens the picker,
     * so one click yields at most one picker.
     */
    private boolean pendingFolderPicker = false;
    /**
     * Whether a root folder id was saved as of the last onConnected.
     */
    private boolean rootDriveKnown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_drive);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.google_drive_logo);
        getSupportActionBar().setTitle("Google Drive");
        this.progressView = findViewById(R.id.v_gdrive_progress);

        this.folderSelectedView = findViewById(R.id.v_drive_selected_folder);

        // Progress is shown first; it is hidden once the folder title arrives in
        // showRootFolderName or when the picker returns without a result.
        findViewById(R.id.v_drive_setup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showProgress();

                if (connected) {
                    launchFolderPicker(false);
                } else {
                    pendingFolderPicker = true;
                    connectGoogleApi();
                }
            }
        });

        // Connects at once only when a folder is already saved, so its name can be shown;
        // otherwise the client is first built on the setup click.
        if (DrivePreferences.hasRootDriveId(this)) {
            connectGoogleApi();
        }
    }

    private void connectGoogleApi() {
        // The client is built once and reused, so later calls just connect the existing instance.
        if (null == this.googleApiClient) {
            this.googleApiClient = new GoogleApiClient.Builder(this).addApi(Drive.API).addScope(Drive.SCOPE_FILE)
                    .addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        }
        this.googleApiClient.connect();
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The client disconnected in onStop connects again, e.g. on the way back from the picker.
        if (null != this.googleApiClient) {
            this.googleApiClient.connect();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Resetting connected means a click after coming back waits for onConnected through
        // pendingFolderPicker rather than building a picker on a disconnected client.
        if (null != this.googleApiClient) {
            this.googleApiClient.disconnect();
            this.connected = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_RESOLVE_CONNECTION == requestCode) {
            LogUtils.v("Got result for ConnectionResult resolution : " + resultCode);
            if (Activity.RESULT_OK == resultCode) {
                // The resolution succeeded, so the same client is asked to connect again; any
                // other result leaves it unconnected.
                this.googleApiClient.connect();
            }
        } else if (REQUEST_FOLDER_PICKER == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Yes, we have a result, let's do stuff
                DriveId selectedFolderDriveId = data.getParcelableExtra("response_drive_id");

                // Stored as a string so it can be rebuilt with DriveId.decodeFromString here and
                // in the upload service.
                DrivePreferences.setRootDriveId(this, selectedFolderDriveId.encodeToString());
                showRootFolderName();
            } else {
                LogUtils.w("Folder picker result is not OK!");
                hideProgress();
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "GoogleApiClient connected");

        this.connected = true;

        // Runs on every connection, including the reconnect in onStart, so the saved folder's name
        // is refreshed each time the screen returns.
        this.rootDriveKnown = DrivePreferences.hasRootDriveId(this);
        if (rootDriveKnown) {
            showRootFolderName();
        }

        // If the button was clicked before we connected, we need to continue as if it was pressed
        if (pendingFolderPicker) {
            pendingFolderPicker = false;
            this.launchFolderPicker(false);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.i(TAG, "GoogleApiClient connection suspended");
        this.connected = false;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {

        Log.i(TAG, "GoogleApiClient connection failed: " + result.toString());

        // Called whenever Google Play services encounters an error connecting to Drive
        // like missing or out of date Google Play services, or account related issues.

        // Try to resolve the error if possible, otherwise show the localized error dialog
        if (result.hasResolution()) {
            try {
                LogUtils.i(TAG, "Trying to resolve ConnectionResult resolution");
                // Start an Activity that tries to resolve the error
                result.startResolutionForResult(this, REQUEST_RESOLVE_CONNECTION);
            } catch (IntentSender.SendIntentException e) {
                Log.e(TAG, "Exception while starting resolution activity", e);
                this.showToast("Error: " + e.getMessage());
            }
            this.connected = false;

        } else {
            LogUtils.i(TAG, "ConnectionResult does not have a resolution");
            // Request code 0 is not handled in onActivityResult, so closing this dialog does not
            // reconnect.
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
        }
    }

    private void showProgress() {
        if (null != this.progressView) {
            this.progressView.setVisibility(View.VISIBLE);
        }
    }

    private void hideProgress() {
        if (null != this.progressView) {
            this.progressView.setVisibility(View.GONE);
        }
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    /**
     * Decodes the saved id and requests the folder's metadata; the callback runs later, and only
     * on success does it set the title in tv_drive_root_folder, reveal the selected-folder view
     * and hide the progress indicator. Needs a saved id, which both callers ensure.
     */
    private void showRootFolderName() {
        DriveId rootDriveId = DriveId.decodeFromString(DrivePreferences.getRootDriveId(this));
        rootDriveId.asDriveFolder().getMetadata(getGoogleApiClient()).setResultCallback(new ResultCallback() {
            @Override
            public void onResult(Result result) {
                // The callback is declared with the raw ResultCallback type, so the result is cast
                // to the metadata result that getMetadata yields.
                handleMetadataResult((DriveResource.MetadataResult) result);
            }

            public void handleMetadataResult(DriveResource.MetadataResult metadataResult) {
                if (!metadataResult.getStatus().isSuccess()) {
                    LogUtils.w("Metadata call is not successful");
                } else {
                    Metadata metadata = metadataResult.getMetadata();
                    LogUtils.v("Root folder name : " + metadata.getTitle());
                    ((TextView) findViewById(R.id.tv_drive_root_folder)).setText(metadata.getTitle());
                    folderSelectedView.setVisibility(View.VISIBLE);
                    hideProgress();
                }
            }
        });
    }

    /**
     * Opens Drive's picker limited to folders; with fromRootDrive it starts inside the saved root
     * folder, otherwise at Drive's default location. The calls shown here all pass false. The
     * choice arrives in onActivityResult under REQUEST_FOLDER_PICKER.
     */
    private void launchFolderPicker(boolean fromRootDrive) {
        if (fromRootDrive) {
            DriveId rootDriveId = DriveId.decodeFromString(DrivePreferences.getRootDriveId(getApplicationContext()));
            IntentSender launchIntentSender = Drive.DriveApi
                    .newOpenFileActivityBuilder()
                    .setActivityStartFolder(rootDriveId)
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getGoogleApiClient());
            try {
                startIntentSenderForResult(
                        launchIntentSender, REQUEST_FOLDER_PICKER, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            IntentSender launchIntentSender = Drive.DriveApi
                    .newOpenFileActivityBuilder()
                    .setMimeType(new String[]{"application/vnd.google-apps.folder"})
                    .build(getGoogleApiClient());
            try {
                startIntentSenderForResult(
                        launchIntentSender, REQUEST_FOLDER_PICKER, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }
}
