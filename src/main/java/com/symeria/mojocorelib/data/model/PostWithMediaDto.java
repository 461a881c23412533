/*
 * Summarises one stored post for a list: its text fields, attached media with per-kind counts, and
 * local state flags and times.
 */
package com.symeria.mojocorelib.data.model;

import com.symeria.wp_api_v2_client_android.model.Media;

import java.util.List;

public class PostWithMediaDto {
    public long itemId;
    public String title;
    public String date;
    public String modified;
    public String status;
    public String link;
    public List<Media> mediaList;
    public int imageCount;
    public int videoCount;
    public int audioCount;
    public boolean updatedLocally;
    public boolean uploading;
    public boolean hasLocation;
    public long localUpdateTime;

    @Override
    public String toString() {
        // Leaves out link, updatedLocally, uploading and localUpdateTime, so two logged entries
        // can print alike while differing in those fields.
        return "PostWithMediaDto{" +
                "itemId=" + itemId +
                ", title='" + title + '\'' +
                ", date='" + date + '\'' +
                ", modified='" + modified + '\'' +
                ", status='" + status + '\'' +
                ", mediaList=" + mediaList +
                ", imageCount=" + imageCount +
                ", videoCount=" + videoCount +
                ", audioCount=" + audioCount +
                ", hasLocation=" + hasLocation +
                '}';
    }
}
