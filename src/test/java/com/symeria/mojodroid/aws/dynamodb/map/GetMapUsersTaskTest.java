package com.symeria.mojodroid.aws.dynamodb.map;

import static com.symeria.athena.tasks.TaskRunner.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.preference.PreferenceManager;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetMapUsersTaskTest {

    @After
    public void forgetPosition() {
        System.clearProperty("mojo.location.lat");
        System.clearProperty("mojo.location.lng");
    }

    @Test
    public void usersOfTheSiteAreOnTheMapWithTheirLastPosition() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String site = app.getString(R.string.aws_dynamodb_mojo_site);
        // this device answered an earlier request from elsewhere; only its last position stays
        save(site, 31, "Kofi Mensah", 4.9, -1.76);
        // now it is opted in to location requests and answers one
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_key_subscribe_topic_location), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WordpressPreferenceHelper.with(app).setWordPressUserId(31).setWordPressUsername("kofi");
        new LoginAccountHelper(app).setUserName("Kofi Mensah");
        System.setProperty("mojo.location.lat", "5.55");
        System.setProperty("mojo.location.lng", "-0.2");
        assertTrue(await(new GetAndUploadUserLocationTask(app, null)));
        // another reporter's device, and one of another site
        save(site, 12, "Esi", 6.69, -1.62);
        save("other-site", 13, "Yaw", 9.4, -0.85);

        List<MojoMapUser> users = await(new GetMapUsersTask(app, null));

        assertEquals(2, users.size());
        assertEquals("Esi", users.get(0).getAuthorName());
        assertEquals("Kofi Mensah", users.get(1).getAuthorName());
        assertEquals(5.55, users.get(1).getPosition().latitude, 1e-9);
        assertEquals(-0.2, users.get(1).getPosition().longitude, 1e-9);
    }

    private static void save(String site, long authorId, String name, double latitude, double longitude) {
        MojoMapUser user = new MojoMapUser();
        user.setMojoSite(site);
        user.setAuthorId(authorId);
        user.setAuthorName(name);
        user.setLatitude(latitude);
        user.setLongitude(longitude);
        new DynamoDBMapper(null).save(user);
    }
}
