/*
 * Tests the post viewer's media grid and the media viewer, working on rows written straight into
 * the app's local SQLite database instead of fetching from the site. The helper post inserts a
 * posts row and returns its row id; attach links media to that row in insertion order. One test
 * checks where an image opens when an audio clip sits among the media. One checks the download
 * file name, and one checks that a post with no media opens nothing when its featured image is
 * tapped.
 */
package com.symeria.mojodroid.ui.fragment;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;

import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.MediaViewerActivity;
import com.symeria.mojodroid.ui.PostViewerActivity;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Media;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostViewMediaTest {

  /**
   * The media viewer gets only images and videos, so an image listed after an audio clip opens at
   * its place among those.
   */
  @Test
  public void imageAfterAnAudioClipOpensItself() throws Exception {
    AppHost host = new AppHost();
    // Writing into MojoDatabase directly lets the viewer load the post from local storage alone.
    SQLiteDatabase db = MojoDatabase.getInstance(host.app).getWritableDatabase();
    // The returned row id ties the attachments below to this post.
    long rowId = post(db, 903, "Harbour");
    // Insertion order matters: the first image becomes the featured item and is left out of the
    // grid.
    attach(db, rowId, "image", "/sdcard/harbour.jpg", "Harbour at dawn");
    attach(db, rowId, "audio", "https://127.0.0.1:18081/mojo/waves.mp3", "Waves");
    attach(db, rowId, "image", "/sdcard/boats.jpg", "Boats");

    PostViewerActivity viewer = (PostViewerActivity) host.start(new Intent(host.app, PostViewerActivity.class)
        .putExtra("com.symeria.mojocorelib.extra.article_id", 903L));
    RecyclerView grid = (RecyclerView) viewer.findViewById(R.id.recycler_view_post_view_media);
    // the grid leaves out the first item, the featured one: the audio clip, then the boats
    grid.findViewHolderForAdapterPosition(1).itemView.performClick();
    host.settle();

    assertTrue(host.current() instanceof MediaViewerActivity);
    // The viewer counts only the two images, harbour and boats, so the boats show as 2 of 2; the
    // screen text is the failure message.
    assertTrue(host.screenText(), host.screenText().contains("Media: 2 of 2\n") && host.screenText().contains("Boats"));
  }

  /** The download menu item saves the shown image in Downloads under the image's own name. */
  @Test
  public void imageDownloadsUnderItsOwnName() throws Exception {
    AppHost host = new AppHost();
    Media image = new Media().withSourceUrl("http://127.0.0.1:18080/wp-content/uploads/harbour.jpg").withCaption("Harbour at dawn");
    // origType is set by hand to mark the item as an image for the viewer.
    image.origType = "image";
    MediaViewerActivity.start(host.app, image);
    host.settle();
    shadowOf(host.current()).clickMenuItem(R.id.menu_post_media_download);

    DownloadManager downloads = (DownloadManager) host.app.getSystemService(Context.DOWNLOAD_SERVICE);
    // Reads the first download request; its destination must end in the Download folder and the
    // last path segment of the source URL.
    assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getDestination().getPath().endsWith("/Download/harbour.jpg"));
  }

  /** The featured image of a post without media opens nothing. */
  @Test
  public void featuredImageOfAPostWithoutMediaOpensNothing() throws Exception {
    AppHost host = new AppHost();
    post(MojoDatabase.getInstance(host.app).getWritableDatabase(), 904, "Quiet day");
    PostViewerActivity viewer = (PostViewerActivity) host.start(new Intent(host.app, PostViewerActivity.class)
        .putExtra("com.symeria.mojocorelib.extra.article_id", 904L));
    // No attachment rows exist for post 904, so the tap must leave this viewer as the current
    // activity.
    viewer.findViewById(R.id.iv_post_view_featured_image).performClick();
    host.settle();
    assertSame(viewer, host.current());
  }

  /**
   * Inserts the minimum posts row the viewer reads, with blog_id -1, and returns its row id;
   * SQLiteDatabase.insert returns -1 if the insert fails.
   */
  private static long post(SQLiteDatabase db, long wpPostId, String title) {
    ContentValues post = new ContentValues();
    post.put("blog_id", -1);
    post.put("wp_post_id", wpPostId);
    post.put("title", title);
    post.put("status", "publish");
    post.put("date", "2026-01-03T10:00:00");
    return db.insert("posts", null, post);
  }

  private static void attach(SQLiteDatabase db, long postRowId, String type, String url, String caption) {
    Media media = new Media().withSourceUrl(url).withCaption(caption);
    media.origType = type;
    // The WordPress post id passed here is always 903, the only post this helper is used with.
    DatabaseUtil.insertAttachment(db, -1, 1, 903, postRowId, media, -1);
  }
}
