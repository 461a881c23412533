/*
 * Shows one onboarding page. newInstance stores a title string id, a description string id and a
 * drawable id in the fragment's argument Bundle; after the view is inflated, onViewCreated reads
 * them back, resolves the strings and binds them to the layout's two TextViews and its ImageView.
 * Keeping the ids in the arguments rather than in fields lets the framework restore them when it
 * recreates the fragment.
 */
package com.symeria.mojodroid.ui.onboarding;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.symeria.mojodroid.R;

public class OnboardingFragment extends Fragment {

    public static OnboardingFragment newInstance(@StringRes final int title, @StringRes final int description, @DrawableRes final int image) {
        Bundle args = new Bundle();
        // These keys must match the ones read in onViewCreated exactly, or getInt there returns 0
        // instead of the stored id.
        args.putInt("com.symeria.mojocorelib.extra..onboard_title", title);
        args.putInt("com.symeria.mojocorelib.extra..onboard_description", description);
        args.putInt("com.symeria.mojocorelib.extra..onboard_image", image);

        OnboardingFragment fragment = new OnboardingFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final TextView titleView = (TextView) view.findViewById(R.id.tv_onboard_title);
        final TextView descView = (TextView) view.findViewById(R.id.tv_onboard_description);
        final ImageView imageView = (ImageView) view.findViewById(R.id.iv_onboard_image);

        final String title = getString(
                                       getArguments().getInt("com.symeria.mojocorelib.extra..onboard_title")
        );
        final String description = getString(
                                             getArguments().getInt("com.symeria.mojocorelib.extra..onboard_description")
        );
        titleView.setText(title);
        descView.setText(description);
        imageView.setImageResource(
                getArguments().getInt("com.symeria.mojocorelib.extra..onboard_image")
        );
    }
}
