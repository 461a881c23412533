/*
 * Sets up the state the job tests need. signIn creates a WordPress user through the admin client,
 * waits on the main looper for the reply, and stores the account locally. post and attach then
 * write rows tied to that user into the local database. download fetches the bytes behind a URL,
 * and video writes a small MP4 to play or upload.
 */
package com.symeria.mojocorelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.symeria.athena.auth.LoginAccountHelper;
import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * What the job tests start from: a signed-in reporter, local posts with media, a short video.
 */
public final class Fixtures {
    private Fixtures() {
    }

    /**
     * A reporter signed in as the sign-in leaves one: an author made on the WordPress stand-in by
     * the admin client, with the account and WordPress details stored on the device.
     */
    public static User signIn(Context context) throws InterruptedException {
        return signIn(context, "author");
    }

    /** A reporter with this WordPress role, signed in as above. */
    public static User signIn(Context context, String role) throws InterruptedException {
        // nanoTime makes each login new, so repeated sign-ins don't clash with a user made
        // earlier.
        String login = "reporter" + System.nanoTime();
        // An array, so the callback can hand back the created user.
        User[] created = new User[1];
        WpConfig.getAdminClient(context).createUser(new User().withUsername(login).withEmail(login + "@localhost")
                        .withPassword(PasswordHashUtil.encrypt(login)).withName("Ann Reporter").withRoles(Collections.singletonList(role)),
                new WordPressRestResponse() {
                    @Override
                    public void onSuccess(Object result) {
                        created[0] = (User) result;
                    }

                    // A failure leaves created[0] null, so idleUntil below ends the test with
                    // "timed out".
                    @Override
                    public void onFailure(HttpServerErrorResponse error) {
                    }
                });
        // idleUntil runs the main looper until the reply has set created[0].
        idleUntil(() -> created[0] != null);
        LoginAccountHelper.with(context).setUserId(login).setUserEmail(login + "@localhost").setUserName("Ann Reporter");
        // The user id comes from the server's reply; setInitialSetupDone ends the chain.
        WordpressPreferenceHelper.with(context).setWordPressUserId(created[0].getId()).setWordPressUsername(login)
                .setWordPressRole(role).setInitialSetupDone(true);
        return created[0];
    }

    /** Runs the main looper until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 3000 rounds of a 10 ms sleep, which is about 30 s plus the time spent idling.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Runs the tasks posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** A local post row of the signed-in reporter, as the editor saves one. */
    public static long post(Context context, String title, String status) {
        ContentValues post = new ContentValues();
        post.put("blog_id", -1);
        // Read from preferences, so signIn must run first, or the row carries whatever getLongPref
        // returns for a missing id.
        post.put("wp_author_id", WordpressPreferenceHelper.with(context).getWordPressUserId());
        post.put("wp_post_id", -1);
        post.put("title", title);
        post.put("content", title + " text");
        post.put("status", status);
        // Returns the new _id, which attach takes as postId, or -1 if the insert fails.
        return MojoDatabase.getInstance(context).getWritableDatabase().insert("posts", null, post);
    }

    /** A media file of the post, as the media screen attaches one. */
    public static long attach(Context context, long postId, String type, File file) {
        ContentValues attachment = new ContentValues();
        attachment.put("blog_id", -1);
        attachment.put("post_row_id", postId);
        attachment.put("wp_post_id", -1);
        attachment.put("wp_media_id", -1);
        attachment.put("origin_type", type);
        // Stored as the file's path, not as a URI.
        attachment.put("origin_uri", file.getPath());
        return MojoDatabase.getInstance(context).getWritableDatabase().insert("attachments", null, attachment);
    }

    /** What a link answers, as the device's player or browser loads it. */
    public static byte[] download(String url) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A 3 s H.264 MP4 at 10 frames per second, 640x360. */
    public static File video(File file) throws IOException {
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(file), Rational.R(10, 1));
        // 30 frames at 10 fps make the 3 seconds.
        for (int i = 0; i < 30; i++) {
            Picture frame = Picture.create(640, 360, ColorSpace.RGB);
            // Plane 0 is filled with i*8-128, from -128 in the first frame to 104 in the last, so
            // every frame differs.
            Arrays.fill(frame.getPlaneData(0), (byte) (i * 8 - 128));
            encoder.encodeNativeFrame(frame);
        }
        // finish ends the encoding and completes the file.
        encoder.finish();
        return file;
    }
}
