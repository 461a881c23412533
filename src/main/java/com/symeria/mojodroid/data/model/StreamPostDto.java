/*
 * Gathers what is needed to show one stream post: the author and avatar bitmap, text fields,
 * category labels, media, comments, location and featured media.
 */
package com.symeria.mojodroid.data.model;

import android.graphics.Bitmap;

import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.User;

import java.util.ArrayList;
import java.util.List;

public class StreamPostDto {
    public String format;
    public Bitmap authorAvatar;
    public User author;
    public String date;
    public String title;
    public String content;
    /**
     * The category and media lists start empty, so callers can add to them directly, while
     * commentList starts null.
     */
    public List<String> categoryLabels = new ArrayList<>();
    public List<Media> mediaList = new ArrayList<>();
    public List<Comment> commentList;
    public PostLocationDto locationDto;
    public Media featuredMedia;
}
