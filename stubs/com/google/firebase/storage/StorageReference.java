// Stands in for a Firebase storage reference (firebase-storage, not served): a file of the folder that
// FirebaseStorage reads.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final File file;

    StorageReference(File file) {
        this.file = file;
    }

    public StorageReference child(String path) {
        return new StorageReference(new File(file, path));
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded."));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // A missing file fails here with the JDK's NoSuchFileException, where Firebase fails
            // with a StorageException.
            return Tasks.forException(e);
        }
    }
}
