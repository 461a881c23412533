/*
 * Covers the main screen's start. The first test stores an administrator's WordPress identity and
 * a login email that matches no user. It then checks the admin-only map tab and drawer item, the
 * start-up results in the SNS preferences and the taxonomy table, and the invalid-user dialog. The
 * second test checks that back from the feed tab restores the posts state.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.fcm.FcmPreferenceHelper;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MojoNavActivityTest {

  /**
   * J5: an administrator's first start shows the users map and does the start-up work: categories
   * from WordPress, the SNS endpoint with its topics, the user check, the location permission.
   */
  @Test
  public void adminFirstStartShowsUsersMapAndRunsStartupWork() throws Exception {
    AppHost host = new AppHost();
    Application app = host.app;
    // The administrator role is what makes the users-map button and drawer item visible, which the
    // test asserts below.
    WordpressPreferenceHelper.with(app).setWordPressUserId(1).setWordPressUsername("mojoadmin")
        .setWordPressRole("administrator").setInitialSetupDone(true);
    // The email belongs to no WordPress user, so the user check shows the invalid-user dialog read
    // at the end.
    LoginAccountHelper.with(app).setUserEmail("gone@localhost");

    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(app, MojoNavActivity.class));
    // With the administrator role the pager holds five pages.
    assertEquals(5, ((ViewPager) nav.findViewById(R.id.view_pager_mojo_nav)).getAdapter().getCount());
    assertEquals(View.VISIBLE, nav.findViewById(R.id.btn_nav_map_users).getVisibility());
    assertTrue(((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().findItem(R.id.menu_mojo_map_users).isVisible());
    assertEquals(3, shadowOf(nav).getLastRequestedPermission().requestCode);

    // The SNS endpoint and the chat-topic subscription must already be stored when start returns,
    // and the WordPress categories must already be in the taxonomy table.
    assertTrue(FcmPreferenceHelper.getInstance(app).hasSubscriptionArnTopicChat());
    assertNotNull(FcmPreferenceHelper.getInstance(app).getEndpointArn());
    Cursor news = MojoDatabase.getInstance(app).getReadableDatabase().rawQuery("SELECT * FROM taxonomies WHERE name='News'", null);
    assertEquals(1, news.getCount());
    news.close();
    // the stored email is no WordPress user's
    Dialog invalidUser = ShadowDialog.getLatestDialog();
    assertEquals("Your user details are no longer valid. Please login with a valid user.",
        ((TextView) invalidUser.findViewById(android.R.id.message)).getText().toString());
  }

  @Test
  public void backFromATabReturnsTheBarAndButtonToPosts() throws Exception {
    AppHost host = new AppHost();
    MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
    // No settle is called, so the button and fab states are checked right after the click and the
    // back press.
    nav.findViewById(R.id.btn_nav_feed).performClick();
    assertEquals(View.GONE, nav.findViewById(R.id.fab_add_article).getVisibility());

    nav.onBackPressed();
    assertEquals(View.VISIBLE, nav.findViewById(R.id.fab_add_article).getVisibility());
    assertTrue(nav.findViewById(R.id.btn_nav_posts).isSelected());
    assertTrue(((NavigationView) nav.findViewById(R.id.navigation_view_main)).getMenu().findItem(R.id.menu_mojo_posts).isChecked());
  }
}
