/*
 * Reads the input video's width, height, bitrate, rotation and duration once, in the constructor,
 * through FFmpegMediaMetadataRetriever and keeps them in public fields beside the output path and
 * encoding. Each metadata value that is missing or not a plain integer is stored as -1 by
 * tryParse. outputStartTime and outputEndTime start at -1 and are not set in this class.
 */
package com.symeria.mojocorelib.videos.compression;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoConfig {
    public String inputPath, outputPath;
    public int inputWidth, inputHeight, inputOrientation, inputBitrate, inputDuration,
        outputStartTime = -1, outputEndTime = -1;
    public EncodingType outputEnc;

    public VideoConfig(String inputPath, String outputPath, EncodingType outputEnc) {
        FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
        mmr.setDataSource(inputPath);

        String width = mmr.extractMetadata("video_width");
        String height = mmr.extractMetadata("video_height");
        String bitrate = mmr.extractMetadata("bitrate");
        String orientation = mmr.extractMetadata("rotate");
        String duration = mmr.extractMetadata("duration");
        // The retriever is released only after all five values are read; extracting after release
        // would use a freed retriever.
        mmr.release();

        this.inputPath = inputPath;
        inputWidth = tryParse(width);
        inputHeight = tryParse(height);
        inputBitrate = tryParse(bitrate);
        inputOrientation = tryParse(orientation);
        inputDuration = tryParse(duration);

        this.outputPath = outputPath;

        this.outputEnc = outputEnc;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for text such as "12.5",
     * so both cases return -1.
     */
    private static int tryParse(String value) {
        int ret = -1;
        try {
            ret = Integer.parseInt(value);
        } catch (NumberFormatException err) {
            // do nothing
        }
        return ret;
    }

    @Override
    public String toString() {
        // Duration and the output start and end times are not included in this text.
        return "VideoConfig{" +
            "inputPath='" + inputPath + '\'' +
            ", inputWidth=" + inputWidth +
            ", inputHeight=" + inputHeight +
            ", inputOrientation=" + inputOrientation +
            ", inputBitrate=" + inputBitrate +
            ", outputPath='" + outputPath + '\'' +
            ", outputEnc=" + outputEnc +
            '}';
    }


}
