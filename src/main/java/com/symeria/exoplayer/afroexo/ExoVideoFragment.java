/*
 * Fragment that plays one video in a VideoView it builds in code, under a clickable cover that
 * holds an optional thumbnail and a play icon. newInstance() stores the video url, the thumbnail
 * url and the fullscreen choice as arguments, and onCreate() reads them back. onCreateView() then
 * builds the views. A tap on the cover, or a call to startVideoPlayback(), hides the cover and
 * starts playback. onPause() pauses, and onDestroyView() clears fullscreen, stops playback and
 * drops the video view.
 */
package com.symeria.exoplayer.afroexo;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import com.squareup.picasso.Picasso;

import java.io.File;

/**
 * Plays a local or remote video through the framework's VideoView with its media controls. The
 * thumbnail, if any, and a play button show until the user starts playback.
 */
public class ExoVideoFragment extends Fragment {

    private static final String EXTRA_VIDEO_URL = "extra.video_url";
    private static final String EXTRA_THUMB_URL = "extra.thumb_url";
    private static final String EXTRA_ALLOW_FULLSCREEN = "extra.allow_fullscreen";

    private String videoUrl;
    private String thumbUrl;
    private boolean allowFullscreen;

    private VideoView videoView;
    private View coverView;

    /**
     * The values travel in the arguments, so the fragment gets them back when the system recreates
     * it.
     */
    public static ExoVideoFragment newInstance(String videoUrl, String thumbUrl, boolean allowFullscreen) {
        Bundle args = new Bundle();
        args.putString(EXTRA_VIDEO_URL, videoUrl);
        args.putString(EXTRA_THUMB_URL, thumbUrl);
        args.putBoolean(EXTRA_ALLOW_FULLSCREEN, allowFullscreen);
        ExoVideoFragment fragment = new ExoVideoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments all fields keep their defaults: the cover shows only the play icon,
        // and startVideoPlayback() returns at once.
        if (getArguments() != null) {
            videoUrl = getArguments().getString(EXTRA_VIDEO_URL);
            thumbUrl = getArguments().getString(EXTRA_THUMB_URL);
            allowFullscreen = getArguments().getBoolean(EXTRA_ALLOW_FULLSCREEN);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        videoView = new VideoView(getContext());
        // The video spans the full width, takes its height from the video and is centred in the
        // root.
        root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        FrameLayout cover = new FrameLayout(getContext());
        // An empty or null thumbnail url gives a cover with only the play icon.
        if (!TextUtils.isEmpty(thumbUrl)) {
            ImageView thumbView = new ImageView(getContext());
            cover.addView(thumbView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // Picasso loads in the background and fills the view when the image arrives.
            Picasso.with(getContext()).load(toUri(thumbUrl)).into(thumbView);
        }
        ImageView playView = new ImageView(getContext());
        playView.setImageResource(android.R.drawable.ic_media_play);
        cover.addView(playView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startVideoPlayback();
            }
        });
        // Added after the video view, so the cover is drawn on top and takes the taps.
        root.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        coverView = cover;
        return root;
    }

    /**
     * A path without a scheme is a local file.
     */
    private static Uri toUri(String pathOrUrl) {
        Uri uri = Uri.parse(pathOrUrl);
        return uri.getScheme() == null ? Uri.fromFile(new File(pathOrUrl)) : uri;
    }

    public void startVideoPlayback() {
        // Returns when the views are not built yet or are already destroyed, or when there is no
        // video url.
        if (videoView == null || TextUtils.isEmpty(videoUrl)) return;
        coverView.setVisibility(View.GONE);
        if (allowFullscreen && getActivity() != null) {
            // Fullscreen is set only when allowed and an activity is attached; onDestroyView()
            // clears it under the same test.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // A new controller is attached on every start and anchored to the video view so that it
        // shows over it.
        MediaController controller = new MediaController(getContext());
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(toUri(videoUrl));
        videoView.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Playback is paused here, but this fragment never resumes it when it comes back.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (allowFullscreen && getActivity() != null) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // onCreateView() always sets videoView before this runs.
        videoView.stopPlayback();
        // Nulled so that a later startVideoPlayback() call does nothing.
        videoView = null;
    }

    /**
     * The host's player callbacks, bundled by ExoAdsInterface.
     */
    public interface VideoPlayerCallback {
    }
}
