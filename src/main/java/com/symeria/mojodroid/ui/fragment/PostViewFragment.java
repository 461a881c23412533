/*
 * Shows one article by id: it loads the post, binds its title, author, date, body, location, media
 * and category labels, then loads the comments and lets the user post text or image comments and
 * delete comments. onViewCreated wires the views and calls loadPost. A successful load stores the
 * post in streamPost and only then starts the first comment fetch. Sending, uploading and deleting
 * each lock the comment input and run a task. On success they reload the comments; on refusal or
 * failure enableCommentInput restores the input. Image comments come from the camera or a picker,
 * pass through permission checks and onActivityResult, and then reach uploadCommentImages.
 */
package com.symeria.mojodroid.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.tasks.media.VideoThumbTask;
import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.ApiUtil;
import com.symeria.athena.utils.DateUtil;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.ImageUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.athena.utils.PermissionUtil;
import com.symeria.mojocorelib.ui.fragment.BaseFragment;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.mojocorelib.util.TempPreferenceHelper;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.adapter.CommentsAdapter;
import com.symeria.mojodroid.data.adapter.PostViewMediaAdapter;
import com.symeria.mojodroid.data.adapter.viewholder.PostCommentHolder;
import com.symeria.mojodroid.data.model.PostCommentDto;
import com.symeria.mojodroid.data.model.StreamPostDto;
import com.symeria.mojodroid.data.tasks.comment.CreateCommentTask;
import com.symeria.mojodroid.data.tasks.comment.DeleteCommentTask;
import com.symeria.mojodroid.data.tasks.comment.FetchPostCommentsTask;
import com.symeria.mojodroid.data.tasks.comment.UploadImageCommentTask;
import com.symeria.mojodroid.data.tasks.stream.PostViewerDownloadTask;
import com.symeria.mojodroid.ui.CommentImageActivity;
import com.symeria.mojodroid.ui.MediaViewerActivity;
import com.symeria.mojodroid.ui.dialog.CommentAddImageDialog;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.symeria.wp_api_v2_client_android.util.WordpressPreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the comment holder's menu callback, so each comment row's menu button reaches
 * onCommentMenuClicked with that row's position.
 */
public class PostViewFragment extends BaseFragment implements PostCommentHolder.CommentMenuCallback {

    /**
     * Read from the arguments in onViewCreated, and -1 when the argument is missing. The post
     * download, comment fetch, create and upload tasks all use it.
     */
    private long articleId;
    /**
     * Null until bindPost runs after a successful load. The featured image click, openMedia and
     * openLocationInMaps read it.
     */
    private StreamPostDto streamPost;

    private View progressView;
    private TextView titleView;
    private TextView authorView;
    private TextView bodyView;
    private TextView dateView;
    private TextView locationView;
    private ImageView featuredImageView;
    private View bodyDividerView;
    private View locationTapArea;
    private View sectionsView;

    private ClickableRecyclerView mediaRecyclerView;
    private PostViewMediaAdapter mediaAdapter;

    private ClickableRecyclerView commentsRecyclerView;
    private CommentsAdapter commentsAdapter;
    private View sendProgressView;
    private EditText commentEditText;
    private ImageButton sendButton;
    private ImageButton attachButton;

    /**
     * Stores the id under the same key that onViewCreated reads back, so a fragment built any
     * other way gets -1 as its article id.
     */
    public static PostViewFragment newInstance(long articleId) {
        PostViewFragment fragment = new PostViewFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("com.symeria.mojocorelib.extra.article_id", articleId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        articleId = getArguments().getLong("com.symeria.mojocorelib.extra.article_id", -1);

        progressView = view.findViewById(R.id.progress_view_post);

        titleView = (TextView) view.findViewById(R.id.tv_post_view_title);
        authorView = (TextView) view.findViewById(R.id.tv_post_view_author);
        bodyView = (TextView) view.findViewById(R.id.tv_post_view_body);
        dateView = (TextView) view.findViewById(R.id.tv_post_view_date);
        locationView = (TextView) view.findViewById(R.id.tv_post_view_location);
        featuredImageView = (ImageView) view.findViewById(R.id.iv_post_view_featured_image);
        // The featured image is always media index 0, so tapping it opens the first item, once a
        // post with media has loaded.
        featuredImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (streamPost != null && streamPost.mediaList != null && !streamPost.mediaList.isEmpty()) {
                    openMedia(0);
                }
            }
        });

        bodyDividerView = view.findViewById(R.id.v_post_view_body_div);
        locationTapArea = view.findViewById(R.id.v_post_view_location);
        locationTapArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLocationInMaps();
            }
        });

        mediaRecyclerView = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_post_view_media);
        // Two columns. Nested scrolling is off so the grid scrolls with the surrounding layout
        // instead of on its own.
        mediaRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        mediaRecyclerView.setNestedScrollingEnabled(false);
        mediaRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, View itemView) {
                // Grid position p opens streamPost.mediaList at p + 1, because index 0 is the
                // featured image. Grid row 0 therefore opens the second media item.
                openMedia(position + 1);
            }
        });
        mediaAdapter = new PostViewMediaAdapter(getContext());
        mediaRecyclerView.setAdapter(mediaAdapter);

        sectionsView = view.findViewById(R.id.ll_article_sections);

        sendProgressView = view.findViewById(R.id.v_progress_comment_send);
        sendButton = (ImageButton) view.findViewById(R.id.btn_post_comment_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        commentEditText = (EditText) view.findViewById(R.id.et_post_comment_msg);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The send button is visible only while the box holds at least one character, so
                // an empty comment can't be sent from it.
                if (editable.length() > 0)
                    sendButton.setVisibility(View.VISIBLE);
                else
                    sendButton.setVisibility(View.GONE);
            }
        });
        attachButton = (ImageButton) view.findViewById(R.id.btn_post_comment_attach);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddImageDialog();
            }
        });

        commentsRecyclerView = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_post_comments);
        commentsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        commentsRecyclerView.setNestedScrollingEnabled(false);
        commentsRecyclerView.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClicked(int position, View itemView) {
                // A tap on a row goes to openCommentImage. A tap on the row's menu goes to
                // onCommentMenuClicked instead.
                openCommentImage(position);
            }
        });
        // Passing this as the callback routes each row's menu button to onCommentMenuClicked.
        commentsAdapter = new CommentsAdapter(getContext(), this);
        commentsRecyclerView.setAdapter(commentsAdapter);

        // Starts the post load. The first comment fetch follows from its success callback, not
        // from here.
        loadPost();
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

    /**
     * Shows the progress view and runs the download task. Success binds the post, starts the
     * comment fetch and hides progress. Failure shows a toast and hides progress.
     */
    private void loadPost() {
        PostViewerDownloadTask task = new PostViewerDownloadTask(getContext(), articleId, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object results) {
                handleLoaded((StreamPostDto) results);
            }

            // The post is bound before comments are requested, so streamPost and the adapter's
            // delete-all flag are set before the comment data arrives.
            void handleLoaded(StreamPostDto results) {
                bindPost(results);
                loadComments();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMsg) {
                super.onTaskFailure(task, errorMsg);
                // The toast is posted through a Handler instead of being shown at once. The empty
                // catch swallows any exception from building it, for example when getContext
                // returns null after the fragment has left its activity.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Toast.makeText(getContext(), "Unable to load post", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                });
                progressView.setVisibility(View.GONE);
            }
        });
        // Progress is made visible before the task runs, so the hide in either callback always
        // comes after it.
        progressView.setVisibility(View.VISIBLE);
        task.run();
    }

    private void bindPost(StreamPostDto streamPost) {
        // Skips binding when the fragment is detached, so a late result never touches the views or
        // a missing context. In that case streamPost keeps its old value.
        if (getContext() == null || !isAdded())
            return;
        this.streamPost = streamPost;
        titleView.setText(Html.fromHtml(streamPost.title));
        if (streamPost.author != null) {
            authorView.setText(streamPost.author.getName());
            // Delete on every comment is enabled only when the post author's id equals the
            // signed-in WordPress user id. With no author the flag is left as it is.
            commentsAdapter.setEnableDeleteAll(streamPost.author.getId() == WordpressPreferenceHelper.with(getContext()).getWordPressUserId());
        }
        try {
            // A UTC zone suffix is added before parsing, so the stored time is read as UTC. It is
            // then shown with hour, minute, AM/PM marker, day, short month and year. If parsing
            // fails, the date view is left unchanged.
            Date dateUtc = DateUtil.parseStringToDate(streamPost.date + " UTC", "yyyy-MM-dd'T'kk:mm:ss zz");
            dateView.setText(DateUtil.formatDateToString(dateUtc, "h:mm a, d MMM yyyy"));
        } catch (Exception e) {
        }

        // The body and its divider are shown only when the content has non-blank text. Content of
        // only whitespace leaves both as the layout set them.
        if (streamPost.content != null && !TextUtils.isEmpty(streamPost.content.trim())) {
            bodyView.setText(Html.fromHtml(streamPost.content));
            bodyView.setVisibility(View.VISIBLE);
            bodyDividerView.setVisibility(View.VISIBLE);
        }
        // The tap area that leads to openLocationInMaps is made visible only when an address is
        // present.
        if (streamPost.locationDto != null && !TextUtils.isEmpty(streamPost.locationDto.address)) {
            locationView.setText(streamPost.locationDto.address);
            locationTapArea.setVisibility(View.VISIBLE);
        }

        bindMedia(streamPost.mediaList);

        // Label rows are rebuilt on each bind, and removeAllViews keeps a second bind from
        // doubling them. With no labels the whole section is hidden.
        if (streamPost.categoryLabels.size() > 0) {
            // sectionsView already carries this id, and View.findViewById returns the view itself
            // when its own id matches. llSections is therefore the same view.
            LinearLayout llSections = (LinearLayout) sectionsView.findViewById(R.id.ll_article_sections);
            llSections.removeAllViews();
            for (String category : streamPost.categoryLabels) {
                View sectionView = LayoutInflater.from(getContext()).inflate(R.layout.layout_post_section, llSections, false);
                TextView tvSectionName = (TextView) sectionView.findViewById(R.id.tv_preview_section_item);
                tvSectionName.setText(category);
                llSections.addView(sectionView);
            }
            sectionsView.setVisibility(View.VISIBLE);
        } else {
            sectionsView.setVisibility(View.GONE);
        }

    }

    /**
     * A null or empty list binds nothing. The first item fills the featured image: an image loads
     * from its source URL, and any other type with an origUri gets a video thumbnail. The grid
     * receives the whole list but is made visible only for two or more items. For example, three
     * items show the grid, while one item leaves it as laid out.
     */
    private void bindMedia(List<Media> mediaList) {
        if (mediaList == null || mediaList.size() <= 0)
            return;

        Media first = mediaList.get(0);
        if (first.origType.equals("image")) {
            ImageUtil.loadImage(getContext(), featuredImageView, null, first.getSourceUrl());
        } else if (!TextUtils.isEmpty(first.origUri)) {
            new VideoThumbTask(getContext(), first.origUri, featuredImageView, null).run();
        }

        if (mediaList.size() > 1) {
            mediaAdapter.setData(mediaList);
            mediaRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position indexes the unfiltered streamPost.mediaList. Audio opens in an external app by its
     * source URL. Image and video kinds open in the viewer, which receives only image, video and
     * video_enc items, at the tapped item's index in that list. Any other type does nothing.
     */
    private void openMedia(int position) {
        final Media media = streamPost.mediaList.get(position);
        if (media.origType.equals("audio")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(media.getSourceUrl()));
            startActivity(intent);
        } else if (media.origType.equals("image") || media.origType.equals("video") || media.origType.equals("video_enc")) {
            // Example: mediaList [image, audio, video] with a tap on the video (position 2) gives
            // the viewer list [image, video] and viewerPosition 1.
            ArrayList<Media> mediaList = new ArrayList<>();
            int viewerPosition = 0;
            for (Media item : streamPost.mediaList) {
                if (!item.origType.equals("image") && !item.origType.equals("video") && !item.origType.equals("video_enc")) {
                    continue;
                }
                // The match is by reference, so the tapped object's own slot in the filtered list
                // is found even if another item is equal to it.
                if (item == media) {
                    viewerPosition = mediaList.size();
                }
                mediaList.add(item);
            }
            MediaViewerActivity.start(getContext(), mediaList, viewerPosition);
        }
    }

    private void openLocationInMaps() {
        // Builds a geo URI from latitude and longitude with the address as the query, and limits
        // the intent to the single maps package named below.
        Uri gmmIntentUri = Uri.parse("geo:" + streamPost.locationDto.latitude + "," + streamPost.locationDto.longitude + "?q=" + streamPost.locationDto.address);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);
    }

    private void openCommentImage(int position) {
        // Only positions above 0 whose comment has a non-empty image URL open the image activity,
        // so a tap at position 0 opens nothing.
        if (position > 0 && !TextUtils.isEmpty(commentsAdapter.getItem(position).imageUrl)) {
            CommentImageActivity.start(getContext(), commentsAdapter.getItem(position).imageUrl);
        }
    }

    /**
     * Fetches the comments for articleId and replaces the adapter's data. Only success is handled
     * here, so a failed fetch leaves the current list on screen. It runs after the post loads and
     * after each successful send, upload or delete.
     */
    private void loadComments() {
        FetchPostCommentsTask task = new FetchPostCommentsTask(getContext(), articleId, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object results) {
                handleComments((List<PostCommentDto>) results);
            }

            void handleComments(List<PostCommentDto> results) {
                commentsAdapter.setData(results);
            }
        });
        task.run();
    }

    /**
     * Hides send, shows progress and locks the text box, then runs the create task with the
     * captured text.
     */
    private void sendComment() {
        // The text is captured before the box is disabled. Input stays disabled until a callback
        // re-enables it.
        final String message = commentEditText.getText().toString();
        sendButton.setVisibility(View.GONE);
        sendProgressView.setVisibility(View.VISIBLE);
        commentEditText.setEnabled(false);

        CreateCommentTask task = new CreateCommentTask(getContext(), articleId, message, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object results) {
                handleCommentPosted((Boolean) results);
            }

            void handleCommentPosted(Boolean results) {
                try {
                    // A comment that the site refused keeps its text for another try.
                    if (!results) {
                        enableCommentInput();
                        return;
                    }
                    // Setting the text to empty fires the TextWatcher, which keeps the send button
                    // hidden. The box is then unlocked and the list reloads to show the new
                    // comment.
                    commentEditText.setText("");
                    commentEditText.setEnabled(true);
                    Toast.makeText(getContext(), "Comment uploaded", Toast.LENGTH_SHORT).show();
                    sendProgressView.setVisibility(View.GONE);
                    loadComments();
                } catch (Exception e) {
                }
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMsg) {
                super.onTaskFailure(task, errorMsg);
                // A failed task restores the input with its text kept, the same as a refusal.
                enableCommentInput();
            }
        });
        task.run();
    }

    /**
     * After a failed send, upload or delete, the input works again and keeps its text.
     */
    private void enableCommentInput() {
        attachButton.setEnabled(true);
        commentEditText.setEnabled(true);
        sendProgressView.setVisibility(View.GONE);
        // Send visibility is worked out again from the text, in the same way as the TextWatcher,
        // because every action hides it when it starts.
        sendButton.setVisibility(commentEditText.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Sends the current box text together with the image file paths in one task. Attach is
     * disabled as well, so a second upload can't start while this one runs.
     */
    private void uploadCommentImages(List<String> filenames) {
        final String message = commentEditText.getText().toString();
        sendButton.setVisibility(View.GONE);
        sendProgressView.setVisibility(View.VISIBLE);
        attachButton.setEnabled(false);
        commentEditText.setEnabled(false);

        UploadImageCommentTask task = new UploadImageCommentTask(getContext(), articleId, message, filenames, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object results) {
                handleImageAttached((Boolean) results);
            }

            public void handleImageAttached(Boolean results) {
                // An image comment that the site refused is not reported as attached.
                if (!results) {
                    enableCommentInput();
                    return;
                }
                // On success the box and the attach button are unlocked and the comments reload to
                // show the image comment. The text in the box is not cleared.
                attachButton.setEnabled(true);
                commentEditText.setEnabled(true);
                sendProgressView.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Image attached", Toast.LENGTH_SHORT).show();
                loadComments();
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMsg) {
                super.onTaskFailure(task, errorMsg);
                enableCommentInput();
            }
        });
        task.run();
    }

    @Override
    public void onCommentMenuClicked(View menuView, int commentPosition) {
        // The id is looked up when the menu is opened and captured, so confirming deletes this
        // comment even if the list reloads before the user answers.
        final long commentId = commentsAdapter.getCommentId(commentPosition);
        PopupMenu popupMenu = new PopupMenu(getContext(), menuView);
        popupMenu.getMenuInflater().inflate(R.menu.menu_popup_comments, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Only the delete item is handled. Returning false for any other item marks it as
                // not consumed.
                boolean handled = false;
                if (menuItem.getItemId() == R.id.menu_item_comment_delete) {
                    handled = true;
                    confirmDeleteComment(commentId);
                }
                return handled;
            }
        });
        popupMenu.show();
    }

    /**
     * Deletion runs only from the positive button. Both buttons dismiss the dialog.
     */
    private void confirmDeleteComment(final long commentId) {
        DialogUtil.getDialogBuilder(getContext())
                .setMessage(getString(R.string.comment_delete_confirm))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteComment(commentId);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Locks the input in the same way as a send, then runs the delete task for the captured id.
     * Success clears the box, shows a toast and reloads the comments.
     */
    private void deleteComment(long commentId) {
        sendButton.setVisibility(View.GONE);
        sendProgressView.setVisibility(View.VISIBLE);
        commentEditText.setEnabled(false);

        DeleteCommentTask task = new DeleteCommentTask(getContext(), commentId, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object results) {
                handleCommentDeleted((Boolean) results);
            }

            void handleCommentDeleted(Boolean results) {
                try {
                    // A delete that the site refused leaves the comment and the draft as they are.
                    if (!results) {
                        enableCommentInput();
                        return;
                    }
                    commentEditText.setText("");
                    commentEditText.setEnabled(true);
                    Toast.makeText(getContext(), "Comment deleted", Toast.LENGTH_SHORT).show();
                    sendProgressView.setVisibility(View.GONE);
                    loadComments();
                } catch (Exception e) {
                }
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMsg) {
                super.onTaskFailure(task, errorMsg);
                enableCommentInput();
            }
        });
        task.run();
    }

    private void showAddImageDialog() {
        // The camera and gallery buttons each start their flow and then close the dialog. Other
        // clicks in the dialog are ignored.
        final CommentAddImageDialog dialog = new CommentAddImageDialog();
        dialog.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_comment_take_picture) {
                    takePicture();
                    dialog.dismiss();
                } else if (v.getId() == R.id.btn_comment_attach_picture) {
                    pickImage();
                    dialog.dismiss();
                }
            }
        });
        dialog.show(getChildFragmentManager(), CommentAddImageDialog.class.getSimpleName());
    }

    private void takePicture() {
        // On Marshmallow and later, without camera and storage permission, only the request is
        // made. onRequestPermissionsResult calls takePicture again once both are granted.
        if (ApiUtil.supportsMarshmallow() && !PermissionUtil.with(getContext()).hasCameraStoragePermission()) {
            PermissionUtil.with(getContext()).requestCameraStoragePermission(PostViewFragment.this);
        } else {
            File file = null;
            try {
                file = MediaUtil.getImageFilename(getContext(), true);
            } catch (IOException e) {
                LogUtils.w("Unable to create image file", e);
            }
            if (file != null) {
                // The path is saved before the camera starts because onActivityResult reads it
                // back from this preference, not from the result intent.
                TempPreferenceHelper.with(getContext()).setPrefImageFilename(file.getAbsolutePath());
                // From Nougat on, a FileProvider content URI under the package name plus .provider
                // is used, since the platform refuses file URIs shared with other apps there.
                // Older versions pass the file URI directly.
                Uri fileUri = ApiUtil.supportsNougat() ? FileProvider.getUriForFile(
                        getContext(), getContext().getPackageName() + ".provider", file) : Uri.fromFile(file);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                startActivityForResult(cameraIntent, ActivityUtil.REQUEST_CODE_IMAGE);
            } else {
                // When the file can't be created, the failure is logged and no camera is started.
                LogUtils.w("Unable to start camera");
            }
        }
    }

    private void pickImage() {
        // Follows the same permission pattern as takePicture: without storage permission only the
        // request is made, and the result handler calls pickImage again.
        if (ApiUtil.supportsMarshmallow() && !PermissionUtil.with(getContext()).hasExternalStoragePermission()) {
            PermissionUtil.with(getContext()).requestExternalStoragePermission(PostViewFragment.this);
        } else {
            Intent pickIntent;
            // Before KitKat the generic content picker is used. From KitKat on the document picker
            // is used, with the image type also given as EXTRA_MIME_TYPES.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("image/*");
            } else {
                pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
                pickIntent.setType("image/*");
                pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*"});
            }
            // Multiple selection is turned off on versions newer than JELLY_BEAN_MR2, though the
            // result handler still reads clip data if any is returned.
            if (ApiUtil.isNewerThan(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            }
            startActivityForResult(pickIntent, ActivityUtil.REQUEST_CODE_ATTACH);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK do nothing. The input was not locked before these
        // activities started, so there is nothing to restore.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivityUtil.REQUEST_CODE_ATTACH) {
                if (data != null) {
                    List<Uri> list = new ArrayList<>();
                    // Clip data is used when present, otherwise the single data URI. A result with
                    // neither gives an empty list.
                    if (ApiUtil.supportsJellyBean() && data.getClipData() != null) {
                        for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                            list.add(data.getClipData().getItemAt(i).getUri());
                        }
                    } else if (data.getData() != null) {
                        list.add(data.getData());
                    }
                    List<String> uploadFiles = new ArrayList<>();
                    for (Uri uri : list) {
                        // URIs that MediaUtil.isDriveUri flags are skipped, so a pick made up only
                        // of such URIs passes an empty list to the upload.
                        if (!MediaUtil.isDriveUri(uri))
                            uploadFiles.add(MediaUtil.getPath(getContext(), uri));
                    }
                    uploadCommentImages(uploadFiles);
                }
            } else if (requestCode == ActivityUtil.REQUEST_CODE_IMAGE) {
                // Reads back the path that takePicture saved and uploads that single file.
                String imageFilename = TempPreferenceHelper.with(getContext()).getPrefImageFilename();
                List<String> filenames = new ArrayList<>();
                filenames.add(imageFilename);
                uploadCommentImages(filenames);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera request needs both results granted. The storage request (picker) needs
        // exactly two results but checks only the first.
        if (requestCode == PermissionUtil.REQUEST_CAMERA_STORAGE_PERMISSION) {
            // Example: camera results [granted, denied] fail this check and show the denied toast,
            // while [granted, granted] starts takePicture again.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                Toast.makeText(getContext(), getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == PermissionUtil.REQUEST_STORAGE_PERMISSION) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickImage();
            } else {
                Toast.makeText(getContext(), getString(R.string.error_permission_denied), Toast.LENGTH_LONG).show();
            }
        }
    }

}
