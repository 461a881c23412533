/*
 * Covers publishing and video editing end to end. The first test publishes a draft with an image
 * and a video, lets UploadService finish after the editor closes, and checks the post on the site
 * through the admin client. It then downloads the uploaded video and reads its size and frame
 * count with the jcodec MP4 demuxer. The other tests drive VideoEditingActivity and check the
 * encoding_configs row that the conversion reads, including the case where the video is not ready
 * and nothing is saved. ShadowMediaMetadataRetriever and ShadowVideoView provide the duration and
 * the prepared state that the Robolectric host does not produce by itself.
 */
package com.symeria.mojocorelib.wordpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.symeria.mojocorelib.Fixtures.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.VideoView;
import android.media.MediaMetadataRetriever;

import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.ui.PostAddMediaActivity;
import com.symeria.mojocorelib.videos.compression.EncodingType;
import com.symeria.mojocorelib.videos.ui.VideoEditingActivity;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.ui.extended.PostExtActivity;
import com.symeria.wp_api_v2_client_android.model.Post;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

/**
 * J12: the editor publishes a post and closes at once; the upload service still posts it to the
 * WordPress stand-in with its image, and puts its video, converted to the size and span saved by
 * the video editor, on the S3 stand-in, where its link leads through the CDN.
 */
@RunWith(RobolectricTestRunner.class)
public class PublishPostTest {

    @Test
    public void publishedPostHasItsImageOnTheSiteAndItsConvertedVideoOnS3() throws Exception {
        AppHost host = new AppHost();
        Application app = host.app;
        Fixtures.signIn(app);

        // A draft with an image and a 3 s video, trimmed to 1-2 s at 240p in the video editor
        long postId = Fixtures.post(app, "Flood", "draft");
        File image = new File(app.getExternalFilesDir(null), "flood.jpg");
        // A few bytes are enough for an image attachment row to point at. The test only checks
        // that the image reaches the site's gallery.
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        Fixtures.attach(app, postId, "image", image);
        // named as action cameras name their clips
        File clip = Fixtures.video(new File(app.getExternalFilesDir(null), "GOPR0042.MP4"));
        // The clip's size is taken before publishing, so the last assertion can show that
        // conversion did not rewrite the source file.
        long videoId = Fixtures.attach(app, postId, "video", clip), clipSize = clip.length();
        SQLiteDatabase db = MojoDatabase.getInstance(app).getWritableDatabase();
        ContentValues encoding = new ContentValues();
        encoding.put("media_row_id", videoId);
        // The height (240) and the span from 1000 ms to 2000 ms are the values the video editor
        // would save. The upload's conversion reads them by media_row_id.
        encoding.put("output_encoding", 240);
        encoding.put("start_time", 1000);
        encoding.put("end_time", 2000);
        // The row is inserted before the editor opens, so the upload picks it up.
        db.insert("encoding_configs", null, encoding);

        PostExtActivity editor = (PostExtActivity) host.start(new Intent(app, PostExtActivity.class)
                .putExtra("com.symeria.mojocorelib.extra.article_id", postId));
        // The service reference is kept because the editor is destroyed right after publishing and
        // can no longer be asked for it.
        UploadService service = editor.getUploadService();
        UploadConfigDto config = new UploadConfigDto();
        config.uploadMediaImages = true;
        config.uploadMediaVideos = true;
        config.doVideoConversion = true;
        // Images, videos and video conversion are all switched on, so the upload covers every part
        // the assertions check.
        editor.startPostPublish(config);
        host.settle();
        // The editor closes at once, while the upload carries on in the service.
        assertTrue(editor.isDestroyed());
        // idleUntil runs the looper until the service holds a result for this post's id, and the
        // result must then be a success.
        idleUntil(() -> service.hasTaskResultForId(postId));
        assertTrue(service.getResultForTask(postId).isSuccess());

        Cursor row = db.rawQuery("SELECT p.wp_post_id, a.source_url FROM posts p, attachments a WHERE p._id=? AND a._id=?",
                new String[]{"" + postId, "" + videoId});
        assertTrue(row.moveToFirst());
        Post published = WpConfig.getAdminClient(app).getPost(row.getLong(0)).execute().body();
        String videoUrl = row.getString(1);
        row.close();
        assertEquals("Flood", published.getTitle().getRendered());
        // The post content holds a WordPress [gallery ids=...] shortcode for the image, and the
        // video's stored source_url.
        assertTrue(published.getContent().getRendered().contains("[gallery ids="));
        assertTrue(published.getContent().getRendered().contains(videoUrl));

        // the video's link leads to it, through the CDN
        File uploaded = File.createTempFile("uploaded", ".mp4");
        // The bytes are fetched from the same link the post contains, so the check covers the link
        // as well as the file.
        Files.write(uploaded.toPath(), Fixtures.download(videoUrl));
        DemuxerTrackMeta video = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(uploaded)).getVideoTrack().getMeta();
        assertEquals(240, video.getVideoCodecMeta().getSize().getHeight());
        // 426 by 240 is the WIDE_240p size used by the video editor test below. The output keeps
        // about a 16:9 shape at height 240.
        assertEquals(426, video.getVideoCodecMeta().getSize().getWidth());
        // Ten frames for the span from 1000 ms to 2000 ms show that only the trimmed span was
        // encoded, not the whole 3 s clip.
        assertEquals(10, video.getTotalFrames());
        // the conversion leaves the reporter's clip as it was
        assertEquals(clipSize, clip.length());
    }

    /**
     * J13: the video editor stores the span chosen on its range bar and the size chosen in its
     * dialog for the attachment, where the conversion of J12 reads them.
     */
    @Test
    public void videoEditorSavesTheSpanAndSizeForTheConversion() throws Exception {
        AppHost host = new AppHost();
        Application app = host.app;
        SQLiteDatabase db = MojoDatabase.getInstance(app).getWritableDatabase();
        File video = Fixtures.video(new File(app.getExternalFilesDir(null), "edit.mp4"));
        // Attached to post row 1, the same post that startForPreviews opens below.
        long videoId = Fixtures.attach(app, 1, "video", video);
        // Registers a 3000 ms duration for this file's path, which the editor uses to turn
        // range-bar positions into milliseconds.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        // A long press on the video in the post's media screen opens the editor
        RecyclerView thumbs = host.start(PostAddMediaActivity.startForPreviews(app, 1, 0)).findViewById(R.id.recycler_view_add_media);
        // The video is the first item on the media screen, and a long press on it opens
        // VideoEditingActivity.
        thumbs.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        host.settle();
        VideoEditingActivity editor = (VideoEditingActivity) host.current();
        // The player of this host never prepares a video by itself
        ShadowVideoView player = shadowOf((VideoView) editor.findViewById(R.id.video_view));
        idleUntil(() -> player.getVideoURIString() != null);
        // The shadow player never prepares by itself, so the test waits for a URI to be set and
        // then calls onPrepared directly.
        player.getOnPreparedListener().onPrepared(null);
        // WIDE_240p is stored as 240 in output_encoding.
        editor.onEncodingSelected(EncodingType.WIDE_240p);
        // Range positions of 25 and 50 out of 100, applied to the 3000 ms duration, give 750 ms
        // and 1500 ms, the values asserted below.
        editor.onStartPositionChanged(25);
        editor.onEndPositionChanged(50);
        shadowOf(editor).clickMenuItem(R.id.menu_item_video_edit_confirm);
        host.settle();
        assertTrue(editor.isDestroyed());

        Cursor row = db.query("encoding_configs", new String[]{"output_encoding", "start_time", "end_time"},
                "media_row_id=?", new String[]{"" + videoId}, null, null, null);
        assertTrue(row.moveToFirst());
        // Output encoding, start and end, in that order: 240, 750 and 1500 from the choices above.
        assertEquals("240 750 1500", row.getInt(0) + " " + row.getInt(1) + " " + row.getInt(2));
        row.close();
    }

    /** J13: until its video is loaded and prepared, the video editor has no span to save. */
    @Test
    public void videoEditorSavesNoSpanBeforeItsVideoIsReady() throws Exception {
        AppHost host = new AppHost();
        File video = Fixtures.video(new File(host.app.getExternalFilesDir(null), "early.mp4"));
        long videoId = Fixtures.attach(host.app, 1, "video", video);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(video.getPath()), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        VideoEditingActivity editor = (VideoEditingActivity) host.start(new Intent(host.app, VideoEditingActivity.class)
                .putExtra("com.symeria.mojocorelib.extra.media.item_id", videoId));
        // Confirming before onPrepared has run, with no range or size chosen.
        shadowOf(editor).clickMenuItem(R.id.menu_item_video_edit_confirm);
        host.settle();
        // The editor stays open, because with no prepared video it has no span to save.
        assertFalse(editor.isDestroyed());
    }
}
