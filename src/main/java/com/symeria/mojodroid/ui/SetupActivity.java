/*
 * Decides at launch between onboarding and the main navigation screen. If stored preferences say
 * initial setup is done, it opens MojoNavActivity, first running a user access check when no
 * WordPress role is stored. Otherwise it builds an onboarding pager whose page indicator and skip
 * and next buttons follow the current page. The login base class's onUserSetupComplete hook also
 * leads to the main screen.
 */
package com.symeria.mojodroid.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ViewPagerFixed;
import com.symeria.mojocorelib.ui.MojoLoginActivity;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.tasks.UserAccessCheckTask;
import com.symeria.mojodroid.ui.onboarding.OnboardingSetupAdapter;
import com.symeria.mojodroid.ui.widgets.PageChangeIndicatorView;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

public class SetupActivity extends MojoLoginActivity implements ViewPager.OnPageChangeListener {
    private ViewPagerFixed pager;
    private Button skipButton;
    private ImageButton nextButton;
    private int pageCount;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setup);

        if (WordpressPreferenceHelper.with(this).isInitialSetupDone()) {
            // With an empty role the access check runs first, but its result is only received; the
            // main screen opens whatever the result is.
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
        // Assigns the progress view field declared in the base class.
        progressView = findViewById(R.id.v_login_progress);

        pager = (ViewPagerFixed) findViewById(R.id.view_pager_setup);
        pager.addOnPageChangeListener(this);
        // A resource flag decides whether onboarding pages are shown; when it is false, the
        // adapter is told so and the onboarding controls are hidden.
        boolean showOnboarding = getResources().getBoolean(R.bool.onboarding_enabled);

        OnboardingSetupAdapter adapter = new OnboardingSetupAdapter(getSupportFragmentManager(), showOnboarding);
        pager.setAdapter(adapter);

        if (!showOnboarding)
            findViewById(R.id.v_onboarding_controls).setVisibility(View.GONE);
        else {
            // pageCount, the indicator and both buttons are set up only when onboarding is
            // enabled.
            pageCount = adapter.getCount();
            PageChangeIndicatorView indicatorView = (PageChangeIndicatorView) findViewById(R.id.page_change_view);
            indicatorView.attachViewPager(pager);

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
        // Jumps to the last page, e.g. with 4 pages to index 3, and onPageSelected then hides the
        // controls.
        pager.setCurrentItem(pageCount - 1);
    }

    private void goToNextPage () {
        // Advances one page; the next button is hidden on the last page, so taps come only from
        // earlier pages.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
    }

    @Override
    public void onPageScrolled (int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected (int position) {
        // Hides skip and next on the last page and shows them again when the user swipes back.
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


    @Override
    protected void onUserSetupComplete () {
        openMainActivity();
    }

    private void openMainActivity () {
        Intent intent = new Intent(this, MojoNavActivity.class);
        startActivity(intent);
        // Finishing removes this screen, so Back from the main screen does not return to setup.
        finish();
    }

    @Override
    protected boolean hasBroadcasts () {
        return false;
    }
}
