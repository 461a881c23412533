/*
 * Builds the main settings screen from the settings XML and gives each preference it finds its
 * behaviour: a Drive setup launcher, icons that follow two switches, a notification entry handed
 * to the host activity, and a shortcut to the system app-details page. The app-settings entry
 * appears only while auto-location is on and location permission is missing.
 * updateAppSettingsVisibility applies that rule on each auto-location change and again in
 * onResume. The host activity is held as a callback between onAttach and onDetach, and only if it
 * implements SettingsCallback.
 */
package com.symeria.mojodroid.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.symeria.athena.utils.PermissionUtil;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.drive.DriveSetupActivity;

public class SettingsFragment extends BasePreferenceFragment {

    /**
     * Kept in a field because updateAppSettingsVisibility removes it from the screen and adds it
     * back, and findPreference cannot find it once it is removed.
     */
    private Preference appSettingsPreference;
    private SwitchPreferenceCompat autoLocationPreference;
    /**
     * Null whenever the fragment is detached or the host activity does not implement
     * SettingsCallback.
     */
    private SettingsFragment.SettingsCallback settingsCallback;

    @Override
    public void onCreatePreferences(Bundle bundle, String rootKey) {
        // A null root key inflates the whole settings hierarchy, so each lookup below searches all
        // of it.
        setPreferencesFromResource(R.xml.settings, null);

        Preference gDrivePreference = findPreference(getString(R.string.pref_id_gdrive));
        if (gDrivePreference != null) {
            // With an intent attached and no click listener, tapping the preference starts
            // DriveSetupActivity.
            gDrivePreference.setIntent(new Intent(getActivity(), DriveSetupActivity.class));
        }

        final SwitchPreferenceCompat mediaStorePref = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_switch_media_store));
        if (mediaStorePref != null) {
            // The first icon follows the stored state, and the listener below keeps it in step
            // from then on.
            if (mediaStorePref.isChecked()) {
                mediaStorePref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_visibility_black_24dp));
            } else {
                mediaStorePref.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_visibility_off_black_24dp));
            }

            mediaStorePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The type checks guard the casts; any other value leaves the icon as it is
                    // but is still accepted.
                    if (preference instanceof SwitchPreferenceCompat && newValue instanceof Boolean) {
                        if ((Boolean) newValue) {
                            preference.setIcon(ResourceUtil.getDrawable(getResources(),
                                    R.drawable.ic_visibility_black_24dp));
                        } else {
                            preference.setIcon(ResourceUtil.getDrawable(getResources(),
                                    R.drawable.ic_visibility_off_black_24dp));
                        }
                    }
                    return true;
                }
            });
        }

        // Also read by onResume, so it is kept in a field.
        autoLocationPreference = (SwitchPreferenceCompat) findPreference(getString(R.string.pref_key_auto_location));
        if (autoLocationPreference != null) {
            if (autoLocationPreference.isChecked()) {
                autoLocationPreference.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_location_on_black_24dp));
            } else {
                autoLocationPreference.setIcon(ResourceUtil.getDrawable(getResources(), R.drawable.ic_location_off_black_24dp));
            }

            autoLocationPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (preference instanceof SwitchPreferenceCompat && newValue instanceof Boolean) {
                        if ((Boolean) newValue) {
                            preference.setIcon(ResourceUtil.getDrawable(getResources(),
                                    R.drawable.ic_location_on_black_24dp));
                        } else {
                            preference.setIcon(ResourceUtil.getDrawable(getResources(),
                                    R.drawable.ic_location_off_black_24dp));
                        }
                        // The listener runs before the switch stores its new state, so newValue is
                        // passed here rather than isChecked().
                        updateAppSettingsVisibility((Boolean) newValue);
                    }
                    // Returning true lets the new switch state be saved.
                    return true;
                }
            });
        }

        Preference notifSettingsPreference = findPreference(getString(R.string.pref_key_notif_settings));
        if (notifSettingsPreference != null) {
            notifSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The click is consumed only when a host callback exists; otherwise false lets
                    // the preference fall back to its default click handling.
                    boolean result = false;
                    if (settingsCallback != null) {
                        settingsCallback.onPrefNotifsSelected();
                        result = true;
                    }
                    return result;
                }
            });
        }

        appSettingsPreference = findPreference(getString(R.string.pref_key_app_settings));

        Drawable icon = ResourceUtil.getDrawableTinted(getResources(),
                R.drawable.ic_new_releases_black_24dp, android.R.color.holo_red_dark);
        appSettingsPreference.setIcon(icon);

        appSettingsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                // The "package" URI names this app, so the system opens this app's details page,
                // where location permission can be granted.
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked again on return because the user may have granted permission in system settings
        // while away.
        updateAppSettingsVisibility(autoLocationPreference.isChecked());
    }

    private void updateAppSettingsVisibility(boolean locationAutoIsChecked) {
        // For example, auto-location on and no permission adds the entry; granting permission or
        // switching auto-location off removes it.
        if (autoLocationPreference != null && locationAutoIsChecked && !PermissionUtil.with(getContext()).hasLocationPermission()) {
            getPreferenceScreen().addPreference(appSettingsPreference);
        } else {
            getPreferenceScreen().removePreference(appSettingsPreference);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement the callback, the field stays null and the
        // notification entry's click returns false.
        if (activity instanceof SettingsCallback)
            settingsCallback = (SettingsCallback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment never calls back into an activity it is no longer attached to.
        settingsCallback = null;
    }

    /**
     * Implemented by the host activity so it can react when the notification settings entry is
     * tapped.
     */
    public interface SettingsCallback {
        void onPrefNotifsSelected();
    }
}
