/*
 * Checks the two kinds of push that other devices send through SNS: a chat message that arrives
 * while the chat is closed, and a request for positions. The test signs a reporter in and turns on
 * the location-topic preference. It grants location permissions and feeds a position through
 * system properties, then waits until the first start has subscribed the device. It then inserts a
 * chat row as another author and sends the location request. It follows the notification into the
 * chat and on to the feed. Finally it polls DynamoDB until the reporter's map row carries the fed
 * position.
 */
package com.symeria.mojodroid.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.chat.InsertMojoChatTask;
import com.symeria.mojodroid.aws.dynamodb.map.SendUserLocationNotifTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.symeria.wp_api_v2_client_android.model.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J19: pushes from other devices through SNS: a chat message while the chat is closed shows a
 * notification that opens the chat, from where the reporter moves on to the feed; a location
 * request makes the device upload its position.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoMessagingServiceTest {

    /**
     * System properties are shared by the whole JVM, so the position is cleared after each test
     * and cannot leak into later tests.
     */
    @After
    public void forgetPosition() {
        System.clearProperty("mojo.location.lat");
        System.clearProperty("mojo.location.lng");
    }

    @Test
    public void chatPushNotifiesAndLocationPushUploadsThePosition() throws Exception {
        AppHost host = new AppHost();
        User reporter = Fixtures.signIn(host.app);
        // the reporter answers location requests (a notification setting) and lets the app read the position
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_key_subscribe_topic_location), true).commit();
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The device position comes from these two properties, and the final poll compares against
        // the same values.
        System.setProperty("mojo.location.lat", "5.56");
        System.setProperty("mojo.location.lng", "-0.19");
        host.launch();
        // the first start registers the device on SNS and subscribes it to the topics
        host.settleUntil(() -> FcmPreferenceHelper.getInstance(host.app).hasSubscriptionArnTopicLocation());

        // another reporter's device sends a chat message, an admin's device asks for positions
        String site = host.app.getString(R.string.aws_dynamodb_mojo_site);
        MojoChat chat = new MojoChat();
        chat.setMojoSite(site);
        // Adding 1000 to the reporter's id makes the message come from someone other than the
        // signed-in reporter, so it is treated as a push from another device.
        chat.setAuthorId(reporter.getId() + 1000);
        chat.setAuthorName("Kofi Mensah");
        chat.setMessage("Meet at the bridge");
        new InsertMojoChatTask(host.app, chat, null).run();
        new SendUserLocationNotifTask(host.app, null).run();

        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until exactly one notification is posted. Its title and text, joined with ": ",
        // must read as author and message.
        host.settleUntil(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Kofi Mensah: Meet at the bridge", shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
        // Sending the content intent acts as the user's tap. After settling, the chat tab is
        // selected, the message is on screen, and the notification has been removed.
        notification.contentIntent.send();
        host.settle();
        assertTrue(host.current().findViewById(R.id.btn_nav_chat).isSelected());
        assertTrue(host.screenText().contains("Kofi Mensah\nMeet at the bridge"));
        assertEquals(0, shadowOf(notifications).size());
        // the pages beside the chat are made as the reporter moves on, before the posts' counts load
        host.current().findViewById(R.id.btn_nav_feed).performClick();
        host.settle();
        assertTrue(host.current().findViewById(R.id.btn_nav_feed).isSelected());

        // A key with only the site set gives the hash-key value for the query, so the query
        // returns every map user of this site.
        MojoMapUser key = new MojoMapUser();
        key.setMojoSite(site);
        // Settling goes on while no row has the reporter's id. The check passes only when that
        // row's latitude and longitude equal the values set in the system properties.
        host.settleUntil(() -> {
            for (MojoMapUser user : new DynamoDBMapper(null).query(MojoMapUser.class, new DynamoDBQueryExpression<MojoMapUser>().withHashKeyValues(key)))
                if (user.getAuthorId() == reporter.getId())
                    return user.getLatitude() == 5.56 && user.getLongitude() == -0.19;
            return false;
        });
    }
}
