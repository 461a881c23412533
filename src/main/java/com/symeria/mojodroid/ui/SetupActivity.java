package com.symeria.mojodroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.symeria.athena.auth.BaseLoginHelper;
import com.symeria.athena.auth.GoogleLoginHelper;
import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ViewPagerFixed;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.auth.MojoFacebookLoginHelper;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojocorelib.ui.fragment.UserSetupFragment;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.tasks.UserAccessCheckTask;
import com.symeria.mojodroid.ui.onboarding.OnboardingSetupAdapter;
import com.symeria.mojodroid.ui.widgets.PageChangeIndicatorView;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class SetupActivity extends MojoBaseActivity implements ViewPager.OnPageChangeListener,
        BaseLoginHelper.HelperCallback, UserSetupFragment.LoginListener {
    private View progressView;
    private ViewPagerFixed pager;
    private Button skipButton;
    private ImageButton nextButton;
    private int pageCount;
    private BaseLoginHelper loginHelper;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);

        if (WordpressPreferenceHelper.with(this).isInitialSetupDone()) {
            if (TextUtils.isEmpty(WordpressPreferenceHelper.with(this).getWordPressRole())) {
                UserAccessCheckTask accessTask = new UserAccessCheckTask(this, new SimpleTaskCallback() {
                    @Override
                    public void onTaskSuccess (Object result) {
                        handleAccessCheck((Boolean) result);
                    }

                    public void handleAccessCheck ( Boolean accessCheck) {
                        openMainActivity();
                    }
                });
                accessTask.run();
            } else
                openMainActivity();
        } else
            setupOnboarding();
    }

    private void setupOnboarding () {
        progressView = findViewById(R.id.v_login_progress);

        pager = (ViewPagerFixed) findViewById(R.id.view_pager_setup);
        pager.addOnPageChangeListener(this);
        boolean showOnboarding = getResources().getBoolean(R.bool.onboarding_enabled);

        OnboardingSetupAdapter adapter = new OnboardingSetupAdapter(getSupportFragmentManager(), showOnboarding);
        pager.setAdapter(adapter);

        if (!showOnboarding)
            findViewById(R.id.v_onboarding_controls).setVisibility(View.GONE);
        else {
            pageCount = adapter.getCount();
            PageChangeIndicatorView ciView = (PageChangeIndicatorView) findViewById(R.id.page_change_view);
            ciView.attachViewPager(pager);

            skipButton = (Button) findViewById(R.id.btn_onboard_skip);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    skipOnboarding();
                }
            });

            nextButton = (ImageButton) findViewById(R.id.btn_onboard_next);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    goToNextPage();
                }
            });
        }
    }

    private void skipOnboarding () {
        pager.setCurrentItem(pageCount - 1);
    }

    private void goToNextPage () {
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected (int position) {
        if (position == (pageCount - 1)) {
            skipButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
        } else {
            skipButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageScrollStateChanged (int state) {
    }

    /************************** Login stuff ******************************/
    @Override
    public void onFacebookLoginSelected () {
        showProgress();

        loginHelper = new MojoFacebookLoginHelper(this, this);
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

        if (loginHelper != null && loginHelper.isStarted())
            loginHelper.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED)
            hideProgress();
    }

    private void showProgress () {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress () {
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

        String hashedPassword = null;
        try {
            hashedPassword = PasswordHashUtil.encrypt(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        List<String> roles = new ArrayList<>();
        roles.add("author");

        final User user = new User();
        user.withUsername(userId)
                .withEmail(userEmail)
                .withPassword(hashedPassword)
                .withName(userName)
                .withFirstName(userFirstName)
                .withLastName(userLastName)
                .withRoles(roles);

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
                            DialogUtil.showErrorDialog(SetupActivity.this, error.getMessage());
                            if (loginHelper != null)
                                loginHelper.logout();
                        }
                    } else {
                        LogUtils.w("Unknown error while creating WP user : " + error.getMessage());
                        DialogUtil.showErrorDialog(SetupActivity.this, error.getMessage());
                        if (loginHelper != null)
                            loginHelper.logout();
                    }
                } else {
                    LogUtils.w("Unknown error while creating WP user");
                    DialogUtil.showErrorDialog(SetupActivity.this, "Unknown error while creating user");
                    if (loginHelper != null)
                        loginHelper.logout();
                }
            }

        });
    }

    private void saveUserAndFinish (User user) {
        WordpressPreferenceHelper.with(SetupActivity.this)
                .setWordPressUserId(user.getId())
                .setWordPressUsername(user.getUsername())
                .setWordPressRole(user.getRole())
                .setInitialSetupDone(true);

        showToast("User setup complete");
        openMainActivity();
    }

    private void fetchUserByLogin () {
        String userLogin = LoginAccountHelper.with(this).getUserId();

        WpConfig.getAdminClient(this).getUserFromLogin(userLogin, new WordPressRestResponse() {
            @Override
            public void onSuccess (Object result) {
                handleExistingUser((User) result);
            }

            public void handleExistingUser ( User user) {
                WordpressPreferenceHelper.with(SetupActivity.this)
                        .setWordPressUserId(user.getId())
                        .setWordPressUsername(user.getUsername())
                        .setWordPressRole(user.getRole())
                        .setInitialSetupDone(true);
                updateExistingUser(user.getRole());
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                LogUtils.e("Get existing user error :" + error.getCode());
                DialogUtil.showErrorDialog(SetupActivity.this, getString(R.string.setup_login_error));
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
                WordpressPreferenceHelper.with(SetupActivity.this)
                        .setWordPressUserId(user.getId())
                        .setWordPressUsername(user.getUsername())
                        .setWordPressRole(user.getRole())
                        .setInitialSetupDone(true);
                updateExistingUser(user.getRole());
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                LogUtils.e("Get existing user error :" + error.getCode());
                DialogUtil.showErrorDialog(SetupActivity.this, getString(R.string.setup_login_no_user, getString(R.string.app_name)));
                if (loginHelper != null)
                    loginHelper.logout();
            }
        });
    }

    private void updateExistingUser (String role) {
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
                openMainActivity();
            }

            @Override
            public void onFailure (HttpServerErrorResponse error) {
                LogUtils.w("Unable to update user : " + error.getMessage());
                DialogUtil.showErrorDialog(SetupActivity.this, getString(R.string.setup_login_error));
                if (loginHelper != null)
                    loginHelper.logout();
            }
        });
    }

    private void openMainActivity () {
        Intent intent = new Intent(this, MojoNavActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean hasBroadcasts () {
        return false;
    }
}
