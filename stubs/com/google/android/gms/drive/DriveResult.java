// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
// One result type answers every Drive call: a value, or a failed status when there is none.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

final class DriveResult implements DriveApi.DriveIdResult, DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveResource.MetadataResult, DriveFolder.DriveFolderResult, DriveFolder.DriveFileResult {
    private static final int DRIVE_RESOURCE_NOT_AVAILABLE = 1502;
    private final Object value;

    private DriveResult(Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    static <R extends Result> PendingResult<R> pending(Object value) {
        return new PendingResult<>((R) new DriveResult(value));
    }

    @Override
    public Status getStatus() {
        return value != null ? new Status(0) : new Status(DRIVE_RESOURCE_NOT_AVAILABLE, "Drive item not found");
    }

    @Override
    public DriveId getDriveId() {
        return (DriveId) value;
    }

    @Override
    public DriveContents getDriveContents() {
        return (DriveContents) value;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return (MetadataBuffer) value;
    }

    /**
     * Does nothing in this stub; Play services frees the metadata buffer, which must not be read
     * afterwards.
     */
    @Override
    public void release() {
    }

    @Override
    public Metadata getMetadata() {
        return (Metadata) value;
    }

    @Override
    public DriveFolder getDriveFolder() {
        return (DriveFolder) value;
    }

    @Override
    public DriveFile getDriveFile() {
        return (DriveFile) value;
    }
}
