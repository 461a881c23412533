// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;

/**
 * Resolves drive ids against local files through DriveId.file, not the Drive service; Play
 * services declares DriveApi as an interface rather than a class.
 */
public class DriveApi {

    public interface DriveIdResult extends Result {
        DriveId getDriveId();
    }

    public interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    public interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();

        void release();
    }

    public OpenFileActivityBuilder newOpenFileActivityBuilder() {
        return new OpenFileActivityBuilder();
    }

    public PendingResult<DriveIdResult> fetchDriveId(GoogleApiClient client, String resourceId) {
        DriveId driveId = new DriveId(resourceId);
        return DriveResult.pending(file(client, driveId) != null ? driveId : null);
    }

    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        check(client);
        return DriveResult.pending(new DriveContents(null));
    }

    static void check(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    static File file(GoogleApiClient client, DriveId driveId) {
        check(client);
        return driveId.file();
    }
}
