// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DriveFolder extends DriveResource {

    DriveFolder(DriveId driveId) {
        super(driveId);
    }

    public interface DriveFolderResult extends Result {
        DriveFolder getDriveFolder();
    }

    public interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        File folder = DriveApi.file(client, driveId);
        File[] children = folder != null ? folder.listFiles() : null;
        List<Metadata> found = new ArrayList<>();
        for (File child : children != null ? children : new File[0]) {
            if (query.matches(child.getName())) {
                found.add(new Metadata(child));
            }
        }
        return DriveResult.pending(children != null ? new MetadataBuffer(found) : null);
    }

    public PendingResult<DriveFolderResult> createFolder(GoogleApiClient client, MetadataChangeSet changeSet) {
        File folder = DriveApi.file(client, driveId);
        File created = folder != null ? new File(folder, changeSet.title) : null;
        // An existing folder of that title is returned here; Drive, which allows repeated titles,
        // would make a second one.
        return DriveResult.pending(created != null && (created.mkdir() || created.isDirectory()) ? new DriveFolder(DriveId.of(created)) : null);
    }

    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
        File folder = DriveApi.file(client, driveId);
        File created = folder != null ? new File(folder, changeSet.title) : null;
        // A file of that title already there is overwritten here, where Drive would make a second
        // file beside it.
        return DriveResult.pending(created != null && contents.writeTo(created) ? new DriveFile(DriveId.of(created)) : null);
    }
}
