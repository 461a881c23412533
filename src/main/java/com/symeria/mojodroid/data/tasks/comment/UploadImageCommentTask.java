/*
 * Uploads each chosen image file to an S3 bucket, then posts one comment whose raw content is the
 * typed text followed by a formatted entry for each image's CDN URL. Uploads run one after another
 * before the comment is created, so an exception from any upload stops the task and no comment is
 * posted. The author name is looked up in the local users table by the stored user id. A comment
 * the server accepts is also inserted into the local database.
 */
package com.symeria.mojodroid.data.tasks.comment;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.util.AmazonUtil;
import com.symeria.mojodroid.R;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.WPGeneric;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.PutObjectResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class UploadImageCommentTask extends MojoAsyncTask<Boolean> {

    private long postId;
    private String content;
    private List<String> imagePaths;

    public UploadImageCommentTask(Context context, long postId, String content, List<String> paths, BaseTaskCallback<Boolean> callback) {
        super(context, callback);
        this.postId = postId;
        this.content = content;
        this.imagePaths = paths;
    }

    @Override
    protected Boolean exec() throws Exception {

        String authorName = null;

        // first upload the images to S3
        AmazonS3Client s3Client = AmazonUtil.getS3Client(context);
        // The URL host comes from a string resource separate from the bucket name, so objects are
        // written to the bucket but linked through this host.
        String cdnHost = context.getString(R.string.mojo_media_cdn_host);
        String bucketName = AmazonUtil.sBucketNameAssets;
        String folderName = context.getString(R.string.aws_s3_bucket_folder); // folder name
        List<String> imageUrls = new ArrayList<>();

        // imageUrls keeps the order of imagePaths, so images appear in the comment in the order
        // given; an empty list yields a comment with text only.
        for (String path : imagePaths) {
            File imageFile = new File(path);
            // The key is folder/username/comments/modification time_file name, so two different
            // files with the same name from one user map to different keys.
            String key = folderName + "/" + WordpressPreferenceHelper.with(context).getWordPressUsername() + "/comments/" + imageFile.lastModified() + "_" + imageFile.getName();
            // An object already stored under the key (the same file sent before) is not uploaded
            // again, but its URL is still added.
            if (!s3Client.doesObjectExist(bucketName, key)) {
                LogUtils.v("File '" + key + "' does not exist on S3");
                PutObjectResult result = s3Client.putObject(new PutObjectRequest(bucketName, key, imageFile));
                // The returned MD5 is only logged and is not checked against the file.
                String md5 = result.getContentMd5();
                LogUtils.v("Received MD5 for file after upload : " + md5);
            } else {
                LogUtils.v("File '" + key + "' already on S3; skipping");
            }

            // Each URL joins the https scheme, the CDN host and the same object key with slashes.
            imageUrls.add("https://" + cdnHost + "/" + key);
        }

        long authorId = WordpressPreferenceHelper.with(context).getWordPressUserId();

        String[] columns = {"full_name"};
        String[] args = {authorId + ""};

        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("users",
                columns,
                "wp_author_id=?",
                args, null, null, null);
        // Only the first matching row's name is used; with no row, the comment is sent with a null
        // author name.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                authorName = cursor.getString(0);
            }
            cursor.close();
        }

        StringBuilder commentBuilder = new StringBuilder();
        // Typed text, when present, comes first and is followed by a space; null or empty content
        // starts the body directly with the image entries.
        if (!TextUtils.isEmpty(content)) {
            commentBuilder.append(content).append(" ");
        }

        // With content hi and two images, the raw body is hi, a space, the comment_img text for
        // the first URL, a space, the entry for the second URL and a trailing space, which is sent
        // as is.
        for (String imageUrl : imageUrls) {
            // each image url is added using the comment_img format
            commentBuilder.append(context.getString(R.string.comment_img, imageUrl)).append(" ");
        }

        Comment comment = new Comment()
                .withAuthor((int) authorId)
                .withAuthorName(authorName)
                .withPost(postId)
                .withContent(new WPGeneric().withRaw(commentBuilder.toString()));

        // insert comment to server
        Call<Comment> call = getAdminClientRetrofit().createComment(comment);
        Response<Comment> response = call.execute();

        // Unlike a failed upload, a failed response is not thrown: the task returns false, and the
        // images already stored on S3 stay there.
        if (response.isSuccessful()) {
            // insert comment to db
            DatabaseUtil.insertComment(getWritableDatabase(), blogId, response.body());
        }

        return response.isSuccessful();
    }

}
