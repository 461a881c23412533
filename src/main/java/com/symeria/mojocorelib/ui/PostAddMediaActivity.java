/*
 * Shows one post's media and adds new ones to it. loadAdapterData fetches the post's media for
 * itemId and gives the same list to the thumbnail strip and the preview pager, so thumbnail i and
 * page i are the same item. New media come back through onActivityResult from the camera, the
 * video recorder or the file picker. addMedia turns them into MojoMediaDto items, setMojoMediaData
 * sends them to the post, and on success the whole list is reloaded. The start code from the
 * launch intent is acted on only on first creation, after the views and adapters exist.
 */
package com.symeria.mojocorelib.ui;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.MediaUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.adapter.ArticleAddMediaAdapter;
import com.symeria.mojocorelib.data.adapter.MojoMediaPreviewAdapter;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.data.task.media.BatchMediaTask;
import com.symeria.mojocorelib.data.task.media.GetMediaForArticleTask;
import com.symeria.mojocorelib.ui.dialog.AddNewMediaDialog;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.mojocorelib.util.Extras;
import com.symeria.mojocorelib.util.TempPreferenceHelper;
import com.symeria.mojocorelib.videos.ui.VideoEditingActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A post's media: previews in a pager over a strip of thumbnails that ends in an add button. A long
 * press on a video opens it for editing. Started for request 900 to take a photo (start 100),
 * record a video (200) or attach files from the device (300) first, or at one item's preview. It
 * ends with RESULT_OK, so the post reloads its media.
 */
public class PostAddMediaActivity extends MojoBaseActivity implements ClickableRecyclerView.OnItemClickListener,
        ClickableRecyclerView.OnItemLongClickListener {

    /**
     * Post id from the intent, or -1 when it is absent; both the fetch task and the batch task use
     * it.
     */
    protected long itemId;
    /**
     * Passed to MediaUtil.getImageFilename when the photo file is made; false unless the launch
     * set it.
     */
    private boolean isMediaPublic;
    /**
     * Page shown after every reload: the index from startForPreviews, or 0. Clicks don't change
     * this field, so each reload returns the pager to this page.
     */
    private int position;
    private ViewPager viewPager;
    private MojoMediaPreviewAdapter previewAdapter;
    private ArticleAddMediaAdapter thumbAdapter;

    public static void startForImage(AppCompatActivity activity, long articleId, boolean isMediaPublic) {
        launch(activity, articleId, 100, isMediaPublic);
    }

    public static void startForVideo(AppCompatActivity activity, long articleId, boolean isMediaPublic) {
        launch(activity, articleId, 200, isMediaPublic);
    }

    public static void startForAttach(AppCompatActivity activity, long articleId, boolean isMediaPublic) {
        launch(activity, articleId, 300, isMediaPublic);
    }

    /**
     * Uses REQUEST_CODE_PREVIEW as the request code, so the caller gets finishPreview's RESULT_OK
     * under it; onCreate reads the start code back.
     */
    private static void launch(AppCompatActivity activity, long articleId, int startCode, boolean isMediaPublic) {
        Intent intent = new Intent(activity, PostAddMediaActivity.class);
        intent.putExtra("com.symeria.mojocorelib.extra.arg.start", startCode);
        intent.putExtra(Extras.EXTRA_POST_ID, articleId);
        intent.putExtra(Extras.EXTRA_MOJO_MEDIA_PUBLIC, isMediaPublic);
        activity.startActivityForResult(intent, ActivityUtil.REQUEST_CODE_PREVIEW);
    }

    /**
     * Returns the intent instead of starting it, so the caller decides how to launch it. With no
     * start code, onCreate opens no picker, and isMediaPublic stays false.
     */
    public static Intent startForPreviews(Context context, long postId, int position) {
        Intent intent = new Intent(context, PostAddMediaActivity.class);
        intent.putExtra(Extras.EXTRA_POST_ID, postId);
        intent.putExtra(Extras.EXTRA_MEDIA_POSITION, position);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_add_media);
        setupToolbar();

        itemId = getIntent().getLongExtra(Extras.EXTRA_POST_ID, -1);
        isMediaPublic = getIntent().getBooleanExtra(Extras.EXTRA_MOJO_MEDIA_PUBLIC, false);
        position = getIntent().getIntExtra(Extras.EXTRA_MEDIA_POSITION, 0);

        viewPager = (ViewPager) findViewById(R.id.view_pager_media_preview);
        previewAdapter = new MojoMediaPreviewAdapter(getSupportFragmentManager());
        // Both adapters must exist before loadAdapterData runs, because its callback fills them.
        viewPager.setAdapter(previewAdapter);

        ClickableRecyclerView recyclerView = (ClickableRecyclerView) findViewById(R.id.recycler_view_add_media);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        thumbAdapter = new ArticleAddMediaAdapter(this);
        recyclerView.setAdapter(thumbAdapter);
        recyclerView.setOnItemClickListener(this);
        recyclerView.setOnItemLongClickListener(this);

        // Loaded before any capture starts, so the existing media are already shown when the
        // camera or picker returns.
        loadAdapterData();

        // Only on first creation: after a recreation the intent still carries the start code, and
        // without this check the camera or picker would open again.
        if (savedInstanceState == null) {
            // The default 0 matches no branch, which is the previews-only case.
            int start = getIntent().getIntExtra("com.symeria.mojocorelib.extra.arg.start", 0);
            if (start == 100) {
                takePhoto();
            } else if (start == 200) {
                recordVideo();
            } else if (start == 300) {
                pickFiles();
            }
        }
    }

    /**
     * The photo's path is kept in the temp preferences, as this process may be gone by the time
     * the camera returns.
     */
    private void takePhoto() {
        try {
            File file = MediaUtil.getImageFilename(this, isMediaPublic);
            // Saved before the camera starts and read back in onActivityResult.
            TempPreferenceHelper.with(this).setPrefImageFilename(file.getPath());
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority getPackageName() + ".provider" has to be one a FileProvider is
            // declared under, or getUriForFile throws IllegalArgumentException.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
            // Lets the camera app write into the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, ActivityUtil.REQUEST_CODE_IMAGE);
        } catch (IOException e) {
            LogUtils.w("Unable to create an image file", e);
            showToast("Unable to take a photo");
        }
    }

    private void recordVideo() {
        // No EXTRA_OUTPUT is given, so the recorder saves where it likes and returns the location
        // in data.getData().
        startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), ActivityUtil.REQUEST_CODE_VIDEO);
    }

    private void pickFiles() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // The wildcard type opens the picker to every file, and EXTRA_MIME_TYPES narrows it back
        // to images, videos and audio.
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*", "audio/*"});
        // Several picked files come back in ClipData; a single one may come only in
        // data.getData(), and onActivityResult handles both.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(intent, ActivityUtil.REQUEST_CODE_ATTACH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or pick adds nothing and starts no task.
        if (resultCode != RESULT_OK) {
            return;
        }

        ArrayList<MojoMediaDto> media = new ArrayList<>();
        if (requestCode == ActivityUtil.REQUEST_CODE_IMAGE) {
            // The camera wrote to the EXTRA_OUTPUT file, so the path comes from the temp
            // preferences rather than from data.
            addMedia(media, "image", TempPreferenceHelper.with(this).getPrefImageFilename());
        } else if (requestCode == ActivityUtil.REQUEST_CODE_VIDEO) {
            addMedia(media, "video", MediaUtil.getPath(this, data.getData()));
        } else if (requestCode == ActivityUtil.REQUEST_CODE_ATTACH) {
            ClipData clipData = data.getClipData();
            // Runs once with data.getData() when there is no ClipData, otherwise once per item:
            // three picked files give three passes.
            for (int i = 0; i < (clipData == null ? 1 : clipData.getItemCount()); i++) {
                Uri uri = clipData == null ? data.getData() : clipData.getItemAt(i).getUri();
                String mimeType = getContentResolver().getType(uri);
                // The type is the MIME type up to the slash, so "image/jpeg" gives "image"; an
                // unknown MIME type gives null, which addMedia turns down.
                addMedia(media, mimeType == null ? null : mimeType.substring(0, mimeType.indexOf('/')), MediaUtil.getPath(this, uri));
            }
        }

        // When nothing is valid, no batch task starts and nothing is reloaded.
        if (!media.isEmpty()) {
            setMojoMediaData(media);
        }
    }

    /**
     * A null type or path skips only that item, with a toast, so the other picked files are still
     * added.
     */
    private void addMedia(List<MojoMediaDto> media, String type, String path) {
        if (type == null || path == null) {
            LogUtils.w("Unable to add media : " + type + " " + path);
            showToast("Unable to add media");
        } else {
            MojoMediaDto item = new MojoMediaDto();
            item.type = type;
            item.uri = path;
            media.add(item);
        }
    }

    /**
     * Attaches the picked or captured media to the post and shows them.
     */
    protected void setMojoMediaData(ArrayList<MojoMediaDto> data) {
        // The list reaches the post through BatchMediaTask; the media are reloaded only on
        // success.
        new BatchMediaTask(this, itemId, data, null, new SimpleTaskCallback<Boolean>() {
            @Override
            public void onTaskSuccess(Boolean result) {
                loadAdapterData();
            }
        }).run();
    }

    protected void loadAdapterData() {
        new GetMediaForArticleTask(this, itemId, new SimpleTaskCallback<List<MojoMediaDto>>() {
            @Override
            public void onTaskSuccess(List<MojoMediaDto> media) {
                thumbAdapter.setData(media);
                previewAdapter.setData(media);
                // Moves to the same page after every reload; see position.
                viewPager.setCurrentItem(position);
            }
        }).run();
    }

    @Override
    public void onItemClicked(int position, View view) {
        // The last position is the add button: with three media items the count is 4, and position
        // 3 opens the dialog.
        if (position == thumbAdapter.getItemCount() - 1) {
            final AddNewMediaDialog dialog = new AddNewMediaDialog();
            dialog.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Any button other than the image one records a video.
                    if (v.getId() == R.id.btn_media_add_image) {
                        takePhoto();
                    } else {
                        recordVideo();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), AddNewMediaDialog.class.getSimpleName());
        } else {
            // Thumbnail and page indexes match, because both adapters hold the same list.
            viewPager.setCurrentItem(position);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, View view) {
        // The add button position is ruled out first, so getItem is only asked for a media item;
        // "video" matches the type addMedia sets.
        boolean isVideo = position < thumbAdapter.getItemCount() - 1 && thumbAdapter.getItem(position).type.equals("video");
        if (isVideo) {
            VideoEditingActivity.openVideoForEditing(this, thumbAdapter.getItem(position).id);
        }
        // Returning true consumes the long press, and that happens only for videos.
        return isVideo;
    }

    @Override
    public void onBackPressed() {
        // Back always ends with RESULT_OK, even when nothing was added.
        finishPreview();
    }

    protected void finishPreview() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }
}
