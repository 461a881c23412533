package com.symeria.mojodroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.MojoNavActivity;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J18: a message sent from the chat tab is stored and listed; its push comes back to this install
 * while the chat is open, which reloads the chat instead of notifying.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoChatFragmentTest {

  @Test
  public void sentMessageIsListedAndItsPushReloadsTheOpenChat() throws Exception {
    AppHost host = new AppHost();
    Application app = host.app;
    WordpressPreferenceHelper.with(app).setWordPressUserId(52).setWordPressUsername("kwame").setInitialSetupDone(true);
    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(app, MojoNavActivity.class));
    nav.findViewById(R.id.btn_nav_chat).performClick();
    host.settle();
    final int[] pushes = {0};
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        pushes[0]++;
      }
    }, new IntentFilter("com.symeria.mojocorelib.action.mojo.chat_received"));

    // the chat table of the stand-in also holds the messages of earlier tests
    RecyclerView chats = (RecyclerView) nav.findViewById(R.id.recycler_view_mojo_chats);
    int before = chats.getAdapter().getItemCount();
    ((EditText) nav.findViewById(R.id.et_mojo_chat_message)).setText("Road flooded at Kaneshie");
    nav.findViewById(R.id.btn_mojo_chat_post).performClick();
    for (int i = 0; i < 120 && (chats.getAdapter().getItemCount() == before || pushes[0] == 0); i++) {
      host.settle();
    }

    assertEquals(before + 1, chats.getAdapter().getItemCount());
    assertTrue(host.screenText().contains("Road flooded at Kaneshie"));
    assertEquals(1, pushes[0]);
    assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
  }
}
