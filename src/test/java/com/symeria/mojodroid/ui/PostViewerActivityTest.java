/*
 * Builds a published post from the writer's own client: audio and video files in S3 under the
 * media CDN path, a featured JPEG, a category and an address meta. The test then opens the post
 * from the feed with the device's zone set to Nairobi. It checks the text, author, converted date,
 * category and location. It opens the featured image in the media viewer and compares the
 * downloaded video bytes with the clip. Back on the post, it waits for the video cell's frame and
 * checks that the audio cell sends a view intent. The default zone is restored after the test.
 */
package com.symeria.mojodroid.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.symeria.athena.utils.PasswordHashUtil;
import com.symeria.exoplayer.afroexo.ExoVideoFragment;
import com.symeria.mojocorelib.Fixtures;
import com.symeria.mojocorelib.util.AmazonUtil;
import com.symeria.mojodroid.AppHost;
import com.symeria.mojodroid.R;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.rest.WpClientRetrofit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * J16: a feed row opens the post with its text, author, date in the device's time zone, location,
 * category and media, its video's cell showing the video's first frame; its image opens in the
 * media viewer with its video, and its audio in another app's player, both loading from their links.
 */
@RunWith(RobolectricTestRunner.class)
public class PostViewerActivityTest {

    /**
     * The default zone is captured when the test instance is created, before the test changes it,
     * so that restoreZone can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void feedRowOpensThePostAndItsMedia() throws Exception {
        AppHost host = new AppHost();
        User writer = Fixtures.signIn(host.app);
        // the writer's own device
        WpClientRetrofit client = new WpClientRetrofit(host.app.getString(R.string.mojo_base_url), writer.getUsername(),
                PasswordHashUtil.encrypt(writer.getUsername()), false);
        // audio and video are on S3 behind the media CDN, as the publishing app leaves them
        String cdn = "https://" + host.app.getString(R.string.mojo_media_cdn_host) + "/mojo/", audio = cdn + "bridge.mp3";
        File sound = new File(host.app.getCacheDir(), "bridge.mp3"), clip = new File(host.app.getCacheDir(), "bridge.mp4");
        Files.write(sound.toPath(), new byte[]{1, 2, 3});
        Fixtures.video(clip);
        // The keys start with "mojo/" to match the "/mojo/" path in the CDN links. The audio goes
        // to the assets bucket and the video to the transcode bucket.
        AmazonUtil.getS3Client(host.app).putObject(AmazonUtil.sBucketNameAssets, "mojo/bridge.mp3", sound);
        AmazonUtil.getS3Client(host.app).putObject(AmazonUtil.sBucketNameTranscode, "mojo/bridge.mp4", clip);
        // The audio and video appear only as shortcodes in the content. The text check below
        // expects just the two prose paragraphs, separated by an empty line.
        Post post = client.createPost(new Post().withTitle("Flood at the bridge").withStatus("publish")
                .withContent("<p>Water over the road</p><p>[audio class=\"baobab_audio\" src=\"" + audio + "\"][/audio]</p>"
                        + "<p>[video class=\"baobab_video\" src=\"" + cdn + "bridge.mp4\"][/video]</p><p>Cars turned back</p>")
                .withCategories(Collections.singletonList(2L))).execute().body();
        File photo = new File(host.app.getCacheDir(), "bridge.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The 64x48 JPEG becomes the post's featured image, and its caption is what the media
        // viewer shows.
        Media image = client.createMedia(new Media().withCaption("The bridge at noon").withPostId(post.getId()), photo).execute().body();
        client.updatePost(new Post().withId(post.getId()).withFeaturedMedia(image.getId())).execute();
        // The az_address meta is the location text that the viewer must show.
        client.createPostMeta(post.getId(), new Meta().withKey("az_address").withValue("Bridge Road, Accra")).execute();
        Fixtures.signIn(host.app);
        // the reporter's device is in Nairobi; the site keeps UTC
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Nairobi"));
        // The site's date is read as UTC and shifted to Nairobi, which is UTC+3. For example, a
        // time of 09:15 on the site reads "12:15 PM" on the device, followed by the day, month and
        // year.
        String date = LocalDateTime.parse(post.getDate()).atZone(ZoneOffset.UTC).withZoneSameInstant(ZoneId.of("Africa/Nairobi"))
                .format(DateTimeFormatter.ofPattern("h:mm a, d MMM yyyy", Locale.US));

        host.launch();
        host.current().findViewById(R.id.btn_nav_feed).performClick();
        host.settleUntil(() -> host.screenText().contains("Flood at the bridge"));
        host.tap("Flood at the bridge");
        host.settleUntil(() -> host.screenText().contains("Water over the road"));
        String text = host.screenText();
        assertTrue(text, text.contains("Flood at the bridge\nAnn Reporter\n" + date + "\n") && text.contains("Water over the road\n\nCars turned back")
                && text.contains("News") && text.contains("Bridge Road, Accra"));

        host.current().findViewById(R.id.iv_post_view_featured_image).performClick();
        host.settle();
        assertTrue(host.current() instanceof MediaViewerActivity);
        // The viewer counts two media, the featured image and the video; the audio is not among
        // them.
        assertTrue(host.screenText(), host.screenText().contains("Media: 1 of 2") && host.screenText().contains("The bridge at noon"));
        // video stays null unless a page of the viewer is an ExoVideoFragment. Starting playback
        // puts a VideoView as that page's first child.
        VideoView video = null;
        for (Fragment page : ((FragmentActivity) host.current()).getSupportFragmentManager().getFragments())
            if (page instanceof ExoVideoFragment) {
                ((ExoVideoFragment) page).startVideoPlayback();
                video = (VideoView) ((ViewGroup) page.getView()).getChildAt(0);
            }
        // The URI the video view plays is downloaded and must match the clip's bytes.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), Fixtures.download(shadowOf(video).getVideoURIString()));

        host.current().onBackPressed();
        host.settle();
        RecyclerView media = host.current().findViewById(R.id.recycler_view_post_view_media);
        // the video's cell shows its first frame, which the transcoding service made of it
        ImageView frame = media.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_media_thumb);
        // The frame loads after the grid is shown, so the test settles until the image is 640 wide
        // and then expects a height of 360.
        host.settleUntil(() -> ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth() == 640);
        assertEquals(360, ((BitmapDrawable) frame.getDrawable()).getBitmap().getHeight());
        // the grid leaves out the featured image: the video, then the audio
        media.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        Intent player = host.outside.get(host.outside.size() - 1);
        // The audio opens outside the app as a view intent on the CDN link, and that link serves
        // the original bytes.
        assertEquals(Intent.ACTION_VIEW + " " + audio, player.getAction() + " " + player.getData());
        assertArrayEquals(Files.readAllBytes(sound.toPath()), Fixtures.download(audio));
    }
}
