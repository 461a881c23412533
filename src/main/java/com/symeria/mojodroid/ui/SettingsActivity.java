/*
 * Hosts two settings screens in one frame: the main settings fragment and the notification
 * settings fragment. A state field tracks which one is showing, so Back can return from
 * notifications to the main page.
 */
package com.symeria.mojodroid.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.fragment.SettingsFragment;
import com.symeria.mojodroid.ui.fragment.SettingsNotifFragment;

public class SettingsActivity extends MojoBaseActivity implements SettingsFragment.SettingsCallback {
    /**
     * 0 while the main settings show, 1 while the notification settings show.
     */
    private int settingsState = 0;

    @Override
    protected void onCreate (@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        setupToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        showMainSettings();
    }

    @Override
    public void onPrefNotifsSelected () {
        settingsState = 1;
        SettingsNotifFragment frag = new SettingsNotifFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_settings_content, frag, SettingsFragment.class.getSimpleName()).commit();
        setToolbarTitle("Notifications");
    }

    private void showMainSettings () {
        SettingsFragment frag = new SettingsFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_settings_content, frag, SettingsFragment.class.getSimpleName()).commit();
        settingsState = 0;
        setToolbarTitle("Settings");
    }

    @Override
    public void onBackPressed () {
        // The swaps are never added to the back stack, so this check supplies the step back from
        // notifications; on the main page Back closes the activity.
        if (settingsState == 1)
            showMainSettings();
        else
            super.onBackPressed();
    }

    @Override
    protected boolean hasBroadcasts () {
        return false;
    }
}
