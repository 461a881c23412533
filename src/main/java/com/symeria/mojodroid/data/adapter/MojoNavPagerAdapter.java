/*
 * Supplies the five tab fragments of the navigation pager, creating each one lazily on first
 * request and reusing the same instance afterwards. setVisibleHints tells every fragment created
 * so far whether its tab is the current one, then calls onFragmentVisible on each of them. Tab
 * positions come from constants on MojoNavActivity; a position matching none of them yields null.
 */
package com.symeria.mojodroid.data.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.symeria.mojocorelib.ui.fragment.BaseFragment;
import com.symeria.mojocorelib.ui.fragment.MojoPostsFragment;
import com.symeria.mojodroid.ui.MojoNavActivity;
import com.symeria.mojodroid.ui.fragment.MojoChatFragment;
import com.symeria.mojodroid.ui.fragment.MojoFeedFragment;
import com.symeria.mojodroid.ui.fragment.MojoPostsMapFragment;
import com.symeria.mojodroid.ui.fragment.MojoUsersMapFragment;

public class MojoNavPagerAdapter extends FragmentPagerAdapter {
    /**
     * Cached instances, null until getItem first asks for that tab; setVisibleHints skips the null
     * ones.
     */
    private MojoPostsFragment postsFragment;
    private MojoFeedFragment feedFragment;
    private MojoChatFragment chatFragment;
    private MojoPostsMapFragment postsMapFragment;
    private MojoUsersMapFragment usersMapFragment;

    public MojoNavPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        // Each case creates its fragment once and keeps it, so getItem returns the same instance
        // for a tab across calls.
        switch (position) {
            case MojoNavActivity.TAB_POSTS:
                if (postsFragment == null) {
                    postsFragment = MojoPostsFragment.newInstance();
                }

                fragment = postsFragment;
                break;

            case MojoNavActivity.TAB_FEED:
                if (feedFragment == null) {
                    feedFragment = new MojoFeedFragment();
                }

                fragment = feedFragment;
                break;

            case MojoNavActivity.TAB_CHAT:
                if (chatFragment == null) {
                    chatFragment = new MojoChatFragment();
                }

                fragment = chatFragment;
                break;

            case MojoNavActivity.TAB_MAP_POSTS:
                if (postsMapFragment == null) {
                    postsMapFragment = new MojoPostsMapFragment();
                }

                fragment = postsMapFragment;
                break;

            case MojoNavActivity.TAB_MAP_USERS:
                if (usersMapFragment == null) {
                    usersMapFragment = new MojoUsersMapFragment();
                }

                fragment = usersMapFragment;
                break;
        }

        return fragment;
    }

    /**
     * Call after the current tab changes. onFragmentVisible runs on every created fragment,
     * including those whose hint was just set to false.
     */
    public void setVisibleHints(int currentPosition) {
        if (postsFragment != null) {
            postsFragment.setUserVisibleHint(currentPosition == MojoNavActivity.TAB_POSTS);
            postsFragment.onFragmentVisible();
        }

        if (feedFragment != null) {
            feedFragment.setUserVisibleHint(currentPosition == MojoNavActivity.TAB_FEED);
            feedFragment.onFragmentVisible();
        }

        if (chatFragment != null) {
            chatFragment.setUserVisibleHint(currentPosition == MojoNavActivity.TAB_CHAT);
            chatFragment.onFragmentVisible();
        }

        if (postsMapFragment != null) {
            postsMapFragment.setUserVisibleHint(currentPosition == MojoNavActivity.TAB_MAP_POSTS);
            postsMapFragment.onFragmentVisible();
        }

        if (usersMapFragment != null) {
            usersMapFragment.setUserVisibleHint(currentPosition == MojoNavActivity.TAB_MAP_USERS);
            usersMapFragment.onFragmentVisible();
        }
    }

    @Override
    public int getCount() {
        // Must match the number of tab cases handled in getItem.
        return 5;
    }
}
