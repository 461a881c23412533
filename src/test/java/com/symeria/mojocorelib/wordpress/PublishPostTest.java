package com.symeria.mojocorelib.wordpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.VideoView;
import android.media.MediaMetadataRetriever;

import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.ui.PostAddMediaActivity;
import com.symeria.mojocorelib.videos.compression.EncodingType;
import com.symeria.mojocorelib.videos.ui.VideoEditingActivity;
import com.symeria.mojodroid.ui.extended.PostExtActivity;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.HttpServerErrorResponse;
import com.symeria.wp_api_v2_client_android.rest.WordPressRestResponse;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import standin.s3.S3Server;
import standin.wordpress.WordPressStandIn;

/**
 * J12: the editor publishes a post and closes at once; the upload service still posts it to the
 * WordPress stand-in with its image, and puts its video, converted to the size and span saved by
 * the video editor, on the S3 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishPostTest {

    @Test
    public void publishedPostHasItsImageOnTheSiteAndItsConvertedVideoOnS3() throws Exception {
        WordPressStandIn.start();
        S3Server.start();
        Application app = RuntimeEnvironment.getApplication();
        String login = "reporter" + System.nanoTime();
        User author = createAuthor(app, login);
        WordpressPreferenceHelper.with(app).setWordPressUserId(author.getId()).setWordPressUsername(login).setInitialSetupDone(true);

        // A draft with an image and a 3 s video, trimmed to 1-2 s at 240p in the video editor
        SQLiteDatabase db = MojoDatabase.getInstance(app).getWritableDatabase();
        ContentValues post = new ContentValues();
        post.put("blog_id", -1);
        post.put("wp_author_id", author.getId());
        post.put("wp_post_id", -1);
        post.put("title", "Flood");
        post.put("content", "Water everywhere");
        post.put("status", "draft");
        long postId = db.insert("posts", null, post);
        File image = new File(app.getExternalFilesDir(null), "flood.jpg");
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        attach(db, postId, "image", image);
        long videoId = attach(db, postId, "video", makeVideo(new File(app.getExternalFilesDir(null), "flood.mp4")));
        ContentValues encoding = new ContentValues();
        encoding.put("media_row_id", videoId);
        encoding.put("output_encoding", 240);
        encoding.put("start_time", 1000);
        encoding.put("end_time", 2000);
        db.insert("encoding_configs", null, encoding);

        UploadService service = Robolectric.buildService(UploadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UploadService.class), service.onBind(null));
        ActivityController<PostExtActivity> controller = Robolectric.buildActivity(PostExtActivity.class,
                new Intent(app, PostExtActivity.class).putExtra("com.symeria.mojocorelib.extra.article_id", postId)).setup();
        PostExtActivity editor = controller.get();
        idleUntil(() -> editor.getUploadService() != null && ((TextView) editor.findViewById(R.id.et_post_title)).length() > 0);

        UploadConfigDto config = new UploadConfigDto();
        config.uploadMediaImages = true;
        config.uploadMediaVideos = true;
        config.doVideoConversion = true;
        editor.startPostPublish(config);
        idleUntil(editor::isFinishing);
        controller.pause().stop().destroy();
        idleUntil(() -> service.hasTaskResultForId(postId));
        assertTrue(service.getResultForTask(postId).isSuccess());

        Cursor row = db.rawQuery("SELECT p.wp_post_id, a.source_url FROM posts p, attachments a WHERE p._id=? AND a._id=?",
                new String[]{"" + postId, "" + videoId});
        assertTrue(row.moveToFirst());
        Post published = WpConfig.getAdminClient(app).getPost(row.getLong(0)).execute().body();
        String videoUrl = row.getString(1);
        row.close();
        assertEquals("Flood", published.getTitle().getRendered());
        assertTrue(published.getContent().getRendered().contains("[gallery ids="));
        assertTrue(published.getContent().getRendered().contains(videoUrl));

        // The S3 stand-in answers path-style: /bucket/key
        String key = videoUrl.substring(videoUrl.indexOf('/', "https://".length()) + 1);
        File uploaded = File.createTempFile("uploaded", ".mp4");
        try (InputStream in = new URL("http://127.0.0.1:" + S3Server.PORT + "/mojo-transcode/" + key).openStream()) {
            Files.copy(in, uploaded.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        DemuxerTrackMeta video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(uploaded)).getVideoTrack().getMeta();
        assertEquals(240, video.getVideoCodecMeta().getSize().getHeight());
        assertEquals(426, video.getVideoCodecMeta().getSize().getWidth());
        assertEquals(10, video.getTotalFrames());
    }

    /**
     * J13: the video editor stores the span chosen on its range bar and the size chosen in its
     * dialog for the attachment, where the conversion of J12 reads them.
     */
    @Test
    public void videoEditorSavesTheSpanAndSizeForTheConversion() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = MojoDatabase.getInstance(app).getWritableDatabase();
        File video = makeVideo(new File(app.getExternalFilesDir(null), "edit.mp4"));
        long videoId = attach(db, 1, "video", video);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        // A long press on the video in the post's media screen opens the editor
        PostAddMediaActivity media = Robolectric.buildActivity(PostAddMediaActivity.class,
                PostAddMediaActivity.startForPreviews(app, 1, 0)).setup().get();
        RecyclerView thumbs = media.findViewById(R.id.recycler_view_add_media);
        idleUntil(() -> thumbs.findViewHolderForAdapterPosition(1) != null);
        thumbs.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        VideoEditingActivity editor = Robolectric.buildActivity(VideoEditingActivity.class,
                shadowOf(media).getNextStartedActivity()).setup().get();
        // The player of this host never prepares a video by itself
        ShadowVideoView player = shadowOf((VideoView) editor.findViewById(R.id.video_view));
        idleUntil(() -> player.getVideoURIString() != null);
        player.getOnPreparedListener().onPrepared(null);
        editor.onEncodingSelected(EncodingType.WIDE_240p);
        editor.onStartPositionChanged(25);
        editor.onEndPositionChanged(50);
        shadowOf(editor).clickMenuItem(R.id.menu_item_video_edit_confirm);
        idleUntil(editor::isFinishing);

        Cursor row = db.query("encoding_configs", new String[]{"output_encoding", "start_time", "end_time"},
                "media_row_id=?", new String[]{"" + videoId}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("240 750 1500", row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2));
        row.close();
    }

    /** A reporter made by the admin client, as the sign-in does. */
    private static User createAuthor(Application app, String login) throws Exception {
        User[] created = new User[1];
        WpConfig.getAdminClient(app).createUser(new User().withUsername(login).withEmail(login + "@localhost")
                .withPassword(PasswordHashUtil.encrypt(login)).withName("Reporter").withRoles(Collections.singletonList("author")),
                new WordPressRestResponse() {
                    @Override
                    public void onSuccess(Object result) {
                        created[0] = (User) result;
                    }

                    @Override
                    public void onFailure(HttpServerErrorResponse error) {
                    }
                });
        idleUntil(() -> created[0] != null);
        return created[0];
    }

    private static long attach(SQLiteDatabase db, long postId, String type, File file) {
        ContentValues attachment = new ContentValues();
        attachment.put("blog_id", -1);
        attachment.put("post_row_id", postId);
        attachment.put("wp_post_id", -1);
        attachment.put("wp_media_id", -1);
        attachment.put("origin_type", type);
        attachment.put("origin_uri", file.getPath());
        return db.insert("attachments", null, attachment);
    }

    /** 3 s at 10 frames per second, 640x360. */
    private static File makeVideo(File file) throws Exception {
        SequenceEncoder encoder = SequenceEncoder.createWithFps(NIOUtils.writableChannel(file), Rational.R(10, 1));
        for (int i = 0; i < 30; i++) {
            Picture frame = Picture.create(640, 360, ColorSpace.RGB);
            java.util.Arrays.fill(frame.getPlaneData(0), (byte) (i * 8 - 128));
            encoder.encodeNativeFrame(frame);
        }
        encoder.finish();
        return file;
    }

    private static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
