/*
 * Carries one comment's display data, including an already decoded author bitmap and a picture
 * URL, between data code and UI code.
 */
package com.symeria.mojodroid.data.model;

import android.graphics.Bitmap;

public class PostCommentDto {
    public long rowId;
    public long commentId;
    public long authorId;
    public String authorName;
    public Bitmap authorImage;
    public String content;
    public String date;
    public String imageUrl;
}
