/*
 * Turns a server Post into ContentValues for the posts table, taking the blog and author ids from
 * the caller rather than from the post.
 */
package com.symeria.wp_api_v2_client_android.data.repository;

import android.content.ContentValues;

import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.util.DataConverters;

/**
 * Maps a server post to the columns of the posts table; the local flags are left to the caller.
 */
public class PostRepository extends BaseRepository {

    /**
     * Numbers are always put, so an unset post id is stored as -1 and a missing featured media as
     * 0. A null string, title, content or category list is skipped, so an update built from these
     * values leaves those stored columns as they were.
     */
    public static ContentValues mapToContentValues(Post post, long blogId, long authorId) {
        ContentValues values = new ContentValues();
        addValue(values, "blog_id", blogId);
        addValue(values, "wp_author_id", authorId);
        addValue(values, "wp_post_id", post.getId());
        addValue(values, "date", post.getDate());
        addValue(values, "date_gmt", post.getDateGmt());
        addValue(values, "modified_gmt", post.getModifiedGmt());
        addValue(values, "status", post.getStatus());
        addValue(values, "link", post.getLink());
        if (post.getTitle() != null) {
            // toString stores the raw text when present, otherwise the rendered text.
            addValue(values, "title", post.getTitle().toString());
        }
        if (post.getContent() != null) {
            addValue(values, "content", post.getContent().toString());
        }
        addValue(values, "featured_media", post.getFeaturedMedia());
        if (post.getCategories() != null) {
            addValue(values, "categories", DataConverters.makeCategoryString(post.getCategories()));
        }
        return values;
    }
}
