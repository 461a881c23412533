// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

import java.io.File;

public class DriveResource {
    final DriveId driveId;

    DriveResource(DriveId driveId) {
        this.driveId = driveId;
    }

    public interface MetadataResult extends Result {
        Metadata getMetadata();
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        File file = DriveApi.file(client, driveId);
        return DriveResult.pending(file != null ? new Metadata(file) : null);
    }

    /**
     * Only the title is applied here, by renaming the file; Play services applies every change in
     * the set.
     */
    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
        File file = DriveApi.file(client, driveId);
        if (file != null && changeSet.title != null) {
            File renamed = new File(file.getParentFile(), changeSet.title);
            file = file.renameTo(renamed) ? renamed : null;
        }
        return DriveResult.pending(file != null ? new Metadata(file) : null);
    }
}
