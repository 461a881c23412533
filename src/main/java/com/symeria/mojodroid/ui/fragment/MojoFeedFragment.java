/*
 * Shows a paged list of posts in a swipe-to-refresh list and fetches them one page at a time with
 * PostFeedDownloadTask. Resuming the fragment, the refresh menu item, the swipe gesture and taps
 * on the last row all lead into loadPosts. loadPosts uses the loading flag so that only one
 * download runs at a time. The task callback hands the response to the adapter, updates maxPages
 * and clears the flag and the spinner, and on failure it steps currentPage back. currentPage and
 * maxPages together decide whether a tap on the last row asks for the next page or opens a post.
 */
package com.symeria.mojodroid.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.symeria.athena.tasks.BaseAsyncTask;
import com.symeria.athena.tasks.callbacks.SimpleTaskCallback;
import com.symeria.athena.ui.ClickableRecyclerView;
import com.symeria.athena.utils.NetUtils;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.ui.widgets.DividerItemDecoration;
import com.symeria.mojodroid.R;
import com.symeria.mojodroid.data.adapter.StreamItemAdapter;
import com.symeria.mojodroid.data.tasks.stream.PostFeedDownloadTask;
import com.symeria.mojodroid.ui.PostViewerActivity;
import com.symeria.wp_api_v2_client_android.model.dto.PostFeedResponseDto;

public class MojoFeedFragment extends BaseNavFragment implements SwipeRefreshLayout.OnRefreshListener, ClickableRecyclerView.OnItemClickListener {

    /**
     * One-based page that the next loadPosts call asks for. Refresh resets it to 1, a tap on the
     * last row raises it, and a failed load lowers it again, though never below 1.
     */
    private int currentPage = 1;
    /**
     * Page count from the last successful response. It stays 0 until then, so the paging test in
     * onItemClicked fails and every tap opens a post.
     */
    private int maxPages;

    private SwipeRefreshLayout refreshLayout;
    private View emptyView;
    private View errorView;
    private StreamItemAdapter feedAdapter;

    /**
     * Holds -1 until the first successful load, then the wall-clock time in milliseconds of the
     * latest success.
     */
    private long lastRefreshTime = -1;

    /**
     * True from just before task.run() until one of the callbacks clears it. While it is true,
     * loadPosts does nothing.
     */
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mojo_feed, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this call onCreateOptionsMenu is never called and the refresh item never
        // appears.
        setHasOptionsMenu(true);

        emptyView = view.findViewById(R.id.v_post_stream_empty);
        errorView = view.findViewById(R.id.v_error_connection);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_feed);
        refreshLayout.setOnRefreshListener(this);

        ClickableRecyclerView recyclerView = (ClickableRecyclerView) view.findViewById(R.id.recycler_view_stream_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL_LIST));
        recyclerView.setOnItemClickListener(this);

        feedAdapter = new StreamItemAdapter(getContext());
        recyclerView.setAdapter(feedAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads the current page without clearing the cache. When offline it only
        // shows the error view and sends no request.
        if (!NetUtils.isConnected(getContext())) {
            errorView.setVisibility(View.VISIBLE);
        } else {
            errorView.setVisibility(View.GONE);
            loadPosts(false);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_mojo_stream, menu);
        MenuItem refreshItem = menu.findItem(R.id.menu_mojo_stream_refresh);
        ResourceUtil.tintMenuItemWhite(getResources(), refreshItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.menu_mojo_stream_refresh) {
            // Unlike the swipe gesture, the menu item passes clearCache as true to the download
            // task.
            currentPage = 1;
            loadPosts(true);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Launches async request to load current page of posts.
     *
     * @param clearCache flag passed on to the download task
     */
    private void loadPosts(final boolean clearCache) {

        // A call made while a download is running is dropped without any notice to the caller.
        if (!loading) {
            // Hidden before each request, and shown again by the null-result or failure callback.
            emptyView.setVisibility(View.GONE);

            PostFeedDownloadTask task = new PostFeedDownloadTask(getContext(), currentPage, clearCache, new SimpleTaskCallback() {
                @Override
                public void onTaskSuccess(Object result) {
                    applyFeedResponse((PostFeedResponseDto) result);
                }

                public void applyFeedResponse(PostFeedResponseDto dto) {
                    feedAdapter.setData(dto);
                    maxPages = dto.maxPages;
                    hideProgress();
                    loading = false;
                    lastRefreshTime = System.currentTimeMillis();
                    feedAdapter.setLoadingPosts(false);
                }

                @Override
                public void onTaskResultNull() {
                    super.onTaskResultNull();
                    hideProgress();
                    loading = false;
                    showEmptyState(false);
                    feedAdapter.setLoadingPosts(false);
                }

                @Override
                public void onTaskFailure(BaseAsyncTask task, String errorMsg) {
                    super.onTaskFailure(task, errorMsg);
                    hideProgress();
                    loading = false;
                    // The page was not loaded, so the next tap on the last row asks for it again.
                    if (currentPage > 1) {
                        currentPage--;
                    }
                    showEmptyState(true);
                    feedAdapter.setLoadingPosts(false);
                }
            });

            // The flag is set before run() so that a callback is always the last to write it. If a
            // callback fired inside run() and the flag were set afterwards, it would stay true and
            // block every later load.
            loading = true;
            showProgress();

            task.run();
        }
    }

    @Override
    protected void showProgress() {
        super.showProgress();
        // Ties the swipe spinner to progress, so it also spins for loads started by resume, the
        // menu or paging.
        refreshLayout.setRefreshing(true);
    }

    @Override
    protected void hideProgress() {
        super.hideProgress();
        refreshLayout.setRefreshing(false);
    }

    /**
     * Displays the empty state view.
     *
     * @param error whether this is due to an error (true) or an empty result set (false)
     */
    private void showEmptyState(boolean error) {
        // The same view serves both cases, and only its text changes between the error and empty
        // messages.
        TextView emptyText = (TextView) emptyView.findViewById(R.id.tv_post_stream_empty);
        if (error) {
            emptyText.setText(R.string.post_stream_error);
        } else {
            emptyText.setText(R.string.post_stream_empty);
        }
        emptyView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClicked(int position, View view) {
        // Example: with maxPages 3, currentPage 1 and 11 rows, a tap at position 10 sets
        // currentPage to 2, marks the adapter as loading and fetches page 2. Once currentPage
        // reaches maxPages, a tap on the last row opens that row's post instead.
        if (maxPages > currentPage && position == feedAdapter.getItemCount() - 1) {
            // A tap while a load is pending is dropped, so the page counter stays where it is.
            if (currentPage < maxPages && !loading) {
                currentPage++;
                feedAdapter.setLoadingPosts(true);
                loadPosts(false);
            }
        } else {
            Intent intent = new Intent(getContext(), PostViewerActivity.class);
            // The article id sent to the viewer is the adapter's item id for the tapped row.
            intent.putExtra("com.symeria.mojocorelib.extra.article_id", feedAdapter.getItemId(position));
            startActivity(intent);
            getBaseActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

    @Override
    public void onRefresh() {
        // Swipe refresh starts again from page 1 but keeps the cache, unlike the menu refresh.
        currentPage = 1;
        loadPosts(false);
    }

    @Override
    protected boolean hasBroadcasts() {
        return false;
    }

}
