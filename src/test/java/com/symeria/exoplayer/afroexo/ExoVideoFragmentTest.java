/*
 * Shows that tapping the cover of an ExoVideoFragment made for a local file starts that file in
 * its VideoView.
 */
package com.symeria.exoplayer.afroexo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ExoVideoFragmentTest {

    @Test
    public void tapOnTheCoverPlaysTheLocalVideo() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // as PreviewGalleryAdapter opens a post's local video
        ExoVideoFragment fragment = ExoVideoFragment.newInstance("/storage/videos/clip.mp4", null, false);
        // commitNow adds the fragment at once, so getView is ready on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ViewGroup root = (ViewGroup) fragment.getView();
        // The fragment's root holds the VideoView first and the tapped cover second.
        VideoView video = (VideoView) root.getChildAt(0);
        root.getChildAt(1).performClick();

        ShadowVideoView shadow = shadowOf(video);
        assertEquals("file:///storage/videos/clip.mp4", shadow.getVideoURIString());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
    }
}
