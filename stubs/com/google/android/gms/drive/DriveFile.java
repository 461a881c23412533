// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

public class DriveFile extends DriveResource {
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
    }

    DriveFile(DriveId driveId) {
        super(driveId);
    }

    // The contents opened here are written, whatever the mode.
    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        File file = DriveApi.file(client, driveId);
        return DriveResult.pending(file != null ? new DriveContents(file) : null);
    }
}
