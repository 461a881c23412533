/*
 * Builds one Retrofit interface over OkHttp and exposes each WordPress route as a method. Most
 * methods return an unexecuted Call that the caller runs with execute or enqueue. The user methods
 * also have overloads that enqueue at once and report to a WordPressRestResponse. One Gson
 * instance, with snake_case names and no id field in any body, serves both as the converter and
 * for parsing error bodies, so request, response and error JSON follow the same rules.
 */
package com.symeria.wp_api_v2_client_android.rest;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symeria.athena.okhttp.OkHttpBasicAuthInterceptor;
import com.symeria.athena.okhttp.OkHttpDebugInterceptor;
import com.symeria.wp_api_v2_client_android.model.Comment;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Meta;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;
import com.symeria.wp_api_v2_client_android.model.User;
import com.symeria.wp_api_v2_client_android.model.dto.PostStreamItem;

import java.io.File;
import java.net.URLConnection;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Client of the WordPress REST API under {baseUrl}/wp-json/, signed in with HTTP Basic. The user
 * lookups by login and email and the post feed are routes of the site's own plugin (mojo/v1).
 */
public class WpClientRetrofit {

    /**
     * Paths have no leading slash so that Retrofit resolves them under the wp-json/ base; with a
     * leading slash they would resolve from the host root.
     */
    interface Api {
        @GET("wp/v2/users/{id}?context=edit")
        Call<User> getUser(@Path("id") long id);

        /**
         * Same route as getUserFromEmail; the two differ only in which query parameter they send.
         */
        @GET("mojo/v1/users/lookup?context=edit")
        Call<User> getUserFromLogin(@Query("login") String login);

        @GET("mojo/v1/users/lookup?context=edit")
        Call<User> getUserFromEmail(@Query("email") String email);

        @POST("wp/v2/users")
        Call<User> createUser(@Body User user);

        @POST("wp/v2/users/{id}")
        Call<User> updateUser(@Path("id") long id, @Body User user);

        /**
         * Fetches only the first page of at most 100 comments; there is no page parameter.
         */
        @GET("wp/v2/comments?per_page=100")
        Call<List<Comment>> getComments();

        @POST("wp/v2/comments")
        Call<Comment> createComment(@Body Comment comment);

        /**
         * force=true deletes the comment outright instead of moving it to the trash.
         */
        @DELETE("wp/v2/comments/{id}?force=true")
        Call<ResponseBody> deleteComment(@Path("id") long id);

        @GET("wp/v2/categories?per_page=100")
        Call<List<Taxonomy>> getCategories();

        @GET("wp/v2/categories")
        Call<List<Taxonomy>> getCategoryForSlug(@Query("slug") String slug);

        @GET("wp/v2/posts/{id}?context=edit")
        Call<Post> getPost(@Path("id") long id);

        @POST("wp/v2/posts")
        Call<Post> createPost(@Body Post post);

        @POST("wp/v2/posts/{id}")
        Call<Post> updatePost(@Path("id") long id, @Body Post post);

        @DELETE("wp/v2/posts/{id}")
        Call<ResponseBody> deletePost(@Path("id") long id, @Query("force") boolean force);

        @GET("mojo/v1/feed")
        Call<List<PostStreamItem>> getPostFeedForPage(@Query("page") int page);

        @GET("wp/v2/media?per_page=100")
        Call<List<Media>> getMediaForPost(@Query("parent") long parentId, @Query("media_type") String mediaType);

        @GET("wp/v2/media")
        Call<List<Media>> getMediaForSlug(@Query("slug") String slug);

        /**
         * Each part goes under its own form name, and Retrofit skips a null part, so a missing
         * title or caption leaves that field out.
         */
        @Multipart
        @POST("wp/v2/media")
        Call<Media> createMedia(@Part MultipartBody.Part file, @Part("title") RequestBody title,
                                @Part("caption") RequestBody caption, @Part("post") RequestBody post);

        /**
         * The path picks the item; the body carries the fields to change, without id and without
         * transient fields.
         */
        @POST("wp/v2/media/{id}")
        Call<Media> updateMedia(@Path("id") long id, @Body Media media);

        @DELETE("wp/v2/media/{id}?force=true")
        Call<ResponseBody> deleteMedia(@Path("id") long id);

        @GET("wp/v2/posts/{postId}/meta")
        Call<List<Meta>> getPostMetas(@Path("postId") long postId);

        @POST("wp/v2/posts/{postId}/meta")
        Call<Meta> createPostMeta(@Path("postId") long postId, @Body Meta meta);

        @POST("wp/v2/posts/{postId}/meta/{id}")
        Call<Meta> updatePostMeta(@Path("postId") long postId, @Path("id") long id, @Body Meta meta);

        @DELETE("wp/v2/posts/{postId}/meta/{id}?force=true")
        Call<ResponseBody> deletePostMeta(@Path("postId") long postId, @Path("id") long id);
    }

    /**
     * Kept as a field so that enqueue parses error bodies with the same naming policy as
     * responses.
     */
    private final Gson gson;
    private final Api api;

    /**
     * @param debug logs every request when true
     */
    public WpClientRetrofit(String baseUrl, String username, String password, boolean debug) {
        // Ids go in the path, never in a body: WordPress refuses a create that carries one.
        gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .addSerializationExclusionStrategy(new ExclusionStrategy() {
                    @Override
                    public boolean shouldSkipField(FieldAttributes f) {
                        // Matches by field name in every class, nested objects included, so no
                        // serialized model ever sends a field called id. The rule applies to
                        // serialization only, so ids are still read from responses.
                        return f.getName().equals("id");
                    }

                    @Override
                    public boolean shouldSkipClass(Class<?> clazz) {
                        return false;
                    }
                })
                .create();

        // Every request passes through the Basic auth interceptor built with these credentials.
        // Interceptors run in the order they are added, so the debug one, when present, sees the
        // request as the auth interceptor passed it on.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .addInterceptor(new OkHttpBasicAuthInterceptor(username, password));
        if (debug) {
            httpClient.addInterceptor(new OkHttpDebugInterceptor(true));
        }

        api = new Retrofit.Builder()
                .baseUrl((baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + "wp-json/")
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()
                .create(Api.class);
    }

    /**
     * As with every Call returned here, nothing is sent until the caller executes or enqueues it,
     * and each Call can run only once.
     */
    public Call<User> getUser(long id) {
        return api.getUser(id);
    }

    /**
     * The user whose login is given; an error response (404) when there is none.
     */
    public Call<User> getUserFromLogin(String login) {
        return api.getUserFromLogin(login);
    }

    /**
     * Enqueues at once and reports through enqueue; the Call is not returned, so the caller cannot
     * cancel it.
     */
    public void getUserFromLogin(String login, WordPressRestResponse callback) {
        enqueue(api.getUserFromLogin(login), callback);
    }

    /**
     * The user whose email is given; an error response (404) when there is none.
     */
    public Call<User> getUserFromEmail(String email) {
        return api.getUserFromEmail(email);
    }

    public void getUserFromEmail(String email, WordPressRestResponse callback) {
        enqueue(api.getUserFromEmail(email), callback);
    }

    /**
     * The id is not sent because WordPress assigns one; it comes back in the User handed to
     * onSuccess.
     */
    public void createUser(User user, WordPressRestResponse callback) {
        enqueue(api.createUser(user), callback);
    }

    /**
     * The path takes its id from the user because the exclusion keeps it out of the body; a user
     * still at id 0 would target users/0.
     */
    public Call<User> updateUser(User user) {
        return api.updateUser(user.getId(), user);
    }

    public void updateUser(User user, WordPressRestResponse callback) {
        // Builds the same Call as the synchronous form, then enqueues it.
        enqueue(updateUser(user), callback);
    }

    public Call<List<Comment>> getComments() {
        return api.getComments();
    }

    public Call<Comment> createComment(Comment comment) {
        return api.createComment(comment);
    }

    public Call<ResponseBody> deleteComment(long id) {
        return api.deleteComment(id);
    }

    public Call<List<Taxonomy>> getCategories() {
        return api.getCategories();
    }

    public Call<List<Taxonomy>> getCategoryForSlug(String slug) {
        return api.getCategoryForSlug(slug);
    }

    public Call<Post> getPost(long id) {
        return api.getPost(id);
    }

    public Call<Post> createPost(Post post) {
        return api.createPost(post);
    }

    public Call<Post> updatePost(Post post) {
        // The post must carry its server id, because only the path carries it.
        return api.updatePost(post.getId(), post);
    }

    /**
     * @param force deletes for good when true, else moves the post to the trash
     */
    public Call<ResponseBody> deletePost(long id, boolean force) {
        return api.deletePost(id, force);
    }

    /**
     * A page (from 1) of the feed; the response header X-WP-TotalPages gives the page count.
     */
    public Call<List<PostStreamItem>> getPostFeedForPage(int page) {
        return api.getPostFeedForPage(page);
    }

    public Call<List<Media>> getMediaForPost(long parentId, String mediaType) {
        return api.getMediaForPost(parentId, mediaType);
    }

    public Call<List<Media>> getMediaForSlug(String slug) {
        return api.getMediaForSlug(slug);
    }

    /**
     * Uploads the file as a new media item with the title, caption and post of the given one.
     */
    public Call<Media> createMedia(Media media, File file) {
        // Guesses from the file extension alone, for example "photo.jpg" gives image/jpeg; an
        // unknown extension gives null, and the part falls back to application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType != null ? mimeType : "application/octet-stream"), file);
        // The file goes in a form part named file, with its own name as filename. The post part is
        // always sent, as "0" for a media item with no post.
        return api.createMedia(MultipartBody.Part.createFormData("file", file.getName(), fileBody),
                textPart(media.getTitle() != null ? media.getTitle().getRaw() : null),
                textPart(media.getCaption() != null ? media.getCaption().getRaw() : null),
                textPart(String.valueOf(media.getPost())));
    }

    public Call<Media> updateMedia(Media media, long mediaId) {
        // The target id is a separate argument because the body never carries one.
        return api.updateMedia(mediaId, media);
    }

    public Call<ResponseBody> deleteMedia(long id) {
        return api.deleteMedia(id);
    }

    public Call<List<Meta>> getPostMetas(long postId) {
        return api.getPostMetas(postId);
    }

    public Call<Meta> createPostMeta(long postId, Meta meta) {
        return api.createPostMeta(postId, meta);
    }

    public Call<Meta> updatePostMeta(long postId, Meta meta) {
        // The meta's own id picks the path; it is -1 for a meta never read from the server.
        return api.updatePostMeta(postId, meta.getId(), meta);
    }

    public Call<ResponseBody> deletePostMeta(long postId, long metaId) {
        return api.deletePostMeta(postId, metaId);
    }

    private static RequestBody textPart(String value) {
        // Null in gives null out, so Retrofit leaves that part out of the multipart body.
        return value != null ? RequestBody.create(MediaType.parse("text/plain"), value) : null;
    }

    /**
     * Runs the call; the body of a success, else the WordPress error (or one without a code when
     * there is no readable error body), goes to the callback.
     */
    private <T> void enqueue(Call<T> call, final WordPressRestResponse callback) {
        // On Android, Retrofit's default callback executor is the main thread, so both branches
        // run there.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                if (response.isSuccessful()) {
                    // The body can be null, for example on a 204 response.
                    callback.onSuccess(response.body());
                    return;
                }
                HttpServerErrorResponse error = null;
                try {
                    // string() reads and closes the error body, so it can be read only once. Gson
                    // returns null for an empty body and throws on text that is not JSON; both
                    // cases fall through to the fallback.
                    error = gson.fromJson(response.errorBody().string(), HttpServerErrorResponse.class);
                } catch (Exception ignored) {
                }
                // Example: a 502 with an HTML page gives code null and a message of 502 followed
                // by the status text.
                callback.onFailure(error != null ? error : new HttpServerErrorResponse(null, response.code() + " " + response.message()));
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Network errors and conversion failures arrive here; the code is always null and
                // the message can be null too.
                callback.onFailure(new HttpServerErrorResponse(null, t.getMessage()));
            }
        });
    }
}
