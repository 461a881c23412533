/*
 * Loads one post for a viewer screen and returns it as a StreamPostDto built from the local
 * database. It first checks the local posts row. When that row is missing, or the post is a feed
 * post whose body has not been downloaded, it fetches the post from the admin WordPress client and
 * splits its raw content into a text body plus video and audio URLs. It then stores the post, its
 * image, video and audio attachments, its location metas and its author. It always finishes by
 * reading the posts, taxonomies, users, attachments and metas tables. A missing author avatar is
 * replaced by a generated initial-letter circle, which is cached as a PNG and whose path is
 * written back to the users row.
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
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.data.task.MojoAsyncTask;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.model.StreamPostDto;
import com.symeria.mojodroid.util.PaletteChooser;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.data.repository.AttachmentRepository;
import com.symeria.wp_api_v2_client_android.data.repository.PostRepository;
import com.symeria.wp_api_v2_client_android.data.repository.UserRepository;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.util.DataConverters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The task result is the assembled StreamPostDto, or null when no posts row matches the post id
 * after the optional download.
 */
public class PostViewerDownloadTask extends MojoAsyncTask<StreamPostDto> {
  /**
   * WordPress id of the post to show; exec rejects -1 before touching the database.
   */
  private long postId;

  public PostViewerDownloadTask(Context context, long postId, BaseTaskCallback<StreamPostDto> callback) {
    super(context, callback);
    this.postId = postId;
  }

  /**
   * All network calls here use blocking execute(), so they run inside the task's exec; a failed
   * post fetch, or an exception from the metas or user calls, ends the task with an exception
   * instead of a result.
   */
  @Override
  protected StreamPostDto exec() throws Exception {
    if (postId == -1)
      throw new IllegalArgumentException("Post Id cannot be -1");

    // Every row written during the download is keyed by this site id.
    long siteId = WpConfig.getCurrentBlogId(context);
    boolean isFeedPost = false;
    boolean bodyWasRetrieved = false;
    boolean needsToDownloadPost = false;
    // A missing row or a null cursor marks the post for download. An existing row leads to a
    // download only when is_feed_post is 1 and downloaded_body is not 1.
    Cursor cursor = getReadableDatabase().query(
        "posts", new String[]{"is_feed_post", "downloaded_body", "downloaded"}, "wp_post_id=?", new String[]{postId + ""},
        null, null, null);
    if (cursor != null) {
      if (cursor.moveToFirst()) {
        isFeedPost = (cursor.getShort(0) == 1);
        bodyWasRetrieved = (cursor.getShort(1) == 1);
      } else {
        needsToDownloadPost = true;
      }
      cursor.close();
    } else {
      needsToDownloadPost = true;
    }

    // A feed post row with downloaded_body 0 is downloaded again. A non-feed row that already
    // exists makes no network calls and goes straight to the read query below.
    if (needsToDownloadPost || (isFeedPost && !bodyWasRetrieved)) {
      Call<Post> postCall = getAdminClientRetrofit().getPost(postId);
      Response<Post> postResponse = postCall.execute();
      if (postResponse.isSuccessful()) {
        Post post = postResponse.body();

        // The raw content, not a rendered form, is scanned, so the baobab markers and shortcodes
        // are still visible in it.
        String baobabContent = post.getContent().getRaw();

        // Break up paragraphs so that we can extract anything of interest
        ArrayList<String> videoParagraphTags = new ArrayList<>();
        ArrayList<String> audioParagraphTags = new ArrayList<>();


        // The lazy group also matches newlines, so each <p>…</p> pair is one match and text
        // outside paragraphs is dropped. For "<p>a</p>x<p>b</p>" the groups are "a" and "b".
        Pattern pattern = Pattern.compile("<p>((.|\\n)*?)<\\/p>");

        Matcher matcher = pattern.matcher(baobabContent);
        String content = "";

        while (matcher.find()) {
          String paragraphTag = matcher.group(1);

          boolean isWpElement = false;
          // A paragraph holding both markers counts only as video, because video is checked first.
          if (paragraphTag.contains("baobab_video")) {
            isWpElement = true;
            videoParagraphTags.add(paragraphTag);
          } else if (paragraphTag.contains("baobab_audio")) {
            isWpElement = true;
            audioParagraphTags.add(paragraphTag);
          }
          // The body keeps every paragraph that is not a video or audio paragraph and does not
          // open with a "[" shortcode, in order and separated by a blank line. For
          // "<p>Hi</p><p>More</p>" the content is "Hi<br><br>More"; without such a paragraph it
          // stays "".
          if (!isWpElement && !paragraphTag.startsWith("[")) content = content.isEmpty() ? paragraphTag : content + "<br><br>" + paragraphTag;
        }

        // See if there's any video tags
        String smallMediaCDNPrefix = context.getString(R.string.mojo_media_cdn_host);
        ArrayList<String> videoPaths = new ArrayList<>();
        ArrayList<String> audioPaths = new ArrayList<>();


        // Extract the media URLs from the video and audio paragraphs
        pattern = Pattern.compile("(https?:\\/\\/" + smallMediaCDNPrefix + "\\/\\S*\\.\\w{3,4})");
        for (String tag : videoParagraphTags) {
          try {
            matcher = pattern.matcher(tag);
            if (matcher.find()) videoPaths.add(matcher.group(1));
          } catch (Exception e) {
            // Just in case the matching groups goes awry
          }
        }
        for (String tag : audioParagraphTags) {
          try {
            matcher = pattern.matcher(tag);
            if (matcher.find()) audioPaths.add(matcher.group(1));
          } catch (Exception e) {
            // Just in case the matching groups goes awry
          }
        }


        // The stored content becomes the filtered body, so media paragraphs and shortcode
        // paragraphs never reach the posts table.
        post.withContent(content);

        ContentValues postValues = PostRepository.mapToContentValues(post, siteId, post.getAuthor());

        // Marking the body as downloaded stops the next run from downloading this feed post again.
        postValues.put("downloaded_body", 1);

        // The returned row id links every attachment and meta inserted below to this post row.
        long postRowId = DatabaseUtil.insertPost(getWritableDatabase(), siteId, post.getAuthor(), post.getId(), -1, postValues);

        // Download all images and insert into db
        int parentPostId = postResponse.body().getId();

        // Image fetch errors are logged and swallowed, so the post row is kept and the video,
        // audio, meta and author steps still run.
        try {
          Call<List<Media>> call = getAdminClientRetrofit().getMediaForPost(parentPostId, "image");

          // Now execute the call
          Response<List<Media>> response = call.execute();

          if (response.isSuccessful()) {
            List<Media> mediaResponse = response.body();

            // For a type such as "image/jpeg", the MIME type becomes "image/jpeg" and both the
            // media type and origType become "image". Media without a type are inserted unchanged.
            for (Media media : mediaResponse) {
              if (media.getMediaType() != null) {
                String originalMediaType = media.getMediaType().split("/")[0];
                media.origType = originalMediaType;
                media.setMimeType(media.getMediaType());
                media.setMediaType(originalMediaType);
              }

              DatabaseUtil.insertAttachment(getWritableDatabase(), siteId, post.getAuthor(), postId, postRowId, media, -1);
            }
          }
        } catch (Exception e) {
          LogUtils.w("Unable to download image media for post " + postId, e);
        }


        // Transcode videos
        OkHttpClient client = new OkHttpClient.Builder()
            .build();
        Request.Builder request = new Request.Builder();
        // One request builder is reused; its URL is replaced for each video before building, and
        // each transcode call blocks until it answers or fails.
        for (String videoPath : videoPaths) {
          String url;
          // The resource string is a format into which the original video URL is placed.
          String videoTranscodeServiceUrl = context.getString(R.string.video_transcode_service_url, videoPath);
          try {
            request.url(videoTranscodeServiceUrl);
            okhttp3.Response transcode_response = client.newCall(request.build()).execute();
            // An error status or any exception, such as a network error or a missing body, falls
            // back to the original path. The MIME type always comes from the original path.
            url = transcode_response.isSuccessful() ? transcode_response.body().string() : videoPath; // Ask the transcode service for the video's URL, falling back to the original path
          } catch (Exception e) {
            url = videoPath;
          }

          // Add the below video to the 'attachments' table
          Media media = new Media();
          // Videos are stored with media type "file" and origType "video", unlike images, which
          // keep their major type as the media type.
          media.withPostId(postId)
              .withSourceUrl(url)
              .withMediaType("file")
              .withMimeType(MimeUtil.getVideoMimeType(videoPath));
          media.origType = "video";

          DatabaseUtil.insertAttachment(getWritableDatabase(), siteId, post.getAuthor(), postId, postRowId, media, -1);
        }

        // Add the audio links to the 'attachments' table
        for (String audioPath : audioPaths) {
          // Add the below audio to the 'attachments' table
          Media media = new Media();
          // Audio URLs are stored as found, without a transcode step, and take their MIME type
          // from the URL.
          media.withPostId(postId)
              .withSourceUrl(audioPath)
              .withMediaType("file")
              .withMimeType(MimeUtil.getAudioMimeType(audioPath));
          media.origType = "audio";

          DatabaseUtil.insertAttachment(getWritableDatabase(), siteId, post.getAuthor(), postId, postRowId, media, -1);
        }

        // Get the post's metas downloaded and place the location ones into the database
        Call<List<Meta>> metasCall = getAdminClientRetrofit().getPostMetas(postId);
        // Unlike the image step, this call and the user call are not wrapped, so a network
        // exception here ends the task after the post and its attachments are already written.
        Response<List<Meta>> metasResponse = metasCall.execute();
        if (metasResponse.isSuccessful()) {
          List<Meta> metasList = metasResponse.body();
          // Each matching key is inserted as its own meta row under this post's row id.
          for (Meta meta : metasList) {
            // Only the location metas are stored
            if (meta.getKey().equals("az_address") || meta.getKey().equals("az_latitude") || meta.getKey().equals("az_longitude"))
              DatabaseUtil.insertMeta(getWritableDatabase(), siteId, postId, postRowId, meta);
          }
        }

        // Download the author and place it in the database
        int userId = post.getAuthor();

        // The author id comes from the downloaded post, so only that one user is fetched and
        // stored.
        Call<User> userFetchCall = getAdminClientRetrofit().getUser(userId);

        Response<User> userResponse = userFetchCall.execute();

        if (userResponse.isSuccessful()) {
          User user = userResponse.body();
          DatabaseUtil.insertUser(getWritableDatabase(), siteId, user);
        }
      } else {
        // A failed post response stops everything before any row is written, and the exception
        // message is the parsed error body.
        throw new Exception(parseErrorResponse(postResponse));
      }
    }

    StreamPostDto postDto = null;
    // This read runs on both paths, so the result always reflects what is stored, whether it was
    // just downloaded or already present.
    cursor = getReadableDatabase().query(
        "posts", new String[]{"title", "content", "date", "categories", "wp_author_id",
            "featured_media"}, "wp_post_id=?", new String[]{postId + ""},
        null, null, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        postDto = new StreamPostDto();

        postDto.title = cursor.getString(0);
        postDto.content = cursor.getString(1);
        postDto.date = cursor.getString(2);

        String categoryDump = cursor.getString(3);
        // The categories column holds a serialized list that DataConverters turns back into
        // taxonomy ids before the labels are looked up.
        postDto.categoryLabels = loadCategoryLabels(DataConverters.makeCategoryIdList(categoryDump));

        long authorCentralId = cursor.getLong(4);
        postDto.author = loadAuthor(authorCentralId);

        if (postDto.author != null) {

          // Get the avatar
          try {
            Map<String, Object> avatar = postDto.author.getAvatarUrls();
            // Only the "96" size entry is used. When it is empty, the avatar comes from the users
            // table or is generated; otherwise the value is decoded as a local file path. Any
            // exception is logged and leaves authorAvatar null.
            String avatarUrl = (String) avatar.get("96");
            if (TextUtils.isEmpty(avatarUrl)) {
              postDto.authorAvatar = loadAuthorAvatar(authorCentralId);
            } else {
              postDto.authorAvatar = BitmapFactory.decodeFile(avatarUrl);
            }
          } catch (Exception e) {
            LogUtils.w("Unable to get user for ID : " + authorCentralId, e);
          }

        }

        long featuredMediaCentralId = cursor.getLong(5);
        // The featured media is looked up only among this post's attachments, by its media id; see
        // loadFeaturedMedia for the no-match case.
        postDto.featuredMedia = loadFeaturedMedia(postId, featuredMediaCentralId);
        postDto.mediaList = loadAttachments(postId);
        postDto.locationDto = loadLocation(postId);
      }
      cursor.close();
    }

    return postDto;
  }

  /**
   * Builds one OR chain with a bound argument per id. Ids [3, 7] give "wp_taxonomy_id=? OR
   * wp_taxonomy_id=?" with args ["3", "7"]. An empty list returns an empty list without a query,
   * and labels come back in cursor order, not id order.
   */
  private List<String> loadCategoryLabels(List<Long> categoryIds) {
    List<String> catLabels = new ArrayList<>();

    if (categoryIds.size() != 0) {
      String[] projection = new String[]{"name"};
      StringBuilder selection = new StringBuilder();

      String[] selectionArgs = new String[categoryIds.size()];
      for (int i = 0; i < categoryIds.size(); i++) {
        selection.append("wp_taxonomy_id=?");
        selectionArgs[i] = categoryIds.get(i) + "";
        if (i < categoryIds.size() - 1)
          selection.append(" OR ");
      }

      Cursor cursor = getReadableDatabase().query(
          "taxonomies", projection, selection.toString(), selectionArgs,
          null, null, null);

      if (cursor != null) {
        while (cursor.moveToNext()) {
          catLabels.add(cursor.getString(0));
        }

        cursor.close();
      }
    }

    return catLabels;
  }

  /**
   * Maps the first users row for the author id, or returns null when none exists.
   */
  private User loadAuthor(long authorId) {
    User author = null;
    Cursor cursor = getReadableDatabase().query(
        "users", null, "wp_author_id=?", new String[]{authorId + ""},
        null, null, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        author = UserRepository.mapFromCursor(cursor);
      }
      cursor.close();
    }

    return author;
  }

  /**
   * Returns null when none of the post's attachments carries that media id, for example when the
   * post has no featured media stored.
   */
  private Media loadFeaturedMedia(long postId, long featuredMediaId) {
    Media featuredMedia = null;
    Cursor cursor = getReadableDatabase().query(
        "attachments", null, "wp_post_id=? AND wp_media_id=?", new String[]{postId + "", featuredMediaId + ""},
        null, null, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        featuredMedia = AttachmentRepository.mapFromCursor(cursor);
      }
      cursor.close();
    }

    return featuredMedia;
  }

  /**
   * Returns every attachment row of the post in cursor order, including the images, videos and
   * audio inserted during the download.
   */
  private List<Media> loadAttachments(long postId) {
    List<Media> attachments = new ArrayList<>();
    Cursor cursor = getReadableDatabase().query(
        "attachments", null, "wp_post_id=?", new String[]{postId + ""},
        null, null, null);

    if (cursor != null) {
      while (cursor.moveToNext()) {
        attachments.add(AttachmentRepository.mapFromCursor(cursor));
      }
      cursor.close();
    }

    return attachments;
  }

  /**
   * Returns null only when the post has no meta rows at all. Otherwise unmatched keys still create
   * the DTO, absent keys leave defaults, and an unparseable coordinate becomes -1.
   */
  private PostLocationDto loadLocation(long postId) {
    PostLocationDto locationDto = null;
    Cursor cursor = getReadableDatabase().query(
        "metas", new String[]{"meta_key", "meta_value"}, "wp_post_id=?", new String[]{postId + ""},
        null, null, null);

    if (cursor != null) {
      while (cursor.moveToNext()) {
        if (locationDto == null)
          locationDto = new PostLocationDto();
        switch (cursor.getString(0)) {
          case "az_address":
            locationDto.address = cursor.getString(1);
            break;
          case "az_latitude":
            try {
              locationDto.latitude = Double.parseDouble(cursor.getString(1));
            } catch (Exception e) {
              locationDto.latitude = -1;
            }
            break;
          case "az_longitude":
            try {
              locationDto.longitude = Double.parseDouble(cursor.getString(1));
            } catch (Exception e) {
              locationDto.longitude = -1;
            }
            break;
        }
      }
      cursor.close();
    }

    return locationDto;
  }

  /**
   * Returns a cached or newly drawn initial avatar for the author. It reads the stored avatar path
   * and full name from the users row and decodes the cached file only when the path is a local one
   * and the file exists.
   */
  private Bitmap loadAuthorAvatar(long authorCentralId) throws Exception {
    String avatarPath = null;
    String fullName = null;

    Cursor cursor = getReadableDatabase().query(
        "users", new String[]{"avatar_url", "full_name"}, "wp_author_id=?", new String[]{authorCentralId + ""},
        null, null, null);

    if (cursor != null) {
      if (cursor.moveToFirst()) {
        avatarPath = cursor.getString(0);
        fullName = cursor.getString(1);
      }
      cursor.close();
    }

    // The name "Jane Doe" becomes "jane_doe.png"; slashes and backslashes become underscores so
    // the name stays a single file inside the avatars folder, and its first letter, upper-cased,
    // is the drawn initial.
    String fileName = fullName.toLowerCase().replaceAll(" ", "_").replaceAll("[/\\\\]", "_") + ".png";

    File extCacheDir = context.getExternalCacheDir();
    File avatarsCacheDir = new File(extCacheDir, "avatars");
    File avatarsFilePath = new File(avatarsCacheDir, fileName);

    // A remote URL, an empty path or a missing cache file all lead to drawing a new avatar.
    boolean createAvatar = TextUtils.isEmpty(avatarPath) || avatarPath.startsWith("http") || !avatarsFilePath.exists();

    Bitmap avatarBitmap;

    if (createAvatar) {

      if (!avatarsCacheDir.exists())
        avatarsCacheDir.mkdirs();

      // Now paint a circle of this color
      avatarBitmap = createAvatarBitmap(avatarsFilePath, fileName.substring(0, 1).toUpperCase());


      // Writing the file path back makes later calls take the decode branch for as long as the
      // cached file exists.
      ContentValues avatarValue = new ContentValues();
      avatarValue.put("avatar_url", avatarsFilePath.getPath());
      getWritableDatabase().update("users", avatarValue, "wp_author_id=?", new String[]{authorCentralId + ""});
    } else {
      avatarBitmap = BitmapFactory.decodeFile(avatarsFilePath.getPath());
    }

    return avatarBitmap;
  }

  /**
   * Draws a 512 by 512 circle in a palette colour with a centred white initial, writes it as PNG
   * to the given file and returns the bitmap even if the write fails.
   */
  private Bitmap createAvatarBitmap(File avatarsFilePath, String initialText) {
    Paint paint;
    RectF rectF;
    Bitmap bitmap;
    Canvas canvas;
    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(context.getResources().getColor(PaletteChooser.getColorInt()));
    TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setStrokeWidth(12);
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    rectF = new RectF();
    rectF.left = 0;
    rectF.top = 0;
    rectF.right = 512;
    rectF.bottom = 512;
    bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);

    canvas = new Canvas(bitmap);

    textPaint.setTextSize(365.7143f);

    canvas.drawOval(rectF, paint);
    // The baseline is moved so the glyph's box is centred on y = 256; ascent is negative, so for
    // ascent -300 and descent 80 the baseline is 256 + 110 = 366.
    canvas.drawText(initialText, 256, (int) (256 - ((textPaint.descent() + textPaint.ascent()) / 2)), textPaint);

    // Write errors are printed, not thrown, and the finally block closes the stream whenever it
    // was opened.
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(avatarsFilePath);
      bitmap.compress(Bitmap.CompressFormat.PNG, 50, fos);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return bitmap;
  }
}
