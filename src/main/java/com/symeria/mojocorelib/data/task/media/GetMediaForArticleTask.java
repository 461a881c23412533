/*
 * Loads the media attached to one local post as MojoMediaDto objects, limited to attachments whose
 * origin_type is image, video, video_enc or audio. Each row is read by column position. For
 * encoded videos, a second query reads the stored encoding value so the item carries its
 * EncodingType. The returned list is empty, not null, when nothing matches.
 */
package com.symeria.mojocorelib.data.task.media;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.videos.compression.EncodingType;

import java.util.ArrayList;
import java.util.List;

public class GetMediaForArticleTask extends MojoAsyncTask<List<MojoMediaDto>> {


    private long postRowId;

    public GetMediaForArticleTask(Context context, long postRowId, BaseTaskCallback<List<MojoMediaDto>> callback) {
        super(context, callback);
        this.postRowId = postRowId;
    }

    @Override
    protected List<MojoMediaDto> exec() throws Exception {

        String where = "post_row_id=? AND (origin_type=? OR origin_type=? OR origin_type=? OR origin_type=?)";
        String[] args = new String[]{
                "" + postRowId,
                "image", "video", "video_enc", "audio"
        };
        SQLiteDatabase db = getReadableDatabase();

        // A null projection returns every column, so the positional reads below depend on the
        // column order of the attachments table. A schema change that shifts columns changes which
        // values land in the dto.
        Cursor c = db.query("attachments", null, where, args, null, null, null);
        List<MojoMediaDto> list = new ArrayList<>();
        if (c != null) {

            while (c.moveToNext()) {
                MojoMediaDto dto = new MojoMediaDto();
                dto.id = c.getLong(0);
                dto.origId = c.getLong(23);
                dto.type = c.getString(25);
                dto.uri = c.getString(24);
                dto.caption = c.getString(18);

                // if the video has been encoded, try and get the encoding type from the database
                if (dto.type.equals("video_enc")) {
                    // Joins media to attachments through origin_id to read the media row's encoded
                    // value for this origId. If no row comes back, encodingType is left as the new
                    // dto had it.
                    Cursor cc = getReadableDatabase().rawQuery("SELECT encoded FROM media, attachments WHERE media._id=? AND attachments.origin_id=media._id", new String[]{"" + dto.origId});
                    if (cc != null) {
                        if (cc.moveToFirst()) {
                            dto.encodingType = EncodingType.fromSize(cc.getInt(0));
                        }
                        cc.close();
                    }

                }

                list.add(dto);
            }
            c.close();
        }


        return list;
    }
}
