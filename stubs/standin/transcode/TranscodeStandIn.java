// Stands in for the video transcoding service's images of the videos that it picks up (its /transcode route is
// served by the WordPress stand-in): when a video is PUT into the transcode bucket on the S3 stand-in, its first
// frame, decoded with JCodec, is stored beside it as a PNG under <key without its extension>-00001.png, where the
// media CDN stand-in serves it. A video that JCodec cannot decode gets no image.
package standin.transcode;

import org.jcodec.api.awt.AWTFrameGrab;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.SeekableByteChannel;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import standin.s3.S3Server;

public final class TranscodeStandIn {
    private static boolean started;

    private TranscodeStandIn() {
    }

    /** Starts watching the bucket once, on the S3 stand-in that this class loader's S3Server serves. */
    public static synchronized void start(String bucket) {
        if (started) {
            return;
        }
        started = true;
        S3Server.onStored((path, object) -> {
            if (path.startsWith("/" + bucket + "/")) {
                byte[] image = firstFrame(object);
                if (image != null) {
                    S3Server.store(path.replaceFirst("\\.[^./]*$", "") + "-00001.png", image, "image/png");
                }
            }
        });
    }

    /** The video's first frame as a PNG, or null for what is no video that JCodec decodes. */
    private static byte[] firstFrame(byte[] video) {
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            SeekableByteChannel channel = ByteBufferSeekableByteChannel.readFromByteBuffer(ByteBuffer.wrap(video));
            ImageIO.write(AWTFrameGrab.getFrame(channel, 0), "png", png);
            return png.toByteArray();
        } catch (Exception notAVideo) {
            return null;
        }
    }
}
