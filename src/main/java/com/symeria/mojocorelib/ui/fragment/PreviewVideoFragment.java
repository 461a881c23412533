/*
 * Shows a still preview for a video media item and opens the video when it is tapped. A caller
 * builds the fragment with newInstance, which puts the Media into the arguments. onViewCreated
 * reads it back, derives a thumbnail URL from the media's source URL and loads it with Picasso
 * while a progress view is visible. The tap plays origUri when it is set, otherwise the source
 * URL.
 */
package com.symeria.mojocorelib.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.symeria.mojocorelib.R;
import com.symeria.mojocorelib.util.ActivityUtil;
import com.symeria.wp_api_v2_client_android.model.Media;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PreviewVideoFragment extends Fragment {

    public static PreviewVideoFragment newInstance(Media media) {
        PreviewVideoFragment fragment = new PreviewVideoFragment();
        Bundle args = new Bundle();
        // onViewCreated reads the media back under this same key, so the fragment must be created
        // through this method for the media to be there.
        args.putParcelable("wp.media.item", media);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_media_preview_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Media media = getArguments().getParcelable("wp.media.item");
        ImageView mediaImage = (ImageView) view.findViewById(R.id.iv_media_preview);
        final View progressView = view.findViewById(R.id.v_progress_media);
        if (progressView != null) {
            progressView.setVisibility(View.VISIBLE);
        }
        // An empty or null origUri falls back to the source URL. This is the address a tap opens,
        // not the thumbnail.
        String mediaUrl = !TextUtils.isEmpty(media.origUri) ? media.origUri : media.getSourceUrl();

        // Preview thumbnail: "<name>-00001.png" next to the video on the media CDN host
        String sourceUrl;
        if (!media.getSourceUrl().contains(view.getContext().getString(R.string.mojo_media_cdn_host))) {
            String[] parts = media.getSourceUrl().split("/");
            String videoId = parts[parts.length - 2];
            String file = parts[parts.length - 1];
            file = file.substring(0, file.lastIndexOf("."));
            String previewFile = file + "-00001.png";
            sourceUrl = "http://" + view.getContext().getString(R.string.mojo_media_cdn_host) + "/" + videoId  + "/" +  previewFile;
        } else {
            // On the CDN host the thumbnail sits beside the video, so only the extension is
            // swapped: .../abc/clip.mp4 becomes .../abc/clip-00001.png.
            int index = media.getSourceUrl().lastIndexOf(".");
            String file = media.getSourceUrl().substring(0, index);
            sourceUrl = file + "-00001.png";
        }

        // Both callbacks hide the progress view, so it clears whether the thumbnail loads or not.
        Picasso.with(view.getContext()).load(sourceUrl)
                .placeholder(R.drawable.placeholder)
                .into(mediaImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                        if (progressView != null) {
                            progressView.setVisibility(View.GONE);
                        }
                    }
                });

        mediaImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtil.openVideo(getContext(), mediaUrl);
            }
        });
    }
}
