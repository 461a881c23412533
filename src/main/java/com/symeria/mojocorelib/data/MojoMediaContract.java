/*
 * Holds the table names, column names, CREATE statements and column positions for the media and
 * encoding_configs tables. It also converts between their rows and the media and video output
 * DTOs. The mappers read columns by fixed index, so a cursor must list its columns in SCHEMA
 * order, as a query with a null projection does. The makeContentValues methods leave out _id, so
 * each insert gets a new autoincrement id.
 */
package com.symeria.mojocorelib.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.videos.VideoOutputDto;

public class MojoMediaContract {

  public interface EncodingConfigColumns {
    String MEDIA_ROW_ID = "media_row_id";
    String OUTPUT_ENC = "output_encoding";
    String START_TIME = "start_time";
    String END_TIME = "end_time";
  }

  public static class MojoMedia implements BaseColumns {
    public static final String TABLE_NAME = "media";

    /**
     * These indexes follow the column order in SCHEMA, with _id at index 0; reordering the columns
     * there breaks mapFromCursor.
     */
    public static final int IDX_TYPE = 1;
    public static final int IDX_URI = 2;
    public static final int IDX_CAPTION = 3;
    public static final int IDX_THUMBNAIL = 4;
    public static final int IDX_DATE = 5;

    public static final int IDX_SIZE = 6;
    public static final int IDX_ORIG_ID = 7;
    public static final int IDX_EXPORTED = 8;
    public static final int IDX_ENCODED = 9;

    public static final String SCHEMA =

      "CREATE TABLE " + TABLE_NAME + " (" +
          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
          "type TEXT NOT NULL," +
          "uri TEXT NOT NULL," +
          "caption TEXT," +
          "thumbnail TEXT," +
          "date INTEGER," +
          "size INTEGER," +
          "orig_id INTEGER DEFAULT -1," +
          "exported INTEGER DEFAULT 0," +
          "encoded INTEGER DEFAULT -1" +
          ")";

    public static ContentValues makeContentValues(MojoMediaDto item) {
      ContentValues v = new ContentValues();
      v.put("type", item.type);
      v.put("uri", item.uri);
      v.put("caption", item.caption);
      v.put("thumbnail", item.thumbnail);
      v.put("date", item.date);
      v.put("size", item.size);
      v.put("orig_id", item.origId);
      v.put("exported", item.exported);
      // Encoded stores the height of the encoding type, e.g. a height of 720 stores 720. With no
      // encoding type the key is left out, so an insert gets the column default of -1.
      if (item.encodingType != null) {
        v.put("encoded", item.encodingType.height);
      }
      return v;

    }

    /**
     * The id is read from index 0 (_id). Exported becomes true only when the stored value is
     * exactly 1, so the default of 0 maps to false.
     */
    public static MojoMediaDto mapFromCursor(Cursor c) {
      MojoMediaDto item = new MojoMediaDto();
      item.id = c.getLong(0);
      item.type = c.getString(IDX_TYPE);
      item.uri = c.getString(IDX_URI);
      item.caption = c.getString(IDX_CAPTION);
      item.size = c.getLong(IDX_SIZE);
      item.thumbnail = c.getString(IDX_THUMBNAIL);
      item.date = c.getLong(IDX_DATE);
      item.origId = c.getLong(IDX_ORIG_ID);
      item.exported = c.getShort(IDX_EXPORTED) == 1;
      return item;
    }

  }

  public static class EncodingConfig implements BaseColumns, EncodingConfigColumns {
    public static final int IDX_MEDIA_ROW_ID = 1;
    public static final int IDX_OUTPUT_ENC = 2;
    public static final int IDX_START_TIME = 3;
    public static final int IDX_END_TIME = 4;
    public static final String TABLE_NAME = "encoding_configs";

    /**
     * Start_time and end_time default to -1 when an insert leaves them out.
     */
    public static final String SCHEMA =

        "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "media_row_id INTEGER," +
            "output_encoding INTEGER," +
            "start_time INTEGER DEFAULT -1," +
            "end_time INTEGER DEFAULT -1" +
            ")";

    /**
     * All four columns are always put, so the -1 time defaults only apply to rows inserted by
     * other means.
     */
    public static ContentValues makeContentValues(VideoOutputDto item) {
      ContentValues v = new ContentValues();
      v.put(MEDIA_ROW_ID, item.mediaId);
      v.put(OUTPUT_ENC, item.encoding);
      v.put(START_TIME, item.startTime);
      v.put(END_TIME, item.endTime);
      return v;
    }

    /**
     * The row's own _id is not read into the DTO, and times are read as int values by fixed
     * position.
     */
    public static VideoOutputDto mapFromCursor(Cursor c) {
      VideoOutputDto item = new VideoOutputDto();
      item.mediaId = c.getLong(IDX_MEDIA_ROW_ID);
      item.encoding = c.getInt(IDX_OUTPUT_ENC);
      item.startTime = c.getInt(IDX_START_TIME);
      item.endTime = c.getInt(IDX_END_TIME);

      return item;
    }
  }
}
