/*
 * Runs a jcodec pipeline: MP4Demuxer feeds FrameGrab, and each decoded frame is scaled by
 * LanczosResampler, encoded by H264Encoder and written to an MP4Muxer track. Then the AAC audio
 * packets of the same span are copied across with their times rebased. The encoder, resampler and
 * output track are made on the first frame, since only then is the size known. Writing follows a
 * fixed order: video frames, then audio, then the header, whose rotation matrix is patched in
 * before it is stored.
 */
package com.symeria.mojocorelib.videos.compression;

import com.symeria.athena.utils.LogUtils;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.PictureWithMetadata;
import org.jcodec.api.specific.AVCMP4Adaptor;
import org.jcodec.codecs.aac.AACUtils;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.H264FixedRateControl;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.SeekableDemuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.boxes.MovieBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.scale.LanczosResampler;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Re-encodes an H.264 MP4 into a smaller one, on the calling thread: the frames are scaled to the
 * height of config.outputEnc and encoded at its bitrate, between config.outputStartTime and
 * config.outputEndTime (ms; -1 is the clip's start or end). The audio of that span is copied as it
 * is, and the output keeps the input's rotation.
 */
public class VideoConverter {

    private final VideoConfig config;

    public VideoConverter(VideoConfig config) {
        this.config = config;
    }

    /**
     * @return true once config.outputPath holds the converted video; false on any failure, which
     * leaves no output file behind
     */
    public boolean startConversion() {
        // Declared outside the try so finally closes whichever channel got opened, even if the
        // second open throws.
        SeekableByteChannel in = null;
        SeekableByteChannel out = null;
        boolean converted = false;
        try {
            in = NIOUtils.readableChannel(new File(config.inputPath));
            out = NIOUtils.writableChannel(new File(config.outputPath));
            convert(MP4Demuxer.createMP4Demuxer(in), MP4Muxer.createMP4MuxerToChannel(out));
            // Reached only once convert, including storing the header, has returned without
            // throwing.
            converted = true;
        } catch (Exception e) {
            LogUtils.w("Unable to convert video : " + config.inputPath, e);
        } finally {
            NIOUtils.closeQuietly(in);
            NIOUtils.closeQuietly(out);
        }
        if (!converted) {
            // Runs after both channels are closed; when the output was never created, nothing is
            // deleted.
            new File(config.outputPath).delete();
        }
        return converted;
    }

    private void convert(MP4Demuxer demuxer, MP4Muxer muxer) throws Exception {
        // Milliseconds to seconds: 2500 gives 2.5 s and -1 gives 0. An end of -1 gives
        // Double.MAX_VALUE, so the frames run out first.
        double start = config.outputStartTime == -1 ? 0 : config.outputStartTime / 1000.0;
        double end = config.outputEndTime == -1 ? Double.MAX_VALUE : config.outputEndTime / 1000.0;

        // FrameGrab needs a seekable track to seek to start.
        SeekableDemuxerTrack videoTrack = (SeekableDemuxerTrack) demuxer.getVideoTrack();
        DemuxerTrackMeta videoMeta = videoTrack.getMeta();
        FrameGrab grab = new FrameGrab(videoTrack, new AVCMP4Adaptor(videoMeta));
        // A precise seek, so the first grabbed frame is at start rather than at the keyframe
        // before it.
        grab.seekToSecondPrecise(start);

        H264Encoder encoder = null;
        LanczosResampler resampler = null;
        MuxerTrack outTrack = null;
        Picture scaled = null;
        long frameNo = 0;
        PictureWithMetadata frame;
        // Stops at the end of the stream or at the first frame whose timestamp, in seconds,
        // reaches end.
        while ((frame = grab.getNativeFrameWithMetadata()) != null && frame.getTimestamp() < end) {
            // cropped() drops coded padding, such as 1088 rows coded for a 1080 picture, so
            // scaling uses the visible frame.
            Picture picture = frame.getPicture().cropped();
            if (encoder == null) {
                // Scale to the target height keeping the aspect ratio, with even sides for 4:2:0.
                int height = Math.min(config.outputEnc.height, picture.getHeight()) & ~1;
                // For 1920x1080 at WIDE_480p: height 480, width 1920*480/1080 = 853, made even to
                // 852.
                int width = (picture.getWidth() * height / picture.getHeight()) & ~1;
                Size size = new Size(width, height);
                // The bitrate is shared out over the frames per second and 16x16 macroblocks.
                double fps = videoMeta.getTotalFrames() / videoMeta.getTotalDuration();
                int macroblocks = ((width + 15) / 16) * ((height + 15) / 16);
                // For 852x480 at 30 fps and 1200 kbit/s: 54*30 = 1620 macroblocks, and
                // 1200000/30/1620 = 24.7, so each macroblock gets 24 bits.
                encoder = new H264Encoder(new H264FixedRateControl((int) (config.outputEnc.bitrate * 1000 / fps / macroblocks)));
                resampler = new LanczosResampler(picture.getSize(), size);
                // The encoder takes 4:2:0 only under this name; the samples are copied as they are.
                scaled = Picture.create(width, height, ColorSpace.YUV420J);
                // The track is declared with the scaled size, not the source size.
                outTrack = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420J));
            }
            // scaled is one buffer reused for every frame; each resample overwrites it.
            resampler.resample(picture, scaled);
            // A fresh output buffer per frame, sized by the encoder's estimate for that picture.
            VideoEncoder.EncodedFrame encoded = encoder.encodeFrame(scaled, ByteBuffer.allocate(encoder.estimateBufferSize(scaled)));
            // Times are in ms on a 1000 timescale, counted from start: a frame at 3.04 s with
            // start 2.5 s gets pts 540. Frame numbers run from 0, and the key flag comes from the
            // encoder.
            outTrack.addFrame(Packet.createPacket(encoded.getData(), Math.round((frame.getTimestamp() - start) * 1000), 1000,
                    Math.round(frame.getDuration() * 1000), frameNo++, encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
        }
        // No frame before end, for example a start past the clip's end, fails the conversion, and
        // startConversion then deletes the output.
        if (outTrack == null) {
            throw new IllegalStateException("No video frames between " + start + "s and " + end + "s");
        }

        // Audio goes in after video; copyAudio leaves out any track that isn't AAC.
        for (DemuxerTrack audioTrack : demuxer.getAudioTracks()) {
            copyAudio(audioTrack, muxer, start, end);
        }

        // finalizeHeader builds the movie box without writing it, so it can still be changed
        // before storeHeader.
        MovieBox movie = muxer.finalizeHeader();
        int[] rotation = demuxer.getMovie().getVideoTrack().getTrackHeader().getMatrix();
        // The source's track matrix is copied into the new video track, so players rotate the
        // output as they did the input; the stored width and height stay those of the unrotated
        // frame.
        System.arraycopy(rotation, 0, movie.getVideoTrack().getTrackHeader().getMatrix(), 0, rotation.length);
        muxer.storeHeader(movie);
    }

    /**
     * MP4 keeps AAC frames bare, while the muxer takes them in ADTS form, so each gets its header
     * back from the track's decoder config.
     */
    private void copyAudio(DemuxerTrack track, MP4Muxer muxer, double start, double end) throws Exception {
        DemuxerTrackMeta meta = track.getMeta();
        // A non-AAC track is skipped with a warning, and the conversion goes on.
        if (meta.getCodec() != Codec.AAC) {
            LogUtils.w("Audio track left out, codec : " + meta.getCodec());
            return;
        }
        // The output track reuses the input's audio meta, so sample rate and channels are
        // unchanged.
        MuxerTrack outTrack = muxer.addAudioTrack(Codec.AAC, meta.getAudioCodecMeta());
        Packet packet;
        // Packets before start are read and dropped; reading stops at the first packet at or past
        // end.
        while ((packet = track.nextFrame()) != null && packet.getPtsD() < end) {
            if (packet.getPtsD() >= start) {
                ByteBuffer data = packet.getData();
                // The ADTS header is written without CRC, so it takes 7 bytes ahead of the
                // payload.
                ByteBuffer adts = ByteBuffer.allocate(7 + data.remaining());
                ADTSParser.write(AACUtils.streamInfoToADTS(meta.getCodecPrivate(), true, 1, data.remaining()), adts);
                // Moves past the header explicitly so the payload lands right behind it.
                adts.position(7);
                adts.put(data);
                // The flip sets the limit at the end of the payload and rewinds the buffer for the
                // muxer.
                adts.flip();
                // Rebases to the trimmed start in the track's own timescale: at 44100 with a start
                // of 2.5 s, 110250 is taken off, which keeps audio in step with video.
                packet.setPts(packet.getPts() - Math.round(start * packet.getTimescale()));
                // Keeps the packet's other fields, with the ADTS data in place of the bare frame.
                outTrack.addFrame(Packet.createPacketWithData(packet, adts));
            }
        }
    }
}
