/*
 * Covers the account screen through AppHost. One test edits the reporter's name and logs out. The
 * other starts from a signed-out state, where publishing sends the reporter to this screen to sign
 * in with Google and then returns to the editor's confirm dialog. Results are checked on screen,
 * in WordpressPreferenceHelper and on the site through the admin client. The sign-in identity
 * comes from system properties, which are cleared afterwards.
 */
package com.symeria.mojocorelib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.ui.dialog.ConfirmUploadDialogFragment;
import com.symeria.mojocorelib.ui.dialog.EditUserDialog;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.ui.extended.PostExtActivity;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J4, the account screen: editing the name on the site and logging out once signed in, signing in
 * from it before.
 */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {

    @Test
    public void nameIsEditedOnTheSiteAndLogoutClearsTheAccount() throws Exception {
        AppHost host = new AppHost();
        // The returned User carries the site id, which is used below to read the name back from
        // the site.
        User reporter = Fixtures.signIn(host.app);
        Activity account = host.start(new Intent(host.app, UserActivity.class));
        // The screen starts with the name of the reporter that Fixtures.signIn created.
        assertTrue(host.screenText().contains("Ann Reporter"));

        // The edit button opens EditUserDialog, found by its class's simple name as its tag.
        account.findViewById(R.id.btn_user_edit).performClick();
        host.settle();
        DialogFragment editor = (DialogFragment) ((UserActivity) account).getSupportFragmentManager()
                .findFragmentByTag(EditUserDialog.class.getSimpleName());
        ((TextView) editor.getView().findViewById(R.id.et_user_first_name)).setText("Bea");
        ((TextView) editor.getView().findViewById(R.id.et_user_last_name)).setText("Writer");
        editor.getView().findViewById(R.id.btn_user_confirm).performClick();
        host.settle();
        // First and last name are joined with a space, and the result is shown on the account
        // screen and stored on the site under the same user id.
        assertEquals("Bea Writer", ((TextView) account.findViewById(R.id.tv_user_name)).getText().toString());
        assertEquals("Bea Writer", WpConfig.getAdminClient(host.app).getUser(reporter.getId()).execute().body().getName());

        // Logging out finishes the account screen and clears the done flag for the initial setup.
        account.findViewById(R.id.btn_user_logout).performClick();
        host.settle();
        assertTrue(account.isDestroyed());
        assertFalse(WordpressPreferenceHelper.with(host.app).isInitialSetupDone());
    }

    /**
     * Publishing before any sign-in opens the account screen; signing in there with Google makes
     * the reporter on the site and goes back to the editor's publish confirmation.
     */
    @Test
    public void publishingBeforeSignInSignsInThenAsksToConfirm() throws Exception {
        AppHost host = new AppHost();
        long postId = Fixtures.post(host.app, "Flood", "draft");
        // The sign-in flow reads the email and name from these properties. The post id and
        // nanoTime make the email unique, so the site creates a new user each run.
        System.setProperty("mojo.signin.email", "sam" + postId + System.nanoTime() + "@localhost");
        System.setProperty("mojo.signin.name", "Sam Reporter");
        try {
            PostExtActivity editor = (PostExtActivity) host.start(new Intent(host.app, PostExtActivity.class)
                    .putExtra("com.symeria.mojocorelib.extra.article_id", postId));
            // No one is signed in, so publishing opens the account screen instead of the confirm
            // dialog.
            editor.findViewById(R.id.btn_post_publish).performClick();
            host.settle();
            // The Google option creates the reporter on the site and returns to the editor.
            host.current().findViewById(R.id.layout_login_google).performClick();
            host.settle();

            // The same editor instance is current again, so sign-in returned to the activity that
            // started it rather than opening a new one.
            assertEquals(editor, host.current());
            assertTrue(WordpressPreferenceHelper.with(host.app).isInitialSetupDone());
            assertEquals("Sam Reporter", WpConfig.getAdminClient(host.app)
                    .getUser(WordpressPreferenceHelper.with(host.app).getWordPressUserId()).execute().body().getName());
            // The confirm dialog is open, which means the publish that started sign-in went ahead
            // after it.
            assertTrue(editor.getSupportFragmentManager().findFragmentByTag(ConfirmUploadDialogFragment.class.getSimpleName()) != null);
        } finally {
            // Cleared in finally, so the sign-in identity cannot leak into other tests.
            System.clearProperty("mojo.signin.email");
            System.clearProperty("mojo.signin.name");
        }
    }
}
