/*
 * Uploads one locally stored article to Drive in the background, into a subfolder named after its
 * headline under the root folder saved in DrivePreferences. Each intent runs on the IntentService
 * worker thread: it builds a client, blocks on a latch until the connection succeeds or fails,
 * then resolves the root folder, loads the article rows, ensures the subfolder and uploads
 * content.json, content.txt and each attachment, using blocking await calls throughout. rootFolder
 * must be set before ensureFolder, and ensureFolder must set folderResourceId before uploadFile
 * reads it. The outcome goes out as a local broadcast.
 */
package com.symeria.mojodroid.drive.tasks;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.mojocorelib.data.MojoDatabase;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojodroid.drive.ArticleJson;
import com.symeria.mojodroid.drive.DrivePreferences;
import com.symeria.wp_api_v2_client_android.data.repository.AttachmentRepository;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class DriveUploadIntentService extends IntentService {

    /**
     * Key of the long extra carrying the posts row _id.
     */
    private static final String EXTRA_ARTICLE_ID = "com.symeria.mojocorelib.extra.article_id";

    /**
     * Per-intent state. IntentService handles intents one at a time on a single worker thread, so
     * these fields are never used by two uploads at once.
     */
    private GoogleApiClient googleApiClient;
    private long articleId;
    private String folderResourceId;
    private DriveFolder rootFolder;

    /**
     * Each call queues one intent, and queued uploads run in sequence.
     */
    public static void startUploadTask(Context context, long articleId) {
        Intent intent = new Intent(context, DriveUploadIntentService.class);
        intent.putExtra(EXTRA_ARTICLE_ID, articleId);
        context.startService(intent);
    }

    public DriveUploadIntentService() {
        super("article_drive_upload_service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A fresh client per intent; the listeners are registered below rather than on the
        // builder.
        this.googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .build();
        // Count 1, released by whichever of onConnected or onConnectionFailed fires first; a
        // suspension does not release it.
        final CountDownLatch latch = new CountDownLatch(1);
        // This will block until connections callback or failure is met
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });

        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                latch.countDown();
            }
        });

        googleApiClient.connect();
        try {
            // Blocks the worker thread; an interrupt ends this intent without uploading.
            latch.await();
        } catch (InterruptedException e) {
            return;
        }

        // On a failed connection the intent ends here with no result broadcast.
        if (googleApiClient.isConnected()) {
            // Handle the intent
            try {
                // -1 when the extra is missing.
                this.articleId = intent.getLongExtra(EXTRA_ARTICLE_ID, -1);
                // The folder of an article handled before by this instance is not this one's.
                this.folderResourceId = null;
                // Must run before uploadArticle, because the folder search and creation work on
                // rootFolder.
                resolveRootFolder();

                uploadArticle();
            } finally {
                // Disconnects even if the upload throws, so the next intent starts from a new
                // client.
                googleApiClient.disconnect();
            }
        }
    }

    /**
     * Sends the success flag and message through LocalBroadcastManager, so only receivers inside
     * this app get it.
     */
    private void sendUploadResult(boolean success, String message) {
        Intent broadcastIntent = new Intent("com.symeria.mojocorelib.action.drive.uploaded");
        broadcastIntent.putExtra("success", success);
        broadcastIntent.putExtra("msg", message);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);

        LogUtils.v("Drive uploading stopping with status (" + success + ") : " + message);
    }

    private void resolveRootFolder() {
        // Get DriveFolder instance to create the subfolder under the root folder
        this.rootFolder = DriveId.decodeFromString(DrivePreferences.getRootDriveId(this))
                .asDriveFolder();
    }

    /**
     * Only a missing article or a failed content.json upload reports failure. A failed text or
     * media upload is just logged, and success is reported once the JSON is on Drive.
     */
    private void uploadArticle() {
        ArticleJson article = loadArticle(this.articleId);
        if (article == null) {
            sendUploadResult(false, "Unable to read Post from the database.");
            return;
        }

        // Create folder (or check if exists)
        ensureFolder(article.headline);

        // Upload content.json
        Gson gson = new Gson();
        // The transient media field is skipped, so the JSON holds no attachment list.
        String jsonData = gson.toJson(article);

        boolean uploaded = uploadFile("content.json", jsonData.length(),
                new BufferedInputStream(new ByteArrayInputStream(jsonData.getBytes())),
                "application/json");

        if (!uploaded) {
            sendUploadResult(false, "Unable to upload Post JSON to Drive.");
        } else {
            // Upload article body
            StringBuilder sb = new StringBuilder();
            // The text file is the headline, a blank line, then the body if non-empty; headline
            // "A" with a null body gives "A\n\n".
            sb.append(article.headline).append("\n\n");
            if (!TextUtils.isEmpty(article.body)) {
                sb.append(article.body);
            }

            uploaded = uploadFile("content.txt", sb.toString().length(),
                    new BufferedInputStream(new ByteArrayInputStream(sb.toString().getBytes())),
                    "text/plain");

            if (!uploaded) {
                LogUtils.w("Unable to upload Post TEXT file; but we don't care about this so continuing.");
            }

            // Upload media
            File mediaFile;
            // Each attachment is read from its origUri path. Its MIME type comes from origType,
            // and any type other than image, video or audio leaves it null.
            for (Media m : article.media) {
                mediaFile = new File(m.origUri);

                String mimeType = null;

                try {
                    if (m.origType.equals("image")) {
                        mimeType = MimeUtil.getImageMimeType(m.origUri);
                    } else if (m.origType.equals("video")) {
                        mimeType = MimeUtil.getVideoMimeType(m.origUri);
                    } else if (m.origType.equals("audio")) {
                        mimeType = MimeUtil.getAudioMimeType(m.origUri);
                    }

                    // mediaFile.length() is the byte size on disk, which uploadFile compares with
                    // the Drive copy to decide whether to skip.
                    uploaded = uploadFile(mediaFile.getName(), mediaFile.length(),
                            new BufferedInputStream(new FileInputStream(mediaFile)), mimeType);

                    if (!uploaded) {
                        LogUtils.w("Unable to upload file (" + mediaFile.getName() + ") to Drive");
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }

            sendUploadResult(true, "Finished Google Drive uploading.");
        }
    }

    /**
     * With no resource id held, the folder is searched for or created under the root. With one
     * held, the folder is fetched by that id and renamed if its title differs from the headline.
     * If the id can no longer be found, it is cleared and the search-or-create path is taken.
     */
    private void ensureFolder(String folderLabel) {
        if (TextUtils.isEmpty(folderResourceId)) {
            // Check if the folder exist before trying to access it
            findOrCreateFolder(folderLabel);
        } else {
            // Check if the title has changed, and update if it has
            DriveApi.DriveIdResult idResult = Drive.DriveApi.fetchDriveId(googleApiClient, folderResourceId).await();

            if (idResult.getStatus().isSuccess()) {
                LogUtils.d("Found existing drive folder with id : " + folderResourceId);

                DriveResource.MetadataResult result = idResult.getDriveId().asDriveFolder().getMetadata(googleApiClient).await();
                Metadata metadata = result.getMetadata();

                if (!folderLabel.equals(metadata.getTitle())) {
                    // Title has changed
                    idResult = Drive.DriveApi.fetchDriveId(googleApiClient, folderResourceId).await();
                    DriveFolder driveFolder = idResult.getDriveId().asDriveFolder();

                    MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(folderLabel).build();
                    result = driveFolder.updateMetadata(googleApiClient, changeSet).await();
                    metadata = result.getMetadata();

                    LogUtils.d("Folder for resourceId=" + folderResourceId + " has been renamed to '"
                            + metadata.getTitle() + "'");
                }
            } else {
                LogUtils.d("Drive folder NOT FOUND for id : " + folderResourceId);

                // Clear resource ID and start from beginning
                this.folderResourceId = null;
                // folderResourceId is now null, so this call takes the first branch and does not
                // recurse further.
                ensureFolder(folderLabel);
            }
        }

        // No resource found (first time creating)
        if (TextUtils.isEmpty(folderResourceId)) {
            LogUtils.w("Resource ID is still empty after create logic!!!!!!");
        }
    }

    /**
     * Searches the root's direct children for an exact title match and takes the first one.
     * Otherwise it creates the folder under the root. A newly created folder can report an empty
     * resource id, so the loop below polls by title until one appears.
     */
    private void findOrCreateFolder(String folderLabel) {
        // No resource ID? Query...
        LogUtils.d("Resource ID not saved; retrieving...");
        DriveApi.MetadataBufferResult result = findFolderByTitle(folderLabel);

        // If several folders share the headline, the first match is used. A failed query (the
        // root folder is gone) has no buffer and leads to the create below, which fails too.
        if (result.getStatus().isSuccess() && result.getMetadataBuffer().getCount() > 0) {
            LogUtils.d("Found a folder with label : '" + folderLabel + "'");

            Metadata metadata = result.getMetadataBuffer().get(0);
            this.folderResourceId = metadata.getDriveId().getResourceId();

            // The buffer is released on both branches once the id has been read out.
            result.release();
        } else {
            result.release();

            LogUtils.d("NO existing folder for label : '" + folderLabel + "'");

            MetadataChangeSet folderChangeSet = new MetadataChangeSet.Builder().setTitle(folderLabel).build();

            DriveFolder.DriveFolderResult driveFolderResult = this.rootFolder.createFolder(googleApiClient,
                    folderChangeSet).await();

            if (driveFolderResult.getStatus().isSuccess()) {
                LogUtils.d("Folder creation successful");
                // Track resource ID...
                DriveFolder driveFolder = driveFolderResult.getDriveFolder();
                this.folderResourceId = driveFolder.getDriveId().getResourceId();

                // Caps the polling at 10 queries with a one-second sleep after each. If the id
                // shows up on the third query, the loop sleeps a third time and exits on the next
                // check, after 3 queries and 3 seconds.
                int counter = 0;

                while (TextUtils.isEmpty(this.folderResourceId)) {
                    if (counter == 10) {
                        LogUtils.w("After 10 seconds, no resource id can be retrieved; exiting loop");
                        break;
                    } else {
                        LogUtils.d("Resource ID for folder is empty; querying...");
                        result = findFolderByTitle(folderLabel);

                        if (result.getMetadataBuffer().getCount() > 0) {
                            Metadata metadata = result.getMetadataBuffer().get(0);
                            this.folderResourceId = metadata.getDriveId().getResourceId();
                            LogUtils.d("Got a resource id for folder : " + folderResourceId);
                        }

                        result.release();
                        // Sleep for a second to allow some time for the resource
                        // ID to be generated
                        try {
                            LogUtils.i("Sleeping in resource retrieve logic");
                            Thread.sleep(1000);
                            counter++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Blocking title query over the root folder's children only; the caller must release the
     * returned buffer.
     */
    private DriveApi.MetadataBufferResult findFolderByTitle(String title) {
        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, title)).build();
        return this.rootFolder.queryChildren(googleApiClient, query).await();
    }

    /**
     * Builds the article from three tables: the posts row, location metas and attachment rows.
     * Returns null when the post row cannot be read. Posts columns are read by position, so they
     * depend on the column order of that table.
     */
    private ArticleJson loadArticle(long articleId) {
        ArticleJson json = new ArticleJson();

        MojoDatabase mojoDatabase = MojoDatabase.getInstance(getApplicationContext());
        SQLiteDatabase database = mojoDatabase.getWritableDatabase();

        Cursor c = database.query("posts", null,
                "_id=?", new String[]{articleId + ""}, null, null, null);

        if (null == c) {
            LogUtils.e("Unable to read article (" + articleId + ") from database!");
            json = null;
        } else if (!c.moveToFirst()) {
            LogUtils.e("Cursor does not have any entries for article (" + articleId + ")");
            json = null;
        } else {
            // Only headline, body, sections, location and media are filled here; the other fields
            // keep their Java defaults.
            json.headline = c.getString(14);
            json.body = c.getString(15);
            json.sections = c.getString(22);
            c.close();

            // Read location
            Cursor locCursor = database.query("metas", new String[]{"meta_key", "meta_value"},
                    "post_row_id=? AND (meta_key=? OR meta_key=? OR meta_key=?)",
                    new String[]{articleId + "", "az_address", "az_latitude", "az_longitude"},
                    null, null, null);

            if (null != locCursor) {
                PostLocationDto locationDto = new PostLocationDto();

                while (locCursor.moveToNext()) {
                    String key = locCursor.getString(0);
                    String value = locCursor.getString(1);

                    if (key.equals("az_address")) {
                        locationDto.address = value;
                    } else if (key.equals("az_latitude")) {
                        locationDto.latitude = Double.parseDouble(value);
                    } else if (key.equals("az_longitude")) {
                        locationDto.longitude = Double.parseDouble(value);
                    }
                }

                locCursor.close();

                // The location is attached only if it has an address; coordinates alone are
                // dropped.
                if (!TextUtils.isEmpty(locationDto.address)) {
                    json.location = locationDto;
                }
            }

            // Read attachments
            Cursor attCursor = database.query("attachments", null,
                    "post_row_id=?", new String[]{articleId + ""}, null, null, null);

            ArrayList<Media> mediaArrayList = new ArrayList<>();
            if (null != attCursor) {
                while (attCursor.moveToNext()) {
                    mediaArrayList.add(AttachmentRepository.mapFromCursor(attCursor));
                }

                attCursor.close();
                json.media = mediaArrayList;
            }
        }

        return json;
    }

    /**
     * Resolves the article folder from folderResourceId and looks for a child titled label. If one
     * exists with the same size, nothing is uploaded and true is returned; with a different size
     * it is overwritten; if none exists, a new file is created with label and contentType. The
     * stream is then written in 2048-byte chunks and committed, and the commit status is the
     * result.
     */
    private boolean uploadFile(String label, long fileLength, BufferedInputStream is, String contentType) {
        LogUtils.d("** Drive uploading file : " + label);
        boolean uploaded = false;
        DriveApi.DriveIdResult idResult = Drive.DriveApi.fetchDriveId(googleApiClient, folderResourceId)
                .await();
        // No article folder (its resource id is still empty after creation): nothing is uploaded.
        if (!idResult.getStatus().isSuccess()) {
            return false;
        }

        DriveFolder driveFolder = idResult.getDriveId().asDriveFolder();

        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, label)).build();
        DriveApi.MetadataBufferResult metadataResult = driveFolder.queryChildren(googleApiClient, query)
                .await();

        // Check if the file already exists
        DriveId driveIdToUse = null;
        // A failed lookup is treated as no existing file, so a new file is created beside any
        // existing one.
        if (!metadataResult.getStatus().isSuccess()) {
            LogUtils.w("Unable to check if file already exists; just continuing");
        } else {
            if (metadataResult.getMetadataBuffer().getCount() > 0) {
                // We have at least a single file with the name (much more than
                // that means something is wrong)
                Metadata metadata = metadataResult.getMetadataBuffer().get(0);

                long fileLengthFromDrive = metadata.getFileSize();

                LogUtils.v("Local disk file size:   " + fileLength);
                LogUtils.v("Drive file size:  " + fileLengthFromDrive);

                // Size is the only check: 1200 bytes locally and 1200 on Drive skips the upload,
                // even if the content differs, while 1300 locally reopens the Drive file for
                // overwrite.
                if (fileLength == fileLengthFromDrive) {
                    // File already exists
                    LogUtils.i("File already exists; skipping upload");
                    return true;
                } else {
                    idResult = Drive.DriveApi.fetchDriveId(googleApiClient, metadata.getDriveId().getResourceId())
                            .await();
                    driveIdToUse = idResult.getDriveId();

                    LogUtils.v("Opening existing file for update : " + driveIdToUse);
                }
            }
        }

        // An empty DriveContents is created with the file, and the real bytes are written after
        // the open below.
        if (null == driveIdToUse) {
            DriveApi.DriveContentsResult driveContentsResult = Drive.DriveApi.newDriveContents(
                    googleApiClient).await();

            MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(label).setMimeType(
                    contentType).build();

            DriveFolder.DriveFileResult result = driveFolder.createFile(googleApiClient, changeSet,
                    driveContentsResult.getDriveContents()).await();

            driveIdToUse = result.getDriveFile().getDriveId();

            LogUtils.v("Creating new file : " + driveIdToUse);
        }

        DriveFile file = driveIdToUse.asDriveFile();

        // MODE_WRITE_ONLY replaces the file's whole content with what is written.
        DriveApi.DriveContentsResult driveContentsResult = file.open(googleApiClient,
                DriveFile.MODE_WRITE_ONLY, null).await();
        if (!driveContentsResult.getStatus().isSuccess()) {

            LogUtils.w("File open result is failure :" + driveContentsResult.getStatus().getStatusMessage());

            uploaded = false;
        } else {
            // Get and output stream for the contents
            OutputStream outputStream;
            byte data[] = new byte[2048];
            int count;

            try {
                DriveContents driveContents = driveContentsResult.getDriveContents();
                outputStream = driveContents.getOutputStream();

                while ((count = is.read(data, 0, 2048)) != -1) {
                    outputStream.write(data, 0, count);
                }

                // A null change set leaves the title and MIME type as they are; only the content
                // is committed.
                Status status = driveContents.commit(googleApiClient, null)
                        .await();

                uploaded = status.getStatus().isSuccess();
            } catch (IOException e) {
                e.printStackTrace();
                uploaded = false;
            }
        }

        return uploaded;
    }
}
