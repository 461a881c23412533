/*
 * Produces an avatar bitmap for a WordPress author from the local users table. It reads the
 * author's avatar URL and full name, then either decodes a cached PNG or draws a coloured circle
 * with the name's first letter. A drawn image is saved under the external cache's avatars folder,
 * and that file path is written back into the row as avatar_url. Later runs then find a non-http
 * path and an existing file, so they decode the file instead of drawing again.
 */
package com.symeria.mojodroid.data.tasks;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojodroid.util.PaletteChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UserAvatarTask extends MojoAsyncTask<Bitmap> {

    private long wpAuthorId;

    public UserAvatarTask(Context context, long wpAuthorId, BaseTaskCallback<Bitmap> callback) {
        super(context, callback);
        this.wpAuthorId = wpAuthorId;
    }

    @Override
    protected Bitmap exec() throws Exception {
        String avatarUrl = null;
        String fullName = null;
        // Only the first matching row is read, so any duplicate wp_author_id rows are ignored.
        Cursor cursor = getReadableDatabase().query("users", new String[]{"avatar_url", "full_name"}, "wp_author_id=?", new String[]{"" + wpAuthorId}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                avatarUrl = cursor.getString(0);
                fullName = cursor.getString(1);

            }
            cursor.close();
        }
        // Without a users row or a name there is no initial to draw.
        if (fullName == null) {
            return null;
        }

        // Render
        String avatarFileName = fullName.toLowerCase().replaceAll(" ", "_") + ".png";
        File localAvatar = new File(new File(context.getExternalCacheDir(), "avatars"), avatarFileName);

        // The file is decoded only when avatar_url is non-empty, does not start with http, and the
        // file exists; an empty URL, a remote URL or a deleted file each lead to a fresh drawing.
        boolean render = !(!TextUtils.isEmpty(avatarUrl) && !avatarUrl.startsWith("http") && (localAvatar.exists()));

        Bitmap avatarBmp;
        if (render) {
            avatarBmp = renderAndSaveAvatar(localAvatar, avatarFileName.substring(0, 1));
            ContentValues cv = new ContentValues();
            cv.put("avatar_url", localAvatar.getPath());
            getWritableDatabase().update("users", cv, "wp_author_id=?", new String[]{"" + wpAuthorId});
        } else {
            avatarBmp = BitmapFactory.decodeFile(localAvatar.getPath());
        }

        return avatarBmp;
    }

    private Bitmap renderAndSaveAvatar(File localAvatar, String initial) {
        final int size = 512;

        // Paints
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(context.getResources().getColor(PaletteChooser.getColorInt()));

        TextPaint t = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        t.setColor(Color.WHITE);
        t.setStrokeWidth(12);
        t.setTextAlign(Paint.Align.CENTER);
        t.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        RectF rectF = new RectF();
        rectF.left = 0.0f;
        rectF.top = 0.0f;
        rectF.right = size;
        rectF.bottom = size;

        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas bmpCanvas = new Canvas(bmp);

        // The text size works out to 256 × 100/70, about 365.7 px, on the 512 px canvas.
        float textSize = 256f *
                (100f / 70f);
        t.setTextSize(textSize);

        bmpCanvas.drawOval(rectF, p);
        // Ascent is negative, so subtracting the mean of descent and ascent puts the glyph's
        // vertical centre at y 256.
        bmpCanvas.drawText(initial, size / 2, (int) (size / 2 - ((t.descent() + t.ascent()) / 2)), t);

        // Save
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(localAvatar);
            // PNG is lossless, so the quality value of 50 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 50, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bmp;
    }
}
