package com.symeria.athena;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.ResourceUtil;

/**
 * Base {@link AppCompatActivity} for application activities to extend. This provides useful
 * methods for configuring toolbars/ActionBars, as well as handling broadcasts from
 * LocalBroadcastManager.
 *
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Never set in this class, so the lifecycle log lines stay silent unless this is changed to
     * true.
     */
    private boolean logLifecycle = false;
    private Toolbar toolbar;
    private BroadcastReceiver receiver;

    static {
        // Allow vector drawables to be used from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (logLifecycle)
            LogUtils.v("=========== Activity : " + this.getClass().getSimpleName() + " - onCreate");
    }

    @Override
    protected void onResume() {
        // Visibility is keyed by the simple class name. Two live instances of the same activity
        // class share one entry, and whichever resumed or paused last decides it.
        super.onResume();

        if (logLifecycle)
            LogUtils.v("=========== Activity : " + this.getClass().getSimpleName() + " - onResume");

        // Record that this activity is in foreground
        BaseApplication.setActivityVisibility(this.getClass().getSimpleName(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (logLifecycle)
            LogUtils.v("=========== Activity : " + this.getClass().getSimpleName() + " - onPause");

        // Record that this activity is NOT in foreground
        BaseApplication.setActivityVisibility(this.getClass().getSimpleName(), false);
    }

    @Override
    protected void onDestroy() {
        // Removing the entry makes isActivityVisible report false for this class until the next
        // onResume.
        super.onDestroy();

        if (logLifecycle)
            LogUtils.v("=========== Activity : " + this.getClass().getSimpleName() + " - onDestroy");

        // Do not need to remember
        BaseApplication.clearActivityVisibility(this.getClass().getSimpleName());

        // Hint the runtime to collect garbage
        Runtime.getRuntime().gc();
    }

    /**
     * Convenience method to check if current activity is in foreground
     */
    protected boolean isActivityVisible() {
        // False when there is no entry, i.e. the activity never resumed or was destroyed.
        return BaseApplication.isActivityVisible(this.getClass().getSimpleName());
    }

    /**
     * Method used to set up the Toolbar and replace current ActionBar with it.
     * This only supports Support Library v7 Toolbar
     */
    protected void setupToolbar(@IdRes int toolbarId) {
        // findViewById searches the current content view, so call this after setContentView.
        // Otherwise the toolbar field stays null.
        toolbar = (Toolbar) findViewById(toolbarId);
        setSupportActionBar(toolbar);
    }

    /**
     * Overloaded method to set up the toolbar using the default toolbar Id.
     * This method will also place a return navigation button on the toolbar.
     *
     * To use this, please ensure your layout xml file contain a toolbar with Id=@id/toolbar
     */
    protected void setupToolbar() {
        // The up arrow enabled below is handled in onOptionsItemSelected as android.R.id.home,
        // which calls onBackPressed.
        setupToolbar(R.id.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * Sets up the toolbar with the given toolbar.
     * This method will also place a return navigation button on the toolbar.
     */
    public void setupToolbar(Toolbar toolbar) {
        // The given instance is stored as is, so getToolbar returns it.
        this.toolbar = toolbar;
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
    }

    /**
     * @return  the toolbar created with setupToolbar if it exists, null otherwise
     */
    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Convenience method to set Title of toolbar
     */
    public void setToolbarTitle(CharSequence title) {
        // No-op when there is no support action bar.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
        }
    }

    /**
     * Shows a quick text message as a {@link Toast}.
     * @param message   Message
     */
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a quick text message as a {@link Toast}.
     * @param message   Message resource ID
     */
    public void showToast(@StringRes int message) {
        showToast(getString(message));
    }

    /**
     * Shows an error dialog
     *
     * @param message   Message
     */
    public void showErrorDialog(String message) {
        // Any exception from building or showing the dialog is swallowed. The caller gets no sign
        // that nothing was shown.
        try {
            DialogUtil.getDialogBuilder(this)
                    .setMessage(message)
                    .setNeutralButton("Close", null)
                    .create().show();
        } catch (Exception e) {
            // Errors while showing the dialog are ignored
        }
    }

    /**
     * Activities with broadcasts, should override and return true;
     * @return      True if this activity handles broadcasts, false otherwise
     */
    protected abstract boolean hasBroadcasts();

    /**
     * Registration happens on every start and is undone in onStop. So broadcasts are only
     * delivered while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (logLifecycle)
            LogUtils.v("=========== Activity : " + this.getClass().getSimpleName() + " - onStart");

        // Register broadcast if needed
        if (hasBroadcasts()) {
            // The null check keeps a second onStart without a matching onStop from registering a
            // duplicate receiver.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Exceptions from the subclass handler are logged here and not passed back
                        // to the broadcast dispatcher.
                        if (intent != null) {
                            try {
                                LogUtils.v("Received broadcast : " + intent.getAction());
                                onBroadcastReceived(intent.getAction(), intent.getExtras());
                            } catch (Exception e) {
                                LogUtils.w("Error while receiving broadcast", e);
                            }
                        }
                    }
                };
                // Must run after the receiver is assigned, because registerBroadcastAction
                // registers that field.
                onRegisterReceiver();
            }
        }
    }

    /**
     * hasBroadcasts must return the same value here as in onStart. Otherwise the receiver created
     * there is never unregistered.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (logLifecycle)
            LogUtils.v("=========== Activity : " + this.getClass().getSimpleName() + " - onStop");

        // Unregister broadcast if so
        if (hasBroadcasts()) {
            if (receiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
                // Nulling lets the next onStart build and register a fresh receiver.
                receiver = null;
            }
        }
    }

    /**
     * Called to register this activity as a receiver. Activities that wish to receive
     * broadcasts need to override this method. See {@link #registerBroadcastAction(String...)}
     * for details on how to register your actions.
     */
    protected void onRegisterReceiver() {
        // The default throws. A subclass that returns true from hasBroadcasts without overriding
        // this fails in onStart.
        throw new UnsupportedOperationException("You must override this method if you " +
                "wish to use the BroadcastReceiver.");
    }

    /**
     * Called to tell this activity to register the given actions. Typically you should call this
     * inside your {@link #onRegisterReceiver()} implementation.
     * @param actions   The name of actions to listen to
     */
    protected void registerBroadcastAction(String... actions) {
        // Only meaningful while the receiver field is set, between onStart and onStop. Each action
        // gets its own IntentFilter, and an empty call registers nothing.
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        for (String action : actions)
            lbm.registerReceiver(receiver, new IntentFilter(action));
    }

    /**
     * Called when this activity receives a broadcast. Activities that wish to receive
     * broadcasts need to override this method.
     * @param action    Name of the broadcast
     * @param bundle    Data bundled with the broadcast
     */
    protected void onBroadcastReceived(String action, Bundle bundle) throws Exception {
        // This default throws, but the receiver in onStart catches and logs it, so an unhandled
        // broadcast only produces a warning.
        throw new UnsupportedOperationException("You must override this method if you " +
                "wish to use the BroadcastReceiver.");
    }

    /**
     * Helper method to tint menu items white
     * @param menu  Menu to be tinted
     */
    protected void tintMenuItems(Menu menu) {
        // A null menu is ignored and null items are skipped.
        if (menu != null) {
            for(int i = 0; i < menu.size(); i++) {
                final MenuItem menuItem = menu.getItem(i);
                if (menuItem != null) {
                    ResourceUtil.tintMenuItemWhite(getResources(), menuItem);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed here (true). Every other item is left to the superclass.
        boolean toReturn = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                toReturn = super.onOptionsItemSelected(item);
        }
        return toReturn;
    }
}
