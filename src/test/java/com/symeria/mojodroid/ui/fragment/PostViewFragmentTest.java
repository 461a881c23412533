/*
 * Tests the comments of the post viewer. A writer's post and comment are created on the site
 * first. A second fixture user then adds a text comment and a camera photo, opens the photo, and
 * deletes the text comment. The adapter rows and the screen are checked after each step, and the
 * site's own comment list is checked at the end. A second test deletes the post while its viewer
 * is open, so the site refuses the comment and the photo. It checks that the typed text stays and
 * that no attachment is reported. Every wait uses settleUntil, because the network calls and image
 * loads finish later.
 */
package com.symeria.mojodroid.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.ui.CommentImageActivity;
import com.symeria.mojodroid.ui.MojoMapPostViewActivity;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.model.WPGeneric;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J17: the post viewer lists the post's comments; the reporter adds a text comment and a camera
 * photo (stored on S3, shown from its link), opens the photo, and deletes the text comment.
 */
@RunWith(RobolectricTestRunner.class)
public class PostViewFragmentTest {

    @Test
    public void commentsAreAddedWithTextAndPhotoAndDeleted() throws Exception {
        AppHost host = new AppHost();
        User writer = Fixtures.signIn(host.app);
        // the writer's own device
        WpClientRetrofit client = new WpClientRetrofit(host.app.getString(R.string.mojo_base_url), writer.getUsername(),
                PasswordHashUtil.encrypt(writer.getUsername()), false);
        // Published through the writer's client, so the writer is the post's author.
        Post post = client.createPost(new Post().withTitle("Road closed").withContent("<p>Trees down</p>").withStatus("publish")).execute().body();
        // as the writer's app comments: through the admin client, in the writer's name
        WpConfig.getAdminClient(host.app).createComment(new Comment().withAuthor((int) writer.getId()).withPost(post.getId())
                .withContent(new WPGeneric().withRaw("Take the east road"))).execute();
        // Signs the app in as a new fixture user; comments made from the screen are in this
        // reporter's name.
        User reporter = Fixtures.signIn(host.app);
        // Granting the camera and storage permissions up front lets "Take a picture" go ahead
        // without a permission prompt.
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        host.launch();
        host.current().findViewById(R.id.btn_nav_feed).performClick();
        host.settleUntil(() -> host.screenText().contains("Road closed"));
        host.tap("Road closed");
        host.settleUntil(() -> host.screenText().contains("Take the east road"));

        EditText message = host.current().findViewById(R.id.et_post_comment_msg);
        message.setText("I am there now");
        host.current().findViewById(R.id.btn_post_comment_send).performClick();
        // Waits for both signs of success: the box is cleared and the new comment is shown.
        host.settleUntil(() -> message.getText().length() == 0 && host.screenText().contains("I am there now"));

        host.current().findViewById(R.id.btn_post_comment_attach).performClick();
        host.tap("Take a picture");
        RecyclerView comments = host.current().findViewById(R.id.recycler_view_post_comments);
        // Four rows after the photo. Position 1 is the writer's comment, 2 the text comment and 3
        // the photo comment, as the clicks below rely on.
        host.settleUntil(() -> comments.getAdapter().getItemCount() == 4);
        // the photo loads from its link on S3, through the CDN and the resize service
        ImageView rowPhoto = comments.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_comment_item_pic);
        host.settleUntil(() -> rowPhoto.getDrawable() != null);

        comments.findViewHolderForAdapterPosition(3).itemView.performClick();
        host.settle();
        // The image activity receives the photo link in its "imageUrl" extra.
        String imageUrl = host.current().getIntent().getStringExtra("imageUrl");
        assertTrue(host.current() instanceof CommentImageActivity);
        String key = imageUrl.substring(imageUrl.indexOf("/", "https://".length()) + 1);
        ImageView photo = host.current().findViewById(R.id.iv_media_preview);
        host.settleUntil(() -> photo.getDrawable() != null);
        host.current().onBackPressed();
        host.settle();

        // Position 2 is the text comment; its menu offers Delete, and "Yes" confirms it.
        comments.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_comment_menu).performClick();
        host.tap("Delete");
        host.tap("Yes");
        // Back to three rows once the text comment is removed.
        host.settleUntil(() -> comments.getAdapter().getItemCount() == 3);
        assertFalse(host.screenText().contains("I am there now"));
        // the rows are bound again: the photo shows on its own comment only
        assertEquals(View.GONE, comments.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.iv_comment_item_pic).getVisibility());
        // Joins this post's comments in the order the site returns them, each marked with its
        // author, into one string for a single regular-expression check.
        StringBuilder onSite = new StringBuilder();
        for (Comment comment : client.getComments().execute().body())
            if (comment.getPost() == post.getId())
                onSite.append(comment.getAuthor() == reporter.getId() ? "reporter: " : "writer: ").append(comment.getContent().getRendered());
        // The writer's comment must come before a reporter comment that holds the photo's S3 key,
        // and the deleted text must be gone from the site.
        assertTrue(onSite.toString(), onSite.toString().matches("writer: Take the east road.*reporter: .*" + key + ".*")
                && !onSite.toString().contains("I am there now"));
    }

    /**
     * J17: a comment that the site refuses, its post deleted meanwhile, stays in the box to be sent
     * again, and a refused photo is not reported as attached.
     */
    @Test
    public void refusedCommentKeepsItsText() throws Exception {
        AppHost host = new AppHost();
        Fixtures.signIn(host.app);
        shadowOf(host.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        WpClientRetrofit admin = WpConfig.getAdminClient(host.app);
        Post post = admin.createPost(new Post().withTitle("Bus strike").withContent("<p>No buses</p>").withStatus("publish")).execute().body();
        // Opens the viewer directly with the post id as a long extra, without going through the
        // feed.
        host.start(new Intent(host.app, MojoMapPostViewActivity.class).putExtra("com.symeria.mojocorelib.extra.article_id", (long) post.getId()));
        host.settleUntil(() -> host.screenText().contains("No buses"));
        // Force-deletes the post after its content is on screen, so the comment and the photo are
        // sent for a post the site no longer has.
        admin.deletePost(post.getId(), true).execute();

        EditText message = host.current().findViewById(R.id.et_post_comment_msg);
        message.setText("Trains still run");
        host.current().findViewById(R.id.btn_post_comment_send).performClick();
        // Settling lets the refusal come back before the photo is attempted.
        host.settle();
        host.current().findViewById(R.id.btn_post_comment_attach).performClick();
        host.tap("Take a picture");
        // The box is still enabled and holds the typed text, so the comment can be sent again.
        assertTrue(message.isEnabled());
        assertEquals("Trains still run", message.getText().toString());
        assertFalse(ShadowToast.showedToast("Image attached"));
    }
}
