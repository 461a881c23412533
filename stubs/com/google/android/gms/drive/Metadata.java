// Stands in for Play services' Drive (play-services-drive, not served); see DriveId for where Drive keeps its files.
package com.google.android.gms.drive;

import java.io.File;

public class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public DriveId getDriveId() {
        return DriveId.of(file);
    }

    public long getFileSize() {
        return file.isDirectory() ? 0 : file.length();
    }
}
