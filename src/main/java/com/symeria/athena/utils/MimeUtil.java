/*
 * Guesses a MIME type from the extension in the last segment of a path or url, using the platform
 * MimeTypeMap, and falls back to a fixed type of the asked family when nothing matches.
 */
package com.symeria.athena.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

/**
 * MIME types from a file's extension, kept within the family the caller names. An unknown
 * extension, or one of another family, gives the family's common type.
 */
public class MimeUtil {

    public static String getImageMimeType(String pathOrUrl) {
        return getMimeType(pathOrUrl, "image/", "image/jpeg");
    }

    public static String getVideoMimeType(String pathOrUrl) {
        return getMimeType(pathOrUrl, "video/", "video/mp4");
    }

    public static String getAudioMimeType(String pathOrUrl) {
        return getMimeType(pathOrUrl, "audio/", "audio/mp4");
    }

    public static boolean isImageMedia(String mimeType) {
        // mimeType must not be null; only its image/ prefix is checked.
        return mimeType.startsWith("image/");
    }

    private static String getMimeType(String pathOrUrl, String family, String fallback) {
        // Parsing as a uri drops any query, so a url ending in a.PNG?w=1 gives the segment a.PNG,
        // then the extension png and the type image/png.
        String name = pathOrUrl == null ? null : Uri.parse(pathOrUrl).getLastPathSegment();
        if (name != null && name.lastIndexOf('.') >= 0) {
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // A known type of another family, such as an audio type asked for as video, also gives
            // the fallback.
            if (type != null && type.startsWith(family)) {
                return type;
            }
        }
        return fallback;
    }
}
