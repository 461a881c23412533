package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.symeria.mojodroid.ui.fragment.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J22: the settings screen offers the app's system details while auto-location lacks its
 * permission, and a notification topic switched off there is unsubscribed on SNS.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Test
  public void topicSwitchedOffIsUnsubscribed() throws Exception {
    AppHost host = new AppHost();
    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
    FcmPreferenceHelper arns = FcmPreferenceHelper.getInstance(host.app);
    assertTrue(arns.hasSubscriptionArnTopicChat());
    ((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().performIdentifierAction(R.id.menu_settings, 0);
    host.settle();
    SettingsActivity settings = (SettingsActivity) host.current();

    PreferenceFragmentCompat main = preferences(settings);
    assertNotNull(main.findPreference(settings.getString(R.string.pref_key_app_settings)));
    main.findPreference(settings.getString(R.string.pref_key_notif_settings)).performClick();
    host.settle();
    SwitchPreferenceCompat chat = (SwitchPreferenceCompat) preferences(settings)
        .findPreference(settings.getString(R.string.pref_key_subscribe_topic_chat));
    assertTrue(chat.isChecked());
    chat.performClick();

    settings.onBackPressed();
    for (int i = 0; i < 20 && arns.hasSubscriptionArnTopicChat(); i++) {
      host.settle();
    }
    assertFalse(arns.hasSubscriptionArnTopicChat());
    assertTrue(arns.hasSubscriptionArnTopicNew());
  }

  private static PreferenceFragmentCompat preferences(SettingsActivity settings) {
    return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentByTag(SettingsFragment.class.getSimpleName());
  }
}
