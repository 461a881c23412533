/*
 * Tests the launcher and first-run paths: which screen opens for stored WordPress state, and how
 * Google and Facebook sign-in create or update the WordPress user. The helper signIn feeds the
 * sign-in email and name through system properties and always clears them. Emails carry a
 * System.nanoTime suffix, so every run uses an account the site has not seen. Results are checked
 * against the server's record through the admin client, not only against the app's preferences.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;

import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.facebook.AccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

  /**
   * J1: once set up, the launcher fetches the missing role from WordPress and opens the main screen.
   */
  @Test
  public void setUpUserGetsRoleFromWordPressAndGoesToMain() throws Exception {
    AppHost host = new AppHost();
    // The user id, username and setup flag are stored but the role is not, so the launcher has to
    // fetch the role before it opens the main screen.
    WordpressPreferenceHelper.with(host.app).setWordPressUserId(1).setWordPressUsername("mojoadmin").setInitialSetupDone(true);

    assertTrue(host.launch() instanceof MojoNavActivity);
    assertEquals("administrator", WordpressPreferenceHelper.with(host.app).getWordPressRole());
  }

  /**
   * J2: a first start pages to the login page; Google sign-in creates the WordPress user.
   */
  @Test
  public void googleSignInCreatesTheWordPressUser() throws Exception {
    // The nanoTime suffix makes the email new on every run, so the Google path has to create the
    // user rather than find one.
    String email = "ada" + System.nanoTime() + "@localhost";
    Application app = signIn(new AppHost(), R.id.layout_login_google, email);

    // Reads the user back from the site by email; the id the app stored must be that user's id.
    User created = WpConfig.getAdminClient(app).getUserFromEmail(email).execute().body();
    assertEquals(created.getId(), WordpressPreferenceHelper.with(app).getWordPressUserId());
    assertEquals("author", created.getRole());
  }

  /**
   * J3: Facebook sign-in finds the subscriber with that email and makes them an author.
   */
  @Test
  public void facebookSignInFindsAndUpdatesTheWordPressUser() throws Exception {
    AppHost host = new AppHost();
    String email = "bo" + System.nanoTime() + "@localhost";
    String login = "bo" + System.nanoTime();
    // A one-element array lets the anonymous callback hand the created user back to the test
    // method.
    final User[] existing = new User[1];
    WpConfig.getAdminClient(host.app).createUser(new User().withUsername(login).withEmail(email)
        .withPassword(PasswordHashUtil.encrypt(login)).withName("Bo").withRoles(Collections.singletonList("subscriber")),
        new WordPressRestResponse() {
          @Override
          public void onSuccess(Object user) {
            existing[0] = (User) user;
          }

          @Override
          public void onFailure(HttpServerErrorResponse error) {
          }
        });
    // Settling runs the asynchronous create, so existing[0] is filled before sign-in starts.
    host.settle();

    // The subscriber is found by email; the last assertion checks that their role on the site
    // became author.
    Application app = signIn(host, R.id.layout_login_facebook, email);

    assertEquals(existing[0].getId(), WordpressPreferenceHelper.with(app).getWordPressUserId());
    assertEquals(login, WordpressPreferenceHelper.with(app).getWordPressUsername());
    assertEquals("author", WpConfig.getAdminClient(app).getUserFromEmail(email).execute().body().getRole());
  }

  /**
   * J3 after the invalid-user dialog: the Facebook token of the earlier sign-in is still current,
   * so no login screen shows and the sign-in ends with that account.
   */
  @Test
  public void facebookSignInWithATokenLeftFromBeforeEnds() throws Exception {
    AppHost host = new AppHost();
    String email = "cy" + System.nanoTime() + "@localhost";
    // This token is made current before sign-in starts.
    AccessToken.setCurrentAccessToken(new AccessToken(email, "Cy Reporter"));

    // The sign-in property names a different email, but the assertion expects the user with the
    // token's email. The sign-in therefore has to take its account from the token that is already
    // current.
    Application app = signIn(host, R.id.layout_login_facebook, "someone.else@localhost");

    assertEquals(WpConfig.getAdminClient(app).getUserFromEmail(email).execute().body().getId(), WordpressPreferenceHelper.with(app).getWordPressUserId());
  }

  /**
   * Sets the sign-in properties, launches into setup, skips the onboarding pages to the login
   * page, taps the given login button and expects the main screen. The finally block clears the
   * properties even when an assertion fails, so later tests never inherit them.
   */
  private static Application signIn(AppHost host, int loginButton, String email) {
    System.setProperty("mojo.signin.email", email);
    System.setProperty("mojo.signin.name", "Ada Reporter");
    try {
      SetupActivity setup = (SetupActivity) host.launch();
      ViewPager pager = (ViewPager) setup.findViewById(R.id.view_pager_setup);
      // Eight pages are indexed 0 to 7, so skipping must land on index 7, the last page, where the
      // login buttons are.
      assertEquals(8, pager.getAdapter().getCount());
      setup.findViewById(R.id.btn_onboard_skip).performClick();
      host.settle();
      assertEquals(7, pager.getCurrentItem());

      setup.findViewById(loginButton).performClick();
      host.settle();
      assertTrue(host.current() instanceof MojoNavActivity);
    } finally {
      System.clearProperty("mojo.signin.email");
      System.clearProperty("mojo.signin.name");
    }
    return host.app;
  }
}
