package com.symeria.mojocorelib.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.model.MojoMediaDto;

/**
 * The original database that was designed to store a list of media items
 * */
@Deprecated
public class MojoLegacyDatabase extends SQLiteOpenHelper {

  public static final int DATABASE_VERSION = 2;
  /**
   * These must match the existing file on the device. With the same version, opening it runs
   * neither onCreate nor onUpgrade.
   */
  public static final String DATABASE_NAME = "mojo_media";

  public MojoLegacyDatabase(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {

  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

  }

  /**
   * Copies every row of the legacy media table into newMediaDb. Any exception, such as a missing
   * table, is logged and stops the copy, rows already inserted stay, and false is returned.
   */
  public boolean migrateData(SQLiteDatabase newMediaDb) {
    try {
      SQLiteDatabase oldMediaDb = getReadableDatabase();
      Cursor cursor = oldMediaDb.query(MojoMediaContract.MojoMedia.TABLE_NAME, null, null, null, null, null, null);
      if (cursor != null) {
        while (cursor.moveToNext()) {
          MojoMediaDto mediaDto = MojoMediaContract.MojoMedia.mapFromCursor(cursor);
          newMediaDb.insert(MojoMediaContract.MojoMedia.TABLE_NAME, null, MojoMediaContract.MojoMedia.makeContentValues(mediaDto));
        }
        cursor.close();
      }
    } catch (Exception exception) {
      LogUtils.w("Error while trying to migrate old media data", exception);
      return false;
    }
    return true;
  }
}
