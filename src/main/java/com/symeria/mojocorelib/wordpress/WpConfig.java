package com.symeria.mojocorelib.wordpress;

import android.content.Context;

import com.symeria.athena.utils.StringUtil;
import com.symeria.mojocorelib.R;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;

/**
 * Holds WordPress user role names and post meta keys, and builds WpClientRetrofit clients against
 * the base URL from the mojo_base_url string resource. getClient caches one user client until
 * logout clears it; getAdminClient builds a new client on every call, with a credential read from
 * the native library through loadTestKey.
 */
public class WpConfig {

    public static final String USER_ROLE_ADMIN = "administrator";
    public static final String USER_ROLE_USERADMIN = "useradmin";
    public static final String USER_ROLE_AUTHOR = "author";
    public static final String USER_ROLE_EDITOR = "editor";
    public static final String USER_ROLE_SUBSCRIBER = "subscriber";
    public static final String USER_ROLE_CONTRIBUTOR = "contributor";

    static {
        // Loads native-lib when the class is first initialised, before testKey can be called.
        System.loadLibrary("native-lib");
    }
    public static final String META_KEY_LATITUDE = "az_latitude";
    public static final String META_KEY_LONGITUDE = "az_longitude";
    public static final String META_KEY_ADDRESS = "az_address";
    public static final String META_KEY_IMAGES = "az_images";
    public static final String META_KEY_VIDEOS = "az_videos";
    public static final String META_KEY_AUDIO = "az_audio";
    public static final String META_KEY_IMAGES_EXPECTED = "az_images_expected";
    public static final String META_KEY_VIDEOS_EXPECTED = "az_videos_expected";
    public static final String META_KEY_AUDIO_EXPECTED = "az_audio_expected";
    public static final String META_KEY_UPLOAD_ERRORS = "upload_errors";
    public static final String META_KEY_BAOBAB_INGESTED = "baobab_ingested";
    public static final String META_KEY_BAOBAB_UPDATE = "baobab_updated";
    public static final String META_KEY_ENCLOSURE = "enclosure";
    public static final String META_KEY_APP_VERSION = "mojo_version";


    /**
     * Shared by getClient across all callers; only logout resets it.
     */
    private static WpClientRetrofit client = null;

    public static WpClientRetrofit getAdminClient(Context context) {
        String baseUrl = context.getString(R.string.mojo_base_url);
        return new WpClientRetrofit(baseUrl, "mojoadmin", loadTestKey(), false);
    }

    public static WpClientRetrofit getClient(Context context, String username, String password) {
        // Credentials matter only on the first call or after logout; later calls return the cached
        // client even when given another user.
        if (client == null) {
            String baseUrl = context.getString(R.string.mojo_base_url);
            client = new WpClientRetrofit(baseUrl, username, password, false);
        }
        return client;
    }

    public static void logout() {
        if (client != null) {
            client = null;
        }
    }

    /**
     * Returns -1 whatever context is given.
     */
    public static int getCurrentBlogId(Context context) {
        return -1;
    }

    private static native String testKey();

    /**
     * Decodes the native method's hex output into a string; any exception yields null, which
     * getAdminClient then passes in the position where getClient passes the password.
     */
    private static String loadTestKey() {
        String result = null;
        try {
            result = StringUtil.getStringFromHex(testKey());
        } catch (Exception ignored) {
        }
        return result;
    }
}
