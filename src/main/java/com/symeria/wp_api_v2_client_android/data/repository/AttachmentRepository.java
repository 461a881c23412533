/*
 * Rebuilds a Media from the current row of an attachments cursor, setting server fields through
 * the builder and local fields directly.
 */
package com.symeria.wp_api_v2_client_android.data.repository;

import android.database.Cursor;

import com.symeria.wp_api_v2_client_android.model.Media;

/**
 * Maps a whole attachments row back to a media item.
 */
public class AttachmentRepository extends BaseRepository {

    /**
     * The cursor must select every column read here, including those added by the later upgrade
     * steps; getColumnIndexOrThrow throws IllegalArgumentException for any that is missing. Titles
     * are not stored, so the result's title stays null.
     */
    public static Media mapFromCursor(Cursor c) {
        Media media = new Media()
                .withId(c.getLong(c.getColumnIndexOrThrow("wp_media_id")))
                .withPostId(c.getLong(c.getColumnIndexOrThrow("wp_post_id")))
                .withCaption(c.getString(c.getColumnIndexOrThrow("caption")))
                .withMediaType(c.getString(c.getColumnIndexOrThrow("media_type")))
                .withMimeType(c.getString(c.getColumnIndexOrThrow("mime_type")))
                .withSourceUrl(c.getString(c.getColumnIndexOrThrow("source_url")));
        media.rowId = getRowId(c);
        media.origId = c.getLong(c.getColumnIndexOrThrow("origin_id"));
        media.origType = c.getString(c.getColumnIndexOrThrow("origin_type"));
        media.origUri = c.getString(c.getColumnIndexOrThrow("origin_uri"));
        media.uploadState = c.getInt(c.getColumnIndexOrThrow("upload_state"));
        // A NULL media_index, as in rows from before that column existed, comes back as 0.
        media.mediaIndex = c.getInt(c.getColumnIndexOrThrow("media_index"));
        return media;
    }
}
