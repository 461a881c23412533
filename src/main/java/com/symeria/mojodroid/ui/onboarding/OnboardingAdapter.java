/*
 * Supplies the pages of an onboarding ViewPager from three parallel arrays that hold, for each
 * page, a title string, a message string and a drawable, all by resource id. getItem builds an
 * OnboardingFragment from the three ids at the same index, and getCount is the title array's
 * length, so the three arrays must keep the same length and the same order.
 */
package com.symeria.mojodroid.ui.onboarding;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.symeria.mojodroid.R;

public class OnboardingAdapter extends FragmentPagerAdapter {

    /**
     * Index i here pairs with index i of messageIds and imageIds; with seven entries, positions 0
     * to 6 are valid.
     */
    private int[] titleIds = new int[]{
            R.string.onboard_title_share,
            R.string.onboard_title_feed,
            R.string.onboard_title_chat,
            R.string.onboard_title_media,
            R.string.onboard_title_notifs,
            R.string.onboard_title_transcoding,
            R.string.onboard_title_backup
    };

    private int[] messageIds = new int[]{
            R.string.onboard_msg_share,
            R.string.onboard_msg_feed,
            R.string.onboard_msg_chat,
            R.string.onboard_msg_media,
            R.string.onboard_msg_notifs,
            R.string.onboard_msg_transcoding,
            R.string.onboard_msg_backup
    };

    private int[] imageIds = new int[]{
            R.drawable.onboard_share,
            R.drawable.onboard_feed,
            R.drawable.onboard_chat,
            R.drawable.onboard_media,
            R.drawable.onboard_notifs,
            R.drawable.onboard_transcoding,
            R.drawable.onboard_backup
    };

    public OnboardingAdapter(final FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(final int position) {
        return OnboardingFragment.newInstance(titleIds[position], messageIds[position], imageIds[position]);
    }

    @Override
    public int getCount() {
        return titleIds.length;
    }

}
