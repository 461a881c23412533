/*
 * Maps chat messages between MojoChat objects and rows of the local messages table. Writes go
 * through mapToContentValues, and reads go through mapFromCursor, which relies on the column
 * positions from the contract. insert treats site, date and author id together as a message's
 * identity, so fetching the same remote message again does not create a second row.
 */
package com.symeria.mojodroid.aws.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.mojodroid.aws.dynamodb.model.MojoChat;
import com.symeria.wp_api_v2_client_android.data.repository.BaseRepository;

public class MojoChatMessageRepository extends BaseRepository implements MojoChatContract.MessageColumns {


    public static final String TABLE_NAME = "messages";

    /**
     * Column order here must match the IDX_ constants in the contract, because mapFromCursor reads
     * by position, not by name.
     */
    public static final String SCHEMA =
            "CREATE TABLE " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MOJO_SITE + " TEXT NOT NULL," +
                    DATE + " INTEGER," +
                    AUTHOR_ID + " INTEGER," +
                    AUTHOR_NAME + " TEXT," +
                    MESSAGE + " TEXT" +
                    ")";

    /**
     * Builds the match criteria for duplicate detection: a row counts as already stored when site,
     * date and author id all match, so the author name and the text are ignored.
     */
    public static ContentValues getContainsMap(String mojoSite, long date, long authorId) {
        ContentValues map = new ContentValues();
        map.put(MOJO_SITE, mojoSite);
        map.put(DATE, date);
        map.put(AUTHOR_ID, authorId);
        return map;
    }


    public static ContentValues mapToContentValues(MojoChat chat) {
        ContentValues cvalues = new ContentValues();
        addValue(cvalues, MOJO_SITE, chat.getMojoSite());
        addValue(cvalues, DATE, chat.getDate());
        addValue(cvalues, AUTHOR_ID, chat.getAuthorId());
        addValue(cvalues, AUTHOR_NAME, chat.getAuthorName());
        addValue(cvalues, MESSAGE, chat.getMessage());
        return cvalues;
    }

    /**
     * Expects a cursor positioned on a row that selects all columns, for example a query with a
     * null projection; a narrower projection shifts the positions and reads the wrong columns.
     */
    public static MojoChat mapFromCursor(Cursor c) {
        MojoChat chat = new MojoChat();
        chat.rowId = getRowId(c);
        chat.setMojoSite(c.getString(IDX_MOJOSITE));
        chat.setDate(c.getLong(IDX_DATE));
        chat.setAuthorId(c.getLong(IDX_AUTHOR_ID));
        chat.setAuthorName(c.getString(IDX_AUTHOR_NAME));
        chat.setMessage(c.getString(IDX_MESSAGE));
        return chat;
    }


    /**
     * Static synchronized, so it locks the class and two callers cannot both pass the existence
     * check and insert the same message twice; the row is written only when containsData finds no
     * match for the identity map.
     */
    public synchronized static void insert(SQLiteDatabase database, MojoChat chat) {
        ContentValues cvalues = MojoChatMessageRepository.mapToContentValues(chat);
        ContentValues containsMap = getContainsMap(chat.getMojoSite(), chat.getDate(), chat.getAuthorId());
        boolean containsData = containsData(database, TABLE_NAME, containsMap);
        if (!containsData) {
            database.insert(TABLE_NAME, null, cvalues);
        }
    }




}
