/*
 * Builds an AppHost, writes two rows straight into MojoDatabase's posts table, then opens
 * PostViewerActivity with the article id of the post whose upload had errors, and checks which
 * pager page is shown.
 */
package com.symeria.mojodroid.data.tasks.stream;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.PostViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PostViewItemsTaskTest {

  /**
   * The feed also lists posts whose upload had errors; tapping one opens that post, not another.
   */
  @Test
  public void feedRowOfAPostUploadedWithErrorsOpensThatPost() throws Exception {
    // AppHost is needed for start, and its constructor clears what earlier tests left in static
    // state.
    AppHost host = new AppHost();
    SQLiteDatabase db = MojoDatabase.getInstance(host.app).getWritableDatabase();
    post(db, 901, "publish", "2026-01-02T10:00:00");
    post(db, 902, "upload_with_error", "2026-01-01T10:00:00");

    // as MojoFeedFragment opens a row
    PostViewerActivity viewer = (PostViewerActivity) host.start(new Intent(host.app, PostViewerActivity.class)
        .putExtra("com.symeria.mojocorelib.extra.article_id", 902L));

    ViewPager pager = (ViewPager) viewer.findViewById(R.id.view_pager_post_viewer);
    // Both rows, the published one and the errored one, get pages. Post 901 is dated a day later,
    // and index 1 being current places 902 second, so the extra selects the page by post id.
    assertEquals(2, pager.getAdapter().getCount());
    assertEquals(1, pager.getCurrentItem());
  }

  /**
   * Rows use blog_id -1 and take their title from the id, for example "Post 902".
   */
  private static void post(SQLiteDatabase db, long wpPostId, String status, String date) {
    ContentValues row = new ContentValues();
    row.put("blog_id", -1);
    row.put("wp_post_id", wpPostId);
    row.put("title", "Post " + wpPostId);
    row.put("status", status);
    row.put("date", date);
    db.insert("posts", null, row);
  }
}
