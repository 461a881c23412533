/*
 * Runs the main screen: a pager of five tab pages that can be driven from three places, the drawer
 * menu, the bottom nav buttons and swipes. All three write the shared selectedTab field, then
 * showSelectedPage moves the pager and updateNavButtonStates refreshes the button highlights and
 * the add-article button. Creation also starts the startup work: a font warmup, and when online a
 * category fetch, notification registration and user validation. It also runs a version-based
 * migration step and a one-time location permission request. Each resume refreshes the buttons,
 * may check for an app update and shows or dismisses an offline snackbar. Results from the
 * settings, post and user setup screens either return to the posts tab or move the user to the
 * setup screen and finish this one.
 */
package com.symeria.mojodroid.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ViewPagerFixed;
import com.symeria.athena.utils.DeviceUtil;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.FontCache;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.NetUtils;
import com.symeria.athena.utils.PermissionUtil;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.data.task.other.FetchCategoriesTask;
import com.symeria.mojocorelib.data.task.other.ValidateUserTask;
import com.symeria.mojocorelib.ui.MojoActivity;
import com.symeria.mojocorelib.ui.MojoBaseActivity;
import com.symeria.mojocorelib.ui.fragment.MojoPostsFragment;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.mojocorelib.util.UpdatesPreferenceHelper;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.aws.sns.AmazonSnsRegisterTask;
import com.symeria.mojodroid.aws.sns.AmazonSnsTask;
import com.symeria.mojodroid.data.adapter.MojoNavPagerAdapter;
import com.symeria.mojodroid.data.tasks.UserMigrationTask;
import com.symeria.mojodroid.ui.extended.PostExtActivity;
import com.symeria.mojodroid.util.VersionCheckerTask;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

public class MojoNavActivity extends MojoBaseActivity implements MojoActivity, NavigationView.OnNavigationItemSelectedListener,
    ViewPager.OnPageChangeListener, View.OnClickListener, MojoPostsFragment.PostInteractionListener {

  /**
   * These indices double as pager positions: showSelectedPage passes selectedTab straight to
   * setCurrentItem and onPageSelected switches on the position, so the adapter's page order must
   * match these values.
   */
  public static final int TAB_POSTS = 0;
  public static final int TAB_FEED = 1;
  public static final int TAB_CHAT = 2;
  public static final int TAB_MAP_POSTS = 3;
  public static final int TAB_MAP_USERS = 4;

  private View toolbarProgress;
  private DrawerLayout drawerLayout;
  private NavigationView navigationView;
  private ViewPagerFixed viewPager;

  private MojoNavPagerAdapter pagerAdapter;

  private View postsButton;
  private View feedButton;
  private View chatButton;
  private View newPostButton;
  private View mapPostsButton;
  private View mapUsersButton;
  private FloatingActionButton addArticleFab;

  private Snackbar offlineSnackbar;

  /**
   * Holds the current tab for every navigation path; each path writes it before moving the pager
   * or refreshing the buttons.
   */
  private int selectedTab = TAB_POSTS;

  @Override
  protected boolean hasBroadcasts() {
    return false;
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);

    setupToolbar();
    initToolbarAndDrawer();
    // Must run after initToolbarAndDrawer, because the admin branch in initNavButtons reads
    // navigationView's menu.
    initNavButtons();

    viewPager = (ViewPagerFixed) findViewById(R.id.view_pager_mojo_nav);
    viewPager.setOffscreenPageLimit(0);
    viewPager.addOnPageChangeListener(this);
    pagerAdapter = new MojoNavPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);

    // The launch intent is read only on a fresh start. For example, an extra of 2 opens the chat
    // page, while a missing extra keeps TAB_POSTS.
    if (savedInstanceState == null) {
      if (getIntent() != null && getIntent().hasExtra("com.symeria.mojocorelib.extra.mojo_frag")) {
        selectedTab = getIntent().getIntExtra("com.symeria.mojocorelib.extra.mojo_frag", TAB_POSTS);
      }
      showSelectedPage();
    }

    // Paired with unbindService in onDestroy.
    bindService();

    runStartupTasks();
  }

  private void runStartupTasks() {
    // load font cache
    new FontCache.WarmupCacheTask(this, null).run();

    // When offline, none of the three network tasks run, and nothing in this class reruns them
    // once a connection returns.
    if (NetUtils.isConnected(this)) {
      // download wordpress categories
      fetchWordpressCategories();
      startSnsTask();
      validateCurrentUser();
    }

    // migration task
    int currentVersion = DeviceUtil.getAppVersionCode(this);
    int lastVersion = UpdatesPreferenceHelper.getInstance(this).getLastAppVersion();
    if (lastVersion == -1) {
      // initial startup
      AmazonSnsRegisterTask.taskForInitialSetup(this, null).run();
      UpdatesPreferenceHelper.getInstance(this).setLastAppVersion(currentVersion);
    } else if (currentVersion > lastVersion) {
      // app was updated since last startup
      runUserMigration();
      // The new version is stored whatever the migration task later reports.
      UpdatesPreferenceHelper.getInstance(this).setLastAppVersion(currentVersion);
    }

    // ask for location permission?
    boolean hasAskedForLocation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_has_asked_location", false);
    // The flag is saved as soon as the request is made, whatever the user answers, so this prompt
    // appears at most once.
    if (!PermissionUtil.with(this).hasLocationPermission() && !hasAskedForLocation) {
      PermissionUtil.with(this).requestLocationPermission(this);
      PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("pref_has_asked_location", true).apply();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    updateNavButtonStates();
    runVersionCheckerTask();
    updateOfflineSnackbar();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    unbindService();
  }

  /**
   * While offline, a new indefinite snackbar is built on each call. With airplane mode on it uses
   * the airplane-mode text and settings screen, otherwise the general settings. When online, the
   * last snackbar stored in the field is dismissed, and a null field means none was shown yet.
   */
  private void updateOfflineSnackbar() {
    if (!NetUtils.isConnected(MojoNavActivity.this)) {
      String message;
      // Declared final because the anonymous click listener below captures it.
      final Intent settingsIntent;

      if (NetUtils.isInAirplaneMode(MojoNavActivity.this)) {
        message = MojoNavActivity.this.getString(R.string.error_net_title_airplane_mode);
        settingsIntent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
      } else {
        message = MojoNavActivity.this.getString(R.string.error_net_title);
        settingsIntent = new Intent(Settings.ACTION_SETTINGS);
      }

      offlineSnackbar = Snackbar.make(findViewById(R.id.frame_main_content), message, Snackbar.LENGTH_INDEFINITE)
          .setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              MojoNavActivity.this.startActivity(settingsIntent);
            }
          });

      View sbView = offlineSnackbar.getView();
      // The action button is found through the support library's snackbar_action id so that its
      // text can be coloured white.
      Button action = (Button) sbView.findViewById(R.id.snackbar_action);
      action.setTextColor(Color.WHITE);

      offlineSnackbar.show();

    } else {
      if (offlineSnackbar != null) {
        offlineSnackbar.dismiss();
      }
    }
  }

  private void initToolbarAndDrawer() {
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbarProgress = toolbar.findViewById(R.id.progress_toolbar);

    // init main drawer
    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
    // The app name is passed as both the open and the close description; syncState makes the
    // toolbar icon match the drawer's current state.
    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
    drawerLayout.addDrawerListener(drawerToggle);
    drawerToggle.syncState();

    // init nav view
    navigationView = (NavigationView) findViewById(R.id.navigation_view_main);
    navigationView.setNavigationItemSelectedListener(this);
    navigationView.setItemTextColor(getResources().getColorStateList(R.color.nav_drawer_item_text_colors));
    navigationView.setItemIconTintList(getResources().getColorStateList(R.color.nav_drawer_item_icon_colors));
  }

  /**
   * The five page items set the tab and go through selectNavItem. The other items open separate
   * screens and leave the tab, the drawer and the checked item as they were. True is returned for
   * every id, including ones not listed.
   */
  @Override
  public boolean onNavigationItemSelected(@NonNull MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_mojo_map_posts:
        selectedTab = TAB_MAP_POSTS;
        selectNavItem(item);
        break;
      case R.id.menu_mojo_map_users:
        selectedTab = TAB_MAP_USERS;
        selectNavItem(item);
        break;
      case R.id.menu_mojo_feed:
        selectedTab = TAB_FEED;
        selectNavItem(item);
        break;
      case R.id.menu_mojo_posts:
        selectedTab = TAB_POSTS;
        selectNavItem(item);
        break;
      case R.id.menu_mojo_chat:
        selectedTab = TAB_CHAT;
        selectNavItem(item);
        break;
      case R.id.menu_mojo_media:
        openMediaScreen();
        break;
      case R.id.menu_settings:
        openSettings();
        break;
      case R.id.menu_about:
        openAbout();
        break;
      case R.id.menu_onboarding:
        openOnboarding();
        break;
      case R.id.menu_account:
        ActivityUtil.openUserActivity(this);
        break;
    }

    return true;
  }

  /**
   * Checks the item, closes the drawer, moves the pager and then refreshes the buttons and the
   * offline snackbar. Picking the tab that is already selected still runs all of these steps.
   */
  private void selectNavItem(MenuItem menuItem) {
    menuItem.setChecked(true);
    drawerLayout.closeDrawer(GravityCompat.START);
    showSelectedPage();
    updateNavButtonStates();
    updateOfflineSnackbar();
  }

  private void openSettings() {
    Intent intent = new Intent(this, SettingsActivity.class);
    // Request code 10 is matched in onActivityResult, where a RESULT_OK from settings sends the
    // user to setup.
    startActivityForResult(intent, 10);
  }

  private void openAbout() {
    Intent intent = new Intent(this, AboutActivity.class);
    startActivity(intent);
  }

  private void openMediaScreen() {
    Intent intent = new Intent(this, MojoMediaActivity.class);
    startActivity(intent);
  }

  private void openOnboarding() {
    Intent intent = new Intent(this, OnboardingActivity.class);
    startActivity(intent);
  }

  private void fetchWordpressCategories() {
    // Both outcomes hide the toolbar progress that is shown right after the task starts.
    FetchCategoriesTask task = new FetchCategoriesTask(this, new SimpleTaskCallback() {
      @Override
      public void onTaskSuccess(Object output) {
        handleFetchResult((Boolean) output);
      }

      private void handleFetchResult(Boolean result) {
        LogUtils.v("Downloaded WP categories");
        hideToolbarProgress();
      }

      @Override
      public void onTaskFailure(BaseAsyncTask failedTask, String message) {
        LogUtils.w("Unable to download WP categories");
        hideToolbarProgress();
      }
    });
    task.run();
    showToolbarProgress();
  }

  private void initNavButtons() {
    postsButton = findViewById(R.id.btn_nav_posts);
    feedButton = findViewById(R.id.btn_nav_feed);
    chatButton = findViewById(R.id.btn_nav_chat);
    mapPostsButton = findViewById(R.id.btn_nav_map_posts);
    newPostButton = findViewById(R.id.btn_nav_new);
    mapUsersButton = findViewById(R.id.btn_nav_map_users);

    postsButton.setOnClickListener(this);
    feedButton.setOnClickListener(this);
    chatButton.setOnClickListener(this);
    mapPostsButton.setOnClickListener(this);
    newPostButton.setOnClickListener(this);
    mapUsersButton.setOnClickListener(this);

    // A long press on any nav button only shows its label as a toast and consumes the event.
    postsButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showToast("Posts");
        return true;
      }
    });

    feedButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showToast("MojoFeed");
        return true;
      }
    });

    chatButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showToast("MojoChat");
        return true;
      }
    });

    mapPostsButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showToast("MojoPosts Map");
        return true;
      }
    });

    newPostButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showToast("New post");
        return true;
      }
    });

    mapUsersButton.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        showToast("MojoUsers Map");
        return true;
      }
    });

    addArticleFab = (FloatingActionButton) findViewById(R.id.fab_add_article);
    addArticleFab.setOnClickListener(this);

    // setup admin buttons
    String role = WordpressPreferenceHelper.with(this).getWordPressRole();
    // Only the role strings useradmin and administrator take this branch. It sets the bar's weight
    // sum to 6 so the sixth button, made visible here, shares the row, and it also shows the
    // matching drawer item. The role is read once at creation.
    if (!TextUtils.isEmpty(role) && (role.equals("useradmin") || role.equals("administrator"))) {
      ((LinearLayout) findViewById(R.id.ll_nav_bar_buttons)).setWeightSum(6);
      mapUsersButton.setVisibility(View.VISIBLE);
      navigationView.getMenu().findItem(R.id.menu_mojo_map_users).setVisible(true);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Tints every options menu item white each time the menu is prepared.
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      ResourceUtil.tintMenuItemWhite(getResources(), item);
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Handles taps from the six bottom buttons and the floating button. The two new-post sources
   * return early, and tapping the tab already shown changes nothing.
   */
  @Override
  public void onClick(View v) {
    int id = v.getId();
    int newIndex = 0;
    int menuItemId = 0;
    switch (id) {
      case R.id.btn_nav_posts:
        newIndex = TAB_POSTS;
        menuItemId = R.id.menu_mojo_posts;
        break;
      case R.id.btn_nav_feed:
        newIndex = TAB_FEED;
        menuItemId = R.id.menu_mojo_feed;
        break;
      case R.id.btn_nav_chat:
        newIndex = TAB_CHAT;
        menuItemId = R.id.menu_mojo_chat;

        break;
      case R.id.btn_nav_map_posts:
        newIndex = TAB_MAP_POSTS;
        menuItemId = R.id.menu_mojo_map_posts;

        break;
      case R.id.btn_nav_map_users:
        newIndex = TAB_MAP_USERS;
        menuItemId = R.id.menu_mojo_map_users;

        break;
      // No break: the floating button and the nav new button both open an empty editor with id -1.
      case R.id.fab_add_article:
        // new post
      case R.id.btn_nav_new:
        onOpenPost(-1);
        return;
    }
    if (newIndex != selectedTab) {
      selectedTab = newIndex;
      showSelectedPage();
      updateNavButtonStates();
      // A zero menuItemId leaves the drawer's checked item unchanged.
      if (menuItemId != 0) {
        MenuItem item = navigationView.getMenu().findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

  }

  /**
   * Handles swipes, and also runs after setCurrentItem from the other paths. In that case
   * selectedTab already equals the position, so only the adapter hint and the title are updated.
   */
  @Override
  public void onPageSelected(int position) {
    int menuItemId = 0;
    int newIndex = 0;
    // Runs before the switch so the adapter learns the visible page on every selection, including
    // repeats.
    pagerAdapter.setVisibleHints(position); // tell adapter which page is visible
    switch (position) {
      case TAB_POSTS:
        menuItemId = R.id.menu_mojo_posts;
        newIndex = TAB_POSTS;
        break;
      case TAB_FEED:
        menuItemId = R.id.menu_mojo_feed;
        newIndex = TAB_FEED;
        setToolbarTitle(getString(R.string.menu_item_mojo_feed));
        break;
      case TAB_CHAT:
        menuItemId = R.id.menu_mojo_chat;
        newIndex = TAB_CHAT;
        setToolbarTitle(getString(R.string.menu_item_mojo_chat));

        break;
      case TAB_MAP_POSTS:
        menuItemId = R.id.menu_mojo_map_posts;
        newIndex = TAB_MAP_POSTS;
        setToolbarTitle(getString(R.string.menu_item_mojo_map_posts));

        break;
      case TAB_MAP_USERS:
        menuItemId = R.id.menu_mojo_map_users;
        newIndex = TAB_MAP_USERS;
        setToolbarTitle(getString(R.string.menu_item_mojo_map_users));

        break;
    }
    // For example, swiping from posts (0) to feed (1) sets selectedTab to 1, refreshes the buttons
    // and checks the feed drawer item. The pager is not moved again because it is already there.
    if (newIndex != selectedTab) {
      selectedTab = newIndex;
      updateNavButtonStates();
      if (menuItemId != 0) {
        MenuItem item = navigationView.getMenu().findItem(menuItemId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  private void showSelectedPage() {
    viewPager.setCurrentItem(selectedTab);
  }

  private void updateNavButtonStates() {
    // The add-article button appears only on the posts tab; the nav new button is not touched
    // here.
    addArticleFab.setVisibility(selectedTab == TAB_POSTS ? View.VISIBLE : View.GONE);

    // update button states
    postsButton.setSelected(selectedTab == TAB_POSTS);
    feedButton.setSelected(selectedTab == TAB_FEED);
    chatButton.setSelected(selectedTab == TAB_CHAT);
    mapPostsButton.setSelected(selectedTab == TAB_MAP_POSTS);
    mapUsersButton.setSelected(selectedTab == TAB_MAP_USERS);
  }

  public void showToolbarProgress() {
    try {
      // The null check covers a toolbar layout without a progress view, and any exception from the
      // view is swallowed.
      if (toolbarProgress != null) {
        toolbarProgress.setVisibility(View.VISIBLE);
      }
    } catch (Exception e) {
      // ignored
    }
  }

  public void hideToolbarProgress() {
    try {
      if (toolbarProgress != null) {
        toolbarProgress.setVisibility(View.GONE);
      }
    } catch (Exception e) {
      // ignored
    }
  }

  @Override
  public void onBackPressed() {
    // From any other tab, back first returns to posts; only from posts does the default back
    // action run.
    if (selectedTab != TAB_POSTS) {
      selectedTab = TAB_POSTS;
      showSelectedPage();
      updateNavButtonStates();
      navigationView.getMenu().findItem(R.id.menu_mojo_posts).setChecked(true);
    } else {
      super.onBackPressed();
    }
  }

  // post interaction callback

  @Override
  public void onOpenPost(long articleId) {
    // An articleId of -1 comes from the two new-post buttons; any other value comes from the posts
    // fragment's callback.
    Intent intent = new Intent(MojoNavActivity.this, PostExtActivity.class);
    Bundle args = new Bundle();
    args.putLong("com.symeria.mojocorelib.extra.article_id", articleId);
    intent.putExtras(args);

    // RESULT_OK returns the user to the posts tab.
    startActivityForResult(intent, ActivityUtil.REQUEST_CODE_NEW_POST);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // There are three branches. A settings RESULT_OK restarts into setup, and a post RESULT_OK
    // shows the posts tab again. A user setup RESULT_OK goes to setup only if the initial setup is
    // not marked done; any other result is ignored.
    if (requestCode == 10 && resultCode == RESULT_OK) {
      // send user to setup activity
      startActivity(new Intent(this, SetupActivity.class));
      finish();
    } else if (requestCode == ActivityUtil.REQUEST_CODE_NEW_POST && resultCode == RESULT_OK) {
      // return to the posts tab
      selectedTab = TAB_POSTS;
      // Only the pager is moved here; the buttons and drawer are updated by onPageSelected, or by
      // onResume if the page did not change.
      showSelectedPage();
    } else if (requestCode == ActivityUtil.REQUEST_CODE_USER_SETUP && resultCode == RESULT_OK) {
      if (!WordpressPreferenceHelper.with(this).isInitialSetupDone()) {
        startActivity(new Intent(this, SetupActivity.class));
        finish();
      }
    }
  }

  /**
   * Only a true result shows the dialog, and no failure handling is given to the task.
   */
  private void runUserMigration() {
    UserMigrationTask task = new UserMigrationTask(this, new SimpleTaskCallback() {
      @Override
      public void onTaskSuccess(Object output) {
        handleMigrationResult((Boolean) output);
      }

      private void handleMigrationResult(Boolean userMigrated) {
        if (userMigrated) {
          showMigrationDialog();
        }
      }
    });
    task.run();
  }

  private void showMigrationDialog() {
    // The dialog cannot be cancelled, so OK is the only exit, which moves the user to setup and
    // finishes this screen.
    DialogUtil.getDialogBuilder(this)
        .setTitle("User updated")
        .setCancelable(false)
        .setMessage("Your user details have been updated on the server. Press OK to migrate app data to new user.")
        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            startActivity(new Intent(getApplicationContext(), SetupActivity.class));
            finish();
          }
        })
        .create()
        .show();
  }

  // app updates

  protected void runVersionCheckerTask() {
    if (NetUtils.isConnected(this)) {
      // only run if we haven't checked in the last hour
      long lastUpdateCheck = UpdatesPreferenceHelper.getInstance(this).getLastUpdateCheck();
      // The check is skipped if the last recorded one was within an hour. With 1,800,000 ms
      // elapsed it is skipped; with 3,700,000 ms, or a stored -1, the file is fetched.
      if (lastUpdateCheck == -1 || (System.currentTimeMillis() - lastUpdateCheck > (60 * 60 * 1000))) {

        String storageUrl = getString(R.string.firebase_storage);

        FirebaseStorage firebaseStorage = FirebaseStorage.getInstance();
        StorageReference storageRoot = firebaseStorage.getReferenceFromUrl(storageUrl);

        StorageReference versionJsonPath = storageRoot.child("app_versions.json");
        // The download is capped at 1024 bytes, and Firebase fails it if the file is larger. Only
        // success is listened for, so a failed fetch does nothing and leaves the check time
        // unchanged.
        versionJsonPath.getBytes(1024L).addOnSuccessListener(new OnSuccessListener<byte[]>() {
          @Override
          public void onSuccess(byte[] bytes) {
            checkAppVersion(bytes);
          }
        });
      }
    }
  }

  /**
   * The check time is recorded only in the success callback, whether or not an update exists. A
   * failed check is therefore tried again on the next resume.
   */
  private void checkAppVersion(byte[] versionFileData) {
    VersionCheckerTask versionCheckerTask = new VersionCheckerTask(this, versionFileData, new SimpleTaskCallback() {
      @Override
      public void onTaskSuccess(Object output) {
        handleVersionResult((Boolean) output);
      }

      private void handleVersionResult(Boolean updateAvailable) {
        if (updateAvailable) {
          showUpdateDialog();
        }

        // record check time
        UpdatesPreferenceHelper.getInstance(getApplicationContext()).setLastUpdateCheck();
      }
    });
    versionCheckerTask.run();
  }

  private void showUpdateDialog() {
    AlertDialog.Builder builder = DialogUtil.getDialogBuilder(this)
        .setTitle("Update available")
        .setMessage("A new version of the app is available on the Play Store.")
        .setPositiveButton("Open Play Store", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            openPlayStore();
            dialog.dismiss();
          }
        })
        .setNegativeButton("Not now", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        })
        .setCancelable(false);
    // The callback can arrive after the activity has left the screen, when show() throws; that
    // failure is only logged.
    try {
      builder.create().show();
    } catch (Exception e) {
      LogUtils.w("Unable to show dialog; is activity running?", e);
    }
  }

  private void openPlayStore() {
    String appPackageName = null;
    try {
      // The package name is read back from PackageManager. If it cannot be found, nothing opens.
      appPackageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      return;
    }

    String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
    // The store page is opened with ACTION_VIEW, so any app able to handle the link may take it.
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(i);
  }

  // aws notification service

  private void startSnsTask() {
    // Runs with a null callback, so its result is not observed here.
    new AmazonSnsTask(this, null).run();
  }

  // user validation

  private void validateCurrentUser() {
    // A true result does nothing; false shows the blocking invalid-user dialog.
    ValidateUserTask validateUserTask = new ValidateUserTask(this, new SimpleTaskCallback() {
      @Override
      public void onTaskSuccess(Object output) {
        handleValidationResult((Boolean) output);
      }

      private void handleValidationResult(Boolean isValid) {
        if (!isValid) {
          showInvalidUserDialog();
        }
      }
    });
    validateUserTask.run();
  }

  private void showInvalidUserDialog() {
    // The dialog cannot be cancelled. Continue clears the stored user state in both helpers, logs
    // out of WpConfig, then finishes this screen and starts setup.
    AlertDialog.Builder builder = DialogUtil.getDialogBuilder(this)
        .setTitle("Invalid user")
        .setMessage("Your user details are no longer valid. Please login with a valid user.")
        .setNeutralButton("Continue", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            // clear user data
            LoginAccountHelper.with(MojoNavActivity.this).resetUserState();
            WordpressPreferenceHelper.with(MojoNavActivity.this).resetUserState();
            WpConfig.logout();

            finish();
            ActivityUtil.startActivity(MojoNavActivity.this, new Intent(MojoNavActivity.this, SetupActivity.class));
          }
        })
        .setCancelable(false);
    try {
      builder.create().show();
    } catch (Exception e) {
      LogUtils.w("Unable to show dialog; is activity running?", e);
    }
  }
}
