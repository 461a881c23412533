/*
 * Downloads one page of the post feed through the Retrofit admin client and stores each post in
 * the local SQLite database, together with its author, media-count metas, featured image and
 * comments. It then reads back the newest published posts to build the result. When refresh is
 * set, exec first deletes all feed-flagged posts and their child rows, then starts again from page
 * one. Posts already stored without the feed flag keep their post row, metas and attachment, and
 * feed posts are rewritten only when their modified date changes. Each returned item is filled
 * from the database with its approved comment count, author name, avatar bitmap, featured media
 * URL and media counts. Avatars are letter bitmaps drawn by createAvatarBitmap and cached as PNG
 * files under the external cache directory.
 */
package com.symeria.mojodroid.data.tasks.stream;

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
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojodroid.util.PaletteChooser;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.model.dto.PostFeedResponseDto;
import com.symeria.wp_api_v2_client_android.model.dto.PostStreamItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Headers;
import retrofit2.Call;
import retrofit2.Response;

/**
 * AsyncTask to download list of latest blog posts
 * 
 * @see PostStreamItem
 * @see PostFeedResponseDto
 */
public class PostFeedDownloadTask extends MojoAsyncTask<PostFeedResponseDto> {

    /** target page */
    private int page = 0;
    /** flag if posts should replace existing ones */
    private boolean refresh;

    /**
     * A page of 0 is treated as page 1 by exec, and refresh makes exec wipe feed rows before
     * downloading.
     */
    public PostFeedDownloadTask(Context appContext, int page, boolean refresh, BaseTaskCallback<PostFeedResponseDto> callback) {
        super(appContext, callback);
        this.page = page;
        this.refresh = refresh;
    }

    @Override
    protected PostFeedResponseDto exec() throws Exception {
        // delete current "feed posts" if flagged for replacement
        if (refresh) {
            // Child tables are cleared before posts because deleteFeedRows finds their rows by
            // joining on posts with is_feed_post=1; once those posts are gone, the join matches
            // nothing.
            deleteFeedRows("metas");
            deleteFeedRows("attachments");
            deleteFeedRows("comments");
            String[] args = new String[] { "1" };
            getWritableDatabase().delete("posts", "is_feed_post=?", args);
            // Resetting page to 0 makes the next check turn it into 1, so a refresh always reloads
            // from the first page.
            page = 0;
        }

        PostFeedResponseDto responseDto = new PostFeedResponseDto();

        // current page
        if (page == 0) {
            page = 1;
        }

        // send request and wait for response
        Call<List<PostStreamItem>> call = getAdminClientRetrofit().getPostFeedForPage(page);
        // Call.execute blocks until the HTTP response arrives, so the download and the database
        // writes below run in sequence on the calling thread.
        Response<List<PostStreamItem>> response = call.execute();

        // handle response
        if (response.isSuccessful()) {
            String[] columns, args;
            Cursor c;
            boolean isFeedPost, alreadyExists;
            String lastModifiedDate;

            // parse response and insert into database
            for (PostStreamItem postStreamItem : response.body()) {
                // The same values serve both a fresh insert and the update of an existing feed
                // post; the update adds a downloaded column.
                ContentValues values = new ContentValues();
                values.put("blog_id", blogId);
                values.put("wp_post_id", postStreamItem.id);
                values.put("wp_author_id", postStreamItem.author);
                values.put("title", postStreamItem.title);
                values.put("date", postStreamItem.date);
                values.put("modified", postStreamItem.modified);
                values.put("featured_media", postStreamItem.featured_media);
                values.put("status", postStreamItem.status);
                values.put("is_feed_post", 1);

                // args holds the post's wp_post_id as a string and is reused by the later post and
                // comment queries for this item.
                columns = new String[] { "modified", "is_feed_post" };
                args = new String[] { postStreamItem.id + "" };

                // check if post already exists in database and if it was previously modified or not
                c = getReadableDatabase().query("posts", columns, "wp_post_id=?", args, null, null, null);
                isFeedPost = false;
                alreadyExists = false;
                lastModifiedDate = null;

                // posts already stored but not flagged as feed posts are left as-is
                if (c != null) {
                    if (c.moveToFirst()) {
                        // Column 1 is is_feed_post, as ordered in columns.
                        if (c.getShort(1) == 1) {
                            isFeedPost = true;
                        } else {
                            alreadyExists = true;
                        }
                        // Column 0 is the stored modified date, compared later to decide whether
                        // an update is needed.
                        lastModifiedDate = c.getString(0);
                    }
                    c.close();
                }

                // rowId is resolved only on fresh insert; for an existing feed post it stays -1
                // when passed to insertAttachment.
                long rowId = -1;

                // insert post into database and related info
                if (!alreadyExists) {
                    // insert post or update if already exists
                    if (!isFeedPost) {
                        // The insert's return value is not used; the new _id is read back by
                        // wp_post_id just below.
                        getWritableDatabase().insert("posts", null, values);

                        columns = new String[] { "_id" };
                        c = getReadableDatabase().query("posts", columns, "wp_post_id=?", args, null, null, null);
                        if (c != null) {
                            // If the lookup finds no row, rowId stays -1 and the metas are stored
                            // with that value.
                            rowId = c.moveToFirst() ? c.getLong(0) : -1;
                            c.close();
                        }

                        // insert author info
                        User author = new User();
                        author.withId(postStreamItem.author).withName(postStreamItem.author_name);
                        // The author row holds only id and name here; avatar_url is filled in
                        // later by loadAuthorAvatar.
                        DatabaseUtil.insertUser(getWritableDatabase(), blogId, author);

                        // insert image metadata
                        if (parseCount(postStreamItem.image_count) > 0) {
                            // A meta is stored only for a positive count: "3" parses to 3 and is
                            // stored, while null or a non-numeric value gives -1 from parseCount
                            // and is skipped.
                            Meta imagesMeta = new Meta();
                            imagesMeta.withKey("az_images").withValue(postStreamItem.image_count);
                            insertMeta(blogId, postStreamItem.id, rowId, imagesMeta);
                        }

                        // insert video metadata
                        if (parseCount(postStreamItem.video_count) > 0) {
                            Meta videosMeta = new Meta();
                            videosMeta.withKey("az_videos").withValue(postStreamItem.video_count);
                            insertMeta(blogId, postStreamItem.id, rowId, videosMeta);
                        }

                        // insert audio metadata
                        if (parseCount(postStreamItem.audio_count) > 0) {
                            Meta audioMeta = new Meta();
                            audioMeta.withKey("az_audio").withValue(postStreamItem.audio_count);
                            insertMeta(blogId, postStreamItem.id, rowId, audioMeta);
                        }

                        // insert location metadata
                        if (parseCount(postStreamItem.location_count) > 0) {
                            Meta locationMeta = new Meta();
                            // The stored value is fixed; on read-back any non-empty az_address
                            // value maps to a location_count of "1".
                            locationMeta.withKey("az_address").withValue("PLACEHOLDER");
                            insertMeta(blogId, postStreamItem.id, rowId, locationMeta);
                        }
                    }

                    // update if last modified date has changed
                    else {
                        // TextUtils.equals treats two nulls as equal, so a null stored date
                        // differs only from a non-null incoming one.
                        if (!TextUtils.equals(lastModifiedDate, postStreamItem.modified)) {
                            // Resetting downloaded to 0 marks the changed post for fresh content.
                            values.put("downloaded", 0);
                            getWritableDatabase().update("posts", values, "wp_post_id=?", args);
                        }
                    }

                    // insert featured media url into database if any
                    if (postStreamItem.featured_media != 0) {
                        Media attachment = new Media();
                        // The mime type is derived from media_url by MimeUtil and stored with the
                        // same URL as the source.
                        attachment.withPostId(postStreamItem.id).withId(postStreamItem.featured_media).withMimeType(MimeUtil.getImageMimeType(postStreamItem.media_url)).withSourceUrl(postStreamItem.media_url);
                        attachment.origType = "image";
                        DatabaseUtil.insertAttachment(getWritableDatabase(), blogId, postStreamItem.author, postStreamItem.id, rowId, attachment, -1);
                    }
                }

                // insert comment(s) if any
                if (postStreamItem.comments != null) {
                    // insert db
                    for (Comment featuredComment : postStreamItem.comments) {
                        // Comments in the feed response are bound to this post's wp_post_id before
                        // insertion.
                        featuredComment.setPost(postStreamItem.id);
                        DatabaseUtil.insertComment(getWritableDatabase(), blogId, featuredComment);
                    }

                    // remove entries previously removed from back-end
                    columns = new String[] { "wp_comment_id" };
                    // Stored comments for this post are compared with the freshly received list so
                    // that those no longer returned by the server are deleted.
                    c = getReadableDatabase().query("comments", columns, "wp_post_id=?", args, null, null, null);
                    if (c != null) {
                        while (c.moveToNext()) {
                            long commentId = c.getLong(0);

                            Comment comment = new Comment();
                            comment.setId(commentId);

                            // The probe Comment carries only the id, so matching depends on how
                            // Comment.equals compares comments.
                            if (!postStreamItem.comments.contains(comment)) {
                                args = new String[] { commentId + "" };
                                getWritableDatabase().delete("comments", "wp_comment_id=?", args);
                            }
                        }
                        c.close();
                    }
                }
            }

            // currentPage reports the page actually requested, which is 1 when 0 was passed in.
            responseDto.currentPage = page;

            // get max pages from headers
            try {
                Headers headers = response.headers();
                // X-WP-TotalPages is the WordPress REST total-pages header; if it is absent or
                // empty, maxPages keeps its default.
                String totalPages = headers.get("X-WP-TotalPages");
                if (!TextUtils.isEmpty(totalPages)) {
                    // A malformed header value raises NumberFormatException, which is logged below
                    // instead of failing the task.
                    responseDto.maxPages = Integer.parseInt(totalPages);
                }
            } catch (Exception e) {
                LogUtils.w("Unable to parse totalPages", e);
            }
        }

        // refresh list with updated data
        String[] columns = new String[] { "_id", "wp_post_id", "wp_author_id", "title", "date", "modified", "featured_media", "downloaded", "is_feed_post" };
        // Only posts with status publish or upload_with_error are listed, matching the selection
        // in PostViewItemsTask.
        String[] args = new String[] { "publish", "upload_with_error" };
        String selection = "status=? OR status=?";

        Cursor c;

        // setup page results
        int perPage = 10;
        // The limit grows with the page number, so the result holds every item up to the current
        // page: page 3 gives limit 30, the newest 30 rows.
        int maxResults = perPage * page;
        String limit = maxResults + "";

        // query database and build result(s)
        c = getReadableDatabase().query("posts", columns, selection, args, null, null, "date DESC", limit);
        // The list stays null only if the query returns no cursor; an empty cursor gives an empty
        // list.
        List<PostStreamItem> streamItemList = null;
        if (c != null) {
            streamItemList = new ArrayList<>();
            while (c.moveToNext()) {
                PostStreamItem psi = new PostStreamItem();
                // Column indexes follow the columns array: _id, wp_post_id, wp_author_id, title,
                // date, modified and featured_media.
                psi.rowId = c.getLong(0);
                psi.id = c.getInt(1);
                psi.author = c.getInt(2);
                psi.title = c.getString(3);
                psi.date = c.getString(4);
                psi.modified = c.getString(5);
                psi.featured_media = c.getInt(6);

                // Column 8 is is_feed_post, which decides below whether metas are matched by post
                // id or by row id.
                boolean isFeedPost = c.getShort(8) == 1;

                // insert comment counts
                args = new String[] { psi.id + "", "approved" };
                // Only comments with status approved are counted; with none, the count is read as
                // 0 from COUNT(*).
                Cursor jc = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM comments WHERE wp_post_id=? AND status=?", args);
                if (jc != null) {
                    if (jc.moveToFirst()) {
                        psi.commentCount = jc.getInt(0);
                    }
                    jc.close();
                }

                // extract author info
                columns = new String[] { "full_name", "avatar_url" };
                // The selection is built from the listed column names, and args must supply values
                // in the same order.
                selection = DatabaseUtil.getSelection("blog_id", "wp_author_id");
                args = new String[] { blogId + "", psi.author + "" };
                Cursor uc = getReadableDatabase().query("users", columns, selection, args, null, null, null);
                if (uc != null) {
                    if (uc.moveToFirst()) {
                        psi.author_name = uc.getString(0);

                        // load avatar
                        try {
                            // A failure while building or reading the avatar is logged and leaves
                            // authorImage null; the item is still added.
                            psi.authorImage = loadAuthorAvatar(psi.author);
                        } catch (Exception e) {
                            LogUtils.w("Unable to generate user bitmap image", e);
                            psi.authorImage = null;
                        }
                    }
                    uc.close();
                }

                // extract featured media info
                columns = new String[] { "source_url" };
                selection = DatabaseUtil.getSelection("blog_id", "wp_author_id", "wp_post_id", "wp_media_id");
                // The attachment is matched on blog, author, post and media id, the values
                // insertAttachment received for the featured image.
                args = new String[] { blogId + "", psi.author + "", psi.id + "", psi.featured_media + "" };
                Cursor ac = getReadableDatabase().query("attachments", columns, selection, args, null, null, null);
                if (ac != null) {
                    if (ac.moveToFirst()) {
                        psi.media_url = ac.getString(0);
                    }
                    ac.close();
                }

                // extract meta info
                columns = new String[] { "meta_key", "meta_value" };
                // Feed posts have their metas looked up by wp_post_id and other posts by
                // post_row_id.
                if (isFeedPost) {
                    selection = DatabaseUtil.getSelection("blog_id", "wp_post_id");
                    args = new String[] { blogId + "", psi.id + "" };
                } else {
                    selection = DatabaseUtil.getSelection("blog_id", "post_row_id");
                    args = new String[] { blogId + "", psi.rowId + "" };
                }
                Cursor mc = getReadableDatabase().query("metas", columns, selection, args, null, null, null);
                if (mc != null) {
                    while (mc.moveToNext()) {
                        String metaKey = mc.getString(0);
                        String metaValue = mc.getString(1);

                        // Empty meta values are skipped, so the matching count field keeps
                        // whatever default PostStreamItem gives it.
                        if (!TextUtils.isEmpty(metaValue)) {
                            try {
                                switch (metaKey) {
                                    case "az_images":
                                        psi.image_count = metaValue;
                                        break;
                                    case "az_videos":
                                        psi.video_count = metaValue;
                                        break;
                                    case "az_audio":
                                        psi.audio_count = metaValue;
                                        break;
                                    case "az_address":
                                        // Location is a yes/no flag on read-back, shown as a count
                                        // of one.
                                        psi.location_count = "1";
                                        break;
                                }

                            } catch (NumberFormatException e) {
                                // The branches above only assign strings; the handler catches
                                // number parse errors without affecting the other keys.
                                LogUtils.w("Unable to parse Meta value (" + metaValue + ") for key = " + metaKey);
                            }
                        }
                    }
                    mc.close();
                }

                // add to list
                streamItemList.add(psi);
            }
            c.close();
        }
        // streamItems is set even when the download failed, so callers still get the cached posts.
        responseDto.streamItems = streamItemList;

        return responseDto;
    }

    private void deleteFeedRows(String tableName) {
        // Deletes rows of the given table whose wp_post_id belongs to a post flagged
        // is_feed_post=1; the table needs _id and wp_post_id columns.
        String sql = "DELETE FROM " + tableName + " WHERE _id IN (SELECT a._id FROM " + tableName + " a, posts p WHERE a.wp_post_id=p.wp_post_id AND p.is_feed_post=1)";
        getWritableDatabase().execSQL(sql);
    }

    // helpers

    private void insertMeta(long blogId, long wp_post_id, long post_row_id, Meta meta) {
        // Passes the writable database through, with the blog id, post id and local row id under
        // which the meta is stored.
        DatabaseUtil.insertMeta(getWritableDatabase(), blogId, wp_post_id, post_row_id, meta);
    }

    private int parseCount(String countValue) {
        // -1 is returned for null or non-numeric input, so callers test for a value greater than
        // 0.
        int count = -1;
        try {
            count = Integer.parseInt(countValue);
        } catch (NumberFormatException e) {
            /*
             * This exception is thrown when the metadata values for images, videos, audio & location are not supplied and
             * so we do nothing but allow the method to follow its course and return -1
             */
        }
        return count;
    }

    /**
     * Looks up the author only by wp_author_id, takes the file name from the full name and either
     * decodes the cached PNG or draws a new letter avatar and records its path in users.
     */
    private Bitmap loadAuthorAvatar(long authorId) throws Exception {
        // retrieve read user info from database
        String[] columns = new String[] { "avatar_url", "full_name" };
        String[] args = new String[] { authorId + "" };
        Cursor c = getReadableDatabase().query("users", columns, "wp_author_id=?", args, null, null, null);
        String avatarUrl = null;
        String fullName = null;

        if (c != null) {
            if (c.moveToFirst()) {
                avatarUrl = c.getString(0);
                // base name off of full name
                fullName = c.getString(1);
            }
            c.close();
        }

        boolean create = false;
        Bitmap bitmap;

        // define filepath for avatar image
        String filename = fullName.toLowerCase().replaceAll(" ", "_").replace(File.separatorChar, '_').replace('/', '_') + ".png";
        File dir = new File(context.getExternalCacheDir(), "avatars");
        File file = new File(dir, filename);

        // check if local file exists
        if ((TextUtils.isEmpty(avatarUrl) || avatarUrl.startsWith("http") || !file.exists())) {
            create = true;
        }

        // generate avatar locally if either avatar url not defined eg. not supplied externally or falls back on letter avatar
        if (create) {
            // create avatar directory if necessary
            if (!dir.exists()) {
                dir.mkdirs();
            }

            // create bitmap
            bitmap = createAvatarBitmap(file, filename.substring(0, 1).toUpperCase());

            // store local avatar path in database
            ContentValues values = new ContentValues();
            values.put("avatar_url", file.getPath());
            // The local path is written for every user row with this wp_author_id, whatever the
            // blog.
            getWritableDatabase().update("users", values, "wp_author_id=?", args);
        }

        // decode local file instead
        else {
            // BitmapFactory.decodeFile returns null if the file cannot be decoded.
            bitmap = BitmapFactory.decodeFile(file.getPath());
        }

        return bitmap;
    }

    private Bitmap createAvatarBitmap(File file, String letter) {
        // constants
        int avatarSize = 512;
        float left = 0;
        float top = 0;
        float right = avatarSize;
        float bottom = avatarSize;
        float strokeWidth = 12;
        float letterScale = 0.71428573f;
        float xOffset, yOffset;

        // paints
        Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The background colour resource comes from PaletteChooser.getColorInt.
        bgPaint.setColor(context.getResources().getColor(PaletteChooser.getColorInt()));
        TextPaint fgPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fgPaint.setColor(Color.WHITE);
        fgPaint.setStrokeWidth(strokeWidth);
        fgPaint.setTextAlign(Paint.Align.CENTER);
        fgPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        // container
        RectF rectF = new RectF();
        rectF.left = left;
        rectF.top = top;
        rectF.right = right;
        rectF.bottom = bottom;

        // bitmap & canvas setups
        Bitmap bitmap = Bitmap.createBitmap(avatarSize, avatarSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // text sizes
        fgPaint.setTextSize(avatarSize * letterScale);

        // compute text adjustments
        xOffset = avatarSize / 2;
        // Ascent is negative and descent positive, so subtracting half their sum from the midpoint
        // 256 places the glyph's visual centre on the circle's centre.
        yOffset = (int) ((avatarSize / 2) - ((fgPaint.descent() + fgPaint.ascent()) / 2));

        // draw canvas
        canvas.drawOval(rectF, bgPaint);
        // With center alignment, xOffset is the horizontal midpoint of the letter.
        canvas.drawText(letter, xOffset, yOffset, fgPaint);

        // write file to disk
        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(file);
            // PNG is lossless, so the quality value 50 has no effect; write errors are only
            // printed, and the bitmap is still returned.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, fo);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fo != null) {
                try {
                    // The stream is closed in finally so the file handle is released even when
                    // compress throws.
                    fo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }
}
