/*
 * Tests MojoDatabase's upgrades. The first test records the schema of a new install, replaces the
 * file with hand-made version 100 tables holding a post, an attachment and a user, and checks that
 * reopening yields the same schema with the rows kept and the new columns filled. The second drops
 * the media table, marks version 204 next to a legacy media database of an older layout, and
 * checks that the legacy file survives when its rows can't be moved. schema and row turn a schema
 * or a result row into one comparable string.
 */
package com.symeria.mojocorelib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.wp_api_v2_client_android.data.WordPressDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class MojoDatabaseTest {

    @Test
    public void databaseOfVersion100IsUpgradedToTheFreshSchemaKeepingItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase fresh = MojoDatabase.getInstance(context).getWritableDatabase();
        // Snapshot of a new install's schema, the target the upgrade must reach.
        String freshSchema = schema(fresh);
        // Closed so the file can be deleted; the helper opens a new connection on the next
        // getWritableDatabase.
        fresh.close();
        // Deleting the file lets the hand-made version 100 database take its place under the same
        // name.
        context.deleteDatabase(WordPressDatabase.DATABASE_NAME);

        // The WordPress tables of version 100, with a draft, its image and its author
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(WordPressDatabase.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE blogs (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,url TEXT NOT NULL,user TEXT NOT NULL,pass TEXT NOT NULL)");
        old.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER,username TEXT,password TEXT,full_name TEXT,first_name TEXT,last_name TEXT,email TEXT,url TEXT,description TEXT,link TEXT,nickname TEXT,slug TEXT,registered_date TEXT,roles TEXT)");
        old.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER REFERENCES users(wp_author_id),wp_post_id INTEGER,date TEXT,date_gmt TEXT,guid TEXT,modified TEXT,modified_gmt TEXT,password TEXT,slug TEXT,status TEXT,type TEXT,link TEXT,title TEXT,content TEXT,excerpt TEXT,featured_media INTEGER,comment_status INTEGER,ping_status INTEGER,sticky INTEGER,format TEXT,categories TEXT,tags TEXT)");
        old.execSQL("CREATE TABLE taxonomies (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_taxonomy_id INTEGER,wp_parent_id INTEGER DEFAULT -1,type TEXT NOT NULL,name TEXT NOT NULL,slug TEXT,description TEXT,count INTEGER,link TEXT)");
        old.execSQL("CREATE TABLE metas (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_post_id INTEGER REFERENCES posts(wp_post_id),post_row_id INTEGER REFERENCES posts(_id),wp_meta_id INTEGER DEFAULT -1,meta_key TEXT NOT NULL,meta_value TEXT NOT NULL)");
        old.execSQL("CREATE TABLE attachments(_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER REFERENCES users(wp_author_id),wp_post_id INTEGER REFERENCES posts(wp_post_id),post_row_id INTEGER REFERENCES posts(_id),wp_media_id INTEGER,date TEXT,date_gmt TEXT,guid TEXT,modified TEXT,modified_gmt TEXT,slug TEXT,type TEXT,link TEXT,title TEXT,comment_status INTEGER,ping_status INTEGER,alt_text TEXT,caption TEXT,description TEXT,media_type TEXT,mime_type TEXT,source_url TEXT)");
        old.execSQL("INSERT INTO posts (blog_id, wp_author_id, wp_post_id, title, status) VALUES (-1, 7, -1, 'Storm', 'draft')");
        old.execSQL("INSERT INTO attachments (blog_id, wp_author_id, wp_post_id, post_row_id, wp_media_id, caption, mime_type) VALUES (-1, 7, -1, 1, -1, 'Roof', 'video/mp4')");
        old.execSQL("INSERT INTO users (blog_id, wp_author_id, full_name) VALUES (-1, 7, 'Ama')");
        // Version 100 makes the next open through MojoDatabase upgrade this file.
        old.setVersion(100);
        old.close();

        SQLiteDatabase db = MojoDatabase.getInstance(context).getWritableDatabase();
        assertEquals(freshSchema, schema(db));
        // The columns the upgrade added come back as 0 on the old row.
        assertEquals("Storm draft 0 0 0", row(db, "SELECT title, status, uploading, is_feed_post, retry_count FROM posts"));
        // the attachment's type, which the posts list reads, comes from what it holds
        assertEquals("1 Roof -1 0 video", row(db, "SELECT post_row_id, caption, origin_id, upload_state, origin_type FROM attachments"));
        // The user row survives the upgrade unchanged.
        assertEquals("7 Ama", row(db, "SELECT wp_author_id, full_name FROM users"));
    }

    /** The legacy media file stays on the device when its rows can't be copied into the media table. */
    @Test
    public void legacyMediaFileIsKeptWhenItsRowsCannotBeCopied() {
        Context context = RuntimeEnvironment.getApplication();
        // version 204: the tables of today but the media table
        SQLiteDatabase old = MojoDatabase.getInstance(context).getWritableDatabase();
        // Dropping media and setting version 204 gives the layout this test upgrades from.
        old.execSQL("DROP TABLE media");
        old.setVersion(204);
        old.close();
        // a legacy media table of an older layout, without the orig_id and exported columns
        SQLiteDatabase legacy = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(MojoLegacyDatabase.DATABASE_NAME), null);
        legacy.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT,type TEXT NOT NULL,uri TEXT NOT NULL,caption TEXT,thumbnail TEXT,date INTEGER,size INTEGER)");
        legacy.execSQL("INSERT INTO media (type, uri, caption) VALUES ('image', '/sdcard/roof.jpg', 'Roof')");
        // Set to the legacy database's own current version.
        legacy.setVersion(MojoLegacyDatabase.DATABASE_VERSION);
        legacy.close();

        // Opening runs the upgrade from 204, which tries to copy the legacy media rows; the absent
        // orig_id and exported columns make that copy fail.
        MojoDatabase.getInstance(context).getWritableDatabase().close();
        assertTrue(context.getDatabasePath(MojoLegacyDatabase.DATABASE_NAME).exists());
    }

    /** Every table with its columns (name, type, not null, default), by table name. */
    private static String schema(SQLiteDatabase db) {
        // A TreeMap sorts the tables by name, so the string doesn't depend on the order in which
        // sqlite_master lists them.
        TreeMap<String, String> tables = new TreeMap<>();
        // The list includes sqlite_sequence, which tables with AUTOINCREMENT create.
        Cursor names = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (names.moveToNext()) {
            StringBuilder columns = new StringBuilder();
            Cursor info = db.rawQuery("PRAGMA table_info(" + names.getString(0) + ")", null);
            while (info.moveToNext()) {
                // table_info columns 1 to 4 are name, type, notnull and dflt_value; cid and pk are
                // left out.
                columns.append(info.getString(1)).append(' ').append(info.getString(2)).append(' ')
                        .append(info.getInt(3)).append(' ').append(info.getString(4)).append(',');
            }
            info.close();
            tables.put(names.getString(0), columns.toString());
        }
        names.close();
        // Gives a string such as {posts=_id INTEGER 0 null,..., users=...}.
        return tables.toString();
    }

    private static String row(SQLiteDatabase db, String query) {
        Cursor c = db.rawQuery(query, null);
        // Assumes at least one row; with none, getString throws.
        c.moveToFirst();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            // Joins the first row's columns with single spaces; a NULL column appears as "null".
            values.append(i > 0 ? " " : "").append(c.getString(i));
        }
        c.close();
        return values.toString();
    }
}
