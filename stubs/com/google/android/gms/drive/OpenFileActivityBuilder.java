// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
// The picker answers the folder it starts in, by default Drive's root folder: its intent carries that answer as the
// extra response_drive_id, for the caller's activity result.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

public class OpenFileActivityBuilder {
    private DriveId startFolder;

    public OpenFileActivityBuilder setActivityStartFolder(DriveId folder) {
        this.startFolder = folder;
        return this;
    }

    // Only folders are picked here.
    public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
        return this;
    }

    public IntentSender build(GoogleApiClient client) {
        DriveApi.check(client);
        Intent answer = new Intent("com.google.android.gms.drive.action.PICK_FILE")
                .putExtra("response_drive_id", startFolder != null ? startFolder : DriveId.of(DriveId.root()));
        return PendingIntent.getActivity(client.getContext(), 0, answer,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender();
    }
}
