/*
 * getPath() resolves a uri to a file path by its scheme and, for document uris, by provider
 * authority, reading the content resolver's _data column where needed. getImageFilename() and
 * getAudioFilename() create new, uniquely named files, making the target folder first and marking
 * the app's own folders with .nomedia. isGooglePhotosUri() and isDriveUri() test a uri's
 * authority.
 */
package com.symeria.athena.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaUtil {

    /**
     * The file system path behind a file, document or content uri; null when it has none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) return null;
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Checked before the plain content case, since document uris also use the content scheme
        // but need their id split first.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // document ids look like "primary:DCIM/a.jpg" or "image:42"
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // An id with no colon can't be mapped to a volume or a media row.
            if (split.length < 2) return null;
            // Only the primary shared volume is mapped: "primary:DCIM/a.jpg" becomes the external
            // storage directory plus /DCIM/a.jpg. Other volumes fall through to null.
            if ("com.android.externalstorage.documents".equals(uri.getAuthority()) && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Any type other than image or video is looked up in the audio table.
                Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // "image:42" becomes a query of the images table for the row whose _id is 42.
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // try-with-resources closes the cursor on every path and accepts a null cursor; only the
        // first row is read.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            LogUtils.w("Unable to read path for : " + uri, e);
        }
        return null;
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return uri.getAuthority() != null && uri.getAuthority().startsWith("com.google.android.apps.photos.content");
    }

    public static boolean isDriveUri(Uri uri) {
        return uri.getAuthority() != null && uri.getAuthority().startsWith("com.google.android.apps.docs.storage");
    }

    public static boolean deleteFile(String path) {
        // Returns false both for a null path and for a file that could not be deleted.
        return path != null && new File(path).delete();
    }

    /**
     * A new image file: in the public pictures folder, or else among the app's own images.
     */
    public static File getImageFilename(Context context, boolean isPublic) throws IOException {
        // Public images go to the shared pictures folder, private ones to images under the app's
        // external files folder.
        File dir = isPublic ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                : new File(context.getExternalFilesDir(null), "images");
        // createTempFile puts random digits between prefix and suffix and creates the empty file,
        // so two calls in the same second still get different names.
        return File.createTempFile("IMG_" + timestamp() + "_", ".jpg", makeDir(dir, !isPublic));
    }

    /**
     * A new file among the app's own audio, for the recorder's MPEG-4 AAC output.
     */
    public static File getAudioFilename(Context context) throws IOException {
        File dir = new File(context.getExternalFilesDir(null), "audio");
        return File.createTempFile("AUD_" + timestamp() + "_", ".m4a", makeDir(dir, true));
    }

    /**
     * The app's own media folders get an empty .nomedia file when they are made, as the media
     * tasks make them, so the media scanner skips them.
     */
    private static File makeDir(File dir, boolean noMedia) throws IOException {
        if (!dir.exists()) {
            // A failed mkdirs stops here with an IOException instead of creating a file in a
            // missing folder.
            if (!dir.mkdirs()) throw new IOException("Unable to create dir : " + dir);
            // The .nomedia file is made only together with a new folder; an existing folder is
            // left as it is, and the result of createNewFile is not checked.
            if (noMedia) new File(dir, ".nomedia").createNewFile();
        }
        return dir;
    }

    private static String timestamp() {
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }
}
