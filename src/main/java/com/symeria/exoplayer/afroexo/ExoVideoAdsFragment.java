/*
 * Video fragment whose host can hold back playback: onAttach keeps the context when it implements
 * VideoAdsCallback, startVideoPlayback asks that callback first, and onDetach drops it.
 */
package com.symeria.exoplayer.afroexo;

import android.content.Context;
import android.os.Bundle;

public class ExoVideoAdsFragment extends ExoVideoFragment {

    private VideoAdsCallback adsCallback;

    /**
     * The three values go into the arguments bundle, so they are kept when the system recreates
     * the fragment.
     */
    public static ExoVideoAdsFragment newInstance(String videoUrl, String thumbUrl, boolean allowFullscreen) {
        Bundle args = new Bundle();
        args.putString("extra.video_url", videoUrl);
        args.putString("extra.thumb_url", thumbUrl);
        args.putBoolean("extra.allow_fullscreen", allowFullscreen);
        ExoVideoAdsFragment fragment = new ExoVideoAdsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ExoVideoAdsFragment newInstance(String videoUrl, String thumbUrl) {
        return newInstance(videoUrl, thumbUrl, true);
    }

    @Override
    public void startVideoPlayback() {

        if (adsCallback != null) {

            // A false return starts nothing here; with no callback attached, playback starts at
            // once.
            if (adsCallback.onPreVideoStart()) {
                super.startVideoPlayback();
            }
        }
        else {
            super.startVideoPlayback();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof VideoAdsCallback) {
            adsCallback = (VideoAdsCallback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so a detached fragment keeps no reference to the old host and no longer asks it.
        adsCallback = null;
    }

    public interface VideoAdsCallback {

        /**
         * True lets playback start now; false holds it back.
         */
        boolean onPreVideoStart();
    }

}
