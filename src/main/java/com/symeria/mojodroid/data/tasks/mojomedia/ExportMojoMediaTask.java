package com.symeria.mojodroid.data.tasks.mojomedia;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Export a copy of the file to specific location and make it visible in MediaStore
 */
public class ExportMojoMediaTask extends MojoAsyncTask<Boolean> {


    private long mediaId;
    private String mediaType;
    private String sourcePath;

    public ExportMojoMediaTask(Context applicationContext, long mediaId, String mediaType, String sourcePath,
                               BaseTaskCallback<Boolean> callback) {
        super(applicationContext, callback);
        this.mediaId = mediaId;
        this.mediaType = mediaType;
        this.sourcePath = sourcePath;
    }

    @Override
    protected Boolean exec() throws Exception {
        // Get the location of the media directory
        String dirType = null;
        // video_enc is exported to Movies like video. Any other type throws before any directory
        // or file is touched.
        if (mediaType.equals("audio")) {
            dirType = Environment.DIRECTORY_PODCASTS;
        } else if (mediaType.equals("video") || mediaType.equals("video_enc")) {
            dirType = Environment.DIRECTORY_MOVIES;
        } else if (mediaType.equals("image")) {
            dirType = Environment.DIRECTORY_PICTURES;
        }
        if (dirType == null) {
            throw new Exception("Files dir for media type : " + mediaType + " returned null");
        }
        // The target is the public directory for the type plus a mojo subfolder, e.g.
        // Pictures/mojo for images.
        File mediaDir = Environment.getExternalStoragePublicDirectory(dirType);
        File mojoDir = new File(mediaDir, "mojo");
        if (!mojoDir.exists() && !mojoDir.mkdirs()) {
            throw new Exception("Unable to make mojo dir : " + mojoDir.getPath());
        }

        // Takes the text after the last slash, e.g. /a/b/clip.mp4 gives clip.mp4. An existing file
        // of that name in the mojo folder is overwritten.
        String fileName = this.sourcePath.split("/")[this.sourcePath.split("/").length - 1];
        File dest = new File(mojoDir, fileName);
        // moveFile throws on a missing source, an I/O error or a length mismatch, so the update
        // below is made only for a complete copy.
        moveFile(dest);

        // Update database
        ContentValues args = new ContentValues();
        args.put("uri", dest.getPath());
        args.put("exported", true);

        String[] mediaArgs = new String[]{"" + mediaId};

        // The row keeps its id. Its uri now points at the public copy, and exported is set, so the
        // add tasks scan such a path when it is added again.
        this.getWritableDatabase().update("media", args, "_id=?", mediaArgs);

        // Scan in MediaStore
        MediaScannerConnection.scanFile(this.context, new String[]{dest.getPath()}, null, null);

        return true;
    }

    /**
     * Copy the file from the private folder to the specified target
     *
     * @param outputFile File object of the target file we want to copy to
     * @throws Exception Error thrown if the new file length is not equal to the old file's
     */
    private void moveFile(File outputFile) throws Exception {

        try {
            InputStream is = new FileInputStream(this.sourcePath);
            OutputStream os = new FileOutputStream(outputFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
            }
            is.close();
            os.flush();
            os.close();

            // Check the new file has been copied properly
            File from = new File(this.sourcePath);
            // The source is deleted only after the lengths match. The delete result is not
            // checked.
            if (outputFile.length() != from.length()) {
                throw new Exception("New file is not the same length as old");
            } else {
                // Delete the old
                from.delete();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }
}
