// Stands in for FFmpegMediaMetadataRetriever (served, but its native code runs on Android devices only): the
// video's metadata is read with JCodec's MP4 demuxer, which runs on this host.
package wseemann.media;

import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads only MP4 via JCodec, unlike the real class, which takes any FFmpeg format.
 */
public class FFmpegMediaMetadataRetriever {
    private final Map<String, String> metadata = new HashMap<>();

    public void setDataSource(String path) throws IllegalArgumentException {
        File file = new File(path);
        try (SeekableByteChannel channel = NIOUtils.readableChannel(file)) {
            DemuxerTrackMeta meta = MP4Demuxer.createMP4Demuxer(channel).getVideoTrack().getMeta();
            Size size = meta.getVideoCodecMeta().getSize();
            long durationMs = Math.round(meta.getTotalDuration() * 1000);
            metadata.put("video_width", String.valueOf(size.getWidth()));
            metadata.put("video_height", String.valueOf(size.getHeight()));
            metadata.put("duration", String.valueOf(durationMs));
            // Bitrate here is file size over duration, not FFmpeg's reported stream bitrate.
            metadata.put("bitrate", String.valueOf(durationMs > 0 ? file.length() * 8000 / durationMs : 0));
            metadata.put("rotate", meta.getOrientation() != null ? meta.getOrientation().name().substring(2) : "0");
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to read video metadata of " + path, e);
        }
    }

    public String extractMetadata(String key) {
        return metadata.get(key);
    }

    public void release() {
        metadata.clear();
    }
}
