/*
 * Fixed table of output sizes: VideoConverter scales to height and shares bitrate over frames, and
 * fromSize maps a stored height back to its entry.
 */
package com.symeria.mojocorelib.videos.compression;

/**
 * Output sizes of the video conversion: the frame height in pixels and the video bitrate in kbit/s.
 */
public enum EncodingType {
    WIDE_240p(240, 400),
    WIDE_360p(360, 800),
    WIDE_480p(480, 1200),
    WIDE_720p(720, 2500);

    public final int height;
    public final int bitrate;

    EncodingType(int height, int bitrate) {
        this.height = height;
        this.bitrate = bitrate;
    }

    /**
     * The type of the given height, or WIDE_360p for a height that has none (e.g. -1).
     */
    public static EncodingType fromSize(int height) {
        // Exact match only: 300 gives WIDE_360p, not the nearest size.
        for (EncodingType type : values()) {
            if (type.height == height) {
                return type;
            }
        }
        return WIDE_360p;
    }
}
