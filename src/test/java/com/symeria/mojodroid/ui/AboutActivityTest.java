/*
 * Opens the about screen through the drawer's about entry, then presses its two buttons in turn.
 * After each press the test reads the last intent in host.outside and compares that intent's data
 * string with the expected link.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J24: the drawer's about entry shows the about screen, whose buttons open the terms and the store
 * page.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

  @Test
  public void drawerAboutOpensTheTermsAndTheStorePage() throws Exception {
    AppHost host = new AppHost();
    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
    ((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().performIdentifierAction(R.id.menu_about, 0);
    host.settle();
    AboutActivity about = (AboutActivity) host.current();

    about.findViewById(R.id.btn_about_tc).performClick();
    host.settle();
    // The terms button's link must be exactly the pref_description_tc string.
    assertEquals(about.getString(R.string.pref_description_tc), host.outside.get(host.outside.size() - 1).getDataString());
    about.findViewById(R.id.btn_about_version).performClick();
    host.settle();
    // The store link is built from the package name, so the expected link follows the package
    // name.
    assertEquals("https://play.google.com/store/apps/details?id=" + about.getPackageName(),
        host.outside.get(host.outside.size() - 1).getDataString());
  }
}
