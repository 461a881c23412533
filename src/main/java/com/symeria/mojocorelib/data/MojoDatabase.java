/*
 * Defines the app's SQLite schema on top of WordPressDatabase at schema version 205. On a fresh
 * install, onCreate builds every table at once, so none of the upgrade steps run. On an existing
 * install, onUpgrade starts at the stored version and runs each later step in turn. The last step
 * copies media rows out of the separate legacy database and then deletes that file.
 */
package com.symeria.mojocorelib.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.mojocorelib.data.MojoMediaContract.EncodingConfig;
import com.symeria.mojocorelib.data.MojoMediaContract.MojoMedia;
import com.symeria.wp_api_v2_client_android.data.WordPressDatabase;

public class MojoDatabase extends WordPressDatabase {

    /**
     * Kept so the final upgrade step can open the legacy database and delete its file.
     */
    private Context context;

    /**
     * Each call builds a new helper instance rather than returning a shared one.
     */
    public static MojoDatabase getInstance(Context context) {
        return new MojoDatabase(context);
    }

    private MojoDatabase(Context context) {

        // 205 must match the version reached by the last upgrade step, which is 204 to 205.
        super(context, 205);

        this.context = context;
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // These statements give a fresh install the full version 205 schema, including the media
        // and encoding_configs tables that the upgrade path adds separately.
        db.execSQL("CREATE TABLE blogs (_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT NOT NULL,url TEXT NOT NULL,user TEXT NOT NULL,pass TEXT NOT NULL)");
        db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER,username TEXT,password TEXT,full_name TEXT,first_name TEXT,last_name TEXT,email TEXT,url TEXT,description TEXT,link TEXT,nickname TEXT,slug TEXT,registered_date TEXT,roles TEXT,avatar_url TEXT)");
        db.execSQL("CREATE TABLE posts (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER REFERENCES users(wp_author_id),wp_post_id INTEGER,date TEXT,date_gmt TEXT,guid TEXT,modified TEXT,modified_gmt TEXT,password TEXT,slug TEXT,status TEXT,type TEXT,link TEXT,title TEXT,content TEXT,excerpt TEXT,featured_media INTEGER,comment_status INTEGER,ping_status INTEGER,sticky INTEGER,format TEXT,categories TEXT,tags TEXT,updated INTEGER,updated_time INTEGER,uploading INTEGER DEFAULT 0,is_feed_post INTEGER DEFAULT 0,downloaded INTEGER DEFAULT 0,downloaded_body INTEGER DEFAULT 0,retry_count INTEGER DEFAULT 0,last_retry_time INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE taxonomies (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_taxonomy_id INTEGER,wp_parent_id INTEGER DEFAULT -1,type TEXT NOT NULL,name TEXT NOT NULL,slug TEXT,description TEXT,count INTEGER,link TEXT)");
        db.execSQL("CREATE TABLE metas (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_post_id INTEGER REFERENCES posts(wp_post_id),post_row_id INTEGER REFERENCES posts(_id),wp_meta_id INTEGER DEFAULT -1,meta_key TEXT NOT NULL,meta_value TEXT NOT NULL)");
        db.execSQL("CREATE TABLE attachments(_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER REFERENCES users(wp_author_id),wp_post_id INTEGER REFERENCES posts(wp_post_id),post_row_id INTEGER REFERENCES posts(_id),wp_media_id INTEGER,date TEXT,date_gmt TEXT,guid TEXT,modified TEXT,modified_gmt TEXT,slug TEXT,type TEXT,link TEXT,title TEXT,comment_status INTEGER,ping_status INTEGER,alt_text TEXT,caption TEXT,description TEXT,media_type TEXT,mime_type TEXT,source_url TEXT,origin_id INTEGER DEFAULT -1,origin_uri TEXT,origin_type TEXT,upload_state INTEGER DEFAULT 0,media_index INTEGER)");
        db.execSQL("CREATE TABLE comments (_id INTEGER PRIMARY KEY AUTOINCREMENT,blog_id INTEGER REFERENCES blogs(blog_id),wp_author_id INTEGER REFERENCES users(wp_author_id),wp_post_id INTEGER REFERENCES posts(wp_post_id),wp_parent_id INTEGER,wp_comment_id INTEGER,author_avatar_urls TEXT,author_email TEXT,author_ip TEXT,author_name TEXT,author_url TEXT,author_user_agent TEXT,content TEXT,date TEXT,date_gmt TEXT,karma INTEGER,link TEXT,status TEXT,type TEXT)");
        db.execSQL(MojoMedia.SCHEMA);
        db.execSQL(EncodingConfig.SCHEMA);
    }

    /** {@inheritDoc} */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Perform incremental upgrade
        switch (oldVersion) {
            // No case before 204 ends in break, so control falls through every later case. For
            // example, oldVersion 202 runs upgradeV202To203, then createEncodingConfigTable, then
            // migrateLegacyMedia. Any oldVersion not listed here, such as 107 or 205, runs
            // nothing.
            case 100:

                upgradeV100To101(db);

            case 101:

                upgradeV101To102(db);

            case 102:

                upgradeV102To103(db);

            case 103:

                upgradeV103To104(db);

            case 104:

                upgradeV104To105(db);

            case 105:

                upgradeV105To106(db);

            case 106:

                upgradeV106To200(db);

            case 200:

                upgradeV200To201(db);

            case 201:

                upgradeV201To202(db);

            case 202:

                upgradeV202To203(db);

            case 203:

                // This is the step from 203 to 204: it adds the encoding_configs table.
                createEncodingConfigTable(db);

            case 204:
                // This is the step from 204 to 205: it moves the media rows from the legacy
                // database.
                migrateLegacyMedia(db);
                break;
        }
    }

    private void createEncodingConfigTable(SQLiteDatabase db){
        db.execSQL(EncodingConfig.SCHEMA);
    }

    /**
     * Order matters here. The media table must exist before rows are copied into it, and the
     * legacy file is deleted only after migrateData has copied every row.
     */
    private void migrateLegacyMedia(SQLiteDatabase db){
        db.execSQL(MojoMedia.SCHEMA);
        // When migrateData returns false, the legacy file stays on disk and the media table keeps
        // any rows inserted before the failure.
        if (new MojoLegacyDatabase(context).migrateData(db)) {
            context.deleteDatabase(MojoLegacyDatabase.DATABASE_NAME);
        }
    }

}
