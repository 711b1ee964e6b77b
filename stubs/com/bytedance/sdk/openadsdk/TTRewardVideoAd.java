/**
 * Stand-in for the ad SDK (ad service, not served by any registry): a rewarded video ad whose video is
 * cached. A show plays it at once on the main looper: shown, then (in a later post) video complete, reward
 * verified (in both of the listener's reward forms) and closed.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class TTRewardVideoAd {

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    private RewardAdInteractionListener interactionListener;

    TTRewardVideoAd() {
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    // 本替身的广告不下载应用，下载监听不会收到任何回调
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    /**
     * The activity is ignored and nothing is played, and the reward is always granted in the next
     * post, whereas the SDK first plays the video in its own activity.
     */
    public void showRewardVideoAd(Activity activity) {
        post(new Runnable() {
            @Override
            public void run() {
                final RewardAdInteractionListener listener = interactionListener;
                if (listener == null) {
                    return;
                }
                listener.onAdShow();
                // 播放结束在展示之后单独投递，展示回调中投递的任务先于它运行
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoComplete();
                        // 请求未设置奖励数量与名称，故为 0 与 ""；errorCode 0 表示校验成功
                        listener.onRewardVerify(true, 0, "", 0, "");
                        listener.onRewardArrived(true, 0, new Bundle());
                        listener.onAdClose();
                    }
                });
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
