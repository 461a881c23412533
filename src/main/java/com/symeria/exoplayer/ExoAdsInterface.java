/*
 * Gathers into one contract the fragment callbacks for gated video start and player events, plus
 * the IMA ad error, ad event and ads-loaded listeners, so a single host can implement them all
 * together.
 */
package com.symeria.exoplayer;

import com.symeria.exoplayer.afroexo.ExoVideoAdsFragment;
import com.symeria.exoplayer.afroexo.ExoVideoFragment;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;

public interface ExoAdsInterface extends ExoVideoAdsFragment.VideoAdsCallback, ExoVideoFragment.VideoPlayerCallback, AdErrorEvent.AdErrorListener, AdEvent.AdEventListener, AdsLoader.AdsLoadedListener{

}
