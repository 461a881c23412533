// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
// Contents gather what is written and go to their file on commit (or when a new file is made from them).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class DriveContents {
    private static final int INTERNAL_ERROR = 8;
    private final File file;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    DriveContents(File file) {
        this.file = file;
    }

    public OutputStream getOutputStream() {
        return bytes;
    }

    /**
     * The change set is ignored here, so commit writes only the bytes; Play services also applies
     * its metadata changes.
     */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changeSet) {
        DriveApi.check(client);
        return new PendingResult<>(writeTo(file) ? new Status(0) : new Status(INTERNAL_ERROR, "Unable to write " + file));
    }

    boolean writeTo(File target) {
        try {
            Files.write(target.toPath(), bytes.toByteArray());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
