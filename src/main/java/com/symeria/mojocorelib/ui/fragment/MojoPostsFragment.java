/*
 * Lists stored posts with their media counts, filtered by status, and handles trash, restore, link
 * and upload actions from a per-row popup menu and from multi-select action mode. The filter
 * chosen in PostFilterDialog comes back as a local broadcast. applyFilter maps it to a status
 * string and reloads both the list and the per-status counts. The counts map drives the activity
 * title and is handed to the filter dialog. Any change (trash, restore, finished upload, resume)
 * re-runs queryPosts and refreshStatusCounts. An upload confirmation also returns as a broadcast
 * carrying the config, which goes to the hosting MojoActivity's upload service.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.DialogUtil;
import com.symeria.athena.utils.LogUtils;
import com.symeria.athena.utils.NetUtils;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.adapter.ArticleListAdapter;
import com.symeria.mojocorelib.data.adapter.viewholder.ArticleListItemHolder;
import com.symeria.mojocorelib.data.model.PostWithMediaDto;
import com.symeria.mojocorelib.data.model.UploadConfigDto;
import com.symeria.mojocorelib.data.task.other.QueryPostStatusCountsTask;
import com.symeria.mojocorelib.data.task.post.QueryPostsWithMediaCountsTask;
import com.symeria.mojocorelib.data.task.post.RestorePostTask;
import com.symeria.mojocorelib.data.task.post.TrashPostTask;
import com.symeria.mojocorelib.ui.MojoActivity;
import com.symeria.mojocorelib.ui.dialog.ConfirmUploadDialogFragment;
import com.symeria.mojocorelib.ui.dialog.PostFilterDialog;
import com.symeria.mojocorelib.ui.widgets.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MojoPostsFragment extends BaseFragment
        implements ClickableRecyclerView.MultiChoiceActionModeListener,
        ClickableRecyclerView.OnItemClickListener,
        ClickableRecyclerView.OnItemLongClickListener,
        ArticleListItemHolder.OnArticleMenuClicked {

    /**
     * filterMode is a PostFilterDialog FILTER_ value. status holds the matching query value,
     * with null meaning all statuses.
     */
    private int filterMode = PostFilterDialog.FILTER_ALL;
    private String status = null;

    /**
     * Null until the first counts query succeeds; updateTitle and getStatusCount dereference it,
     * which is why onFragmentVisible checks it first.
     */
    private HashMap<String, Integer> statusCounts;

    private View emptyView;
    private View progressView;
    private ClickableRecyclerView recyclerView;
    private ArticleListAdapter adapter;

    /**
     * Filled from the current selection when delete is tapped, read by trashSelected after
     * confirmation, then reset to null.
     */
    private List<Long> selectedPostIds;
    /**
     * Set only when the host implements PostInteractionListener and cleared in onDetach; item
     * clicks call it directly.
     */
    private PostInteractionListener interactionListener;

    public static MojoPostsFragment newInstance() {
        return new MojoPostsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_article, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets this fragment add the filter item to the toolbar menu.
        setHasOptionsMenu(true);

        emptyView = view.findViewById(R.id.v_article_list_empty);
        progressView = view.findViewById(R.id.v_article_list_progress);

        // Setup RecyclerView
        recyclerView = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_article_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST));
        recyclerView.setOnItemClickListener(this);
        recyclerView.setOnItemLongClickListener(this);
        // Long-press multi-select runs an action mode on the host activity, with this fragment
        // handling its callbacks.
        recyclerView.setActionModeListener(getActivity(), this);
        // The adapter starts with no data; the first queryPosts from onResume fills it.
        adapter = new ArticleListAdapter(getContext(), null, this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made elsewhere, and passing the current
        // status keeps the active filter.
        queryPosts(status);
        refreshStatusCounts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_mojo_posts, menu);
        // Tint menu item drawables white
        for (int i = 0, mSize = menu.size(); i < mSize; i++) {
            MenuItem menuItem = menu.getItem(i);
            if (menuItem != null)
                ResourceUtil.tintMenuItemWhite(getResources(), menuItem);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_item_filter_posts) {
            showFilterDialog();
            handled = true;
        }
        else
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    private void showFilterDialog() {
        // The chosen filter is not returned from the dialog; it arrives later as the
        // filter_selected broadcast.
        PostFilterDialog postFilterDialog = PostFilterDialog.newInstance(filterMode, statusCounts);
        postFilterDialog.show(getFragmentManager(), postFilterDialog.getClass().getSimpleName());
    }

    /**
     * Maps filterMode to the query status. FILTER_UPLOADED queries either private or publish,
     * depending on the resource flag. Unknown modes fall to the default, which is all (null).
     */
    private void applyFilter() {
        // Update status
        switch (filterMode) {
            default:
                status = null;
                break;
            case PostFilterDialog.FILTER_DRAFT:
                status = "draft";
                break;
            case PostFilterDialog.FILTER_UPLOADED:
                status = getResources().getBoolean(R.bool.mojo_upload_as_private) ? "private" : "publish";
                break;
            case PostFilterDialog.FILTER_TRASHED:
                status = "trash";
                break;
        }

        // Reloads with the newly mapped status and refreshes counts so the title matches the new
        // mode.
        queryPosts(status);
        refreshStatusCounts();
    }

    public void queryPosts(String status) {
        new QueryPostsWithMediaCountsTask(getContext(), status, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                // The untyped result is cast to the post list expected by the adapter.
                showPosts((List<PostWithMediaDto>) result);
            }

            public void showPosts(List<PostWithMediaDto> posts) {
                adapter.setData(posts);

                // An empty result shows the empty view, for example zero drafts under the draft
                // filter.
                if (posts.size() > 0)
                    emptyView.setVisibility(View.GONE);
                else
                    emptyView.setVisibility(View.VISIBLE);

                // Hides the spinner that queryPosts showed after starting the task.
                progressView.setVisibility(View.GONE);
            }
        }).execute();

        progressView.setVisibility(View.VISIBLE);
    }

    private void refreshStatusCounts() {
        // Unlike queryPosts this uses run(), and it shows no progress view.
        new QueryPostStatusCountsTask(getContext(), new SimpleTaskCallback() {

            @Override
            public void onTaskSuccess(Object result) {
                onStatusCountsLoaded((HashMap<String, Integer>) result);
            }

            public void onStatusCountsLoaded(HashMap<String, Integer> result) {
                statusCounts = result;

                // The title is set only while the fragment is user-visible, otherwise a hidden
                // page could overwrite the visible page's title; onFragmentVisible sets it later.
                if (MojoPostsFragment.this.getUserVisibleHint()) {
                    updateTitle();
                }
            }

            // A null result is ignored, so the previous counts and title stay.
            @Override
            public void onTaskResultNull() {
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                super.onTaskFailure(task, errorMessage);
                LogUtils.w("Unable to get article status counts: " + errorMessage);
            }
        }).run();
    }

    private void updateTitle() {
        String title = "";

        switch (filterMode) {
            default:
                // All counts every status except trash; for example {draft:2, publish:3, trash:4}
                // gives 5.
                int allCount = 0;
                for (String status : statusCounts.keySet()) {
                    if (!status.equals("trash"))
                        allCount += getStatusCount(status);
                }
                title = getString(R.string.post_filter_all, allCount);
                break;
            case PostFilterDialog.FILTER_DRAFT:
                int draftCount = getStatusCount("draft");
                title = getString(R.string.post_filter_draft, draftCount);
                break;
            case PostFilterDialog.FILTER_UPLOADED:
                // Uploaded adds three statuses; for example publish 3, private 1,
                // upload_with_error 2 gives 6.
                int uploadedCount = getStatusCount("publish") +
                        getStatusCount("private") +
                        getStatusCount("upload_with_error");
                title = getString(R.string.post_filter_uploaded, uploadedCount);
                break;
            case PostFilterDialog.FILTER_TRASHED:
                int trashedCount = getStatusCount("trash");
                title = getString(R.string.post_filter_trashed, trashedCount);
                break;
        }

        setActivityTitle(title);
    }

    private int getStatusCount(String status) {
        // An absent status counts as 0, which also avoids unboxing a missing value.
        return statusCounts.containsKey(status) ? statusCounts.get(status) : 0;
    }

    @Override
    public void onFragmentVisible() {
        // Before the counts have loaded, their callback sets the title.
        if (statusCounts != null)
            updateTitle();
    }

    @Override
    public void onItemClicked(int position, View view) {
        // Bounds check skips positions outside the current adapter range, such as a negative
        // position from a row being removed.
        if (position >= 0 && position < adapter.getItemCount()) {
            long postId = adapter.getItemId(position);
            interactionListener.onOpenPost(postId);
        }
    }

    @Override
    public boolean onItemLongClicked(int position, View view) {
        return false;
    }

    @Override
    public void onOpenArticle(int position) {
        // Same effect as a row click, fired from the article holder's own callback.
        long postId = adapter.getItemId(position);
        interactionListener.onOpenPost(postId);
    }

    @Override
    public void onShowArticleMenu(View v, int position) {
        // The row is highlighted while the popup is open; the dismiss listener clears it.
        final RecyclerView.ViewHolder articleHolder = recyclerView.findViewHolderForAdapterPosition(position);
        articleHolder.itemView.setSelected(true);

        final PopupMenu popupMenu = new PopupMenu(getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.menu_article, popupMenu.getMenu());

        final Menu menu = popupMenu.getMenu();
        String status = adapter.getItemStatus(position);
        final String link = adapter.getItem(position).link;

        // Menu items follow status: uploaded posts hide upload and show the link only when one
        // exists, trashed posts hide upload and trash and show restore, and other statuses such as
        // draft keep the menu resource defaults.
        if (status.equals("private") || status.equals("publish")) {
            menu.findItem(R.id.menu_article_item_upload).setVisible(false);

            if (!TextUtils.isEmpty(link))
                menu.findItem(R.id.menu_article_item_link).setVisible(true);
        }
        else if (status.equals("trash")) {
            menu.findItem(R.id.menu_article_item_upload).setVisible(false);
            menu.findItem(R.id.menu_article_item_trash).setVisible(false);
            menu.findItem(R.id.menu_article_item_restore).setVisible(true);
        }


        // Captured as a final local so the listener acts on this row even if the adapter changes
        // before a click.
        final long postId = adapter.getItemId(position);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_article_item_upload) {
                    // Upload needs a connection; offline, an error dialog is shown instead of the
                    // confirm dialog.
                    if (NetUtils.isConnected(getActivity()))
                        showUploadConfirm(postId);
                    else
                        DialogUtil.showErrorDialog(getContext(), getString(R.string.error_net_message));
                }
                else if (item.getItemId() == R.id.menu_article_item_trash)
                    confirmTrash(postId);
                else if (item.getItemId() == R.id.menu_article_item_link)
                    openLink(link);
                else if (item.getItemId() == R.id.menu_article_item_restore)
                    confirmRestore(postId);

                // Returning true consumes every item click, including ids not matched above.
                return true;
            }
        });

        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                articleHolder.itemView.setSelected(false);
            }
        });

        articleHolder.itemView.setSelected(true);
        popupMenu.show();
    }

    private void confirmTrash(final long postId) {
        // Yes runs the trash and then dismisses; No only dismisses.
        DialogUtil.getDialogBuilder(getContext())
                .setMessage(getString(R.string.action_confirm_trash))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onPostTrash(postId);
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().

                show();

    }

    private void confirmRestore(final long postId) {
        // Same confirm pattern as confirmTrash, running a restore instead.
        DialogUtil.getDialogBuilder(getContext())
                .setMessage(getString(R.string.action_confirm_restore))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onPostRestore(postId);
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().

                show();

    }

    private void confirmTrashSelected() {
        DialogUtil.getDialogBuilder(getContext())
                .setMessage(getResources()
                        .getQuantityString(R.plurals.action_confirm_delete, recyclerView.getSelectionItemCount(), recyclerView.getSelectionItemCount()))
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        trashSelected();
                        dialog.dismiss();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().

                show();
    }

    private void trashSelected() {
        if ((selectedPostIds == null) || (selectedPostIds.size() != 0)) {
            onMultiPostTrash(selectedPostIds);
            selectedPostIds = null;
        }
    }

    private void showUploadConfirm(final long postId) {
        // The dialog's outcome comes back as the confirm.upload.start broadcast, handled in
        // onBroadcastReceived.
        ConfirmUploadDialogFragment confirmUploadDialogFragment = ConfirmUploadDialogFragment.newDialog(postId);
        confirmUploadDialogFragment.show(getFragmentManager(), confirmUploadDialogFragment.getClass().getSimpleName());
    }

    private void startUpload(long postId, UploadConfigDto config) {
        // With any other host the upload is silently not started.
        if (getActivity() instanceof MojoActivity)
            ((MojoActivity) getActivity()).getUploadService().startNewUploadTask(postId, config);
    }

    private void openLink(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting only when some app resolves the intent avoids ActivityNotFoundException for
        // links nothing can open.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    public void onPostTrash(long postId) {
        // Progress is shown while trashing. On success the list and counts reload; on failure the
        // error is logged and the progress is hidden.
        new TrashPostTask(getContext(), postId, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                // The Boolean value is not inspected; any success callback triggers the reload.
                onChanged((Boolean) result);
            }

            public void onChanged(Boolean result) {
                queryPosts(status);
                refreshStatusCounts();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                LogUtils.w("Unable to trash post - " + errorMessage);
                progressView.setVisibility(View.GONE);
            }
        }).run();

        progressView.setVisibility(View.VISIBLE);
    }

    public void onMultiPostTrash(List<Long> postIds) {
        // Same flow as onPostTrash, with the task given the whole id list.
        new TrashPostTask(getContext(), postIds, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                onChanged((Boolean) result);
            }

            public void onChanged(Boolean result) {
                queryPosts(status);
                refreshStatusCounts();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                LogUtils.w("Unable to trash post - " + errorMessage);
                progressView.setVisibility(View.GONE);
            }
        }).run();

        progressView.setVisibility(View.VISIBLE);
    }

    public void onPostRestore(long postId) {
        // Same flow as onPostTrash, running RestorePostTask.
        new RestorePostTask(getContext(), postId, new SimpleTaskCallback() {
            @Override
            public void onTaskSuccess(Object result) {
                onChanged((Boolean) result);
            }

            public void onChanged(Boolean result) {
                queryPosts(status);
                refreshStatusCounts();
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onTaskFailure(BaseAsyncTask task, String errorMessage) {
                LogUtils.w("Unable to mark post as published : " + errorMessage);
                progressView.setVisibility(View.GONE);
            }
        }).run();

        progressView.setVisibility(View.VISIBLE);
    }


    /*
    Action Mode Methods
     */
    @Override
    public void onItemSelectionChanged(ActionMode mode, int position) {
        // Set action mode title
        mode.setTitle(getString(R.string.action_mode_title, recyclerView.getSelectionItemCount()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Inflate menu
        mode.getMenuInflater().inflate(R.menu.menu_main_action_mode, menu);
        // Returning true lets the action mode start.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        MenuItem deleteMenuItem = menu.findItem(R.id.menu_action_delete);
        ResourceUtil.tintMenuItemWhite(getResources(), deleteMenuItem);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_action_delete) {
            // Ids are copied and the dialog is opened before mode.finish, because finishing runs
            // onDestroyActionMode, which resets the selection that both the id loop and the
            // dialog's count read.
            selectedPostIds = new ArrayList<>();

            // Extract selected ids
            SparseBooleanArray selections = recyclerView.getSelectedItems();
            for (int i = 0, selectionsSize = selections.size(); i < selectionsSize; i++) {
                int position = selections.keyAt(i);
                selectedPostIds.add(adapter.getItemId(position));
            }

            confirmTrashSelected();
            mode.finish();
            handled = true;
        }
        else
            handled = false;

        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the selection here ends the row highlighting whichever way the mode is closed.
        mode.finish();
        recyclerView.resetSelection();
    }

    // Broadcast Methods

    @Override
    public boolean hasBroadcasts() {
        // Opting in makes BaseFragment create the receiver and call onRegisterReceiver in onStart.
        return true;
    }

    @Override
    public void onRegisterReceiver() {
        // Covers the three broadcasts handled in onBroadcastReceived: upload confirmation, upload
        // finished, and filter chosen.
        registerBroadcastAction(
                "com.symeria.mojocorelib.action.post.confirm.upload.start",
                "com.symeria.mojocorelib.action.post.uploaded",
                "com.symeria.mojocorelib.action.post.filter_selected"
        );
    }

    @Override
    public void onBroadcastReceived(String action, Bundle extras) throws Exception {
        // Extras must be non-null for the upload and filter actions. Missing boolean keys read as
        // false and a missing id reads as 0, following Bundle defaults.
        if (action.equals("com.symeria.mojocorelib.action.post.confirm.upload.start")) {
            UploadConfigDto config = new UploadConfigDto();
            config.uploadMediaImages = extras.getBoolean("com.symeria.mojocorelib.extra.upload.media_images");
            config.uploadMediaVideos = extras.getBoolean("com.symeria.mojocorelib.extra.upload.media_videos");
            config.uploadMediaAudio = extras.getBoolean("com.symeria.mojocorelib.extra.upload.media_audio");
            config.uploadAsPrivate = extras.getBoolean("com.symeria.mojocorelib.extra.upload.post.as_private");
            config.uploadLocation = extras.getBoolean("com.symeria.mojocorelib.extra.upload.post_location");
            config.doVideoConversion = extras.getBoolean("com.symeria.mojocorelib.extra.upload.post_video_convert");

            long startPostId = extras.getLong("com.symeria.mojocorelib.extra.article_id");
            startUpload(startPostId, config);
        }
        else if (action.equals("com.symeria.mojocorelib.action.post.uploaded")) {
            // A finished upload changes post statuses, so the list and counts reload.
            queryPosts(status);
            refreshStatusCounts();
        }
        else if (action.equals("com.symeria.mojocorelib.action.post.filter_selected")) {
            // Replaces the mode first, because applyFilter and later title updates both read
            // filterMode.
            filterMode = extras.getInt("com.symeria.mojocorelib.extra.filter_posts");
            applyFilter();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Left null if the host does not implement the listener.
        if (context instanceof PostInteractionListener)
            interactionListener = (PostInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        interactionListener = null;
    }

    public interface PostInteractionListener {
        void onOpenPost(long postId);
    }
}
