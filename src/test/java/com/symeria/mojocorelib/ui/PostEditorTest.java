/*
 * Drives the post editor screens through AppHost as a signed-in reporter, then checks what they
 * stored in the posts, metas and attachments tables and what they show. Each test creates or opens
 * a post, acts on views and dialogs, and calls host.settle() after each step before reading
 * results. Location, sign-in-free media capture, recreation and app backgrounding are covered.
 * Device position and media duration come from system properties and the ShadowMediaPlayer info
 * provider set in the test itself.
 */
package com.symeria.mojocorelib.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.ui.dialog.AudioRecorderDialogFragment;
import com.symeria.mojocorelib.ui.dialog.ConfirmUploadDialogFragment;
import com.symeria.mojocorelib.ui.fragment.PostCreateFragment;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.ui.extended.PostAddMediaExtActivity;
import com.symeria.mojodroid.ui.extended.PostExtActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;


/**
 * J8-J11, the post editor: a new post kept as a draft, its location from the device's position or
 * a typed address,
 * a camera photo and a recorded audio clip added to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PostEditorTest {

    /**
     * JUnit builds a new instance for every test, so each test gets its own AppHost and signed-in
     * application from the constructor.
     */
    private final AppHost host;
    private final Application app;

    /**
     * Signs in here, once per test instance, so every test opens the editor as a signed-in
     * reporter.
     */
    public PostEditorTest() throws Exception {
        host = new AppHost();
        app = host.app;
        Fixtures.signIn(app);
    }

    private PostExtActivity openEditor(long postId) {
        // Starts the editor through the host, so that host.current() and host.settle() track it
        // and any screens it opens.
        return (PostExtActivity) host.start(editorIntent(postId));
    }

    private Intent editorIntent(long postId) {
        // The extra names the local post row to edit. The first test passes -1 and then finds the
        // saved post by its title, not by id.
        return new Intent(app, PostExtActivity.class).putExtra("com.symeria.mojocorelib.extra.article_id", postId);
    }

    /**
     * The single parameter is bound as text, so a post id or a title both work.
     */
    private String query(String sql, Object postId) {
        Cursor c = MojoDatabase.getInstance(app).getReadableDatabase().rawQuery(sql, new String[]{"" + postId});
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                // Columns in a row are joined by spaces and each row ends with ';'. For example,
                // two rows of (key, value) read "k1 v1;k2 v2;", and an empty result gives "".
                rows.append(c.getString(i)).append(i < c.getColumnCount() - 1 ? " " : ";");
            }
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void newPostIsKeptAsADraftOnLeaving() {
        // Opened with -1, so the post has no row yet, and leaving the editor is what creates it.
        PostExtActivity editor = openEditor(-1);
        ((TextView) editor.findViewById(R.id.et_post_title)).setText("Storm");
        ((TextView) editor.findViewById(R.id.et_post_body)).setText("Wind and rain");
        // Going back without publishing must save the post with draft status.
        editor.onBackPressed();
        host.settle();

        assertEquals("Wind and rain draft;", query("SELECT content, status FROM posts WHERE title=?", "Storm"));
    }

    @Test
    public void devicePositionOrATypedAddressIsSavedAsThePostsLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The editor's "current position" reads these properties, which gives fixed coordinates
        // without a location provider.
        System.setProperty("mojo.location.lat", "51.5");
        System.setProperty("mojo.location.lng", "-0.125");
        long postId = Fixtures.post(app, "Rally", "draft");
        try {
            openEditor(postId).findViewById(R.id.v_post_location).performClick();
            host.settle();
            host.current().findViewById(R.id.btn_location_current).performClick();
            host.settle();
            host.current().findViewById(R.id.btn_location_confirm).performClick();
            host.settle();
        } finally {
            // Cleared in finally, so that a failing step cannot leave a fixed position set for
            // later tests.
            System.clearProperty("mojo.location.lat");
            System.clearProperty("mojo.location.lng");
        }
        // Rows sorted by meta_key come out as address, latitude, longitude. The coordinates are
        // the property values set above, and the address is the one the location screen resolved
        // for them.
        assertEquals("az_address Trafalgar Square, London WC2N 5DN, United Kingdom;az_latitude 51.5;az_longitude -0.125;",
                query("SELECT meta_key, meta_value FROM metas WHERE post_row_id=? ORDER BY meta_key", postId));

        long otherId = Fixtures.post(app, "March", "draft");
        openEditor(otherId).findViewById(R.id.v_post_location).performClick();
        host.settle();
        ((TextView) host.current().findViewById(R.id.et_location_address)).setText("Kejetia Market, Kumasi");
        // A typed address takes the search button instead of the current-position button. The
        // coordinates asserted below are the ones the search found for it.
        host.current().findViewById(R.id.btn_location_search).performClick();
        host.settle();
        host.current().findViewById(R.id.btn_location_confirm).performClick();
        host.settle();
        assertEquals("az_address Kejetia Market, Kumasi;az_latitude 6.6955;az_longitude -1.6231;",
                query("SELECT meta_key, meta_value FROM metas WHERE post_row_id=? ORDER BY meta_key", otherId));
    }

    @Test
    public void cameraPhotoIsAddedToThePost() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        long postId = Fixtures.post(app, "Flood", "draft");
        PostExtActivity editor = openEditor(postId);
        // Opens the camera action straight from the editor, which moves the host to the media
        // screen.
        editor.startAction(PostActivity.ACTION_CAMERA, postId);
        host.settle();
        PostAddMediaExtActivity media = (PostAddMediaExtActivity) host.current();
        // The media screen lists two items after the camera step.
        assertEquals(2, ((RecyclerView) media.findViewById(R.id.recycler_view_add_media)).getAdapter().getItemCount());
        media.onBackPressed();
        host.settle();

        // Leaving the media screen keeps the photo as one image attachment of this post, and the
        // editor's own media list then shows it.
        assertEquals("image;", query("SELECT origin_type FROM attachments WHERE post_row_id=?", postId));
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.recycler_view_post_media)).getAdapter().getItemCount());
    }

    @Test
    public void recordedAudioIsAddedToThePost() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every media source now reports a 2000 ms duration, so the recorder and player have a
        // length to show without a real audio file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        long postId = Fixtures.post(app, "Speech", "draft");
        PostExtActivity editor = openEditor(postId);
        editor.startAction(PostActivity.ACTION_AUDIO, postId);
        host.settle();
        AudioRecorderDialogFragment recorder = (AudioRecorderDialogFragment) editor.getFragmentManager()
                .findFragmentByTag(AudioRecorderDialogFragment.class.getSimpleName());
        // The first tap on the record button starts recording, and a notification offering Cancel
        // confirms it.
        recorder.getView().findViewById(R.id.v_audio_record).performClick();
        host.settle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Cancel", NotificationCompat.getAction(shadowOf(notifications).getAllNotifications().get(0), 0).title);
        // The second tap stops the recording, and the notification changes to "Recording
        // finished".
        recorder.getView().findViewById(R.id.v_audio_record).performClick();
        host.settle();
        assertEquals("Recording finished", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle());
        recorder.getView().findViewById(R.id.btn_audio_add).performClick();
        host.settle();

        // Exactly one attachment row, of type audio, whose uri ends in .m4a.
        assertTrue(query("SELECT origin_type, origin_uri FROM attachments WHERE post_row_id=?", postId).matches("audio .*\\.m4a;"));
        assertEquals(1, ((RecyclerView) editor.findViewById(R.id.recycler_view_post_media)).getAdapter().getItemCount());
    }

    @Test
    public void reopenedPostShowsItsTextAndAddressAsSaved() {
        long postId = Fixtures.post(app, "Market", "draft");
        PostExtActivity editor = openEditor(postId);
        // a place that the location screen found no coordinates for
        PostLocationDto place = new PostLocationDto();
        place.address = "Kejetia Market, Kumasi";
        place.latitude = -1;
        place.longitude = -1;
        ((PostCreateFragment) editor.getSupportFragmentManager().findFragmentById(R.id.frame_container)).saveLocationDto(place);
        ((TextView) editor.findViewById(R.id.et_post_body)).setText("Tomatoes <cheap> & onions");
        // Going back saves both the location and the body text before the editor is opened again.
        editor.onBackPressed();
        host.settle();

        editor = openEditor(postId);
        // The body comes back exactly as typed, so '<', '>' and '&' are neither escaped nor
        // dropped on the way through the database.
        assertEquals("Tomatoes <cheap> & onions", ((TextView) editor.findViewById(R.id.et_post_body)).getText().toString());
        assertEquals("Kejetia Market, Kumasi", ((TextView) editor.findViewById(R.id.tv_post_location)).getText().toString());
    }

    /** Recreated (as on rotation), the editor still edits and publishes its own post. */
    @Test
    public void recreatedEditorKeepsItsPostAndItsPublishChoices() throws Exception {
        long postId = Fixtures.post(app, "Rally", "draft");
        // A small file in the app's external files directory, enough for an attachment row to
        // point at. The editor's publish dialog then counts it as one image.
        File photo = new File(app.getExternalFilesDir(null), "rally.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1});
        Fixtures.attach(app, postId, "image", photo);
        // Built with a controller rather than host.start, so the test can recreate, pause and
        // resume this same activity.
        ActivityController<PostExtActivity> editor = Robolectric.buildActivity(PostExtActivity.class, editorIntent(postId)).setup();
        host.settle();
        // Recreation replaces the activity, so the views are looked up again through editor.get()
        // from here on.
        editor.recreate();
        host.settle();
        ((TextView) editor.get().findViewById(R.id.et_post_body)).setText("Crowds");
        // Pausing is enough to write the typed body to the post's row.
        editor.pause();
        host.settle();
        assertEquals("Crowds;", query("SELECT content FROM posts WHERE _id=?", postId));

        editor.resume();
        // Publishing opens the confirm dialog, whose text counts the post's media as "1 image".
        editor.get().findViewById(R.id.btn_post_publish).performClick();
        host.settle();
        // The screen text is the failure message, which shows what the screen held when the check
        // fails.
        assertTrue(host.screenText(), host.screenText().contains("1 image"));
        ((ConfirmUploadDialogFragment) editor.get().getSupportFragmentManager().findFragmentByTag("ConfirmUploadDialogFragment"))
                .getView().findViewById(R.id.cb_publish_media_images).performClick();
        // The dialog must still be there after a second recreation, with its image count.
        editor.recreate();
        host.settle();
        assertTrue(host.screenText(), host.screenText().contains("1 image"));
    }

    @Test
    public void recorderShowsAnHourLongRecordingAndPlaysItAgainAfterTheAppComesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // A 3,700,000 ms duration is 3700 s, which is 1 h 1 min 40 s and shows as 01:01:40.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3700000, 0));
        long postId = Fixtures.post(app, "Interview", "draft");
        ActivityController<PostExtActivity> editor = Robolectric.buildActivity(PostExtActivity.class, editorIntent(postId)).setup();
        host.settle();
        editor.get().startAction(PostActivity.ACTION_AUDIO, postId);
        host.settle();
        View recorder = editor.get().getFragmentManager().findFragmentByTag(AudioRecorderDialogFragment.class.getSimpleName()).getView();
        // Record, then stop. The label then shows the position 00:00:00 against the full length.
        recorder.findViewById(R.id.v_audio_record).performClick();
        host.settle();
        recorder.findViewById(R.id.v_audio_record).performClick();
        host.settle();
        // Hours are shown because the length passes an hour. 3700 s gives 01 h, 01 min (60 s), 40
        // s.
        assertEquals("00:00:00/01:01:40", ((TextView) recorder.findViewById(R.id.tv_audio_record_length)).getText().toString());

        // playing when the app goes to the background, and played again on return
        recorder.findViewById(R.id.v_audio_record).performClick();
        // The third tap started playback just before this, so the activity goes to the background
        // while playing.
        editor.pause().stop();
        editor.restart().resume();
        // Back in the foreground, a tap must start playback again, as the state label then shows.
        recorder.findViewById(R.id.v_audio_record).performClick();
        assertEquals("Playing", ((TextView) recorder.findViewById(R.id.tv_audio_record_state)).getText().toString());
        // Leaves the activity stopped at the end of the test.
        editor.pause().stop();
    }
}
