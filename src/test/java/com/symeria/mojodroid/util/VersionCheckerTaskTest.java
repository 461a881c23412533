/*
 * Writes app_versions.json into a temporary folder, passes that folder's path in the
 * mojo.firebase.storage system property while AppHost starts MojoNavActivity, then clicks the
 * positive button of the latest dialog and expects the last intent in host.outside to open the
 * Play store page of the app's package.
 */
package com.symeria.mojodroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.symeria.mojocorelib.util.UpdatesPreferenceHelper;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.ui.MojoNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * J6: on resume the main screen reads app_versions.json from Firebase storage and offers the store
 * page when it names a newer version than the installed 3070399.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTaskTest {

  @Test
  public void newerVersionOffersTheStorePage() throws Exception {
    File storage = Files.createTempDirectory("firebase-storage").toFile();
    // 3070400 is one above the installed 3070399, so it is the smallest code that is newer.
    Files.write(new File(storage, "app_versions.json").toPath(), "{\"versionCode\": 3070400}".getBytes("UTF-8"));
    AppHost host = new AppHost();
    System.setProperty("mojo.firebase.storage", storage.getPath());
    try {
      host.start(new Intent(host.app, MojoNavActivity.class));
    } finally {
      // The property is cleared in finally so that a failed start does not leave it set for later
      // tests in the same JVM.
      System.clearProperty("mojo.firebase.storage");
    }
    assertNotEquals(-1, UpdatesPreferenceHelper.getInstance(host.app).getLastUpdateCheck());

    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    host.settle();
    assertEquals("https://play.google.com/store/apps/details?id=" + host.app.getPackageName(),
        host.outside.get(host.outside.size() - 1).getDataString());
  }
}
