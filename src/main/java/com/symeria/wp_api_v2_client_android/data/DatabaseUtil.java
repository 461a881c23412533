package com.symeria.wp_api_v2_client_android.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.symeria.wp_api_v2_client_android.data.repository.BaseRepository;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;
import com.symeria.wp_api_v2_client_android.model.User;

/**
 * Writes server objects and local drafts into the WordPress tables. Each insert updates the row
 * the object already has, so a second download or save does not make a copy; an id of -1 (not
 * known) never replaces a stored one.
 */
public class DatabaseUtil extends BaseRepository {

    /**
     * "c1=? AND c2=? ..." for the given columns, in their order.
     */
    public static String getSelection(String... columns) {
        return TextUtils.join("=? AND ", columns) + "=?";
    }

    /**
     * Updates the post of row postRowId, else the one of wpPostId, else inserts it (with _id
     * postRowId when one was reserved). Returns its row id.
     */
    public static long insertPost(SQLiteDatabase db, long blogId, long authorId, long wpPostId, long postRowId, ContentValues values) {
        long rowId = postRowId != -1 ? update(db, "posts", values, "_id=?", postRowId) : -1;
        if (rowId == -1 && wpPostId != -1) {
            rowId = update(db, "posts", values, "wp_post_id=?", wpPostId);
        }
        if (rowId == -1) {
            ContentValues row = new ContentValues(values);
            putIfAbsent(row, "blog_id", blogId);
            putIfAbsent(row, "wp_author_id", authorId);
            putIfAbsent(row, "wp_post_id", wpPostId);
            if (postRowId > 0) {
                row.put("_id", postRowId);
            }
            rowId = db.insert("posts", null, row);
        }
        return rowId;
    }

    /**
     * Stores a media item of a post. The row is found by its server id, else by its origin
     * (media row id or file) in the post, else by its source URL.
     */
    public static long insertAttachment(SQLiteDatabase db, long blogId, long authorId, long wpPostId, long postRowId, Media media, long originId) {
        ContentValues values = new ContentValues();
        addValue(values, "blog_id", blogId);
        addValue(values, "wp_author_id", authorId);
        putIfKnown(values, "wp_post_id", wpPostId);
        putIfKnown(values, "post_row_id", postRowId);
        putIfKnown(values, "wp_media_id", media.getId());
        putIfKnown(values, "origin_id", originId);
        addValue(values, "origin_uri", media.origUri);
        addValue(values, "origin_type", media.origType);
        if (media.uploadState != 0) {
            addValue(values, "upload_state", media.uploadState);
        }
        addValue(values, "media_index", media.mediaIndex);
        if (media.getCaption() != null) {
            values.put("caption", media.getCaption().toString());
        }
        addValue(values, "media_type", media.getMediaType());
        addValue(values, "mime_type", media.getMimeType());
        addValue(values, "source_url", media.getSourceUrl());

        long rowId = -1;
        if (media.getId() > 0) {
            rowId = update(db, "attachments", values, "wp_post_id=? AND wp_media_id=?", wpPostId, media.getId());
        } else if (originId != -1) {
            rowId = update(db, "attachments", values, "post_row_id=? AND origin_id=?", postRowId, originId);
        } else if (!TextUtils.isEmpty(media.origUri)) {
            rowId = update(db, "attachments", values, "post_row_id=? AND origin_uri=?", postRowId, media.origUri);
        } else if (media.getSourceUrl() != null) {
            rowId = update(db, "attachments", values, "wp_post_id=? AND source_url=?", wpPostId, media.getSourceUrl());
        }
        if (rowId == -1) {
            putIfAbsent(values, "wp_post_id", -1);
            putIfAbsent(values, "post_row_id", -1);
            putIfAbsent(values, "wp_media_id", -1);
            rowId = db.insert("attachments", null, values);
        }
        return rowId;
    }

    /**
     * Stores a post meta, one row per key of the local post (or of the server post when there
     * is no local one).
     */
    public static long insertMeta(SQLiteDatabase db, long blogId, long wpPostId, long postRowId, Meta meta) {
        ContentValues values = new ContentValues();
        addValue(values, "blog_id", blogId);
        putIfKnown(values, "wp_post_id", wpPostId);
        putIfKnown(values, "post_row_id", postRowId);
        putIfKnown(values, "wp_meta_id", meta.getId());
        values.put("meta_key", meta.getKey());
        values.put("meta_value", meta.getValue() != null ? meta.getValue() : "");

        long rowId = postRowId != -1
                ? update(db, "metas", values, "post_row_id=? AND meta_key=?", postRowId, meta.getKey())
                : update(db, "metas", values, "wp_post_id=? AND meta_key=?", wpPostId, meta.getKey());
        if (rowId == -1) {
            putIfAbsent(values, "wp_post_id", -1);
            putIfAbsent(values, "post_row_id", -1);
            rowId = db.insert("metas", null, values);
        }
        return rowId;
    }

    public static long insertComment(SQLiteDatabase db, long blogId, Comment comment) {
        ContentValues values = new ContentValues();
        addValue(values, "blog_id", blogId);
        addValue(values, "wp_comment_id", comment.getId());
        addValue(values, "wp_post_id", comment.getPost());
        addValue(values, "wp_author_id", comment.getAuthor());
        values.put("author_name", comment.getAuthorName() != null ? comment.getAuthorName() : "");
        String content = comment.getContent() != null ? comment.getContent().toString() : null;
        values.put("content", content != null ? content : "");
        values.put("date", comment.getDate());
        values.put("status", comment.getStatus());

        long rowId = update(db, "comments", values, "blog_id=? AND wp_comment_id=?", blogId, comment.getId());
        return rowId != -1 ? rowId : db.insert("comments", null, values);
    }

    /**
     * Stores a user; fields it lacks keep their stored values.
     */
    public static long insertUser(SQLiteDatabase db, long blogId, User user) {
        ContentValues values = new ContentValues();
        addValue(values, "blog_id", blogId);
        addValue(values, "wp_author_id", user.getId());
        addValue(values, "username", user.getUsername());
        addValue(values, "full_name", user.getName());

        long rowId = update(db, "users", values, "blog_id=? AND wp_author_id=?", blogId, user.getId());
        return rowId != -1 ? rowId : db.insert("users", null, values);
    }

    public static long insertTaxonomy(SQLiteDatabase db, long blogId, Taxonomy taxonomy) {
        String type = taxonomy.getTaxonomy() != null ? taxonomy.getTaxonomy() : Taxonomy.TYPE_CATEGORY;
        ContentValues values = new ContentValues();
        addValue(values, "blog_id", blogId);
        addValue(values, "wp_taxonomy_id", taxonomy.getId());
        addValue(values, "wp_parent_id", taxonomy.getParent());
        values.put("type", type);
        values.put("name", taxonomy.getName());
        addValue(values, "slug", taxonomy.getSlug());

        long rowId = update(db, "taxonomies", values, "blog_id=? AND type=? AND wp_taxonomy_id=?", blogId, type, taxonomy.getId());
        return rowId != -1 ? rowId : db.insert("taxonomies", null, values);
    }

    /**
     * Updates the first row that matches; returns its _id, or -1 when none does.
     */
    private static long update(SQLiteDatabase db, String table, ContentValues values, String selection, Object... args) {
        String[] selectionArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            selectionArgs[i] = String.valueOf(args[i]);
        }
        long rowId = -1;
        Cursor c = db.query(table, new String[]{"_id"}, selection, selectionArgs, null, null, null, "1");
        if (c.moveToFirst()) {
            rowId = c.getLong(0);
        }
        c.close();
        if (rowId != -1) {
            db.update(table, values, "_id=?", new String[]{String.valueOf(rowId)});
        }
        return rowId;
    }

    private static void putIfKnown(ContentValues values, String key, long id) {
        if (id != -1) {
            values.put(key, id);
        }
    }

    private static void putIfAbsent(ContentValues values, String key, long value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }
}
