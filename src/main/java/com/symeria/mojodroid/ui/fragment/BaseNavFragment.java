/*
 * Lets navigation fragments show or hide the host's toolbar progress; both calls do nothing when
 * the fragment is detached or hosted elsewhere.
 */
package com.symeria.mojodroid.ui.fragment;

import com.symeria.mojocorelib.ui.MojoActivity;
import com.symeria.mojocorelib.ui.fragment.BaseFragment;

public abstract class BaseNavFragment extends BaseFragment {

  protected void showProgress() {
    if (getActivity() instanceof MojoActivity) {
      ((MojoActivity) getActivity()).showToolbarProgress();
    }
  }

  protected void hideProgress() {
    if (getActivity() instanceof MojoActivity) {
      ((MojoActivity) getActivity()).hideToolbarProgress();
    }
  }
}
