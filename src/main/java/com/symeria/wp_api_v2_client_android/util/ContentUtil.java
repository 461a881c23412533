/*
 * Builds the shortcode strings written into a post body for an uploaded video or audio file and
 * for a place. Media links are always https URLs made of the CDN host followed by the stored key.
 */
package com.symeria.wp_api_v2_client_android.util;

import android.content.Context;
import android.text.TextUtils;

/**
 * Markup of the media and location parts of a post body. The media parts carry the marker
 * class (baobab_video, baobab_audio) and the file's CDN URL, by which readers find them again.
 */
public class ContentUtil {

    public static String getContentVideoShortcode(Context context, String cdnHost, String key) {
        return "[video class=\"baobab_video\" src=\"https://" + cdnHost + "/" + key + "\"][/video]";
    }

    public static String getContentAudioLink(Context context, String cdnHost, String key) {
        return "[audio class=\"baobab_audio\" src=\"https://" + cdnHost + "/" + key + "\"][/audio]";
    }

    public static String getContentLocationShortcode(Context context, String address) {
        // htmlEncode escapes quotes and angle brackets, so an address can't end the attribute
        // early.
        return "[baobab_location address=\"" + TextUtils.htmlEncode(address) + "\"]";
    }
}
