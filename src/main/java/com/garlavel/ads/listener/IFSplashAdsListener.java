/*
 * Splash-ad events tagged with the serving channel, covering loading or failure, then display,
 * click and dismissal.
 */
package com.garlavel.ads.listener;

import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;

/**
 * 开屏广告回调
 */
public interface IFSplashAdsListener {
    void onSplashLoaded(AdsChannel channel);

    void onSplashFailed(AdsChannel channel, AdsErrorCode code);

    void onSplashExpanded(AdsChannel channel);

    void onSplashClicked(AdsChannel channel);

    void onSplashCollapsed(AdsChannel channel);
}
