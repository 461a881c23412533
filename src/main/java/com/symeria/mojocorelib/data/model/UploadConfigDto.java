/*
 * Holds the per-post upload options: which media kinds to send, private status, location and video
 * conversion.
 */
package com.symeria.mojocorelib.data.model;

public class UploadConfigDto {
    public long itemId;
    public boolean uploadMediaImages;
    public boolean uploadMediaVideos;
    public boolean uploadMediaAudio;
    public boolean uploadAsPrivate;
    public boolean uploadLocation;
    public boolean doVideoConversion;
}
