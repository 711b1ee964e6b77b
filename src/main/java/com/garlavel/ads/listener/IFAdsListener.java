/*
 * Channel-neutral ad events that the game layer receives; each carries the AdsType integer, so one
 * listener serves every ad slot.
 */
package com.garlavel.ads.listener;

/**
 * 广告事件回调，adsType 为 AdsType 的整数值
 */
public interface IFAdsListener {
    void onAdsLoaded(int adsType);

    void onAdsClicked(int adsType);

    void onAdsFailed(int adsType, String errorCode);

    void onAdsExpanded(int adsType);

    void onAdsCollapsed(int adsType);

    void onAdsRewarded(String rewardAmount, int rewardType, boolean trusted);
}
