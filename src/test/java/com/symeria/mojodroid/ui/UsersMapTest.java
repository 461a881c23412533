/*
 * Tests an administrator's users map: markers come from map-user rows in DynamoDB, and refresh
 * asks devices for fresh positions, then reloads. This device's own answer takes its position from
 * the system properties mojo.location.lat and mojo.location.lng. An @After method clears those
 * properties. Another reporter's rows are written straight through a DynamoDBMapper. Because
 * answers arrive asynchronously, the test polls with bounded settle loops instead of waiting once.
 */
package com.symeria.mojodroid.ui;

import static com.symeria.athena.tasks.TaskRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.preference.PreferenceManager;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.map.GetMapUsersTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.symeria.mojodroid.ui.fragment.MojoUsersMapFragment;
import com.symeria.wp_api_v2_client_android.model.User;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UsersMapTest {

    /**
     * Clears the position properties after every test, so no later test in the same JVM reads a
     * position it did not set.
     */
    @After
    public void forgetPosition() {
        System.clearProperty("mojo.location.lat");
        System.clearProperty("mojo.location.lng");
    }

    /**
     * J21: an admin's users map shows the reporters' last positions; refresh asks the devices for
     * theirs (this one answers too) and reloads the markers.
     */
    @Test
    public void refreshAsksDevicesForPositionsAndReloads() throws Exception {
        AppHost host = new AppHost();
        User admin = Fixtures.signIn(host.app, "administrator");
        // this device allows location and answers location requests
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // commit writes the topic preference at once, so it is already in place when the activity
        // launches.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_key_subscribe_topic_location), true).commit();
        System.setProperty("mojo.location.lat", "5.6");
        System.setProperty("mojo.location.lng", "-0.19");
        // Writes the other reporter's row directly, as their device would.
        DynamoDBMapper dynamoDb = new DynamoDBMapper(null);
        dynamoDb.save(user(host, 9001, "Esi Mensah", 6.69, -1.62));
        MojoNavActivity nav = (MojoNavActivity) host.launch();

        nav.findViewById(R.id.btn_nav_map_users).performClick();
        host.settle();
        // Finds the map and its markers by title with PostsMapTest's helpers.
        GoogleMap map = PostsMapTest.map(nav, MojoUsersMapFragment.class);
        assertEquals(6.69, PostsMapTest.marker(map, "Esi Mensah").getPosition().latitude, 1e-9);

        nav.findViewById(R.id.btn_map_refresh).performClick();
        // The refresh tap shows a progress dialog, so the latest dialog is that one.
        Dialog progress = ShadowDialog.getLatestDialog();
        // Esi's device answers the request
        dynamoDb.save(user(host, 9001, "Esi Mensah", 7.95, -1.03));
        // Settles at most five times and stops as soon as the dialog closes, so a dialog that
        // never closes fails the next assertion instead of looping forever.
        for (int i = 0; i < 5 && progress.isShowing(); i++)
            host.settle();
        assertFalse(progress.isShowing());
        assertEquals(7.95, PostsMapTest.marker(map, "Esi Mensah").getPosition().latitude, 1e-9);
        // and so does this one
        MojoMapUser mine = null;
        // This device answers asynchronously, so the map users are read up to five times and the
        // row whose author id matches the signed-in admin is kept.
        for (int i = 0; i < 5 && mine == null; i++) {
            host.settle();
            for (MojoMapUser user : await(new GetMapUsersTask(host.app, null)))
                if (user.getAuthorId() == admin.getId())
                    mine = user;
        }
        // The name comes from the fixture user, and the latitude 5.6 from the mojo.location.lat
        // property set above.
        assertEquals("Ann Reporter", mine.getAuthorName());
        assertEquals(5.6, mine.getLatitude(), 1e-9);
    }

    /**
     * Builds a map-user row under the site string from resources, stamped with the current time.
     */
    private static MojoMapUser user(AppHost host, long authorId, String name, double latitude, double longitude) {
        MojoMapUser user = new MojoMapUser();
        user.setMojoSite(host.app.getString(R.string.aws_dynamodb_mojo_site));
        user.setAuthorId(authorId);
        user.setAuthorName(name);
        user.setLatitude(latitude);
        user.setLongitude(longitude);
        user.setTimeStamp(System.currentTimeMillis());
        return user;
    }
}
