// Stands in for Firebase storage (firebase-storage, not served): a bucket's paths are the paths of a folder on this
// machine (system property mojo.firebase.storage, by default stubs/firebase-storage).
package com.google.firebase.storage;

import java.io.File;
import java.net.URI;

public class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    public StorageReference getReferenceFromUrl(String url) {
        File root = new File(System.getProperty("mojo.firebase.storage", "stubs/firebase-storage"));
        // Only the URL's path is used, so all buckets share one folder; Firebase also rejects URLs
        // that are not its storage URLs.
        return new StorageReference(new File(root, URI.create(url).getPath()));
    }
}
