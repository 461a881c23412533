/*
 * Picks the account page by WordpressPreferenceHelper's initial-setup flag and acts on what the
 * pages report. The fragments and the edit dialog call back through LogoutListener and
 * EditUserListener, while MojoLoginActivity calls onUserSetupComplete. showProgress and
 * hideProgress bracket each long step: the name update runs here, and the logout is reported
 * through onLogoutSelected and onLogoutFailed.
 */
package com.symeria.mojocorelib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.task.other.UpdateUserTask;
import com.symeria.mojocorelib.ui.dialog.EditUserDialog;
import com.symeria.mojocorelib.ui.fragment.UserInfoFragment;
import com.symeria.mojocorelib.ui.fragment.UserSetupFragment;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

/**
 * Account screen. Once set up it shows the user (UserInfoFragment) with a name editor and logout;
 * otherwise the sign-in page (UserSetupFragment). It ends with RESULT_OK after a logout or once the
 * user is signed in and set up.
 */
public class UserActivity extends MojoLoginActivity implements UserInfoFragment.LogoutListener, EditUserDialog.EditUserListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        setupToolbar();

        // progressView, a base class field, is taken from this layout.
        progressView = findViewById(R.id.v_login_progress);
        // Read once: the flag sets both the edit button's visibility and which page is added.
        boolean setupDone = WordpressPreferenceHelper.with(this).isInitialSetupDone();

        View editButton = findViewById(R.id.btn_user_edit);
        editButton.setVisibility(setupDone ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new EditUserDialog().show(getSupportFragmentManager(), EditUserDialog.class.getSimpleName());
            }
        });

        // After a recreation the fragment manager restores the page by itself; adding it again
        // would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_container, setupDone ? new UserInfoFragment() : new UserSetupFragment())
                    .commit();
        }
    }

    @Override
    protected void onUserSetupComplete() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLogoutSelected() {
        // Only shows progress; a failure comes back through onLogoutFailed.
        showProgress();
    }

    @Override
    public void onLogoutFailed() {
        hideProgress();
    }

    @Override
    public void onUserNameUpdated(String firstName, String lastName) {
        showProgress();
        // A false result and a task failure both end in the same toast, and progress is hidden on
        // every path.
        new UpdateUserTask(this, firstName, lastName, new SimpleTaskCallback<Boolean>() {
            @Override
            public void onTaskSuccess(Boolean updated) {
                hideProgress();
                // The cast holds because the edit button, and so this dialog, is shown only when
                // setup is done, which is when UserInfoFragment was added.
                if (updated) {
                    ((UserInfoFragment) getSupportFragmentManager().findFragmentById(R.id.frame_container)).loadUserData();
                } else {
                    showToast("Unable to update your name");
                }
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                // Keeps the base callback's own failure handling before the screen is reset.
                super.onTaskFailure(task, errorMessage);
                hideProgress();
                showToast("Unable to update your name");
            }
        }).run();
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
