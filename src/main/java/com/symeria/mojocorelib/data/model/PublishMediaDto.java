/*
 * Totals the byte sizes and counts per media kind, plus a compressed size, with each size also
 * kept as display text.
 */
package com.symeria.mojocorelib.data.model;

public class PublishMediaDto {
    public long imageSize;
    public long videoSize;
    public long audioSize;
    public long compressedSize;
    public int imageCount;
    public int videoCount;
    public int audioCount;
    public String imageSizeStr;
    public String videoSizeStr;
    public String audioSizeStr;
    public String compressedSizeStr;
}
