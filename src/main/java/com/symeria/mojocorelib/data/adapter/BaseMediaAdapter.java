/*
 * Base adapter that keeps a Context and gives subclasses three thumbnail loaders. Local images go
 * through ImageThumbTask, videos through VideoThumbTask, and remote images through Picasso, using
 * a resize-service URL built from string resources.
 */
package com.symeria.mojocorelib.data.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;

import com.symeria.athena.tasks.media.ImageThumbTask;
import com.symeria.athena.tasks.media.VideoThumbTask;
import com.symeria.athena.utils.MimeUtil;
import com.symeria.mojocorelib.R;
import com.squareup.picasso.Picasso;

public abstract class BaseMediaAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    protected Context context;


    public BaseMediaAdapter(Context context) {
        this.context = context;
    }


    protected void loadImageThumb(String uri, ImageView imageView, View progressView, int thumbSize) {

        // The MIME type is guessed from the URI's file extension; when no type is known it is null
        // and isImage is false.
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri));
        boolean isImage = type == null ? false : MimeUtil.isImageMedia(type);

        new ImageThumbTask(context, uri, imageView, progressView, thumbSize, isImage).run();
    }

    protected void loadVideoThumb(String uri, ImageView imageView, View progressView) {
        new VideoThumbTask(context, uri, imageView, progressView).run();
    }

    protected void loadExtMedia(String url, ImageView imageView, View progressView, int thumbSize) {

        // The URL is the base string followed by the resize template, filled with the source URL
        // and thumbSize for both width and height, which gives a square thumbnail.
        String thumbUri = context.getString(R.string.image_base_url) + context.getString(R.string.image_resize_service_url, url, thumbSize, thumbSize);

        Picasso.with(context).load(thumbUri).into(imageView);

        // The progress view may be null. It is hidden at once because Picasso loads on its own and
        // reports nothing back here.
        if (progressView != null) {
            progressView.setVisibility(View.GONE);
        }

    }



}
