/*
 * Checks that MimeUtil maps the extension of a path or URL to a MIME type inside the image, video
 * or audio family that each getter names.
 */
package com.symeria.athena.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeUtilTest {

    @Test
    public void typeFollowsTheExtensionWithinTheFamilyTheCallerNames() {
        assertEquals("image/png", MimeUtil.getImageMimeType("/storage/Mojo/images/IMG_1.png"));
        // An upper-case extension and a query string after it still read as mp4.
        assertEquals("video/mp4", MimeUtil.getVideoMimeType("http://127.0.0.1:18081/mojo-assets/clip.MP4?x=1"));
        assertEquals("audio/mpeg", MimeUtil.getAudioMimeType("/a b/song.mp3"));
        // a file of another family, or with no extension, stays in the named family
        assertEquals("audio/mp4", MimeUtil.getAudioMimeType("/files/audio/AUD_1"));
        assertEquals("video/mp4", MimeUtil.getVideoMimeType("/files/videos/clip.jpg"));
    }
}
