/*
 * Pages through posts by id, creating a PostViewFragment for each id; setData replaces the id list
 * and refreshes the pager.
 */
package com.symeria.mojodroid.data.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.symeria.mojodroid.ui.fragment.PostViewFragment;

import java.util.List;

public class PostViewAdapter extends FragmentPagerAdapter {

	private List<Long> postIds;

	public PostViewAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return PostViewFragment.newInstance(postIds.get(position));
	}

	@Override
	public int getCount() {
		return postIds != null ? postIds.size() : 0;
	}

	public void setData(List<Long> postIds) {
		this.postIds = postIds;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// The post id names the fragment, so FragmentPagerAdapter finds an existing fragment for
		// the same post instead of creating a new one.
		return postIds.get(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes the pager treat every page as changed on each
		// notifyDataSetChanged, so pages are rebuilt for the new list.
		return POSITION_NONE;
	}
}
