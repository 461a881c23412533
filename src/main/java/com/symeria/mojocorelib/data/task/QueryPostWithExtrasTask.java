/*
 * Loads one stored post by its local row id together with its attachments, location metadata and
 * the blog's category list marked with the post's selections. exec runs the loaders in order and
 * packs their results into a PostQueryDto. Only a missing post row fails the task; media and
 * location read errors are logged and give an empty or partial result. Every query goes through
 * the readable database from the base task.
 */
package com.symeria.mojocorelib.data.task;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.symeria.athena.tasks.callbacks.BaseTaskCallback;
import com.symeria.athena.utils.LogUtils;
import com.symeria.mojocorelib.data.model.PostCategoryDto;
import com.symeria.mojocorelib.data.model.PostLocationDto;
import com.symeria.mojocorelib.data.model.PostQueryDto;
import com.symeria.mojocorelib.wordpress.WpConfig;
import com.symeria.wp_api_v2_client_android.data.DatabaseUtil;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.model.Post;
import com.symeria.wp_api_v2_client_android.model.Taxonomy;
import com.symeria.wp_api_v2_client_android.util.DataConverters;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.util.ArrayList;
import java.util.List;

public class QueryPostWithExtrasTask extends MojoAsyncTask<PostQueryDto> {
    private long itemId;
    /**
     * Created at the start of exec and filled in partly by loadPost, which stores the retry count
     * on it.
     */
    private PostQueryDto postQuery;

    public QueryPostWithExtrasTask(final Context context, long itemId, BaseTaskCallback<PostQueryDto> callback) {
        super(context, callback);
        this.itemId = itemId;
    }

    @Override
    protected PostQueryDto exec() throws Exception {
        // Must exist before loadPost runs, since loadPost writes retryCount into it.
        postQuery = new PostQueryDto();
        Post post = loadPost();
        postQuery.post = post;
        // A missing post row ends exec with an exception, so the other loaders never run.
        if (post == null) {
            throw new Exception("Unable to load post for ID : " + itemId);
        }
        postQuery.mediaList = loadMedia();
        postQuery.locationDto = loadLocation();
        postQuery.categoryDto = loadCategories();
        return postQuery;
    }

    private Post loadPost() {
        Post post = null;
        // The cursor indices below follow this column order, so adding or moving a column means
        // updating every getter index.
        final String[] columns = {"title", "content", "categories", "status", "link", "retry_count"};
        String itemIdSelection = "_id=?";
        String[] selectionArgs = {"" + itemId};
        final Cursor postCursor = getReadableDatabase().query("posts", columns, itemIdSelection, selectionArgs, null, null, null);
        if (postCursor != null) {
            if (postCursor.moveToFirst()) {
                post = new Post();
                post.withTitle(postCursor.getString(0))
                        .withContent(postCursor.getString(1));

                final String categories = postCursor.getString(2);
                // A null or empty categories column leaves the post's categories unset instead of
                // being converted.
                if (!TextUtils.isEmpty(categories)) {
                    post.setCategories(DataConverters.makeCategoryIdList(categories));
                }
                post.withStatus(postCursor.getString(3))
                        .withLink(postCursor.getString(4));

                postQuery.retryCount = postCursor.getInt(5);
            }
            postCursor.close();
        }
        return post;
    }

    private List<Media> loadMedia() {
        final List<Media> mediaList = new ArrayList<>();
        try {
            // Attachments are filtered by the current blog, the stored WordPress user id and this
            // post row, so media for the same row id under another user or blog is skipped.
            final long blogId = WpConfig.getCurrentBlogId(context);
            final long userId = WordpressPreferenceHelper.with(context).getWordPressUserId();

            final String[] columns = {"_id", "wp_media_id", "origin_type", "origin_uri", "caption", "upload_state", "media_index"};
            String selection = DatabaseUtil.getSelection("blog_id", "wp_author_id", "post_row_id");
            String[] selectionArgs = {"" + blogId, "" + userId, "" + itemId};
            final Cursor mediaCursor = getReadableDatabase().query("attachments", columns, selection, selectionArgs, null, null, null);
            if (mediaCursor != null) {
                // Each attachment row becomes a Media carrying both its local row id and remote
                // id, plus its upload state and index.
                while (mediaCursor.moveToNext()) {
                    final Media media = new Media();
                    media.rowId = mediaCursor.getLong(0);
                    media.setId(mediaCursor.getLong(1));
                    media.origType = mediaCursor.getString(2);
                    media.origUri = mediaCursor.getString(3);
                    media.withCaption(mediaCursor.getString(4));
                    media.uploadState = mediaCursor.getInt(5);
                    media.mediaIndex = mediaCursor.getInt(6);
                    mediaList.add(media);
                }
                mediaCursor.close();
            }
        } catch (Exception e) {
            LogUtils.w("Unable to read media for itemId : " + itemId, e);
        }
        return mediaList;
    }

    private PostLocationDto loadLocation() {
        PostLocationDto postLocation = null;
        try {
            final String[] columns = {"meta_key", "meta_value"};
            // Fetches only the three location keys for this post; rows come back in no set order,
            // so each is matched by key.
            String selection = "post_row_id=? AND (meta_key=? OR meta_key=? OR meta_key=?)";
            String[] selectionArgs = {"" + itemId, "az_address", "az_latitude", "az_longitude"};
            final Cursor metaCursor = getReadableDatabase().query("metas", columns, selection, selectionArgs, null, null, null);
            if (metaCursor != null) {
                while (metaCursor.moveToNext()) {
                    // The DTO is created on the first matching row, so a post with no location
                    // metadata gets null rather than an empty object.
                    if (postLocation == null) {
                        postLocation = new PostLocationDto();
                    }
                    String key = metaCursor.getString(0);
                    String value = metaCursor.getString(1);
                    if (TextUtils.equals(key, "az_address")) {
                        postLocation.address = value;
                    } else if (TextUtils.equals(key, "az_latitude")) {
                        // A value that is not a number throws here; the catch below then returns
                        // whatever fields were already set.
                        postLocation.latitude = Double.valueOf(value);
                    } else if (TextUtils.equals(key, "az_longitude")) {
                        postLocation.longitude = Double.valueOf(value);
                    }
                }
                metaCursor.close();
            }
        } catch (Exception e) {
            LogUtils.w("Unable to read location for itemId : " + itemId, e);
        }
        return postLocation;
    }

    private List<PostCategoryDto> loadCategories() {
        final String[] postCatColumns = {"categories"};
        final String selection = "_id=?";
        final String[] selectionArgs = {"" + itemId};
        List<Long> selectedCategories = new ArrayList<>();
        // Re-reads the categories column for the selected set; with no row the set stays empty and
        // nothing is marked selected.
        final Cursor postCursor = getReadableDatabase().query("posts", postCatColumns, selection, selectionArgs, null, null, null);
        if (postCursor != null) {
            if (postCursor.moveToFirst()) {
                selectedCategories = DataConverters.makeCategoryIdList(postCursor.getString(0));
            }
            postCursor.close();
        }
        final String[] columns = {"_id", "wp_taxonomy_id", "name"};
        // Lists every category of the blog fixed at construction, ordered by parent id and then
        // taxonomy id.
        final String where = DatabaseUtil.getSelection("blog_id", "type");
        final String[] args = {"" + blogId, Taxonomy.TYPE_CATEGORY};
        final List<PostCategoryDto> list = new ArrayList<>();
        final Cursor catCursor = getReadableDatabase().query("taxonomies", columns, where, args, null, null, "wp_parent_id, wp_taxonomy_id ASC");
        if (catCursor != null) {
            while (catCursor.moveToNext()) {
                final Taxonomy taxonomy = new Taxonomy();
                taxonomy.rowId = catCursor.getLong(0);
                taxonomy.setId(catCursor.getLong(1));
                taxonomy.setName(catCursor.getString(2));

                final PostCategoryDto postCategoryDto = new PostCategoryDto();
                postCategoryDto.category = taxonomy;
                // Marks the category as selected when its remote taxonomy id appears among the
                // post's stored category ids.
                postCategoryDto.selected = selectedCategories.contains(taxonomy.getId());
                list.add(postCategoryDto);
            }
            catCursor.close();
        }
        return list;
    }
}
