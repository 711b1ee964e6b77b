/*
 * Rewarded-video events tagged with the serving channel; onRewarded passes on the amount and type
 * the channel supplied, and its skipped flag tells whether the reward may be granted.
 */
package com.garlavel.ads.listener;

import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;

/**
 * 激励视频广告回调
 */
public interface IFRewardedAdsListener {
    void onRewardedLoaded(AdsChannel channel);

    void onRewardedFailed(AdsChannel channel, AdsErrorCode code);

    void onRewardedExpanded(AdsChannel channel);

    void onRewardedCollapsed(AdsChannel channel);

    // skipped: true when the video was skipped or its reward not verified
    void onRewarded(AdsChannel channel, String rewardAmount, int rewardType, boolean skipped);
}
