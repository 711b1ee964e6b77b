/**
 * Stand-in for the ad SDK (ad service, not served by any registry): the ad loader. Every answer arrives on
 * the main looper. A request with a code id, after the SDK init succeeded, is answered with ads that are
 * loaded and cached at once (there is no network to wait for, so a splash answers well within its
 * timeout); otherwise with an error.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class TTAdNative {
    private static final int ERROR_NONE = 0;
    private static final int ERROR_NOT_INITIALIZED = 4002;
    private static final int ERROR_NO_CODE_ID = 4003;

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        // 旧版无参的缓存回调；本替身以带广告的形式回调
        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);

        // 旧版无参的缓存回调；本替身以带广告的形式回调
        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface NativeAdListener {
        void onError(int code, String message);

        void onNativeAdLoad(List<TTNativeAd> ads);
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);

        void onSplashLoadFail(CSJAdError error);

        void onSplashRenderSuccess(CSJSplashAd ad);

        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    private final Context context;

    TTAdNative(Context context) {
        this.context = context;
    }

    public void loadFullScreenVideoAd(AdSlot adSlot, final FullScreenVideoAdListener listener) {
        final int error = checkRequest(adSlot);
        post(new Runnable() {
            @Override
            public void run() {
                if (error != ERROR_NONE) {
                    listener.onError(error, errorMessage(error));
                    return;
                }
                TTFullScreenVideoAd ad = new TTFullScreenVideoAd();
                listener.onFullScreenVideoAdLoad(ad);
                // Load and cached come back to back in the same post, while the SDK reports cached
                // only once the video has been downloaded.
                listener.onFullScreenVideoCached(ad);
            }
        });
    }

    public void loadRewardVideoAd(AdSlot adSlot, final RewardVideoAdListener listener) {
        final int error = checkRequest(adSlot);
        post(new Runnable() {
            @Override
            public void run() {
                if (error != ERROR_NONE) {
                    listener.onError(error, errorMessage(error));
                    return;
                }
                TTRewardVideoAd ad = new TTRewardVideoAd();
                listener.onRewardVideoAdLoad(ad);
                // Here cached follows load at once, as for the full-screen ad, while the SDK
                // reports it only after the video download.
                listener.onRewardVideoCached(ad);
            }
        });
    }

    // 返回 AdSlot 中 adCount 条广告
    public void loadNativeAd(final AdSlot adSlot, final NativeAdListener listener) {
        final int error = checkRequest(adSlot);
        post(new Runnable() {
            @Override
            public void run() {
                if (error != ERROR_NONE) {
                    listener.onError(error, errorMessage(error));
                    return;
                }
                List<TTNativeAd> ads = new ArrayList<>();
                for (int i = 0; i < adSlot.getAdCount(); i++) {
                    ads.add(new TTNativeAd());
                }
                listener.onNativeAdLoad(ads);
            }
        });
    }

    // timeout 为毫秒；本替身无需等待网络，总在超时前回调
    public void loadSplashAd(AdSlot adSlot, final CSJSplashAdListener listener, int timeout) {
        final int error = checkRequest(adSlot);
        post(new Runnable() {
            @Override
            public void run() {
                if (error != ERROR_NONE) {
                    listener.onSplashLoadFail(new CSJAdError(error, errorMessage(error)));
                    return;
                }
                CSJSplashAd ad = new CSJSplashAd(context);
                listener.onSplashLoadSuccess(ad);
                // Render success follows load in the same post, and render never fails here, while
                // the SDK renders the ad after loading it and can report onSplashRenderFail.
                listener.onSplashRenderSuccess(ad);
            }
        });
    }

    private static int checkRequest(AdSlot adSlot) {
        if (!TTAdSdk.isInitSuccess()) {
            return ERROR_NOT_INITIALIZED;
        }
        if (adSlot == null || TextUtils.isEmpty(adSlot.getCodeId())) {
            return ERROR_NO_CODE_ID;
        }
        return ERROR_NONE;
    }

    private static String errorMessage(int error) {
        switch (error) {
            case ERROR_NOT_INITIALIZED:
                return "ad sdk is not initialized";
            case ERROR_NO_CODE_ID:
                return "code id is empty";
            default:
                return "";
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
