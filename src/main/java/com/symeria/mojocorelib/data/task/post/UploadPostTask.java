/*
 * Uploads one locally stored post, the "posts" row whose _id is itemId, to a WordPress site, then
 * adds its media and metadata. uploadPost creates or updates the remote post first. It then writes
 * count metas, uploads images as WordPress media and audio or video files to S3, converting videos
 * when configured. After each stage it appends gallery, audio, video and location blocks to a
 * growing body and re-sends the post. The upload steps fill metaIds, mediaIds, audioBlocks and
 * videoBlocks for uploadPost to read, and a failure in a single step goes through addError rather
 * than stopping the run. The collected errors decide the final local status and whether an error
 * meta is saved or cleared.
 */
package com.symeria.mojocorelib.data.task.post;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.DeviceUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.MojoMediaContract;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.util.AmazonUtil;
import com.symeria.mojocorelib.videos.compression.EncodingType;
import com.symeria.mojocorelib.videos.compression.VideoConfig;
import com.symeria.mojocorelib.videos.compression.VideoConverter;
import com.symeria.mojocorelib.wordpress.UploadException;
import com.symeria.mojocorelib.wordpress.UploadTaskListener;
import com.symeria.mojocorelib.wordpress.UploadTaskResult;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.data.repository.PostRepository;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;
import com.symeria.wp_api_v2_client_android.util.ContentUtil;
import com.symeria.wp_api_v2_client_android.util.DataConverters;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.amazonaws.AmazonClientException;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Response;

/**
 * The task is its own S3 ProgressListener, so the byte counters below hold the state of one
 * transfer and are reset before each put. The id and block lists only grow, so a second run on the
 * same instance would start with the first run's entries.
 */
public class UploadPostTask extends MojoAsyncTask implements ProgressListener {

    /**
     * Built once in the constructor and shared by every doesObjectExist and putObject call in
     * uploadMedia and uploadVideos.
     */
    private AmazonS3Client s3Client = null;
    /**
     * Called throughout without null checks, so callers must supply a listener.
     */
    private UploadTaskListener taskListener;

    /**
     * Running sum of the byte deltas reported by progressChanged for the current file; it is
     * zeroed before each file and after each failed attempt.
     */
    private long bytesTransferred = 0L;
    /**
     * Length of the file being sent; it is the denominator of the percentage in progressChanged.
     */
    private long totalBytes;
    /**
     * Last percentage passed to the listener, used to throttle progress notifications to steps of
     * at least 5 points.
     */
    private int lastPercent = 0;
    /**
     * Set at the start of each putObject attempt, so the speed shown covers only the current
     * attempt.
     */
    private long startTime = 0L;

    private int currentIndex;
    private int totalCount;

    /**
     * Stays null until the first addError call, so a null value means the run had no recorded
     * failures; the final status check relies on this.
     */
    private List<UploadException> errors = null;

    /**
     * Local _id of the post row, used as post_row_id when querying the metas and attachments
     * tables.
     */
    private long itemId;
    /**
     * These flags are copied from the config at construction, so later changes to that config
     * object do not reach a running task.
     */
    private boolean uploadImages;
    private boolean uploadVideos;
    private boolean uploadAudio;
    private boolean uploadPrivate;
    private boolean uploadLocation;
    private boolean doVideoConversion;

    /**
     * Remote ids of every meta created, updated or re-sent during this run.
     */
    private List<Long> metaIds;
    /**
     * Remote ids of images that uploaded successfully, in cursor order. The first one becomes the
     * featured image, and a non-empty list stops a video preview from replacing it.
     */
    private List<Long> mediaIds;

    /**
     * HTML paragraphs, one per uploaded file, that uploadPost appends to the post body after the
     * upload methods return.
     */
    private List<String> videoBlocks;
    private List<String> audioBlocks;

    /**
     * Raw post text from the database column, kept without HTML. createOrUpdatePost writes this
     * back to the local row, so the local copy never holds the generated body that uploadPost
     * builds in its own local StringBuilder of the same name.
     */
    private String content;
    /**
     * Attachment type that uploadMedia is currently processing; it picks the S3 bucket and whether
     * an audio or a video block is produced.
     */
    private String mediaType;

    /**
     * The config is read only here. The S3 client is obtained up front, so a failure to build it
     * surfaces when the task is created rather than during upload.
     */
    public UploadPostTask(Context context, long itemId, UploadConfigDto uploadConfig, UploadTaskListener taskListener, BaseTaskCallback<UploadTaskResult> taskCallback) {
        super(context, taskCallback);

        this.itemId = itemId;
        uploadImages = uploadConfig.uploadMediaImages;
        uploadVideos = uploadConfig.uploadMediaVideos;
        uploadAudio = uploadConfig.uploadMediaAudio;
        uploadPrivate = uploadConfig.uploadAsPrivate;
        uploadLocation = uploadConfig.uploadLocation;
        doVideoConversion = uploadConfig.doVideoConversion;

        metaIds = new ArrayList<>();
        mediaIds = new ArrayList<>();
        videoBlocks = new ArrayList<>();
        audioBlocks = new ArrayList<>();

        s3Client = AmazonUtil.getS3Client(context);

        this.taskListener = taskListener;
    }

    /**
     * Rebuilds a new dto from the copied fields on each call, so a caller can change the returned
     * object without affecting this task.
     */
    public UploadConfigDto getUploadConfig() {
        UploadConfigDto dto = new UploadConfigDto();
        dto.itemId = itemId;
        dto.uploadAsPrivate = uploadPrivate;
        dto.uploadMediaImages = uploadImages;
        dto.uploadMediaVideos = uploadVideos;
        dto.uploadMediaAudio = uploadAudio;
        dto.uploadLocation = uploadLocation;
        dto.doVideoConversion = doVideoConversion;
        return dto;
    }

    /**
     * Entry point that MojoAsyncTask invokes; the result is always an UploadTaskResult.
     */
    @Override
    protected Object exec() throws Exception {
        return uploadPost();
    }

    /**
     * Runs the stages in a fixed order: post, version meta, count metas, images, audio, video,
     * location, meta cleanup, then final status. The order matters because each later stage
     * appends to the body built by earlier ones and re-sends the whole body. Only a missing local
     * row or a failed first create or update ends the run early; other failures are collected.
     */
    protected UploadTaskResult uploadPost() throws Exception {

        // Local body shadowing the content field. Every createOrUpdatePost call from here on sends
        // everything appended so far, so the remote body grows stage by stage.
        StringBuilder content = new StringBuilder();

        // Retrieve post from database
        String[] projection = new String[]{
                "wp_post_id",
                "title",
                "content",
                "categories"
        };
        // The row _id is passed as a bound argument, so the query uses the long as its string
        // form.
        String[] selectionArgs = new String[]{
                "" + itemId
        };

        UploadTaskResult result;

        Cursor cursor = getReadableDatabase().query("posts", projection,
                "_id=?", selectionArgs, null, null, null);

        // A missing row, or a null cursor, gives an error result before any network call, and the
        // local status is left unchanged.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }

            result = UploadTaskResult.onError(itemId, "POST_DB_READ", "Unable to read post (" + itemId + ") from database", null);

        } else {
            // Map object
            long postId = cursor.getLong(0);
            String title = cursor.getString(1);
            this.content = cursor.getString(2);
            String categories = cursor.getString(3);
            cursor.close();

            // This is the first notification of the run; every later onTaskNotif call refers to
            // the same itemId.
            taskListener.onCreateTaskNotif(itemId, title);

            List<Long> categoryIds = new ArrayList<>();

            // A resource flag picks the category source: the categories stored on the local row,
            // or a single category looked up on the server by a configured slug.
            if (context.getResources().getBoolean(R.bool.mojo_ui_post_sections_enabled)) {
                // Resolve category ids from DB data
                categoryIds = resolveCategoryIds(categories);
            } else {
                // Fetch uploader category
                try {
                    // An empty slug skips the lookup. Only the first returned taxonomy is used,
                    // and any failure is swallowed, which leaves the post with no categories.
                    String categorySlug = context.getString(R.string.ugc_upload_category);
                    if (!TextUtils.isEmpty(categorySlug)) {
                        Response<List<Taxonomy>> response = getClientRetrofit().getCategoryForSlug(categorySlug).execute();
                        if (response.isSuccessful() && response.body().size() > 0) {
                            categoryIds.add(response.body().get(0).getId());
                        }
                    }
                } catch (Exception e) {

                }
            }

            // Initialize new post object for upload
            Post post = new Post()
                    .withId(postId)
                    .withTitle(title)
                    .withCategories(categoryIds)
                    .withFormat("standard")
                    .withFeaturedMedia(-1);

            // Apply content for upload
            if (!TextUtils.isEmpty(this.content)) {
                // The text is wrapped in one paragraph. Empty text leaves the body unset on the
                // first send.
                post.withContent("<p>" + this.content + "</p>");
            }

            // A resource-level setting can force private uploads; either it or the per-upload flag
            // makes the post private, both here and in the final local status.
            boolean uploadAsPrivate = context.getResources().getBoolean(R.bool.mojo_upload_as_private);

            // Apply status for upload
            if (uploadPrivate || uploadAsPrivate) {
                post.withStatus("private");
            } else {
                post.withStatus("publish");
            }

            // Initialize & create post
            long wpPostId;
            // Creating or updating the post is the only remote step whose failure stops the run,
            // because everything after it needs the remote post id.
            try {
                // Storing the returned id on the Post makes every later createOrUpdatePost call an
                // update of this same remote post instead of a new one.
                wpPostId = createOrUpdatePost(post);
                post.withId(wpPostId);
            } catch (Exception e) {
                // On failure the row is released, with uploading set to 0 and status set to
                // upload_error, before the error result is returned. No metas or media are
                // attempted.
                String[] whereArgs = new String[]{
                        "" + this.itemId
                };

                ContentValues values = new ContentValues();
                values.put("uploading", 0);
                values.put("status", "upload_error");

                getWritableDatabase().update("posts", values, "_id=?", whereArgs);

                return UploadTaskResult.onError(itemId, "POST_UPLOAD", "Error while uploading post (" + itemId + ")", e);
            }

            // Update/add app version meta-data
            taskListener.onTaskNotif(itemId, "Adding META : mojo_version...");
            // The version tag joins the package name, "-android-" and the version code; for a
            // package "pkg" at code 42 it is "pkg-android-42".
            String appVersion = context.getPackageName() + "-android-" + DeviceUtil.getAppVersionCode(context);
            Meta appVersionMeta = new Meta()
                    .withKey("mojo_version")
                    .withValue(appVersion);

            try {
                // Meta failures from here on are recorded through addError and do not stop the
                // upload.
                saveMeta(appVersionMeta, wpPostId);
            } catch (Exception e) {
                addError("META_APP_VERSION", "Unable to create META object", e);
            }

            // Get number of expected attachments
            int countImages = countAttachments("image");
            int countAudio = countAttachments("audio");
            int countVideos = countAttachments("video"); // count non-converted videos
            // Both video types are counted because convertVideo retypes a converted attachment
            // from "video" to "video_enc"; counting only "video" would miss videos converted on an
            // earlier run.
            countVideos += countAttachments("video_enc"); // and then add count of converted videos

            // Image count
            if (countImages > 0 && uploadImages) {
                // The expected-count metas are written before any file is sent, so the server
                // holds the intended totals even if the media uploads fail later.
                taskListener.onTaskNotif(itemId, "Adding expected images count...");

                Meta metaImages = new Meta()
                        .withKey("az_images_expected")
                        .withValue("" + countImages);

                try {
                    saveMeta(metaImages, wpPostId);
                } catch (Exception e) {
                    addError("META_IMAGES_EXPECTED", "Unable to create META object", e);
                }
            }

            // Audio count
            if (countAudio > 0 && uploadAudio) {
                taskListener.onTaskNotif(itemId, "Adding expected audio count...");

                Meta metaAudio = new Meta()
                        .withKey("az_audio_expected")
                        .withValue("" + countAudio);

                try {
                    saveMeta(metaAudio, wpPostId);
                } catch (Exception e) {
                    addError("META_AUDIO_EXPECTED", "Unable to create META object", e);
                }
            }

            // Video count
            if (countVideos > 0 && uploadVideos) {
                taskListener.onTaskNotif(itemId, "Adding expected video count...");

                Meta metaVideos = new Meta()
                        .withKey("az_videos_expected")
                        .withValue("" + countVideos);

                try {
                    saveMeta(metaVideos, wpPostId);
                } catch (Exception e) {
                    addError("META_VIDEO_EXPECTED", "Unable to create META object", e);
                }
            }

            // The text paragraph goes first; gallery, audio, video and location blocks are
            // appended after it in that order.
            if (!TextUtils.isEmpty(this.content)) {
                // Start the body with the post text
                content.append("<p>").append(this.content).append("</p>");
            }

            if (countImages > 0 && uploadImages) {
                try {
                    // uploadImages handles failures per image itself; this catch only sees errors
                    // from the attachment query as a whole.
                    uploadImages(wpPostId);
                } catch (Exception e) {
                    addError("IMAGE_UPLOAD", "Error uploading images", e);
                }

                // Only images that uploaded successfully count. With 3 expected and 2 uploaded,
                // az_images_expected is 3 and az_images is 2.
                if (mediaIds.size() > 0) {
                    taskListener.onTaskNotif(itemId, "Adding uploaded image count...");

                    Meta metaUploadedImages = new Meta()
                            .withKey("az_images")
                            .withValue("" + mediaIds.size());

                    try {
                        saveMeta(metaUploadedImages, wpPostId);
                    } catch (Exception e) {
                        addError("META_IMAGES", "Unable to create META object", e);
                    }

                    try {
                        taskListener.onTaskNotif(itemId, "Updating post with image gallery...");

                        // Create gallery shortcode for Mojo
                        // [gallery ids="1570,1573"]
                        String gallery = "[gallery ids=\"";
                        // A comma goes only between ids, so a single image gives ids="1570" with
                        // no trailing comma.
                        for (int i = 0; i < mediaIds.size(); i++) {
                            gallery += mediaIds.get(i);

                            if (i < (mediaIds.size() - 1)) {
                                gallery += ",";
                            }
                        }

                        gallery += "\"]";

                        content.append("<p>").append(gallery).append("</p>");

                        // With images present the post switches to the gallery format and uses the
                        // first uploaded image as featured media.
                        post.withContent(content.toString())
                                .withFormat("gallery")
                                .withFeaturedMedia(mediaIds.get(0).intValue());
                        createOrUpdatePost(post);

                    } catch (Exception e) {
                        addError("POST_BODY_IMAGES", "Unable to update POST with IMAGES", e);
                    }
                }
            }

            if (countAudio > 0 && uploadAudio) {
                try {
                    // Any exception here or in the update below ends the audio stage under a
                    // single error; blocks already built are still kept in audioBlocks.
                    uploadMedia(wpPostId, "audio");

                    // audioBlocks holds only files that reached S3 or were already there, so an
                    // empty list means the post body is not changed for audio.
                    if (audioBlocks.size() > 0) {
                        taskListener.onTaskNotif(itemId, "Updating post with audio media...");

                        for (String block : audioBlocks) {
                            content.append(block);
                        }

                        post.withContent(content.toString());
                        createOrUpdatePost(post);

                        Meta metaUploadedAudio = new Meta()
                                .withKey("az_audio")
                                .withValue("" + audioBlocks.size());
                        saveMeta(metaUploadedAudio, wpPostId);
                    }
                } catch (Exception e) {
                    addError("AWS_AUDIO_UPLOAD", "Unable to upload AUDIO item", e);
                }
            }

            if (countVideos > 0 && uploadVideos) {
                try {
                    // uploadVideos catches no errors of its own; a failure for one file is either
                    // skipped with a log line or recorded through addError inside it.
                    uploadVideos(wpPostId);

                    if (videoBlocks.size() > 0) {
                        taskListener.onTaskNotif(itemId, "Updating post with video media...");

                        for (String block : videoBlocks) {
                            content.append(block);
                        }

                        // A video thumbnail becomes the featured image only when no image was
                        // uploaded. If the preview fails, -1 is returned and set as featured
                        // media.
                        if (mediaIds.size() == 0) {
                            long previewId = uploadVideoPreview(wpPostId);
                            post.withFeaturedMedia((int) previewId);
                        }

                        post.withContent(content.toString());
                        createOrUpdatePost(post);

                        Meta metaUploadedVideos = new Meta()
                                .withKey("az_videos")
                                .withValue("" + videoBlocks.size());
                        saveMeta(metaUploadedVideos, wpPostId);
                    }
                } catch (Exception e) {
                    addError("AWS_VIDEO_UPLOAD", "Unable to upload VIDEO item", e);
                }
            }

            try {
                taskListener.onTaskNotif(itemId, "Uploading location...");

                // A stored az_address meta means location data already exists locally, whether
                // from an earlier fetch or an earlier run.
                boolean hasLocation = hasAddressMeta();

                // The device location is fetched only when enabled and no address is stored.
                // fetchLocation writes the metas only to the local database, and loadLocation
                // below then sends them to the server.
                if (uploadLocation && !hasAddressMeta()) {
                    hasLocation = fetchLocation(wpPostId);
                }

                if (hasLocation) {
                    // loadLocation both uploads the three location metas and reads them back. It
                    // returns null when no location metas exist locally, and then the body is left
                    // unchanged.
                    PostLocationDto postLocation = loadLocation(wpPostId);

                    if (postLocation != null) {
                        taskListener.onTaskNotif(itemId, "Adding location to post...");
                        // With an address, the paragraph holds the location shortcode, a newline
                        // and the address text, then a newline and "latitude, longitude" when
                        // coordinates are set.
                        boolean hasAddress = !TextUtils.isEmpty(postLocation.address);

                        if (hasAddress) {
                            content.append("<p>").append(ContentUtil.getContentLocationShortcode(context, postLocation.address)).append("\n").append(postLocation.address);
                        }

                        if (postLocation.hasLocation()) {
                            content.append("\n").append(postLocation.latitude).append(", ").append(postLocation.longitude);
                        }

                        content.append("</p>");

                        post.withContent(content.toString());

                        try {
                            // A failed update here leaves the location metas on the server but
                            // keeps them out of the body; it is recorded as a separate component
                            // from the outer catch.
                            createOrUpdatePost(post);
                        } catch (Exception e) {
                            addError("POST_BODY_LOCATION", "Unable to update POST with LOCATION", e);
                        }
                    }
                }
            } catch (Exception e) {
                addError("POST_LOCATION", "Unable to add LOCATION to POST", e);
            }

            // Cleanup runs after every meta write, so metas created in this run are already in the
            // local table and are not deleted as stale.
            cleanupMetas(wpPostId);

            taskListener.onTaskNotif(itemId, "Finishing post upload...");

            // Mark item uploaded
            String[] whereArgs = new String[]{
                    "" + itemId
            };

            // The updated flags are cleared in every case, so a run that finished with errors is
            // not picked up again as locally modified.
            ContentValues values = new ContentValues();
            values.put("updated", 0);
            values.put("updated_time", -1);
            values.put("uploading", 0);

            // Any recorded error, even a single failed meta, gives upload_with_error. retry_count
            // is reset only on a run with no errors.
            if (errors != null) {
                values.put("status", "upload_with_error");
            } else {
                if (uploadPrivate || uploadAsPrivate) {
                    values.put("status", "private");
                } else {
                    values.put("status", "publish");
                }
                values.put("retry_count", 0);
            }

            getWritableDatabase().update("posts", values, "_id=?", whereArgs);

            // A clean run removes any error meta left by an earlier run; a run with errors
            // replaces it with this run's list.
            if (errors == null || errors.size() == 0) {
                clearUploadErrors(wpPostId);

                result = UploadTaskResult.onSuccess(itemId);
            } else {
                saveUploadErrors(wpPostId);

                result = UploadTaskResult.onUploadedWithErrors(itemId, errors);
            }
        }

        return result;
    }

    /**
     * Resolve category ids from DB formatted text
     */
    private List<Long> resolveCategoryIds(String categoryData) {
        // Parses the stored category text into remote ids. When it gives none, the local taxonomy
        // with slug "uncategorized" is used; if that row is missing too, the list stays empty.
        List<Long> categoryIds = DataConverters.makeCategoryIdList(categoryData);

        if (categoryIds.size() == 0 /* default category */) {
            String[] projection = new String[]{
                    "wp_taxonomy_id"
            };
            String[] selectionArgs = new String[]{
                    "uncategorized"
            };

            Cursor cursor = getReadableDatabase().query("taxonomies", projection,
                    "slug=?", selectionArgs, null, null, null);

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    long categoryId = cursor.getLong(0);
                    categoryIds.add(categoryId);
                }
                cursor.close();
            }

        }

        return categoryIds;
    }

    /**
     * Create or update {@link Post} object to server & local DB
     */
    private long createOrUpdatePost(Post post) throws Exception {
        // A Post id of -1 means it has not been created remotely yet; any other id is sent as an
        // update of that remote post.
        boolean modifying = post.getId() != -1;
        Response<Post> response;

        if (modifying) {
            // Update post
            response = getClientRetrofit().updatePost(post).execute();
        } else {
            // Create post
            response = getClientRetrofit().createPost(post).execute();
        }

        // A failed call throws with the server error body, or the status message when there is
        // none, plus the code, as in "... (403)".
        if (!response.isSuccessful()) {
            String error = (response.errorBody() != null) ? response.errorBody().string() : response.message();
            error += " (" + response.code() + ")";

            throw new Exception(error);
        }

        // Re-save response to DB
        Post uploadedData = response.body();
        // The returned post has the generated HTML body. Putting the raw text back before mapping
        // keeps the local row free of shortcodes, so a later run builds the body again from plain
        // text.
        uploadedData.withContent(content);

        // The row is written back under itemId, so remote fields such as the id and status
        // returned by the server are copied into the local post.
        ContentValues values = PostRepository.mapToContentValues(uploadedData, blogId, uploadedData.getAuthor());

        String[] whereArgs = new String[]{
                "" + itemId
        };

        getWritableDatabase().update("posts", values, "_id=?", whereArgs);

        // This returns the server's id, which on a create is the newly assigned remote post id.
        return uploadedData.getId();
    }

    /**
     * Create or update {@link Meta} object to server & local DB
     */
    private void saveMeta(Meta meta, long wpPostId) throws Exception {

        // Finds the remote id already stored for this key on this post. One remote meta per key is
        // kept: a second save of the same key updates instead of adding another.
        String[] projection = new String[]{
                "wp_meta_id"
        };
        String[] selectionArgs = new String[]{
                "" + itemId,
                meta.getKey()
        };

        Cursor cursor = getReadableDatabase().query("metas", projection,
                "post_row_id=? AND meta_key=?",
                selectionArgs,
                null,
                null,
                null);

        // Stays -1 when no local row exists; the -1 is also set on the Meta before sending.
        long wpMetaId = -1;
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                wpMetaId = cursor.getLong(0);
            }
            cursor.close();
        }

        meta.withId(wpMetaId);
        boolean modifying = wpMetaId != -1;
        Response<Meta> response;
        if (modifying) {
            // Update meta
            response = getClientRetrofit().updatePostMeta(wpPostId, meta).execute();
        } else {
            // Create meta
            response = getClientRetrofit().createPostMeta(wpPostId, meta).execute();
        }
        // An unsuccessful response has no body, so getId below throws and the caller's catch
        // handles the failure.
        meta = response.body();

        long savedMetaId = meta.getId();

        // The saved meta is recorded locally against both the remote post id and the local row,
        // which is what later saveMeta, cleanupMetas and clearUploadErrors lookups rely on.
        DatabaseUtil.insertMeta(getWritableDatabase(), blogId, wpPostId, itemId, meta);

        metaIds.add(savedMetaId);
    }

    /**
     * Count media attachments based on type
     *
     * @param type image, video, video_enc, audio
     */
    private int countAttachments(String type) {
        // Returns 0 when the cursor is null or empty, which makes uploadPost skip that media
        // stage.
        int count = 0;

        String query = "SELECT COUNT(*) FROM attachments WHERE post_row_id=? AND origin_type=?";

        Cursor cursor = getReadableDatabase().rawQuery(query, new String[]{"" + itemId, type});

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }

        return count;
    }

    /**
     * Upload images to wordpress
     */
    private void uploadImages(long wpPostId) throws Exception {
        // Sends each image attachment to WordPress media. Success sets upload_state to 1 and
        // stores the remote id and source URL; a failure sets upload_state to 2 and goes on to the
        // next image.
        String[] projection = new String[]{
                "_id",
                "wp_media_id",
                "origin_uri",
                "caption"
        };
        String[] args = new String[]{
                "" + itemId,
                "image"
        };

        Cursor cursor = getReadableDatabase().query("attachments", projection,
                "post_row_id=? AND origin_type=?",
                args, null, null, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                // The cursor position is 0-based, so the second of three rows reports "Uploading
                // image 2 of 3".
                int index = cursor.getPosition() + 1;
                taskListener.onTaskNotif(itemId, "Uploading image " + index + " of " + cursor.getCount());

                long rowId = cursor.getLong(0);

                try {
                    long wpMediaId = cursor.getLong(1);
                    String uri = cursor.getString(2);
                    String caption = cursor.getString(3);

                    // origin_uri is treated as a plain filesystem path, not a content URI.
                    File file = new File(uri);
                    if (!file.exists()) {
                        throw new Exception("Media file does not exist for uri: " + uri);
                    }

                    Media media = new Media();
                    media.withTitle(file.getName())
                            .withType("image")
                            .withCaption(caption)
                            .withPostId(wpPostId);

                    Response<Media> response;
                    // An attachment that already has a remote media id only gets its metadata
                    // updated; the file is not sent again.
                    if (wpMediaId != -1) {
                        response = getClientRetrofit().updateMedia(media, wpMediaId).execute();
                    } else {
                        response = getClientRetrofit().createMedia(media, file).execute();
                    }

                    if (!response.isSuccessful()) {

                        // Error
                        String error = (response.errorBody() != null) ? response.errorBody().string() : response.message();
                        error += " (" + response.code() + ")";

                        throw new Exception("Unable to upload media item (" + media.getTitle() + ") : " + error);
                    }

                    // Update attachment record to include WP media id & new source url
                    Media uploadedData = response.body();

                    // The id is recorded before the local update, so it is counted even if that
                    // update fails.
                    mediaIds.add(uploadedData.getId());

                    ContentValues values = new ContentValues();
                    values.put("wp_post_id", wpPostId);
                    values.put("wp_media_id", uploadedData.getId());
                    values.put("source_url", uploadedData.getSourceUrl());
                    values.put("upload_state", 1);

                    String[] whereArgs = new String[]{
                            "" + rowId,
                            "" + itemId
                    };

                    // Matching on both the row id and the post row restricts the update to this
                    // post's attachment.
                    getWritableDatabase().update("attachments", values,
                            "_id=? AND post_row_id=?", whereArgs);

                } catch (Exception e) {
                    addError("IMAGE_UPLOAD", "Error while uploading image", e);

                    // Update to error state
                    ContentValues values = new ContentValues();
                    values.put("upload_state", 2);

                    String[] whereArgs = new String[]{
                            "" + rowId,
                            "" + itemId
                    };
                    getWritableDatabase().update("attachments", values,
                            "_id=? AND post_row_id=?", whereArgs);

                }
            }

            cursor.close();
        }
    }

    /**
     * Check post meta for address meta object
     */
    private boolean hasAddressMeta() {
        // True when at least one az_address meta row exists for this post, whatever its value.
        boolean hasAddress = false;

        String[] projection = new String[]{
                "_id"
        };
        String[] args = new String[]{
                "" + itemId,
                "az_address"
        };

        Cursor cursor = getReadableDatabase().query("metas", projection,
                "post_row_id=? AND meta_key=? ", args, null, null, null);

        if (cursor != null) {
            hasAddress = cursor.moveToFirst();

            cursor.close();
        }

        return hasAddress;
    }

    /**
     * Upload the location metas and load them into a {@link PostLocationDto}
     */
    private PostLocationDto loadLocation(long wpPostId) throws Exception {
        // Each az_address, az_latitude and az_longitude row is sent to the server, created when no
        // remote id is stored yet and updated otherwise. The returned id and value are then stored
        // back, and the DTO is filled from the local values.
        PostLocationDto locationDto = null;


        String[] projection = new String[]{
                "wp_meta_id",
                "meta_key",
                "meta_value"
        };
        String[] args = new String[]{
                "" + itemId,
                "az_address",
                "az_latitude",
                "az_longitude"
        };

        Cursor cursor = getReadableDatabase().query("metas", projection,
                "post_row_id=? AND (meta_key=? OR meta_key=? OR meta_key=?)",
                args, null, null, null);

        if (cursor != null) {

            while (cursor.moveToNext()) {
                // The DTO is created on the first row only, so the method returns null when no
                // location metas exist locally.
                if (locationDto == null) {
                    locationDto = new PostLocationDto();
                }

                long wpMetaId = cursor.getLong(0);
                String key = cursor.getString(1);
                String value = cursor.getString(2);

                Meta meta = new Meta()
                        .withKey(key)
                        .withValue(value);

                Response<Meta> response;
                if (wpMetaId != -1) {
                    meta.withId(wpMetaId);

                    response = getClientRetrofit().updatePostMeta(wpPostId, meta).execute();
                } else {
                    response = getClientRetrofit().createPostMeta(wpPostId, meta).execute();
                }
                // The same no-body case as in saveMeta: an unsuccessful response makes getId
                // throw, and uploadPost records it as POST_LOCATION.
                meta = response.body();

                long id = meta.getId();
                ContentValues values = new ContentValues();
                values.put("wp_post_id", wpPostId);
                values.put("wp_meta_id", id);
                values.put("meta_value", meta.getValue());

                String[] whereArgs = new String[]{
                        "" + itemId,
                        meta.getKey()
                };

                getWritableDatabase().update("metas", values,
                        "post_row_id=? AND meta_key=?",
                        whereArgs);


                // Only the three queried keys can appear. A non-numeric coordinate makes
                // parseDouble throw, which ends the location stage.
                switch (key) {
                    case "az_address":
                        locationDto.address = value;
                        break;

                    case "az_latitude":
                        locationDto.latitude = Double.parseDouble(value);
                        break;

                    case "az_longitude":
                        locationDto.longitude = Double.parseDouble(value);
                        break;
                }

                metaIds.add(id);
            }

            cursor.close();
        }

        return locationDto;
    }

    /**
     * Fetch location from Google Play API and add as {@link Meta}
     */
    private boolean fetchLocation(long wpPostId) {
        // Reads the last known device location, turns it into one address line and stores address,
        // latitude and longitude as local metas. It returns true only when a non-empty address was
        // stored.
        boolean postHasLocation = false;

        GoogleApiClient apiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .build();

        // blockingConnect waits for the connection, so the calling thread blocks until it connects
        // or fails.
        if (apiClient.blockingConnect().isSuccess()) {
            // The last known location can be null, for example when no fix has been recorded; then
            // nothing is stored.
            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);

            if (location == null) {
                LogUtils.w("Location received is null!");
            } else {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                List<Address> addresses = null;
                // Address found using the Geocoder.
                try {

                    // Using getFromLocation() returns an array of Addresses for the area immediately
                    // surrounding the given latitude and longitude. The results are a best guess and are
                    // not guaranteed to be accurate.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

                } catch (IOException ioException) {
                    // Catch network or other I/O problems.
                    LogUtils.e("Unable to retrieve address from location.", ioException);

                } catch (IllegalArgumentException illegalArgumentException) {
                    // Catch invalid latitude or longitude values.
                    LogUtils.w("Invalid location given. Latitude=" + location.getLatitude() + ", Longitude=" + location.getLongitude(), illegalArgumentException);
                }

                // Handle case where no address was found.
                if (addresses != null && addresses.size() > 0) {
                    // Concat returned multi-line address value into 1 line
                    Address address = addresses.get(0);

                    ArrayList<String> lines = new ArrayList<>();
                    // Address lines run from 0 to the max index inclusive; a max index of -1 adds
                    // no lines.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        lines.add(address.getAddressLine(i));
                    }

                    if (lines.isEmpty() && address.getAddressLine(0) != null && !address.getAddressLine(0).isEmpty()) {
                        lines.add(address.getAddressLine(0));
                    }
                    // Lines "A" and "B" become "A, B".
                    String addressFull = TextUtils.join(", ", lines);

                    // Coordinates are stored only together with an address; a location whose
                    // address is not found is dropped completely.
                    if (!TextUtils.isEmpty(addressFull)) {
                        postHasLocation = true;
                        Meta addressMeta = new Meta()
                                .withKey("az_address")
                                .withValue(addressFull);
                        // These metas go only to the local database, with no remote id;
                        // loadLocation sends them to the server later in the same run.
                        DatabaseUtil.insertMeta(getWritableDatabase(), blogId, wpPostId, itemId, addressMeta);

                        Meta latMeta = new Meta()
                                .withKey("az_latitude")
                                .withValue(location.getLatitude() + "");
                        DatabaseUtil.insertMeta(getWritableDatabase(), blogId, wpPostId, itemId, latMeta);

                        Meta lonMeta = new Meta()
                                .withKey("az_longitude")
                                .withValue(location.getLongitude() + "");
                        DatabaseUtil.insertMeta(getWritableDatabase(), blogId, wpPostId, itemId, lonMeta);

                    }
                }
            }
        }

        return postHasLocation;
    }

    /**
     * Upload audio/video attachments to S3
     */
    private void uploadMedia(long wpPostId, String type) throws Exception {
        // The type is kept in a field so the block-building code at the end of the loop knows
        // which list to fill.
        mediaType = type;

        String cdnHost = context.getString(R.string.mojo_media_cdn_host);

        String bucketName;
        // Only "video" goes to the transcode bucket; every other type, including audio, goes to
        // the assets bucket.
        if (mediaType.equals("video")) {
            bucketName = AmazonUtil.sBucketNameTranscode;
        } else {
            bucketName = AmazonUtil.sBucketNameAssets;
        }

        String folder = context.getString(R.string.aws_s3_bucket_folder);

        String[] projection = new String[]{
                "_id",
                "origin_uri",
                "caption",
                "source_url"
        };
        String[] args = new String[]{
                "" + itemId,
                mediaType
        };

        Cursor cursor = getReadableDatabase().query("attachments", projection,
                "post_row_id=? AND origin_type=?",
                args, null, null, null);

        if (cursor != null) {
            // Progress text uses a 1-based index out of the cursor count, for example "Uploading
            // audio 1 of 2".
            this.totalCount = cursor.getCount();

            while (cursor.moveToNext()) {
                currentIndex = cursor.getPosition() + 1;
                taskListener.onTaskNotifProgress(itemId, "Uploading " + mediaType + " " + currentIndex + " of " + cursor.getCount(), 0);

                long rowId = cursor.getLong(0);
                String uri = cursor.getString(1);
                String caption = cursor.getString(2);
                String sourceUrl = cursor.getString(3);

                File file = new File(uri);
                // A missing file is only logged. Its attachment row keeps its state, no error is
                // recorded, and no block is added.
                if (!file.exists()) {
                    LogUtils.e("File does not exist : " + uri);
                    continue;
                }

                String fileName = file.getName();
                String regex = "\\.";
                // The last dot-separated token is the extension, so "clip.final.m4a" gives "m4a"
                // and a base name of "clip.final".
                String[] tokens = TextUtils.split(fileName, regex);
                String extension = tokens[tokens.length - 1]; // will be used as extension

                String cleanName = fileName.replace("." + extension, ""); // strip out extension

                if (!TextUtils.isEmpty(caption)) {
                    // With a caption, the name is at most the first 50 caption characters plus "_"
                    // and the current milliseconds, so the same caption still gets a new key.
                    cleanName = caption.substring(0, (caption.length() > 50) ? 50 : caption.length()) + "_" + System.currentTimeMillis();
                }

                // The key has the form folder/username/name.ext, which keeps each user's files
                // under their own prefix in the bucket.
                String key = folder + "/" + WordpressPreferenceHelper.with(context).getWordPressUsername() + "/" + (cleanName + "." + extension);
                key = key.replaceAll("[^[a-z][A-Z][0-9][./]]", "_");

                // A key already in the bucket is not uploaded again, and sourceUrl keeps the value
                // read from the attachment row.
                if (!s3Client.doesObjectExist(bucketName, key)) {
                    LogUtils.v("File '" + key + "' does not exist on S3");

                    // Upload, then update the attachment with the media url
                    totalBytes = file.length();
                    bytesTransferred = 0L;
                    lastPercent = 0;

                    PutObjectRequest mediaRequest = new PutObjectRequest(bucketName, key, file);
                    mediaRequest.setGeneralProgressListener(this);

                    // A file gets up to three attempts. Each AmazonClientException resets the
                    // progress counters and adds a failure, and the loop stops after a success or
                    // after the third failure.
                    boolean retry = true;
                    boolean uploaded = false;
                    int failures = 0;
                    while (retry) {
                        try {
                            startTime = System.currentTimeMillis();
                            s3Client.putObject(mediaRequest);
                            retry = false;
                            uploaded = true;
                        } catch (AmazonClientException e) {
                            e.printStackTrace();
                            bytesTransferred = 0L;
                            lastPercent = 0;
                            failures++;
                        }

                        // don't retry anymore than 3 times
                        if (failures == 3) {
                            retry = false;
                        }
                    }

                    // After three failures the file is recorded as an error and skipped; its
                    // attachment row is not touched and no block is added.
                    if (!uploaded) {
                        LogUtils.w("Unable to upload media onto AWS : " + key);
                        addError("AWS_MEDIA_UPLOAD", "Unable to upload file : " + key, null);
                        continue;
                    }

                    // The public URL uses the CDN host and the same key, not the bucket address.
                    sourceUrl = "https://" + cdnHost + "/" + key;

                } else {
                    LogUtils.v("File '" + key + "' already on S3; skipping");
                }

                // The state is set to uploaded both after a fresh upload and when the object was
                // already on S3.
                ContentValues values = new ContentValues();
                values.put("wp_post_id", wpPostId);
                values.put("source_url", sourceUrl);
                values.put("upload_state", 1);

                String[] whereArgs = new String[]{
                        rowId + ""
                };

                getWritableDatabase().update("attachments", values,
                        "_id=?",
                        whereArgs);

                // The caption is written straight before the media link, with no separator, inside
                // a single paragraph.
                StringBuilder builder = new StringBuilder();

                builder.append("<p>");
                if (!TextUtils.isEmpty(caption)) {
                    builder.append(caption);
                }

                if (mediaType.equals("audio")) {
                    builder.append(ContentUtil.getContentAudioLink(context, cdnHost, key)).append("</p>");
                    audioBlocks.add(builder.toString());
                } else if (mediaType.equals("video") || mediaType.equals("video_enc")) {
                    builder.append(ContentUtil.getContentVideoShortcode(context, cdnHost, key)).append("</p>");
                    videoBlocks.add(builder.toString());
                }
            }

            cursor.close();
        }
    }

    /**
     * Upload video attachments to S3, converting them first if required
     */
    private void uploadVideos(long wpPostId) {

        // Works like uploadMedia, but for both video types and always with the transcode bucket.
        // It first picks the file to send, which is an existing encoded copy, a freshly converted
        // one, or the original.
        String cdnHost = context.getString(R.string.mojo_media_cdn_host);
        String bucketName = AmazonUtil.sBucketNameTranscode;
        String folder = context.getString(R.string.aws_s3_bucket_folder);

        String[] projection = new String[]{
                "_id",
                "origin_id",
                "origin_uri",
                "origin_type",
                "source_url",
                "caption"
        };
        // A single query covers both raw and converted videos, so totalCount and the progress text
        // count both.
        String[] args = new String[]{
                "" + itemId,
                "video", "video_enc"
        };

        Cursor cursor = getReadableDatabase().query("attachments", projection,
                "post_row_id=? AND (origin_type=? OR origin_type=?)",
                args, null, null, null);

        if (cursor != null) {
            totalCount = cursor.getCount();

            while (cursor.moveToNext()) {
                currentIndex = cursor.getPosition() + 1;
                taskListener.onTaskNotifProgress(itemId, "Uploading video " + currentIndex + " of " + cursor.getCount(), 0);

                long rowId = cursor.getInt(0);
                long originId = cursor.getLong(1);
                String uri = cursor.getString(2);
                String originType = cursor.getString(3);

                // Read for every row, but used only when a raw video may be converted.
                EncodingType encodingType = getEncodingType(rowId);

                // Conversion is tried only for raw "video" rows. A "video_enc" row already points
                // at its encoded file, because convertVideo rewrites origin_uri.
                if (doVideoConversion && TextUtils.equals(originType, "video")) {
                    String[] encodedProjection = new String[]{
                            "uri"
                    };
                    // Looks for a media row already encoded from the same source at the same
                    // height, so an earlier conversion can be reused.
                    String[] encodedArgs = new String[]{
                            "" + originId,
                            "video_enc",
                            ""+encodingType.height
                    };

                    boolean convertVideo = true;
                    Cursor encodedCursor = getReadableDatabase().query("media", encodedProjection,
                            "orig_id=? AND type=? AND encoded=?",
                            encodedArgs,
                            null, null, null);
                    if (encodedCursor != null) {

                        // An origin id of -1 names no media row, so it can match another
                        // video's conversion.
                        if (originId != -1 && encodedCursor.moveToFirst()) {
                            uri = encodedCursor.getString(0);

                            convertVideo = false;
                        }

                        encodedCursor.close();
                    }

                    // An empty result from convertVideo means conversion failed, and the original
                    // file is uploaded instead.
                    if (convertVideo) {
                        // Video conversion required
                        uri = convertVideo(originId, rowId, encodingType);

                        if (TextUtils.isEmpty(uri)) {
                            LogUtils.w("OrigUri is null after conversion method; reverting to original uri");

                            // The original path is read again from column 2, because uri was
                            // overwritten by the conversion result.
                            uri = cursor.getString(2);
                        }
                    }
                }

                System.out.println("================= AT THE END WE HAVE ORIG URI : " + uri);
                File file = new File(uri);
                if (!file.exists()) {
                    LogUtils.e("File does not exist : " + uri);
                    continue;
                }

                // The naming, existence check, three-attempt upload and block building below are
                // the same as in uploadMedia, except that a video block is always added.
                String sourceUrl = cursor.getString(4);
                String caption = cursor.getString(5);


                String fileName = file.getName();
                String regex = "\\.";
                String[] tokens = TextUtils.split(fileName, regex);
                String extension = tokens[tokens.length - 1]; // will be used as extension

                String cleanName = fileName.replace("." + extension, ""); // strip out extension

                if (!TextUtils.isEmpty(caption)) {
                    cleanName = caption.substring(0, (caption.length() > 50) ? 50 : caption.length()) + "_" + System.currentTimeMillis();
                }

                String key = folder + "/" + WordpressPreferenceHelper.with(context).getWordPressUsername() + "/" + (cleanName + "." + extension);
                key = key.replaceAll("[^[a-z][A-Z][0-9][./]]", "_");

                if (!s3Client.doesObjectExist(bucketName, key)) {
                    LogUtils.v("File '" + key + "' does not exist on S3");

                    // Upload, then update the attachment with the media url
                    totalBytes = file.length();
                    bytesTransferred = 0L;
                    lastPercent = 0;

                    PutObjectRequest mediaRequest = new PutObjectRequest(bucketName, key, file);
                    mediaRequest.setGeneralProgressListener(this);

                    boolean retry = true;
                    boolean uploaded = false;
                    int failures = 0;
                    while (retry) {
                        try {
                            startTime = System.currentTimeMillis();
                            s3Client.putObject(mediaRequest);
                            retry = false;
                            uploaded = true;
                        } catch (AmazonClientException e) {
                            e.printStackTrace();
                            bytesTransferred = 0L;
                            lastPercent = 0;
                            failures++;
                        }

                        // don't retry anymore than 3 times
                        if (failures == 3) {
                            retry = false;
                        }
                    }

                    if (!uploaded) {
                        LogUtils.w("Unable to upload media onto AWS : " + key);
                        addError("AWS_MEDIA_UPLOAD", "Unable to upload file : " + key, null);
                        continue;
                    }

                    sourceUrl = "https://" + cdnHost + "/" + key;

                } else {
                    LogUtils.v("File '" + key + "' already on S3; skipping");
                }

                ContentValues values = new ContentValues();
                values.put("wp_post_id", wpPostId);
                values.put("source_url", sourceUrl);
                values.put("upload_state", 1);

                String[] whereArgs = new String[]{
                        "" + rowId
                };

                getWritableDatabase().update("attachments", values,
                        "_id=?",
                        whereArgs);

                StringBuilder builder = new StringBuilder();

                builder.append("<p>");
                if (!TextUtils.isEmpty(caption)) {
                    builder.append(caption);
                }

                builder.append(ContentUtil.getContentVideoShortcode(context, cdnHost, key)).append("</p>");
                videoBlocks.add(builder.toString());
            }

            cursor.close();
        }
    }

    /**
     * Uses the output height saved for this attachment in encoding_configs, or WIDE_360p when no
     * row is found.
     */
    private EncodingType getEncodingType(long rowId) {
        EncodingType encodingType = EncodingType.WIDE_360p;

        String[] projection = new String[]{
                "output_encoding"
        };
        String[] selectionArgs = new String[]{
                "" + rowId
        };
        Cursor cursor = getReadableDatabase().query("encoding_configs", projection,
                "media_row_id=?",
                selectionArgs, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int encodingHeight = cursor.getInt(0);
                encodingType = EncodingType.fromSize(encodingHeight);
            }
            cursor.close();
        }

        return encodingType;
    }

    /**
     * Returns the path of the encoded file, or null when the source path is missing or conversion
     * fails. On success it also adds a "video_enc" media row and retypes the attachment to point
     * at it.
     */
    private String convertVideo(long originalId, long rowId, EncodingType encodingType) {
        String videoUri = null;

        String originalUri = null;

        String[] projection;
        String[] selectionArgs;
        String tableName;
        String selection;
        // An origin id of -1 means there is no media row to read, so the source path comes from
        // the attachment itself.
        if (originalId == -1) {
            // This has no proper video item, we have use Attachment table
            tableName = "attachments";
            projection = new String[]{
                    "origin_uri"
            };
            selectionArgs = new String[]{
                    "" + rowId
            };
            selection = "_id=?";
        } else {
            // The original video can be read from the Media table
            tableName = "media";
            projection = new String[]{
                    "uri"
            };
            selectionArgs = new String[]{
                    "" + originalId
            };
            selection = "_id=?";
        }

        Cursor cursor = getReadableDatabase().query(tableName, projection,
                selection,
                selectionArgs, null, null, null);
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                originalUri = cursor.getString(0);
            }

            cursor.close();
        }

        if (!TextUtils.isEmpty(originalUri)) {
            // The encoded copy sits next to the original with the height in its name, whatever
            // the original's extension; "/v/clip.mp4" at height 360 becomes "/v/clip_360p.mp4",
            // "/v/CLIP.MP4" becomes "/v/CLIP_360p.mp4".
            videoUri = originalUri.replaceFirst("\\.[^./]*$", "") + "_" + encodingType.height + "p" + ".mp4";

            // The config carries the source path, the output path and the target encoding.
            VideoConfig videoConfig = new VideoConfig(originalUri, videoUri, encodingType);
            // The trim saved by the video editor for this attachment, if any.
            Cursor trimCursor = getReadableDatabase().query("encoding_configs", new String[]{"start_time", "end_time"},
                    "media_row_id=?", new String[]{"" + rowId}, null, null, null);
            // Trim times are set only when an encoding config row exists for this attachment;
            // otherwise the config keeps its defaults.
            if (trimCursor.moveToFirst()) {
                videoConfig.outputStartTime = trimCursor.getInt(0);
                videoConfig.outputEndTime = trimCursor.getInt(1);
            }
            trimCursor.close();
            VideoConverter converter = new VideoConverter(videoConfig);

            // A true result means the file at videoUri is used as the converted output from here
            // on.
            if (converter.startConversion()) {
                // converted
                // Add new Media item
                MojoMediaDto mediaDto = new MojoMediaDto();
                mediaDto.type = "video_enc";
                // Recording the source id with type "video_enc" and the height is what lets
                // uploadVideos find this conversion on a later run.
                mediaDto.origId = originalId;
                mediaDto.uri = videoUri;
                mediaDto.encodingType = encodingType;

                try {
                    File file = new File(mediaDto.uri);
                    // Date and size are taken from the file; a failure is only logged and the
                    // fields keep their defaults.
                    mediaDto.date = file.lastModified();
                    mediaDto.size = file.length();
                } catch (Exception e) {
                    LogUtils.w("Unable to read file for new media!", e);
                }

                try {

                    File dir = new File(context.getExternalCacheDir(), "bitmaps");
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }

                    // The thumbnail name comes from the path with slashes replaced:
                    // "/v/clip_360p.mp4" gives "THUMB_MINI_v_clip_360p.mp4.png". An existing file
                    // with that name is reused.
                    String filename = "THUMB_MINI" + mediaDto.uri.replace("/", "_") + ".png";
                    File exportFile = new File(dir, filename);

                    // Check if bitmap file exists; create if not
                    if (!exportFile.exists()) {
                        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mediaDto.uri, MediaStore.Video.Thumbnails.MINI_KIND);

                        if (thumbnail != null) {
                            // Convert thumbnail to file

                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(exportFile.getPath());
                                thumbnail.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, out);
                            } catch (Exception e) {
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
                        }
                    }
                } catch (Exception e) {
                    LogUtils.w("Unable to create video preview image", e);
                }

                long encodedMediaId = getWritableDatabase().insert("media", null, MojoMediaContract.MojoMedia.makeContentValues(mediaDto));

                // Then update Attachment
                ContentValues values = new ContentValues();
                // Retyping the attachment to "video_enc" with the new media id and path means
                // later runs upload the encoded file and do not convert again.
                values.put("origin_type", "video_enc");
                values.put("origin_id", encodedMediaId);
                values.put("origin_uri", videoUri);

                String[] whereArgs = new String[]{
                        "" + rowId
                };
                getWritableDatabase().update("attachments", values, "_id=?", whereArgs);
            } else {
                videoUri = null;
            }
        }

        return videoUri;
    }

    /**
     * Finds or creates a featured image for a post with videos. It reuses media with the slug
     * "video-preview-<id>" when present; otherwise it uploads a thumbnail of the first video
     * attachment. It returns -1 whenever no image is available.
     */
    private long uploadVideoPreview(long wpPostId) throws Exception {
        long mediaId = -1;
        String mediaUri = null;

        String previewSlug = "video-preview-" + wpPostId;

        Response<List<Media>> response = getClientRetrofit().getMediaForSlug(previewSlug).execute();
        if (response.isSuccessful() && response.body().size() != 0) {
            // A video preview already exists
            mediaId = response.body().get(0).getId();
        } else {

            String[] projection = new String[]{
                    "origin_uri"
            };
            String[] args = new String[]{
                    "" + itemId,
                    "video", "video_enc"
            };

            // The final "1" is the query limit, so only one video attachment is read.
            Cursor cursor = getReadableDatabase().query("attachments", projection,
                    "post_row_id=? AND (origin_type=? OR origin_type=?)",
                    args, null, null, null, "1");

            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    mediaUri = cursor.getString(0);

                    try {
                        File dir = new File(context.getExternalCacheDir(), "bitmaps");
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        // This uses the same cache naming as convertVideo, so a thumbnail made
                        // during conversion is reused here.
                        String filename = "THUMB_MINI" + mediaUri.replace("/", "_") + ".png";
                        File exportFile = new File(dir, filename);

                        // Check if bitmap file exists; create if not
                        if (!exportFile.exists()) {
                            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(mediaUri, MediaStore.Video.Thumbnails.MINI_KIND);

                            if (thumbnail != null) {
                                // Convert thumbnail to file

                                FileOutputStream out = null;
                                try {
                                    out = new FileOutputStream(exportFile.getPath());
                                    thumbnail.compress(Bitmap.CompressFormat.PNG, 100 /* ignored for PNG */, out);
                                } catch (Exception e) {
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
                            }
                        }

                        // The thumbnail file may be missing when the video could not be decoded;
                        // then no upload is tried.
                        boolean found = false;
                        if (exportFile.exists()) {
                            found = true;
                        }

                        if (found) {
                            // Upload to wordpress
                            Media media = new Media();
                            media.withTitle("Video Preview " + wpPostId)
                                    .withPostId(wpPostId)
                                    .withType("image");

                            Response uploadResponse = getClientRetrofit().createMedia(media, exportFile).execute();
                            // A failed upload is only logged and gives -1, so the post still
                            // uploads without a featured preview.
                            if (!uploadResponse.isSuccessful()) {

                                // Error
                                String error = (uploadResponse.errorBody() != null) ? uploadResponse.errorBody().string() : uploadResponse.message();
                                error += " (" + uploadResponse.code() + ")";

                                LogUtils.w("Unable to set video preview image as featured media : " + error);

                                mediaId = -1;
                            } else {
                                Media uploadedData = (Media) uploadResponse.body();
                                mediaId = uploadedData.getId();
                            }
                        } else {
                            mediaId = -1;
                        }

                    } catch (Exception e) {
                        LogUtils.w("Unable to set video preview image for " + wpPostId, e);
                    }
                }

                cursor.close();
            }
        }

        return mediaId;
    }

    /**
     * Cleanup metas that are no longer needed on the server
     *
     * @param wpPostId wordpress (foreign) id
     */
    private void cleanupMetas(long wpPostId) {
        // Deletes remote metas of this post whose ids are not stored locally for the same remote
        // post id. Only IOException is caught here.
        try {
            // Get metas from database
            String[] projection = new String[]{
                    "wp_meta_id"
            };
            String[] args = new String[]{
                    "" + wpPostId
            };

            List<Long> wpMetaIds = new ArrayList<>();

            Cursor cursor = getReadableDatabase().query("metas", projection,
                    "wp_post_id=?",
                    args, null, null, null);
            if (cursor != null) {

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);

                    wpMetaIds.add(id);
                }

                cursor.close();
            }

            // With no local ids every remote meta would count as unknown, so cleanup is skipped
            // instead of deleting them all.
            if (wpMetaIds.size() == 0) {
                // No local ids to check; cancel cleanup
                LogUtils.v("No local Meta ids; skipping cleanup");
            } else {
                // Get metas from server
                Response<List<Meta>> response = getClientRetrofit().getPostMetas(wpPostId).execute();

                if (response.isSuccessful()) {

                    for (Meta meta : response.body()) {
                        // A remote meta with an id missing from the local table is deleted on the
                        // server; the result of the delete call is not checked.
                        if (!wpMetaIds.contains(meta.getId())) {
                            LogUtils.v("Meta ID " + meta.getId() + " not in local list; deleting...");

                            // this id is not in the local list of ids; delete
                            getClientRetrofit().deletePostMeta(wpPostId, meta.getId()).execute();
                        }
                    }
                } else {
                    LogUtils.v("Unable to fetch Metas from server for post : " + wpPostId);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Save upload errors to wordpress as a meta object
     */
    private void saveUploadErrors(long wpPostId) {
        // Each error becomes one line of the form "(COMPONENT) message - (File.java:123) : cause
        // message". The location and cause parts appear only when there is a cause.
        StringBuilder builder = new StringBuilder();
        for (UploadException ue : errors) {

            builder.append("(").append(ue.getComponent()).append(") ").append(ue.getErrorMessage()).append(" - ");

            Exception ex = (Exception) ue.getCause();
            if (ex != null) {
                // Frame 0 of the stack trace is where the cause was thrown.
                StackTraceElement element = ex.getStackTrace()[0]; // frame where the exception was thrown

                builder.append("(")
                        .append(element.getFileName()).append(":").append(element.getLineNumber())
                        .append(")");
            }

            if (ue.getCause() != null) {
                // Get error message
                builder.append(" : ").append(ue.getCause().getMessage());
            }

            builder.append("\n");
        }

        // Save Meta object
        Meta errorMeta = new Meta()
                .withKey("upload_errors")
                .withValue(builder.toString()); // save multiple errors as 1 multiline string
        // saveMeta updates the existing "upload_errors" meta when one is stored, so each run
        // replaces the previous list rather than adding to it.
        try {
            saveMeta(errorMeta, wpPostId);
        } catch (Exception e) {
            LogUtils.e("Unable to upload errors", e);
        }
    }

    /**
     * Clear upload error meta from local DB & server
     */
    private void clearUploadErrors(long wpPostId) {
        // Deletes the stored "upload_errors" meta on the server and then locally. Nothing is done
        // when no local row exists, and failures are only logged.
        try {
            // Find the stored error meta
            String[] projection = new String[]{
                    "wp_meta_id"
            };
            String[] args = new String[]{
                    "" + itemId,
                    "upload_errors"
            };

            long wpMetaId = -1;

            Cursor cursor = getReadableDatabase().query("metas", projection,
                    "post_row_id=? AND meta_key=?", args, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    wpMetaId = cursor.getLong(0);
                }
                cursor.close();
            }

            // The remote delete comes first; if it throws, the local row stays and the next clean
            // run tries again.
            if (wpMetaId != -1) {
                // Delete remote copy
                getClientRetrofit().deletePostMeta(wpPostId, wpMetaId).execute();

                // Delete local copy
                getWritableDatabase().delete("metas",
                        "post_row_id=? AND meta_key=?",
                        args);
            }
        } catch (Exception e) {
            LogUtils.w("Unable to clear error META object", e);
        }
    }

    /**
     * Add upload error to running list
     */
    private void addError(String component, String errorMessage, Exception cause) {

        // Every error is logged and kept; the list is created on first use, so errors stays null
        // while nothing fails.
        LogUtils.w("Error in '" + component + "' : " + errorMessage, cause);

        if (errors == null) {
            errors = new ArrayList<>();
        }

        errors.add(new UploadException(component, errorMessage, cause));
    }

    @Override
    public void progressChanged(ProgressEvent progressEvent) {
        // Each event carries only the bytes sent since the previous event, so they are added into
        // a running total.
        bytesTransferred += progressEvent.getBytesTransferred();

        // For example, 2,500,000 of 10,000,000 bytes gives 25. An empty file divides 0 by 0, which
        // gives NaN, casts to 0 and reports nothing.
        int percent = (int) ((float) bytesTransferred / (float) totalBytes * 100f);

        // A notification is sent only after a rise of at least 5 points, for example at 25 when
        // the last report was 20.
        if ((percent - lastPercent) >= 5) {
            lastPercent = percent;

            // The elapsed seconds have a minimum of 1, which avoids dividing by zero. For example,
            // 5,000,000 bytes after 4 seconds gives 1,250,000 bytes per second.
            long difference = Math.max(1L, (System.currentTimeMillis() - startTime) / 1000L); // in seconds
            long bytes = (long) ((float) (bytesTransferred / difference)); // bytes per second

            String speed = AmazonUtil.getBytesString(bytes) + "/s";
            String byteString = " - " + AmazonUtil.getBytesString(bytesTransferred) + "/" + AmazonUtil.getBytesString(totalBytes);
            byteString += " (" + speed + ")";
            taskListener.onTaskNotifProgress(itemId, "Uploading " + byteString, percent);
        }
    }
}
