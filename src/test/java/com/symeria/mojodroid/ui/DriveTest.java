/*
 * Checks exporting a post to Google Drive, where the Drive root is a JUnit temporary folder handed
 * to the app through the mojo.drive.dir property. The test chooses that folder in the settings,
 * including once after the setup screen has been stopped and restarted. It then uploads three
 * posts through uploadFromEditor. It checks the files written for the first two posts, then
 * renames the root away and expects the third upload to report a failure. The properties are
 * cleared after each test because they are JVM-wide.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.drive.DriveSetupActivity;
import com.symeria.mojodroid.ui.extended.PostExtActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * JUnit creates this folder before each test and deletes its root path afterwards. The test
     * points the app at it as the Drive root.
     */
    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    @After
    public void forgetAccount() {
        System.clearProperty("mojo.drive.dir");
        System.clearProperty("mojo.signin.email");
    }

    /** J23: the Drive folder is chosen in the settings, then the editor's Drive button counts the post's media and uploads the post into it. */
    @Test
    public void folderChosenInSettingsThenPostUploadedFromTheEditor() throws Exception {
        System.setProperty("mojo.drive.dir", drive.getRoot().getPath());
        System.setProperty("mojo.signin.email", "ama@localhost");
        AppHost host = new AppHost();
        Fixtures.signIn(host.app);
        Activity nav = host.launch();
        ((DrawerLayout) nav.findViewById(R.id.drawer_layout_main)).openDrawer(GravityCompat.START, false);
        host.settle();
        host.tap("Settings");
        host.tap("Google Drive");
        assertTrue(host.current() instanceof DriveSetupActivity);
        // the picker answers the folder it opens in: Drive's top folder
        host.tap("Choose the Drive folder");
        assertTrue(host.screenText(), host.screenText().contains(drive.getRoot().getName()));
        // the reporter leaves the app and comes back (the screen is stopped and started), then chooses again
        Activity setup = host.current();
        // Drives the setup screen through pause, stop, restart, start and resume. Choosing the
        // folder again then checks that the picker still works on a restarted screen.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(setup);
        system.callActivityOnStop(setup);
        system.callActivityOnRestart(setup);
        system.callActivityOnStart(setup);
        system.callActivityOnResume(setup);
        host.tap("Choose the Drive folder");
        assertTrue(host.screenText(), host.screenText().contains(drive.getRoot().getName()));
        // The first back leaves the Drive setup screen and the second leaves the settings.
        host.current().onBackPressed();
        host.settle();
        host.current().onBackPressed();
        host.settle();

        // a post with a photo, opened from the list
        long postId = Fixtures.post(host.app, "Flood", "draft");
        File photo = new File(host.app.getExternalFilesDir(null), "bridge.jpg");
        // The photo is five bytes long, and the later length checks of 5 compare the uploaded copy
        // against this size.
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Fixtures.attach(host.app, postId, "image", photo);
        // The media count reads "1 image 0.00 KB" because 5 bytes is 5 / 1024 ≈ 0.0049 KB, which
        // shows as 0.00 with two decimals.
        uploadFromEditor(host, postId, "Flood in Kumasi", "Roads closed.", "1 image 0.00 KB");

        File folder = new File(drive.getRoot(), "Flood in Kumasi");
        // Each post gets a folder named after its title. content.txt holds the title, an empty
        // line and the body, while content.json holds the body under the key "body".
        assertEquals("Flood in Kumasi\n\nRoads closed.", new String(Files.readAllBytes(new File(folder, "content.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(new File(folder, "content.json").toPath()), StandardCharsets.UTF_8).contains("\"body\":\"Roads closed.\""));
        assertEquals(5, new File(folder, "bridge.jpg").length());
        assertTrue(host.screenText(), host.screenText().contains("Finished Google Drive uploading."));

        // the next post goes to a folder of its own; the first post's folder stays as it is
        uploadFromEditor(host, Fixtures.post(host.app, "Storm", "draft"), "Storm in Tamale", "Roofs torn off.", "");
        assertEquals("Storm in Tamale\n\nRoofs torn off.", new String(Files.readAllBytes(new File(drive.getRoot(), "Storm in Tamale/content.txt").toPath()), StandardCharsets.UTF_8));
        // The first post's photo still has its 5 bytes after the second upload, so the earlier
        // folder was left alone.
        assertEquals(5, new File(folder, "bridge.jpg").length());

        // the chosen folder is deleted on Drive (its files are taken off this machine's Drive): the next upload says it failed
        File gone = new File(drive.getRoot().getPath() + "-gone");
        // Renaming moves the whole root away, so the folder the app chose no longer exists at its
        // path.
        assertTrue(drive.getRoot().renameTo(gone));
        uploadFromEditor(host, Fixtures.post(host.app, "Fire", "draft"), "Fire at the market", "Stalls burnt.", "");
        assertTrue(host.screenText(), host.screenText().contains("Unable to upload Post JSON to Drive."));
        // Paths are deleted deepest first, so files go before their folders. This is needed
        // because the rule only deletes its original root path, which is now gone.
        try (Stream<Path> files = Files.walk(gone.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    /**
     * Opens the editor on the given post, sets its title and body, and checks that the Drive
     * screen shows the given counts. It then taps Upload and waits for the finished message.
     */
    private static void uploadFromEditor(AppHost host, long postId, String title, String body, String counts) {
        host.start(new Intent(host.app, PostExtActivity.class).putExtra("com.symeria.mojocorelib.extra.article_id", postId));
        ((EditText) host.current().findViewById(R.id.et_post_title)).setText(title);
        ((EditText) host.current().findViewById(R.id.et_post_body)).setText(body);
        host.tap("Drive");
        assertTrue(host.screenText(), host.screenText().contains(counts));
        host.tap("Upload");
        // The helper settles at most five times and asserts nothing after Upload, so a failed
        // upload returns normally and the caller checks the screen text.
        for (int i = 0; i < 5 && !host.screenText().contains("Finished Google Drive uploading."); i++)
            host.settle();
    }
}
