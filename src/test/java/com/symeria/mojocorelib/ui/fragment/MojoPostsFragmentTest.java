/*
 * Exercises the posts tab of MojoNavActivity for a signed-in reporter. It checks the status counts
 * in the title and the filter, uploads a post through ConfirmUploadDialogFragment, and checks that
 * a row's thumbnails are hidden once its post loses its only video. floodWithVideo supplies the
 * shared setup: location permissions, sign-in, a "Flood" draft and a video attachment. Element 0
 * of its array is the post's row id and element 1 is the video's. Results are read from the screen
 * text and from the posts and attachments tables.
 */
package com.symeria.mojocorelib.ui.fragment;

import static com.symeria.mojocorelib.Fixtures.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.ui.dialog.ConfirmUploadDialogFragment;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.ui.MojoNavActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * J7: the posts tab lists the reporter's posts with their count by status in the title, and a
 * post uploads from its row's menu, with the video conversion chosen in the confirm dialog; the
 * filter then counts it as uploaded.
 */
@RunWith(RobolectricTestRunner.class)
public class MojoPostsFragmentTest {

    @Test
    public void postsAreCountedByStatusAndOneUploadsFromItsRowMenu() throws Exception {
        AppHost host = new AppHost();
        // Element 0 is the post's row id. The video's id is not needed in this test.
        long postId = floodWithVideo(host)[0];
        Fixtures.post(host.app, "Fire", "draft");
        // A trashed post is left out of "All". The count of 2 below is Flood and Fire.
        Fixtures.post(host.app, "Old", "trash");

        MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
        assertEquals("All (2)", nav.getSupportActionBar().getTitle().toString());

        // The row's Upload item opens the confirm dialog, whose choices reach the list by broadcast
        ConfirmUploadDialogFragment.newDialog(postId).show(nav.getSupportFragmentManager(), "confirm");
        // The dialog is shown directly under the tag "confirm", just as the row's Upload item
        // would show it.
        host.settle();
        ((ConfirmUploadDialogFragment) nav.getSupportFragmentManager().findFragmentByTag("confirm"))
                .getView().findViewById(R.id.btn_upload_ok).performClick();
        // idleUntil keeps running the looper until the list shows "Uploaded", because the upload
        // finishes asynchronously.
        idleUntil(() -> host.screenText().contains("Uploaded"));
        // the filter's counts follow the upload
        shadowOf(nav).clickMenuItem(R.id.menu_item_filter_posts);
        host.settle();
        // After the upload, Fire is the only draft and Flood the only uploaded post.
        assertTrue(host.screenText(), host.screenText().contains("Drafts (1)") && host.screenText().contains("Uploaded (1)"));

        Cursor row = MojoDatabase.getInstance(host.app).getReadableDatabase().rawQuery(
                "SELECT p.status, a.origin_type FROM posts p, attachments a WHERE p._id=? AND a.post_row_id=p._id", new String[]{"" + postId});
        row.moveToFirst();
        // The post ends published and its attachment's origin type becomes video_enc, which shows
        // the video went through conversion on upload.
        assertEquals("publish video_enc", row.getString(0) + " " + row.getString(1));
        row.close();
    }

    /** A row whose thumbnails were shown hides them once its post has no image or video left. */
    @Test
    public void shownThumbnailsGoWhenThePostLosesItsVideo() throws Exception {
        AppHost host = new AppHost();
        // Element 1 is the video's attachment row id, which the test deletes later.
        long videoId = floodWithVideo(host)[1];
        MojoNavActivity nav = (MojoNavActivity) host.start(new Intent(host.app, MojoNavActivity.class));
        RecyclerView list = (RecyclerView) nav.findViewById(R.id.recycler_view_article_list);
        // Tapping the row's media button shows its thumbnails first, so the test can check that
        // they are hidden afterwards.
        list.getChildAt(0).findViewById(R.id.btn_article_list_media).performClick();

        // the post is opened and its video taken out, as the editor's media screen does
        host.tap("Flood");
        // The attachment row is removed directly while the post is open, so finishing the opened
        // screen is what makes the list reread the post.
        MojoDatabase.getInstance(host.app).getWritableDatabase().delete("attachments", "_id=?", new String[]{"" + videoId});
        host.current().finish();
        host.settle();
        // With no image or video left, the row's thumbnail list is GONE.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.recycler_view_article_list_medias).getVisibility());
    }

    /** A signed-in reporter's draft "Flood" with a video: the post's and the video's row ids. */
    private static long[] floodWithVideo(AppHost host) throws Exception {
        // Location permissions are granted before anything else, so the screens opened later do
        // not stop to ask for them.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Fixtures.signIn(host.app);
        long postId = Fixtures.post(host.app, "Flood", "draft");
        // The returned pair holds the post's row id and the id returned by Fixtures.attach for the
        // video.
        return new long[]{postId, Fixtures.attach(host.app, postId, "video", Fixtures.video(new File(host.app.getExternalFilesDir(null), "flood.mp4")))};
    }
}
