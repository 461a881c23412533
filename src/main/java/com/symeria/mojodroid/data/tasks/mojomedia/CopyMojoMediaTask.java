/*
 * Copies each audio, video or image item of a list into a folder for its type under the app's
 * external files directory, records it in the media table and links it to a post through an
 * attachment row. exec first makes sure the post row exists, because ensurePostSaved may replace
 * localPostId with the id it inserts. It then resolves wpPostId and only after that walks the
 * list. For each copied item, ensureMediaSaved supplies the row id that attachMedia needs, and the
 * mediaIndex field carries the item's position into the attachment. The list objects are changed
 * in place and returned.
 */
package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.mojocorelib.data.MojoMediaContract;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Creates a copy of the specified Media files in the private data directory, and creates the Attachments links.
 */
public class CopyMojoMediaTask extends MojoAsyncTask<List<MojoMediaDto>> {


    private List<MojoMediaDto> mediaList;
    private long localPostId;
    private long wpPostId;
    private long authorId;

    /**
     * Counts the list entries that reached the copy step, including copies that failed. Unknown
     * types and folders that cannot be made are not counted. For the list [image, pdf, video], the
     * image gets index 0 and the video index 1.
     */
    private int mediaIndex = 0;

    public CopyMojoMediaTask(Context applicationContext, long localPostId, List<MojoMediaDto> mediaList, BaseTaskCallback<List<MojoMediaDto>> callback) {

        super(applicationContext, callback);
        this.localPostId = localPostId;
        this.mediaList = mediaList;
        // The author id is read once at construction and reused for both the draft post and the
        // attachment rows.
        this.authorId = WordpressPreferenceHelper.with(applicationContext).getWordPressUserId();
    }


    @Override
    protected List<MojoMediaDto> exec() throws Exception {
        // Must run before getPostIdFromDatabase, because it may replace localPostId with the id of
        // a newly inserted draft.
        ensurePostSaved();
        wpPostId = getPostIdFromDatabase(localPostId);

        for (MojoMediaDto pendingMedia : mediaList) {
            File mediaDir;
            // Only the three known types are copied. Any other type value leaves the item
            // untouched and does not advance mediaIndex.
            switch (pendingMedia.type) {
                case "audio":
                    mediaDir = new File(context.getExternalFilesDir(null), "audio");
                    break;

                case "video":
                    mediaDir = new File(context.getExternalFilesDir(null), "videos");
                    break;

                case "image":
                    mediaDir = new File(context.getExternalFilesDir(null), "images");
                    break;

                default:
                    continue;
            }
            boolean continueToBody = false;
            if (!mediaDir.exists()) {
                if (!mediaDir.mkdirs()) {
                    LogUtils.e("Unable to create path for dir : " + mediaDir.getPath());
                    continue;
                } else {
                    // The .nomedia marker is written only when the folder is first created, and it
                    // tells the Android media scanner to skip that folder. The result of
                    // createNewFile is only logged.
                    File noMediaFile = new File(mediaDir, ".nomedia");
                    LogUtils.v("Creating .nomedia in " + mediaDir.getPath() + " : " + noMediaFile.createNewFile());
                    continueToBody = true;
                }
            } else {
                continueToBody = true;
            }
            if (continueToBody) {
                Uri mediaUri = Uri.parse(pendingMedia.uri);
                // The copy keeps the source's last path segment as its name, so two sources with
                // the same name map to the same target file.
                File newFile = new File(mediaDir, mediaUri.getLastPathSegment());
                // On a false result the item keeps its original uri and gets no media row or
                // attachment, though mediaIndex still advances.
                if (copyFile(mediaUri.toString(), newFile)) {
                    // The uri is switched to the private copy before saving, so both the media row
                    // and the attachment point at the copy.
                    pendingMedia.uri = newFile.getPath();

                    // Get records from database for this media
                    MojoMediaDto savedMedia = ensureMediaSaved(pendingMedia);
                    // Ensure it is attached
                    attachMedia(savedMedia);
                }
            }
            mediaIndex++;
        }

        return mediaList;
    }

    /**
     * Make sure the context (Post/Page) have been posted to the database before we try and attach anything
     */
    private void ensurePostSaved() {
        String[] post_projection = new String[]{"_id"};
        String[] post_args = new String[]{"" + localPostId};

        // Looks for a posts row whose _id equals localPostId. Only a zero count leads to inserting
        // a draft titled "Draft-" plus that id, with wp_post_id -1 and status draft.
        Cursor cursor = getReadableDatabase().query("posts",
                post_projection,
                "_id=?", post_args, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                // Add a draft post to the DB so we can add attachments to it
                LogUtils.v("Post has not been saved yet; persisting...");

                ContentValues postValues = new ContentValues();
                postValues.put("blog_id", blogId);
                postValues.put("wp_author_id", authorId);
                postValues.put("title", "Draft-" + localPostId);
                postValues.put("wp_post_id", -1);
                postValues.put("status", "draft");
                // The id returned by insertPost replaces localPostId, so later attachment rows
                // refer to the inserted draft.
                localPostId = DatabaseUtil.insertPost(getWritableDatabase(), blogId, authorId, -1L, localPostId, postValues);

            }
            cursor.close();
        }
    }

    /**
     * Returns the stored record when a media row already has this uri, and otherwise inserts a new
     * row. In the first case the object mapped from the cursor is returned instead of the passed
     * one, so values set only on pendingMedia are not carried over. If the insert fails, the id is
     * left as it was.
     */
    private MojoMediaDto ensureMediaSaved(MojoMediaDto pendingMedia) {
        ContentValues args = new ContentValues();
        args.put("uri", pendingMedia.uri);
        if (DatabaseUtil.containsData(getReadableDatabase(), "media", args)) {


            String[] projection = null;
            String[] mediaArgs = new String[]{pendingMedia.uri};
            Cursor cursor = getReadableDatabase().query("media",
                    projection,
                    "uri=?", mediaArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    pendingMedia = MojoMediaContract.MojoMedia.mapFromCursor(cursor);
                }
                cursor.close();
            }
        } else {
            // Exported files are scanned so MediaStore gets updated
            try {
                // Date and size come from the private copy, and only items flagged exported are
                // passed to the media scanner.
                File mediaFile = new File(pendingMedia.uri);
                pendingMedia.date = mediaFile.lastModified();
                pendingMedia.size = mediaFile.length();
                if (pendingMedia.exported) {
                    MediaScannerConnection.scanFile(this.context, new String[]{mediaFile.getPath()}, null, null);
                }
            } catch (Exception e) {
                LogUtils.w("Unable to read file for new media!", e);
            }
            ContentValues values = MojoMediaContract.MojoMedia.makeContentValues(pendingMedia);
            long rowId = this.getWritableDatabase().insert("media", null, values);
            if (rowId != -1) {
                pendingMedia.id = rowId;
            }
        }
        return pendingMedia;
    }

    /**
     * Creates an attachment row for the media unless the query finds one already. The query
     * matches attachments whose origin_id is a media row whose orig_id equals this media's id.
     */
    private void attachMedia(MojoMediaDto pendingMedia) {
        final String query_wp_atts = "SELECT * FROM attachments WHERE attachments.origin_id IN "
                + "(SELECT media._id FROM media WHERE orig_id=?)";


        final String[] query_args = {"" + pendingMedia.id};

        boolean attachmentExists = false;
        Cursor attQ = getReadableDatabase().rawQuery(query_wp_atts, query_args);
        if (attQ != null) {
            // Any returned row marks the attachment as present; the rows are only counted, not
            // read.
            while (attQ.moveToNext()) {
                attachmentExists = true;
                // TODO Set the caption?
            }
            attQ.close();
        }
        if (!attachmentExists) {
            // Create a local attachment record referencing the local file
            Media media = new Media().withCaption(pendingMedia.caption);
            // Images get media type image and an image MIME type derived from the file path. Video
            // and audio get media type file with the matching MIME type.
            if (pendingMedia.type.equals("image")) {
                media.setMediaType("image");
                media.setMimeType(MimeUtil.getImageMimeType(pendingMedia.uri));
            } else {
                media.setMediaType("file"); // TODO Replace with constant from `com.symeria.wp_api_v2_client_android.model.Media`
                if (pendingMedia.type.equals("video")) {
                    media.setMimeType(MimeUtil.getVideoMimeType(pendingMedia.uri));
                } else if (pendingMedia.type.equals("audio")) {
                    media.setMimeType(MimeUtil.getAudioMimeType(pendingMedia.uri));
                }
            }
            // The orig fields tie the attachment back to the local media row, its type and its
            // private file path.
            media.origId = pendingMedia.id;
            media.origType = pendingMedia.type;
            media.origUri = pendingMedia.uri;
            media.mediaIndex = mediaIndex; // Index in the content's list

            // Create relationship in WpAttachments table
            DatabaseUtil.insertAttachment(getWritableDatabase(), WpConfig.getCurrentBlogId(context), this.authorId,
                    wpPostId, localPostId,
                    media, pendingMedia.id
            );
        }
    }


    /**
     * Returns true when a copy was made or a target of equal length already exists, and false on
     * an I/O error. A copy whose final length differs from the source throws a plain Exception,
     * which the IOException handler does not catch, so it ends the whole exec call.
     */
    private boolean copyFile(String sourcePath, File outputFile) throws Exception {
        boolean success = true;
        File check = new File(sourcePath);
        // The existing-file check compares lengths only. A 2048-byte source and a 2048-byte target
        // count as already copied.
        if (outputFile.exists() && outputFile.length() == check.length()) {
            LogUtils.v("File already exists; not copying : " + outputFile.getPath());
        } else {
            try {
                InputStream is = new FileInputStream(sourcePath);
                OutputStream os = new FileOutputStream(outputFile);
                // Bytes move in 1024-byte chunks until read returns -1 at the end of the stream.
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) != -1) {
                    os.write(buffer, 0, length);
                }
                is.close();
                os.flush();
                os.close();
                if (outputFile.length() != check.length()) {
                    throw new Exception("New file is not the same length as old");
                }
            } catch (IOException e) {
                e.printStackTrace();
                success = false;
            }
        }

        return success;
    }

}
