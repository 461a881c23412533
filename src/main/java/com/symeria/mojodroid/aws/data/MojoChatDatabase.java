/*
 * SQLite helper that owns the local chat cache file and creates its single messages table from the
 * repository's schema string.
 */
package com.symeria.mojodroid.aws.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MojoChatDatabase extends SQLiteOpenHelper {

    private static final String NAME = "mojo_chats.db";
    private static final int VERSION = 100;

    private static MojoChatDatabase instance = null;

    /**
     * Returns one shared helper per process, built with whatever context the first caller passes.
     */
    public static MojoChatDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MojoChatDatabase(context);
        }
        return instance;
    }

    public MojoChatDatabase(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist, so later changes to the schema
        // string do not alter an existing file.
        db.execSQL(MojoChatMessageRepository.SCHEMA);
    }

    /**
     * Leaves the existing table as it is when VERSION is raised.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
