/**
 * Stand-in for the ad SDK (ad service, not served by any registry): a full-screen video ad whose video is
 * cached. A show plays it at once on the main looper: shown, then (in a later post) video complete and
 * closed.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class TTFullScreenVideoAd {

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onSkippedVideo();
    }

    private FullScreenVideoAdInteractionListener interactionListener;

    TTFullScreenVideoAd() {
    }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener listener) {
        this.interactionListener = listener;
    }

    // 本替身的广告不下载应用，下载监听不会收到任何回调
    public void setDownloadListener(TTAppDownloadListener listener) {
    }

    public void showFullScreenVideoAd(Activity activity) {
        showFullScreenVideoAd(activity, null, null);
    }

    /**
     * The activity and both scene arguments are ignored, so no screen opens and no video plays,
     * whereas the SDK shows the video in its own full-screen activity.
     */
    public void showFullScreenVideoAd(Activity activity, TTAdConstant.RitScenes ritScenes, String customScene) {
        post(new Runnable() {
            @Override
            public void run() {
                final FullScreenVideoAdInteractionListener listener = interactionListener;
                if (listener == null) {
                    return;
                }
                listener.onAdShow();
                // 播放结束在展示之后单独投递，展示回调中投递的任务先于它运行
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onVideoComplete();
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
