package com.symeria.mojodroid.ui.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.symeria.mojocorelib.ui.fragment.UserSetupFragment;

/**
 * Onboarding adapter that appends a user setup page, or shows only that page.
 */
public class OnboardingSetupAdapter extends OnboardingAdapter{

    private boolean onboardingEnabled = true;

    public OnboardingSetupAdapter(final FragmentManager fm, boolean onboardingEnabled) {
        super(fm);
        this.onboardingEnabled = onboardingEnabled;
    }

    @Override
    public Fragment getItem(final int position) {

        // getCount is overridden, so getCount() - 1 equals the parent's page count: with 7 parent
        // pages, positions 0 to 6 are parent pages and 7 is setup. With onboarding disabled, only
        // position 0 exists.
        return onboardingEnabled ?
                ((position == getCount() - 1) ? /*last position*/ new UserSetupFragment() : super.getItem(position))
                :
                new UserSetupFragment();
    }

    @Override
    public int getCount() {
        // getItem depends on this count to place the setup page.
        return onboardingEnabled ? super.getCount() + 1 //add a slot for the setup fragment
                :
                1 // only show the setup fragment
                ;
    }
}
