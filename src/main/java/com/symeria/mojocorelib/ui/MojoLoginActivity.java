/*
 * Drives sign-in: UserSetupFragment reports the chosen provider, a Facebook or Google helper signs
 * in, and onLoginComplete() then reads the account from LoginAccountHelper and links it to a
 * WordPress user through the admin REST client. With registration enabled, a user is created, and
 * a name or email clash falls back to a lookup. Otherwise the user is looked up by email at once.
 * A found user has its id, username and role saved in WordpressPreferenceHelper and is then
 * updated; a created one is saved directly. Both paths end in onUserSetupComplete(), and any other
 * error shows a dialog and logs out of the social account.
 */
package com.symeria.mojocorelib.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.symeria.athena.auth.BaseLoginHelper;
import com.symeria.athena.auth.GoogleLoginHelper;
import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.auth.MojoFacebookLoginHelper;
import com.symeria.mojocorelib.ui.fragment.UserSetupFragment;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-in through Facebook or Google from UserSetupFragment, then the WordPress user: created, or
 * found by email or login and updated. The subclass sets progressView and says where to go once the
 * user is set up.
 */
public abstract class MojoLoginActivity extends MojoBaseActivity implements BaseLoginHelper.HelperCallback, UserSetupFragment.LoginListener {
    /**
     * The subclass must set this before a login option is chosen, since showProgress() uses it
     * without a null check.
     */
    protected View progressView;
    /**
     * Replaced on each provider choice, then reused by onActivityResult() and by the error paths
     * that log out.
     */
    protected BaseLoginHelper loginHelper;

    /**
     * Called once the WordPress user is saved in preferences and, for an existing user, also
     * updated on the server.
     */
    protected abstract void onUserSetupComplete ();

    @Override
    public void onFacebookLoginSelected () {
        // Progress stays visible until setup finishes or a failure or cancel hides it.
        showProgress();

        // The helper is made even when no sign-in follows, so later logout calls have one to use.
        loginHelper = new MojoFacebookLoginHelper(this, this);
        // A saved social user id means the earlier sign-in is reused and the helper is never
        // started.
        if (LoginAccountHelper.with(this).getUserId() != null)
            onLoginComplete();
        else
            loginHelper.start();
    }

    @Override
    public void onGoogleLoginSelected () {
        showProgress();

        loginHelper = new GoogleLoginHelper(this, this);
        if (LoginAccountHelper.with(this).getUserId() != null)
            onLoginComplete();
        else
            loginHelper.start();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a started helper gets the result; the one made for an already signed-in user is
        // skipped.
        if (loginHelper != null && loginHelper.isStarted())
            loginHelper.onActivityResult(requestCode, resultCode, data);

        // Any cancelled result hides the progress, whatever request it answers.
        if (resultCode == RESULT_CANCELED)
            hideProgress();
    }

    protected void showProgress () {
        progressView.setVisibility(View.VISIBLE);
    }

    protected void hideProgress () {
        progressView.setVisibility(View.GONE);
    }

    @Override
    public void onHelperLogin () {
        onLoginComplete();
    }

    @Override
    public void onHelperFailure (String errorMsg) {
        hideProgress();
        showToast(errorMsg);
    }

    @Override
    public void onHelperCancelled () {
        hideProgress();
        showToast("Login cancelled");
    }

    @Override
    public void onHelperLogout () {
        hideProgress();
    }

    private void onLoginComplete () {
        // The boolean resource chooses between creating a user and only finding an existing one.
        if (getResources().getBoolean(R.bool.mojo_account_enable_register)) {
            createWpUser();
        } else {
            // Registration disabled: look up the existing Wordpress user by email
            fetchUserByEmail();
        }
    }

    private void createWpUser () {
        String userId = LoginAccountHelper.with(this).getUserId();
        String userEmail = LoginAccountHelper.with(this).getUserEmail();
        String userName = LoginAccountHelper.with(this).getUserName();
        String userFirstName = LoginAccountHelper.with(this).getUserFirstName();
        String userLastName = LoginAccountHelper.with(this).getUserLastName();
        LoginAccountHelper.with(this).getUserProfilePic();

        // If hashing throws, the password stays null and the user is sent anyway.
        String hashedPassword = null;
        try {
            hashedPassword = PasswordHashUtil.encrypt(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> roles = new ArrayList<>();
        roles.add("author");

        final User user = new User();
        // The social user id becomes the WordPress username; fetchUserByLogin() relies on this
        // when it looks the user up by that id.
        user.withUsername(userId)
                .withEmail(userEmail)
                .withPassword(hashedPassword)
                .withName(userName)
                .withFirstName(userFirstName)
                .withLastName(userLastName)
                .withRoles(roles);

        // The call is asynchronous, and one of the two callbacks below continues the flow.
        WpConfig.getAdminClient(this).createUser(user, new WordPressRestResponse() {
            @Override
            public void onSuccess (Object result) {
                handleCreatedUser((User) result);
            }

            public void handleCreatedUser ( User user) {
                saveUserAndFinish(user);
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                // Clashes lead to a lookup, by email for an email clash and by login for a
                // username clash. The helper checks come first, then raw error codes, then exact
                // code and message pairs. Anything else ends the attempt with a dialog and a
                // logout.
                if (error != null) {
                    if (error.getCode() != null) {
                        if (error.errorUserEmailExists()) {
                            LogUtils.d("Email address already exists");
                            fetchUserByEmail();
                        } else if (error.errorUserNameExists()) {
                            LogUtils.d("Username already exists");
                            fetchUserByLogin();
                        } else if (error.getCode().equals("existing_user_login")) {
                            LogUtils.d("Username already exists");
                            fetchUserByLogin();
                        } else if (error.getCode().equals("existing_user_email")) {
                            LogUtils.d("Email address already exists");
                            fetchUserByEmail();
                        } else if (error.getCode().equals("user_email") && error.getMessage().equals("Sorry, that email address is already used!")) {
                            LogUtils.d("Email address already exists");
                            fetchUserByEmail();
                        } else if (error.getCode().equals("user_name") && error.getMessage().equals("Sorry, that username already exists!")) {
                            LogUtils.d("Username already exists");
                            fetchUserByLogin();
                        } else {
                            LogUtils.w("Unknown error while creating WP user : " + error.getMessage());
                            DialogUtil.showErrorDialog(MojoLoginActivity.this, error.getMessage());
                            if (loginHelper != null)
                                loginHelper.logout();
                        }
                    } else {
                        LogUtils.w("Unknown error while creating WP user : " + error.getMessage());
                        DialogUtil.showErrorDialog(MojoLoginActivity.this, error.getMessage());
                        if (loginHelper != null)
                            loginHelper.logout();
                    }
                } else {
                    LogUtils.w("Unknown error while creating WP user");
                    DialogUtil.showErrorDialog(MojoLoginActivity.this, "Unknown error while creating user");
                    if (loginHelper != null)
                        loginHelper.logout();
                }
            }

        });
    }

    /**
     * A newly created user needs no update, so setup ends here once the user is saved.
     */
    private void saveUserAndFinish (User user) {
        WordpressPreferenceHelper.with(MojoLoginActivity.this)
                .setWordPressUserId(user.getId())
                .setWordPressUsername(user.getUsername())
                .setWordPressRole(user.getRole())
                .setInitialSetupDone(true);

        showToast("User setup complete");
        onUserSetupComplete();
    }

    private void fetchUserByLogin () {
        // The same id that createWpUser() used as the username.
        String userLogin = LoginAccountHelper.with(this).getUserId();

        WpConfig.getAdminClient(this).getUserFromLogin(userLogin, new WordPressRestResponse() {
            @Override
            public void onSuccess (Object result) {
                handleExistingUser((User) result);
            }

            public void handleExistingUser ( User user) {
                // Saved before updateExistingUser() runs, because it reads the id and username
                // back from these preferences.
                WordpressPreferenceHelper.with(MojoLoginActivity.this)
                        .setWordPressUserId(user.getId())
                        .setWordPressUsername(user.getUsername())
                        .setWordPressRole(user.getRole())
                        .setInitialSetupDone(true);
                // The server's role decides whether the update promotes the user.
                updateExistingUser(user.getRole());
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                LogUtils.e("Get existing user error :" + error.getCode());
                // Shows the generic setup error, while the email lookup's message names the app.
                DialogUtil.showErrorDialog(MojoLoginActivity.this, getString(R.string.setup_login_error));
                if (loginHelper != null)
                    loginHelper.logout();
            }
        });
    }

    private void fetchUserByEmail () {
        String userEmail = LoginAccountHelper.with(this).getUserEmail();

        WpConfig.getAdminClient(this).getUserFromEmail(userEmail, new WordPressRestResponse() {
            @Override
            public void onSuccess (Object result) {
                handleExistingUser((User) result);
            }

            public void handleExistingUser ( User user) {
                WordpressPreferenceHelper.with(MojoLoginActivity.this)
                        .setWordPressUserId(user.getId())
                        .setWordPressUsername(user.getUsername())
                        .setWordPressRole(user.getRole())
                        .setInitialSetupDone(true);
                updateExistingUser(user.getRole());
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                LogUtils.e("Get existing user error :" + error.getCode());
                DialogUtil.showErrorDialog(MojoLoginActivity.this, getString(R.string.setup_login_no_user, getString(R.string.app_name)));
                if (loginHelper != null)
                    loginHelper.logout();
            }
        });
    }

    private void updateExistingUser (String role) {
        // Read from the preferences that the lookup wrote just before this call.
        long userId = WordpressPreferenceHelper.with(this).getWordPressUserId();
        String wpUserName = WordpressPreferenceHelper.with(this).getWordPressUsername();
        String userFirstName = LoginAccountHelper.with(this).getUserFirstName();
        String userLastName = LoginAccountHelper.with(this).getUserLastName();

        User user = new User();
        user.withId(userId)
                .withUsername(wpUserName)
                .withPassword(PasswordHashUtil.encrypt(wpUserName))
                .withFirstName(userFirstName)
                .withLastName(userLastName);

        // If user is a subscriber, make them an author
        if (role != null && TextUtils.equals(role, "subscriber")) {
            List<String> wpRoles = new ArrayList<>();
            wpRoles.add("author");
            user.withRoles(wpRoles);
        }

        WpConfig.getAdminClient(this).updateUser(user, new WordPressRestResponse() {
            @Override
            public void onSuccess (Object result) {
                handleUpdatedUser((User) result);
            }

            public void handleUpdatedUser ( User user) {
                showToast("User setup complete");
                // The lookup already saved the preferences, so success only has to finish setup.
                onUserSetupComplete();
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                LogUtils.w("Unable to update user : " + error.getMessage());
                DialogUtil.showErrorDialog(MojoLoginActivity.this, getString(R.string.setup_login_error));
                if (loginHelper != null)
                    loginHelper.logout();
            }
        });
    }
}
