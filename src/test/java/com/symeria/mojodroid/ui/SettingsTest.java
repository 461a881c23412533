/*
 * Drives the settings screens as a signed-in reporter reaches them from the navigation drawer, and
 * checks each effect where it lands: the intent sent outside the app, the default shared
 * preferences, and the subscription on SNS. The steps must run in this order. The chat
 * subscription ARN is read before the topic is switched off, because afterwards the helper returns
 * null. The SNS check comes only after leaving the screen and settling.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.NotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Pins a 411 by 891 dp screen, so the drawer and preference rows that the test finds by their text
 * are laid out at that size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    /**
     * J22: from the drawer, settings: the app details entry while auto-location lacks the
     * permission, the two switches, and a notification topic turned off is unsubscribed on SNS.
     */
    @Test
    public void switchesAndTopicsFromTheDrawer() throws Exception {
        AppHost host = new AppHost();
        Fixtures.signIn(host.app);
        ((DrawerLayout) host.launch().findViewById(R.id.drawer_layout_main)).openDrawer(GravityCompat.START, false);
        host.settle();
        // the first start subscribed this device to every topic
        String chat = FcmPreferenceHelper.getInstance(host.app).getSubscriptionArnTopicChat();

        host.tap("Settings");
        assertTrue(host.current() instanceof SettingsActivity);
        host.tap("Allow location");
        // host.outside holds the intents that left the app, newest last, so its last element is
        // the one the "Allow location" tap sent.
        Intent details = host.outside.get(host.outside.size() - 1);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + host.app.getPackageName(), details.getDataString());
        host.tap("Automatic location");
        host.tap("Public media");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the assertion instead of passing by default.
        assertFalse(prefs.getBoolean(host.app.getString(R.string.pref_key_auto_location), true));
        assertTrue(prefs.getBoolean(host.app.getString(R.string.pref_key_switch_media_store), false));
        // Once automatic location is off, the entry asking for the location permission is no
        // longer shown.
        assertFalse(host.screenText().contains("Allow location"));

        host.tap("Notifications");
        host.tap("Chat messages");
        // Leaving the notifications screen and settling runs the pending unsubscribe before the
        // stored ARN is checked.
        host.current().onBackPressed();
        host.settle();
        assertNull(FcmPreferenceHelper.getInstance(host.app).getSubscriptionArnTopicChat());
        // Unsubscribing the old ARN must throw NotFoundException; a call that succeeds means the
        // subscription still existed, and the test fails.
        try {
            new AmazonSNSClient(null).unsubscribe(chat);
            fail("the chat subscription is still on SNS");
        } catch (NotFoundException expected) {
        }
    }
}
