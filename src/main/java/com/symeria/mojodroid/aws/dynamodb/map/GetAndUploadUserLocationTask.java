/*
 * Uploads the device's last known location as the current user's map entry, but only when the
 * location-topic preference is on and location permission is held. It connects a Google Play
 * services client synchronously, reads the fused last location and disconnects. It then fills a
 * MojoMapUser with site, author id and name, coordinates and an SNTP time, and saves it through
 * the inherited mapper. Each skip returns false, a save returns true, and exceptions thrown along
 * the way propagate out of exec.
 */
package com.symeria.mojodroid.aws.dynamodb.map;

import android.content.Context;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.PermissionUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.AmazonDynamoDbTask;
import com.symeria.mojodroid.aws.dynamodb.SntpClient;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.concurrent.TimeUnit;

public class GetAndUploadUserLocationTask extends AmazonDynamoDbTask<Boolean> {

    public GetAndUploadUserLocationTask(Context context, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
    }

    @Override
    protected Boolean exec() throws Exception {
        // The preference defaults to false, so a user who never set it gets no upload.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_subscribe_topic_location), false)) {
            LogUtils.d("User has disallowed location pinging; skipping upload");
            return false;
        }

        if (!PermissionUtil.with(context).hasLocationPermission()) {
            LogUtils.d("User has removed location permission; skipping upload");
            return false;
        }

        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();

        // Waits at most 10 seconds; the outcome is checked through isConnected rather than through
        // the returned result.
        googleApiClient.blockingConnect(10, TimeUnit.SECONDS);
        if (!googleApiClient.isConnected()) {
            LogUtils.w("Unable to connect GoogleApiClient");
            return false;
        }

        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        // Disconnects right after the read and before the null check, so once the connect succeeds
        // no return path leaves the client connected.
        googleApiClient.disconnect();
        // No position is known just after boot or with location recently off.
        if (location == null) {
            return false;
        }

        String mojoSite = context.getString(R.string.aws_dynamodb_mojo_site);
        final MojoMapUser mojoMapUser = new MojoMapUser();
        mojoMapUser.setMojoSite(mojoSite);
        // The author id becomes the item's range key, so it decides which row this save writes.
        mojoMapUser.setAuthorId(WordpressPreferenceHelper.with(context).getWordPressUserId());
        String authorName = LoginAccountHelper.with(context).getUserName();
        // Falls back to the WordPress username when the login account name is null or empty.
        mojoMapUser.setAuthorName(TextUtils.isEmpty(authorName) ? WordpressPreferenceHelper.with(context).getWordPressUsername() : authorName);
        mojoMapUser.setLatitude(location.getLatitude());
        mojoMapUser.setLongitude(location.getLongitude());

        SntpClient client = new SntpClient();
        // Both this task and the notification task ask the host named in the ntp_host resource,
        // with a timeout argument of 30000.
        client.requestTime(context.getString(R.string.ntp_host), 30000);
        long time = client.getNtpTime();
        // Any NTP result below 1, such as 0, is replaced by the device clock.
        mojoMapUser.setTimeStamp(time < 1 ? System.currentTimeMillis() : time);

        // mojoSite and authorId form the item's key, so this overwrites the user's earlier
        // position on the same site instead of adding a row.
        mapper.save(mojoMapUser);
        return true;
    }
}
