/*
 * Presents the sign-in screen: a terms link, plus Facebook and Google login entries whose
 * visibility comes from boolean resources. A login tap first checks connectivity. When connected,
 * it tells the host activity through LoginListener which provider was picked, and the host carries
 * out the login. When offline, it shows either an airplane-mode dialog or a general network
 * dialog, and the dialog's positive button opens the matching system settings screen.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.NetUtils;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.util.ActivityUtil;

public class UserSetupFragment extends Fragment {

    /**
     * Taken from the host in onAttach if the host implements LoginListener, and cleared in
     * onDetach. While it is null, login taps do nothing once the network check passes.
     */
    private LoginListener loginListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_setup, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button termsButton = (Button) view.findViewById(R.id.btn_setup_tc);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The terms address is stored as a string resource and opened with a generic view
                // intent, so whatever app handles that URI shows it.
                Intent tcIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.pref_description_tc)));
                ActivityUtil.startActivity(getActivity(), tcIntent);
            }
        });

        // Each flag hides its holder with GONE, so a disabled provider takes no space in the
        // layout. Its click listener below is still attached but cannot be reached.
        boolean showFacebookLogin = getResources().getBoolean(R.bool.mojo_ui_acc_show_facebook_login);
        boolean showGoogleLogin = getResources().getBoolean(R.bool.mojo_ui_acc_show_google_login);
        View fbLoginHolder = view.findViewById(R.id.layout_login_facebook);
        View googleLoginHolder = view.findViewById(R.id.layout_login_google);
        /*
         * Configure Facebook login button visibility according to configuration.
         */
        fbLoginHolder.setVisibility(showFacebookLogin ? View.VISIBLE : View.GONE);
        /*
         * Configure Google login button visibility according to configuration.
         */
        googleLoginHolder.setVisibility(showGoogleLogin ? View.VISIBLE : View.GONE);

        fbLoginHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The connectivity check comes before the listener, so this button asks the host
                // to log in only when a network is available.
                boolean isConnected = NetUtils.isConnected(getContext());
                if (!isConnected) {
                    showNetworkErrorDialog();
                } else {
                    if (loginListener != null) {
                        loginListener.onFacebookLoginSelected();
                    }
                }
            }
        });
        // Same flow as the Facebook entry, reporting the Google choice.
        googleLoginHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isConnected = NetUtils.isConnected(getContext());
                if (!isConnected) {
                    showNetworkErrorDialog();
                } else {
                    if (loginListener != null) {
                        loginListener.onGoogleLoginSelected();
                    }
                }
            }
        });
    }

    /**
     * Airplane mode is checked first because it needs a different settings screen. Airplane mode
     * leads to the airplane-mode settings and any other offline state to the general settings.
     * Both launch with request code 911, and only from the positive button; other buttons trigger
     * nothing here.
     */
    protected void showNetworkErrorDialog() {
        Dialog dialog;
        boolean isAirplaneModeOn = NetUtils.isInAirplaneMode(getContext());
        if (!isAirplaneModeOn) {
            dialog = DialogUtil.getNetworkDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        startActivityForResult(intent, 911);
                    }
                }
            });
        } else {
            dialog = DialogUtil.getAirplaneModeDialog(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
                        startActivityForResult(intent, 911);
                    }
                }
            });
        }
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof LoginListener) {
            loginListener = (LoginListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginListener = null;
    }

    /**
     * Implemented by the host activity, which performs the chosen provider's login; this fragment
     * only reports the choice.
     */
    public interface LoginListener {
        public void onFacebookLoginSelected();
        public void onGoogleLoginSelected();
    }
}
