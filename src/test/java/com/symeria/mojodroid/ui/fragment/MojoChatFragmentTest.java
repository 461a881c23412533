/*
 * Sends a chat message from the chat tab of a signed-in reporter. It then waits until the
 * message's push comes back as a local broadcast and the text is on screen. It checks that no
 * system notification was posted and that the message is stored in DynamoDB under the site with
 * the reporter as author. The local broadcast receiver counts pushes, and the final query reads
 * every chat row of the site.
 */
package com.symeria.mojodroid.ui.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.wp_api_v2_client_android.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J18: a message sent from the chat tab is stored in DynamoDB and shown at once; its push comes back to
 * this install while the chat is open, which reloads the chat instead of notifying.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoChatFragmentTest {

    @Test
    public void sentMessageIsStoredAndShown() throws Exception {
        AppHost host = new AppHost();
        User reporter = Fixtures.signIn(host.app);
        host.launch();
        host.current().findViewById(R.id.btn_nav_chat).performClick();
        // A one-element array lets the anonymous receiver increment the count that the test's
        // lambda then reads.
        int[] pushes = {0};
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                pushes[0]++;
            }
        }, new IntentFilter("com.symeria.mojocorelib.action.mojo.chat_received"));

        EditText message = host.current().findViewById(R.id.et_mojo_chat_message);
        message.setText("Bridge is open again");
        long sent = System.currentTimeMillis();
        host.current().findViewById(R.id.btn_mojo_chat_post).performClick();
        // Waits for both things at once: exactly one push broadcast and the message text on
        // screen.
        host.settleUntil(() -> pushes[0] == 1 && host.screenText().contains("Bridge is open again"));
        // the message is dated by the NTP server, which answers at once
        assertTrue(System.currentTimeMillis() - sent < 10000);
        // With the chat open, the push must reload the chat and post no notification.
        assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        // A MojoChat with only its site set serves as the hash key for the query.
        MojoChat site = new MojoChat();
        site.setMojoSite(host.app.getString(R.string.aws_dynamodb_mojo_site));
        boolean stored = false;
        for (MojoChat chat : new DynamoDBMapper(null).query(MojoChat.class, new DynamoDBQueryExpression<MojoChat>().withHashKeyValues(site)))
            stored |= chat.getMessage().equals("Bridge is open again") && chat.getAuthorId() == reporter.getId();
        assertTrue(stored);
    }
}
