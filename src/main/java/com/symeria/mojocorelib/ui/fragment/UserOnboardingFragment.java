/*
 * Shows the onboarding screen, whose next button tells the host activity through
 * OnUserOnboardingInteraction that onboarding is done. The listener is taken from the context in
 * onAttach only if the context implements the interface, and it is dropped in onDetach. A press
 * while detached, or under a host without the interface, does nothing.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.symeria.mojocorelib.R;

public class UserOnboardingFragment extends BaseFragment {

    private OnUserOnboardingInteraction onboardingListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_onboarding, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImageButton nextButton = (ImageButton) view.findViewById(R.id.btn_setup_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when the host lacks the interface or the fragment is detached.
                if (onboardingListener != null) {
                    onboardingListener.onBoardingFinished();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnUserOnboardingInteraction) {
            onboardingListener = (OnUserOnboardingInteraction) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        onboardingListener = null;
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

    /**
     * The host decides what follows onboarding; this fragment only reports the button press.
     */
    public interface OnUserOnboardingInteraction {
        public void onBoardingFinished();
    }
}
