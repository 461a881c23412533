/*
 * Shows one Media item in a zoomable PhotoView and offers download and share actions in the
 * options menu. The item is read from the arguments in onViewCreated and kept in a field, so the
 * menu actions only work once the view exists. For display, a non-empty origUri takes priority
 * over the source URL; http paths go through ImageUtil and other paths through ImageBitmapTask,
 * which gets the progress view. Download and share both use only the source URL, and each does
 * nothing when it is empty.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.symeria.athena.tasks.media.ImageBitmapTask;
import com.symeria.athena.utils.ImageUtil;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.athena.utils.ResourceUtil;
import com.symeria.mojocorelib.R;
import com.symeria.wp_api_v2_client_android.model.Media;

import java.io.File;

import uk.co.senab.photoview.PhotoView;

/**
 * A fragment which displays a media image in a {@link PhotoView}, with options to download or share it.
 */
public class PreviewImageFragment extends Fragment
{
    /**
     * Filled in onViewCreated and read by downloadImage and shareImage.
     */
    private Media media;

    public static PreviewImageFragment newInstance(Media media)
    {
        PreviewImageFragment previewFragment = new PreviewImageFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onViewCreated.
        bundle.putParcelable("wp.media.item", media);
        previewFragment.setArguments(bundle);
        return previewFragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this call the menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_media_preview, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState)
    {
        media = getArguments().getParcelable("wp.media.item");

        PhotoView imageView = (PhotoView) view.findViewById(R.id.iv_media_preview);
        View progressView = view.findViewById(R.id.v_progress_media);
        String imagePath = null;

        // If both origUri and the source URL are empty, nothing is loaded and the progress view
        // stays as it is.
        if (!TextUtils.isEmpty(media.origUri))
        {
            imagePath = media.origUri;
        }
        else if (!TextUtils.isEmpty(media.getSourceUrl()))
        {
            imagePath = media.getSourceUrl();
        }

        if (imagePath != null)
        {
            // The "http" prefix also matches "https"; for remote images the progress view is
            // hidden right away rather than when loading finishes.
            if (imagePath.startsWith("http"))
            {
                ImageUtil.loadImage(getContext(), imageView, null, imagePath);
                if (progressView != null)
                {
                    progressView.setVisibility(View.GONE);
                }
            }
            else
            {
                new ImageBitmapTask(getContext(), imageView, progressView, imagePath).run();
            }
        }
    }

    private void downloadImage()
    {
        if (!TextUtils.isEmpty(media.getSourceUrl()))
        {
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(media.getSourceUrl());
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The title is the raw caption when it has one, otherwise the last path segment, for
            // example "photo.jpg" for a URL ending in /photo.jpg.
            if (media.getCaption() != null && !TextUtils.isEmpty(media.getCaption().getRaw()))
            {
                request.setTitle(media.getCaption().getRaw());
            }
            else
            {
                request.setTitle(uri.getLastPathSegment());
            }
            // Saved under the URL's file name in Downloads, e.g. Downloads/photo.jpg.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, new File(uri.getPath()).getName());
            // The MIME type is derived from the source URL.
            request.setMimeType(MimeUtil.getImageMimeType(media.getSourceUrl()));
            request.setVisibleInDownloadsUi(true);
            // The system notification stays visible after the download completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.allowScanningByMediaScanner();

            downloadManager.enqueue(request);
        }
    }

    private void shareImage()
    {
        if (!TextUtils.isEmpty(media.getSourceUrl()))
        {
            StringBuilder builder = new StringBuilder();
            // The shared text is the app name, a blank line, the caption if any, the source URL,
            // and a store link built from this app's package name.
            builder.append(getString(R.string.app_name)).append("\n\n");

            if (media.getCaption() != null && !TextUtils.isEmpty(media.getCaption().getRaw()))
            {
                builder.append(media.getCaption().getRaw()).append("\n");
            }
            builder.append(media.getSourceUrl()).append("\n\n");
            builder.append("Google Play Store:\n").append("https://play.google.com/store/apps/details?id=").append(getContext().getPackageName());

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());

            startActivity(Intent.createChooser(sendIntent, "Share App"));
        }
    }

    // ---------------------------------------------------------------------------------------------
    //  options menu
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_post_media, menu);
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Every non-null item in the inflated menu is tinted white.
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item != null)
            {
                ResourceUtil.tintMenuItemWhite(getResources(), item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // Download and share count as handled and return true; other items are passed to the
        // superclass.
        boolean result = true;

        if (item.getItemId() == R.id.menu_post_media_download)
        {
            downloadImage();
        }
        else if (item.getItemId() == R.id.menu_post_media_share)
        {
            shareImage();
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
