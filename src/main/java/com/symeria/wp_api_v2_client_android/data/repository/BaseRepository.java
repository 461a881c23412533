/*
 * Static helpers the table mappers inherit: null-aware puts into ContentValues, reading the _id
 * column, and an existence check built from a set of column values.
 */
package com.symeria.wp_api_v2_client_android.data.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * Helpers shared by the table mappers.
 */
public class BaseRepository {

    /**
     * Puts the value unless it is null, so an unset field leaves a stored value alone.
     */
    public static void addValue(ContentValues values, String key, String value) {
        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * Unlike the String form, the value is always put, so 0 and -1 are stored as they are.
     */
    public static void addValue(ContentValues values, String key, long value) {
        values.put(key, value);
    }

    public static long getRowId(Cursor c) {
        return c.getLong(c.getColumnIndexOrThrow("_id"));
    }

    /**
     * True when a row of the table holds every key = value of where.
     */
    public static boolean containsData(SQLiteDatabase db, String table, ContentValues where) {
        // Selection and args are filled in the same pass over keySet, so they stay aligned
        // whatever order that set gives. Example: {blog_id=3, wp_post_id=7} gives "blog_id=? AND
        // wp_post_id=?" with args "3" and "7". Keys go into the SQL text as column names, and
        // values are bound as strings.
        StringBuilder selection = new StringBuilder();
        String[] args = new String[where.size()];
        int i = 0;
        for (String key : where.keySet()) {
            selection.append(i > 0 ? " AND " : "").append(key).append("=?");
            args[i++] = String.valueOf(where.get(key));
        }
        // An empty where gives an empty selection, which queryNumEntries treats as no filter, so
        // any row at all makes the result true.
        return DatabaseUtils.queryNumEntries(db, table, selection.toString(), args) > 0;
    }
}
