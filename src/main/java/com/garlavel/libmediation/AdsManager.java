/*
 * Unity-facing adapter over IFAdsManager. init registers this object as the ad listener. From then
 * on, each IFAdsListener callback becomes an Android2Unity call that carries the ad type as a
 * string and an event name. It holds no state beyond the lazily created singleton.
 */
package com.garlavel.libmediation;

import android.app.Activity;

import com.garlavel.ads.IFAdsManager;
import com.garlavel.ads.listener.IFAdsListener;
import com.garlavel.ads.util.AdsType;
import com.garlavel.libmediation.bridge.Android2Unity;

/**
 * Starts IFAdsManager for the game activity and passes every ad event on to Unity as
 * HandleAdsResult: adType is the AdsType value Unity uses, adEvent one of loaded, clicked, failed,
 * expanded, collapsed, rewarded or skipped. A failure carries the AdsErrorCode text in adPlatform.
 */
public class AdsManager implements IFAdsListener {

    /**
     * The holder class delays creation until instance() is first called, and class initialisation
     * makes that creation run once, even across threads.
     */
    private static class Singleton {
        private static AdsManager instance = new AdsManager();
    }

    private AdsManager() {
    }

    public static AdsManager instance() {
        return Singleton.instance;
    }

    public void init(Activity activity) {
        IFAdsManager.getInstance().initIFAds(activity, this);
    }

    // 从后台回到前台时展示插屏广告
    public void showResumeInterstitialAds() {
        IFAdsManager.getInstance().showResumeInterstitialAds();
    }

    @Override
    public void onAdsLoaded(int adsType) {
        Android2Unity.instance().callUnity3DAdsCallback(String.valueOf(adsType), "loaded");
    }

    @Override
    public void onAdsClicked(int adsType) {
        Android2Unity.instance().callUnity3DAdsCallback(String.valueOf(adsType), "clicked");
    }

    @Override
    public void onAdsFailed(int adsType, String errorCode) {
        // Only failures use the longer overload, which passes errorCode on to Unity.
        Android2Unity.instance().callUnity3DAdsCallback(String.valueOf(adsType), "failed", errorCode, 0);
    }

    @Override
    public void onAdsExpanded(int adsType) {
        Android2Unity.instance().callUnity3DAdsCallback(String.valueOf(adsType), "expanded");
    }

    @Override
    public void onAdsCollapsed(int adsType) {
        Android2Unity.instance().callUnity3DAdsCallback(String.valueOf(adsType), "collapsed");
    }

    /**
     * The channels pass true for a skipped or unverified video (see IFRewardedAds), so only false
     * grants the reward.
     */
    @Override
    public void onAdsRewarded(String rewardAmount, int rewardType, boolean skipped) {
        // The event always reports the REWARDED value, 3, as its ad type, and only the skipped
        // flag picks the event name.
        Android2Unity.instance().callUnity3DAdsCallback(String.valueOf(AdsType.REWARDED.getValue()), skipped ? "skipped" : "rewarded");
    }
}
