/*
 * Shows the signed-in user's name, email and profile picture, all read from LoginAccountHelper,
 * and runs logout. The logout button calls logoutFromAccount. That method tells the host activity,
 * when it implements LogoutListener, and hands off to a Facebook or Google helper chosen by the
 * stored account type. The helper then calls back into this fragment through HelperCallback. A
 * completed logout clears the stored user state and finishes the host activity with RESULT_OK. A
 * failure or cancellation shows a toast and tells the host through onLogoutFailed.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.symeria.athena.auth.BaseLoginHelper;
import com.symeria.athena.auth.GoogleLoginHelper;
import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.auth.MojoFacebookLoginHelper;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.squareup.picasso.Picasso;

public class UserInfoFragment extends BaseFragment implements BaseLoginHelper.HelperCallback {

    /**
     * Set in onAttach only when the host activity implements LogoutListener and cleared in
     * onDetach, so every use checks for null.
     */
    private LogoutListener logoutListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_info, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView userNameField = (TextView) view.findViewById(R.id.tv_user_name);
        TextView userEmailField = (TextView) view.findViewById(R.id.tv_user_email);
        ImageView userProfileField = (ImageView) view.findViewById(R.id.iv_user_profile);

        userNameField.setText(LoginAccountHelper.with(getContext()).getUserName());
        userEmailField.setText(LoginAccountHelper.with(getContext()).getUserEmail());
        String profileUrl = LoginAccountHelper.with(getContext()).getUserProfilePic();
        // With no stored picture URL, the ImageView keeps whatever its layout gives it.
        if (!TextUtils.isEmpty(profileUrl)) {
            Picasso.with(getContext()).load(profileUrl).into(userProfileField);
        }

        Button logoutButton = (Button) view.findViewById(R.id.btn_user_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutFromAccount();
            }
        });
    }

    /**
     * Refreshes only the name field, and does nothing when the fragment has no view. Email and
     * picture are set once in onViewCreated.
     */
    public void loadUserData() {
        if (getView() != null) {
            TextView userNameField = (TextView) getView().findViewById(R.id.tv_user_name);
            if (userNameField != null) {
                userNameField.setText(LoginAccountHelper.with(getContext()).getUserName());
            }
        }
    }

    private void logoutFromAccount() {
        // The host hears of the logout before it is attempted. The outcome arrives later through
        // onHelperLogout, onHelperFailure or onHelperCancelled.
        if (logoutListener != null) {
            logoutListener.onLogoutSelected();
        }
        String accountType = LoginAccountHelper.with(getActivity()).getUserAccType();
        // An empty account type is treated as Facebook. A type that is neither facebook nor google
        // starts no logout, so no callback follows.
        if (TextUtils.isEmpty(accountType)) {
            new MojoFacebookLoginHelper(getBaseActivity(), this).logout();
        } else if (accountType.equals("facebook")) {
            new MojoFacebookLoginHelper(getBaseActivity(), this).logout();
        } else if (accountType.equals("google")) {
            new GoogleLoginHelper(getBaseActivity(), this).logout();
        }
    }

    @Override
    public void onHelperLogin() {
    }

    @Override
    public void onHelperFailure(String error) {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Error logging out: " + error, Toast.LENGTH_SHORT).show();
        }
        if (logoutListener != null) {
            logoutListener.onLogoutFailed();
        }
    }

    @Override
    public void onHelperCancelled() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), "Logout cancelled", Toast.LENGTH_SHORT).show();
        }
        if (logoutListener != null) {
            logoutListener.onLogoutFailed();
        }
    }

    @Override
    public void onHelperLogout() {
        // Local state is cleared in the login store, the WordPress preferences and WpConfig before
        // the activity is closed.
        LoginAccountHelper.with(getActivity()).resetUserState();
        WordpressPreferenceHelper.with(getActivity()).resetUserState();
        WpConfig.logout();

        // The result and finish are skipped when the fragment is no longer attached to an
        // activity.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LogoutListener) {
            logoutListener = (LogoutListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        logoutListener = null;
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

    /**
     * Implemented by the host activity to follow logout: onLogoutSelected when the button is
     * pressed, and onLogoutFailed when the helper reports failure or cancellation. Success is
     * signalled instead by the activity finishing with RESULT_OK.
     */
    public interface LogoutListener {
        public void onLogoutSelected();
        public void onLogoutFailed();
    }
}
