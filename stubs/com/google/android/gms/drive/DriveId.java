// Stands in for Play services' Drive id (play-services-drive, not served). Drive keeps its folders and files in a
// folder on this machine (system property mojo.drive.dir, by default mojo-drive under java.io.tmpdir), each named by
// its title; an item's resource id is its file's inode, so it holds through renames and rewrites.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * This DriveId has no equals or hashCode, so two ids of one item are unequal; Play services'
 * DriveId compares them by id.
 */
public class DriveId implements Parcelable {
    private final String resourceId;

    DriveId(String resourceId) {
        this.resourceId = resourceId;
    }

    static File root() {
        File root = new File(System.getProperty("mojo.drive.dir", new File(System.getProperty("java.io.tmpdir"), "mojo-drive").getPath()));
        root.mkdirs();
        return root;
    }

    static DriveId of(File file) {
        return new DriveId(inode(file.toPath()));
    }

    private static String inode(Path path) {
        try {
            return String.valueOf(Files.getAttribute(path, "unix:ino"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The file of this id, or null when Drive has none.
     */
    File file() {
        try (Stream<Path> paths = Files.walk(root().toPath())) {
            return paths.filter(p -> inode(p).equals(resourceId)).map(Path::toFile).findFirst().orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static DriveId decodeFromString(String encoded) {
        if (encoded == null || !encoded.startsWith("DriveId:")) {
            throw new IllegalArgumentException("Invalid DriveId: " + encoded);
        }
        return new DriveId(encoded.substring(8));
    }

    public String encodeToString() {
        return "DriveId:" + resourceId;
    }

    public String getResourceId() {
        return resourceId;
    }

    public DriveFolder asDriveFolder() {
        return new DriveFolder(this);
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public String toString() {
        return encodeToString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel source) {
            return new DriveId(source.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
