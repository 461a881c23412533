/*
 * Loads the approved comments of one post from the local comments table, oldest first, and turns
 * each row into a PostCommentDto for display. Each comment gets an avatar bitmap, which is either
 * a PNG cached per author name under the external cache directory or a newly drawn coloured circle
 * with an initial that is then saved. The first inline img tag in a comment's content is cut out
 * of the text, and its URL goes into the DTO's imageUrl.
 */
package com.symeria.mojodroid.data.tasks.comment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.text.TextPaint;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojodroid.data.model.PostCommentDto;
import com.symeria.mojodroid.util.PaletteChooser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FetchPostCommentsTask extends MojoAsyncTask<List<PostCommentDto>> {

    private long postId;

    public FetchPostCommentsTask(Context context, long postId, BaseTaskCallback<List<PostCommentDto>> callback) {
        super(context, callback);
        this.postId = postId;
    }

    @Override
    protected List<PostCommentDto> exec() throws Exception {
        // Stays null only when the query returns no cursor; a post with no approved comments
        // yields an empty list.
        List<PostCommentDto> comments = null;

        String[] columns = {"_id", "wp_comment_id", "wp_author_id", "author_name", "content", "date"};
        // Binds the post id and the fixed status approved, so comments with any other status are
        // left out.
        String[] args = {postId + "", "approved"};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("comments",
                columns,
                "wp_post_id=? AND status=?",
                args, null, null,
                "date ASC");

        if (cursor != null) {
            comments = new ArrayList<>();
            while(cursor.moveToNext()) {
                PostCommentDto dto = new PostCommentDto();
                // These indexes follow the order of the columns array above, so changing that
                // array means changing these reads too.
                dto.rowId = cursor.getLong(0);
                dto.commentId = cursor.getLong(1);
                dto.authorId = cursor.getLong(2);
                dto.authorName = cursor.getString(3);
                dto.content = cursor.getString(4);
                dto.date = cursor.getString(5);
                dto.authorImage = getAuthorAvatar(dto.authorName);

                // check for image url and parse if available
                if (dto.content.contains("img src")) {
                    Pattern p = Pattern.compile("<img src=\"?(.+?)\"(.*)(\\/>|><\\/img>)");
                    Matcher m = p.matcher(dto.content);
                    if (m.find()) {
                        String tag = m.group();
                        String url = m.group(1);

                        // remove from raw text
                        dto.content = dto.content.replace(tag, "");

                        // set image url
                        dto.imageUrl = url;
                    }
                }

                comments.add(dto);
            }
            cursor.close();
        }

        return comments;
    }

    private Bitmap getAuthorAvatar(String authorName) {
        // check if we have a record in the file system
        // if not, create it

        String filename = authorName.toLowerCase().replaceAll(" ", "_")
                .replace('/', '_').replace('\\', '_') + ".png";
        File f = new File(context.getExternalCacheDir(), "avatars");
        File dp = new File(f, filename);

        Bitmap bitmap = null;
        // An existing file is decoded and reused, so an avatar is drawn once per file name and
        // keeps its first colour until the cache is cleared.
        boolean needToDraw = !dp.exists();
        if (needToDraw) {
            if (!f.exists()) {
                f.mkdirs();
            }

            // The initial is taken from the sanitised file name, so a name starting with a space
            // or a slash yields an underscore.
            String initial = filename.substring(0, 1).toUpperCase();
            bitmap = renderAvatar(dp, initial);
        } else {
            bitmap = BitmapFactory.decodeFile(dp.getPath());
        }

        return bitmap;
    }

    /**
     * Draws a 512 by 512 ARGB bitmap holding a filled circle in a colour from PaletteChooser, with
     * the given text centred in white. The image is written as a PNG to the file and returned even
     * if the write fails.
     */
    private Bitmap renderAvatar(File fileToCreate, String stringToRender) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(context.getResources().getColor(PaletteChooser.getColorInt()));

        TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        tp.setColor(Color.WHITE);
        tp.setStrokeWidth(12);
        tp.setTextAlign(Paint.Align.CENTER);
        tp.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // Define an arbitrary size
        RectF r = new RectF();
        r.left = 0;
        r.top = 0;
        r.right = 512;
        r.bottom = 512;

        // Create an empty bitmap
        Bitmap dpImage = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(dpImage);
        tp.setTextSize(365.7142857142857f);
        c.drawOval(r, p);
        // Subtracting the mean of descent and ascent from the centre puts the text's vertical
        // middle at 256; because ascent is negative, this moves the baseline below 256.
        c.drawText(stringToRender, 256, (int) (256 - ((tp.descent() + tp.ascent()) / 2)), tp);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fileToCreate);
            // PNG is lossless, so the quality value 50 does not change the output.
            dpImage.compress(Bitmap.CompressFormat.PNG, 50, out);
        } catch (Exception e) {
            // Write errors are only logged, and the caller still receives the in-memory bitmap.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return dpImage;
    }
}
