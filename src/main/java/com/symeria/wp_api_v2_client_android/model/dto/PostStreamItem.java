/*
 * Holds one feed entry as Gson reads it. The field names already match the JSON keys, so the
 * underscore naming policy leaves them as they are.
 */
package com.symeria.wp_api_v2_client_android.model.dto;

import android.graphics.Bitmap;

import com.symeria.wp_api_v2_client_android.model.Comment;

import java.util.List;

/**
 * An item of the post feed route, with flat fields. Counts come as numeric strings. rowId,
 * commentCount and authorImage are local. Items sort by date, oldest first.
 */
public class PostStreamItem implements Comparable<PostStreamItem> {

    public long id;
    public long author;
    public String author_name;
    public String title;
    public String date;
    public String modified;
    public String status;
    public long featured_media;
    public String media_url;
    public String image_count;
    public String video_count;
    public String audio_count;
    public String location_count;
    public List<Comment> comments;

    /**
     * Transient, so Gson neither reads nor writes these; they are only ever set locally after
     * parsing.
     */
    public transient long rowId;
    public transient int commentCount;
    public transient Bitmap authorImage;

    @Override
    public int compareTo(PostStreamItem other) {
        // Compares date strings as text, so the order follows time only when all dates share one
        // fixed-width format; a null date is compared as the text "null".
        return String.valueOf(date).compareTo(String.valueOf(other.date));
    }
}
