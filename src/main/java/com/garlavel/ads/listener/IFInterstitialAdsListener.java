/*
 * Lifecycle events of the interstitial slot, each tagged with the channel that served it, so the
 * caller can tell which network loaded, failed or closed.
 */
package com.garlavel.ads.listener;

import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;

/**
 * 插屏（及全屏视频）广告回调
 */
public interface IFInterstitialAdsListener {
    void onInterstitialLoaded(AdsChannel channel);

    void onInterstitialFailed(AdsChannel channel, AdsErrorCode code);

    void onInterstitialExpanded(AdsChannel channel);

    void onInterstitialClicked(AdsChannel channel);

    void onInterstitialCollapsed(AdsChannel channel);
}
