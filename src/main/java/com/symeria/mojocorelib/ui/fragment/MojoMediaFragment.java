/*
 * Shows a preview of one media item passed in the arguments. newInstance stores the DTO as a
 * parcelable, and onCreateView reads it back and picks a layout by its type string. onViewCreated
 * then wires behaviour for that type. Images load into a zoomable PhotoView. Videos get a
 * thumbnail plus a click that opens the video, and for audio the whole view opens the audio on
 * click.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symeria.athena.tasks.media.ImageBitmapTask;
import com.symeria.athena.tasks.media.VideoBitmapTask;
import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.data.model.MojoMediaDto;
import com.symeria.mojocorelib.util.ActivityUtil;

import uk.co.senab.photoview.PhotoView;

/***
 * Fragment for viewing images and media item previews
 */
public class MojoMediaFragment extends Fragment {

    /**
     * Set in onCreateView and read by onViewCreated and the click listeners, so onCreateView must
     * run first.
     */
    private MojoMediaDto mediaItem;

    public static MojoMediaFragment newInstance(MojoMediaDto mediaObject) {
        MojoMediaFragment fragment = new MojoMediaFragment();

        Bundle args = new Bundle();
        // This key must match the one read back in onCreateView.
        args.putParcelable("mojo.media.item", mediaObject);
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mediaItem = (MojoMediaDto) getArguments().getParcelable("mojo.media.item");
        // Exact string match on type; for example "video" inflates the video layout, while any
        // unlisted type such as "document" returns null and leaves the fragment without a view.
        return mediaItem.type.equals("image") ? inflater.inflate(R.layout.fragment_media_preview, container, false)
                : (mediaItem.type.equals("video") ? inflater.inflate(R.layout.fragment_media_preview_video, container, false)
                : (mediaItem.type.equals("audio") ? inflater.inflate(R.layout.fragment_media_preview_audio, container, false) : null));
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (view != null) {

            View progressView = view.findViewById(R.id.v_progress_media);

            if (mediaItem.type.equals("image")) {
                PhotoView imageView = (PhotoView) view.findViewById(R.id.iv_media_preview);
                new ImageBitmapTask(getContext(), imageView, progressView, mediaItem.uri).run();
            }
            else if (mediaItem.type.equals("video")) {
                ImageView imageView = (ImageView) view.findViewById(R.id.iv_media_preview);
                // The progress view is optional in the layout, so it is null-checked before being
                // shown ahead of the thumbnail task.
                if (progressView != null)
                    progressView.setVisibility(View.VISIBLE);

                new VideoBitmapTask(getContext(), imageView, progressView, mediaItem.uri).run();
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener reads mediaItem.uri at click time, which is the item loaded
                        // in onCreateView.
                        ActivityUtil.openVideo(getContext(), mediaItem.uri);
                    }
                });
            }
            else if (mediaItem.type.equals("audio")) {
                // Audio has no preview image, so the click is set on the whole root view.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtil.openAudio(getContext(), mediaItem.uri);
                    }
                });
            }
        }
    }

}
