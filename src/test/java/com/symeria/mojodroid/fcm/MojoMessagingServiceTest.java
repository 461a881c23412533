package com.symeria.mojodroid.fcm;

import static com.symeria.athena.tasks.TaskRunner.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.chat.InsertMojoChatTask;
import com.symeria.mojodroid.aws.dynamodb.map.GetMapUsersTask;
import com.symeria.mojodroid.aws.dynamodb.map.SendUserLocationNotifTask;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.mojodroid.aws.dynamodb.model.MojoMapUser;
import com.symeria.mojodroid.ui.MojoNavActivity;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J19: pushes published on SNS reach this install, which registered on its first start: a chat
 * message while the chat is closed waits in a notification that opens the chat tab; a location
 * request uploads this device's position to the users map.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoMessagingServiceTest {

  @After
  public void forgetPosition() {
    System.clearProperty("mojo.location.lat");
    System.clearProperty("mojo.location.lng");
  }

  @Test
  public void chatPushNotifiesAndLocationPushUploadsThePosition() throws Exception {
    AppHost host = new AppHost();
    Application app = host.app;
    WordpressPreferenceHelper.with(app).setWordPressUserId(41).setWordPressUsername("ama").setInitialSetupDone(true);
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putBoolean(app.getString(R.string.pref_key_subscribe_topic_location), true).commit();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    System.setProperty("mojo.location.lat", "5.6");
    System.setProperty("mojo.location.lng", "-0.19");
    host.start(new Intent(app, MojoNavActivity.class));

    // each task first waits for an NTP answer that never comes, so both pushes go out together
    new SendUserLocationNotifTask(app, null).run();
    MojoChat chat = new MojoChat();
    chat.setMojoSite(app.getString(R.string.aws_dynamodb_mojo_site));
    chat.setAuthorId(12);
    chat.setAuthorName("Esi");
    chat.setMessage("Bridge is closed");
    await(new InsertMojoChatTask(app, chat, null));
    Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getAllNotifications().get(0);
    assertEquals("Esi", shadowOf(notification).getContentTitle());
    assertEquals("Bridge is closed", shadowOf(notification).getContentText());
    assertEquals(MojoNavActivity.TAB_CHAT, shadowOf(notification.contentIntent).getSavedIntent()
        .getIntExtra("com.symeria.mojocorelib.extra.mojo_frag", -1));

    MojoMapUser uploaded = null;
    for (int i = 0; i < 90 && uploaded == null; i++) {
      for (MojoMapUser user : await(new GetMapUsersTask(app, null))) {
        if (user.getAuthorId() == 41) {
          uploaded = user;
        }
      }
      Thread.sleep(1000);
    }
    assertEquals(5.6, uploaded.getPosition().latitude, 1e-9);
    assertEquals(-0.19, uploaded.getPosition().longitude, 1e-9);
  }
}
