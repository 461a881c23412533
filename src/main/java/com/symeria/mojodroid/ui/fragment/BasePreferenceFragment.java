/*
 * Gives preference screens their host as a MojoBaseActivity, or null when detached or hosted by
 * another activity type.
 */
package com.symeria.mojodroid.ui.fragment;

import android.support.v7.preference.PreferenceFragmentCompat;

import com.symeria.mojocorelib.ui.MojoBaseActivity;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

  protected MojoBaseActivity getBaseActivity() {
    return getActivity() != null && getActivity() instanceof MojoBaseActivity ? (MojoBaseActivity) getActivity() : null;
  }
}
