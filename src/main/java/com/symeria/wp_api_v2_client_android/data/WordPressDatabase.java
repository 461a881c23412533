/*
 * Defines the schema steps of the app's SQLite database. The helper always opens one fixed file,
 * using the version the subclass passes in. Each protected step runs plain ALTER TABLE or CREATE
 * TABLE statements on the connection it is given. Steps only add columns or a table and never drop
 * one, so the mappers in the repository package can read every column added up to the current
 * version.
 */
package com.symeria.wp_api_v2_client_android.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local database of the WordPress tables (blogs, users, posts, taxonomies, metas,
 * attachments, comments). The subclass creates them and runs the upgrade steps below in order;
 * each step brings the tables of one version to the next, keeping their rows.
 */
public abstract class WordPressDatabase extends SQLiteOpenHelper {

    /**
     * File name handed to SQLiteOpenHelper; every subclass opens this same file, so they all share
     * one schema.
     */
    public static final String DATABASE_NAME = "wordpress.db";

    /**
     * The version goes straight to SQLiteOpenHelper, which compares it with the version stored in
     * the file and calls the subclass's onUpgrade when the new one is higher.
     */
    public WordPressDatabase(Context context, int version) {
        super(context, DATABASE_NAME, null, version);
    }

    /** Author avatars. */
    protected void upgradeV100To101(SQLiteDatabase db) {
        // Users already in the table get NULL here, which UserRepository turns into an empty
        // avatar map.
        db.execSQL("ALTER TABLE users ADD COLUMN avatar_url TEXT");
    }

    /** Local edits of a post. */
    protected void upgradeV101To102(SQLiteDatabase db) {
        // Neither column has a default, so rows already present hold NULL in both until something
        // writes them.
        db.execSQL("ALTER TABLE posts ADD COLUMN updated INTEGER");
        db.execSQL("ALTER TABLE posts ADD COLUMN updated_time INTEGER");
    }

    /** Upload in progress. */
    protected void upgradeV102To103(SQLiteDatabase db) {
        // Existing posts start at 0 through the default rather than NULL.
        db.execSQL("ALTER TABLE posts ADD COLUMN uploading INTEGER DEFAULT 0");
    }

    /** The local media file an attachment comes from. */
    protected void upgradeV103To104(SQLiteDatabase db) {
        // A default of -1 matches the initial value of Media.origId, so attachments from before
        // this step read as having no local origin.
        db.execSQL("ALTER TABLE attachments ADD COLUMN origin_id INTEGER DEFAULT -1");
        db.execSQL("ALTER TABLE attachments ADD COLUMN origin_uri TEXT");
        db.execSQL("ALTER TABLE attachments ADD COLUMN origin_type TEXT");
        // The attachments already there get their type from their MIME type; an image when it
        // names none.
        db.execSQL("UPDATE attachments SET origin_type = CASE WHEN mime_type LIKE 'video/%' THEN 'video'"
                + " WHEN mime_type LIKE 'audio/%' THEN 'audio' ELSE 'image' END");
    }

    /** Upload state of each attachment. */
    protected void upgradeV104To105(SQLiteDatabase db) {
        // Existing attachments start at upload state 0, the same value a new Media holds before
        // anything sets it.
        db.execSQL("ALTER TABLE attachments ADD COLUMN upload_state INTEGER DEFAULT 0");
    }

    /** Order of the attachments in a post. */
    protected void upgradeV105To106(SQLiteDatabase db) {
        // No default, so rows from earlier versions hold NULL; AttachmentRepository reads it with
        // Cursor.getInt, and Android's SQLite cursor gives 0 for NULL.
        db.execSQL("ALTER TABLE attachments ADD COLUMN media_index INTEGER");
    }

    /** Posts of the feed. */
    protected void upgradeV106To200(SQLiteDatabase db) {
        // Existing posts are not feed posts (0) until something marks them.
        db.execSQL("ALTER TABLE posts ADD COLUMN is_feed_post INTEGER DEFAULT 0");
    }

    /** Comments. */
    protected void upgradeV200To201(SQLiteDatabase db) {
        // The table is created, not altered, so running this step on a database that already has a
        // comments table throws SQLiteException; each step must run exactly once.
        db.execSQL("CREATE TABLE comments (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER REFERENCES users(wp_author_id),wp_post_id INTEGER REFERENCES posts(wp_post_id),wp_parent_id INTEGER,wp_comment_id INTEGER,author_avatar_urls TEXT,author_email TEXT,author_ip TEXT,author_name TEXT,author_url TEXT,author_user_agent TEXT,content TEXT,date TEXT,date_gmt TEXT,karma INTEGER,link TEXT,status TEXT,type TEXT)");
    }

    /** Feed posts read in full. */
    protected void upgradeV201To202(SQLiteDatabase db) {
        // Both flags default to 0, so every existing post counts as not yet downloaded.
        db.execSQL("ALTER TABLE posts ADD COLUMN downloaded INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE posts ADD COLUMN downloaded_body INTEGER DEFAULT 0");
    }

    /** Upload retries. */
    protected void upgradeV202To203(SQLiteDatabase db) {
        // Both counters start at 0 for existing posts, the same as for a post that has never been
        // retried.
        db.execSQL("ALTER TABLE posts ADD COLUMN retry_count INTEGER DEFAULT 0");
        db.execSQL("ALTER TABLE posts ADD COLUMN last_retry_time INTEGER DEFAULT 0");
    }
}
