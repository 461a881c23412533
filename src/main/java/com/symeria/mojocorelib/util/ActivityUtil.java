/*
 * Builds and launches intents for other screens and for media players, and holds request codes for
 * activity results. openUserActivity uses the user setup code, so the result can be matched
 * against that constant when it returns.
 */
package com.symeria.mojocorelib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.ui.LocationActivity;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojocorelib.ui.UserActivity;

public class ActivityUtil {

    /**
     * Request codes passed to startActivityForResult; each value is distinct, so onActivityResult
     * can tell which request returned.
     */
    public static final int REQUEST_CODE_IMAGE = 100;
    public static final int REQUEST_CODE_VIDEO = 200;
    public static final int REQUEST_CODE_AUDIO = 300;
    public static final int REQUEST_CODE_ATTACH = 400;
    public static final int REQUEST_CODE_LOCATION = 500;
    public static final int REQUEST_CODE_CROP = 600;
    public static final int REQUEST_CODE_PREVIEW = 900;
    public static final int REQUEST_CODE_USER_SETUP = 999;
    public static final int REQUEST_CODE_NEW_POST = 13;

    public static void startActivity(Context context, Intent intent) {
        // Any exception from launching, such as no activity resolving the intent, is logged as a
        // warning and shown to the user as a short toast instead of propagating.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtils.w("Unable to start activity", e);
            Toast.makeText(context, R.string.error_activity_start, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The article id goes into the extras under EXTRA_POST_ID, the key LocationActivity can read
     * it back with.
     */
    public static Intent getLocationIntent(Context context, long articleId) {
        Intent locIntent = new Intent(context, LocationActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong(Extras.EXTRA_POST_ID, articleId);
        locIntent.putExtras(bundle);
        return locIntent;
    }

    public static void openVideo(Context context, String mediaPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (!mediaPath.startsWith("http")) {
            intent.setDataAndType(Uri.parse("file://" + mediaPath), "video/*");
        } else {
            intent.setDataAndType(Uri.parse(mediaPath), "video/*");
        }
        // A chooser lets the user pick the player; this calls context.startActivity directly, so
        // launch errors reach the caller.
        context.startActivity(Intent.createChooser(intent, "Open video"));
    }

    public static void openAudio(Context context, String mediaPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse("file://" + mediaPath), "audio/*");
        context.startActivity(Intent.createChooser(intent, "Open audio"));
    }

    public static void openUserActivity(MojoBaseActivity activity) {
        Intent userIntent = new Intent(activity, UserActivity.class);
        activity.startActivityForResult(userIntent, REQUEST_CODE_USER_SETUP);
    }
}
