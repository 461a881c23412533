/*
 * Plain data holder with public fields and no logic; callers set its values directly.
 */
package com.symeria.mojocorelib.videos;

/**
 * One encoding_configs row: the attachment's output height and its trim in ms (-1 = not set).
 */
public class VideoOutputDto {
    public long mediaId;
    public int encoding;
    public int startTime = -1;
    public int endTime = -1;
}
