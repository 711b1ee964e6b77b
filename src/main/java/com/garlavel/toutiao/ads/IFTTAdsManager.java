/*
 * Bridges the Toutiao ad SDK to the game's ad interface. Start-up runs in two steps. First,
 * initAdsSDK with the Application starts TTAdSdk and keeps the context that the shared ad loader
 * is later built from. Then initIFAds with the game Activity creates each unit, attaches the
 * listeners that relay its events and preloads the full-screen units. The splash unit runs apart,
 * through its own init, listener and show calls. The game's int ad types are routed through show,
 * preload and getAdsUnit, and every failed show is reported to the game listener as NO_FILL.
 */
package com.garlavel.toutiao.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.garlavel.ads.IFChannelAdsManagerBase;
import com.garlavel.ads.listener.AdsSDKInitListener;
import com.garlavel.ads.listener.IFAdsListener;
import com.garlavel.ads.listener.IFInterstitialAdsListener;
import com.garlavel.ads.listener.IFNativeAdsListener;
import com.garlavel.ads.listener.IFRewardedAdsListener;
import com.garlavel.ads.listener.IFSplashAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;
import com.garlavel.ads.util.AdsType;
import com.garlavel.ads.view.IFAdsBase;
import com.garlavel.ads.view.IFSplashActivityBase;
import com.garlavel.config.IFAdsConfigManager;
import com.garlavel.toutiao.R;

/**
 * 头条（穿山甲）渠道的广告管理类，AdsManagerHelper 通过反射调用 getInstance() 取得。
 * 开屏、插屏、全屏视频、激励视频、原生广告位按 AdsType 接到各个方法上，广告位的回调转给
 * IFAdsListener / IFSplashAdsListener。本渠道没有 Banner 广告，Banner 相关调用不做任何事。
 */
public class IFTTAdsManager extends IFChannelAdsManagerBase {
    private static final String TAG = "IFTTAdsManager";

    /**
     * Made lazily by getInstance and held in a static field, so all state below outlives any one
     * Activity.
     */
    protected static IFTTAdsManager instance = null;

    /**
     * Set only by initAdsSDK and read only when getAdsLoader first builds the loader.
     */
    private Context appContext = null;
    /**
     * Set by initIFAds; hideNative does nothing while it is null.
     */
    private Activity activity = null;
    private TTAdNative adsLoader = null;
    /**
     * Every relay checks it for null at event time, so events that come before initIFAds or
     * setListener are dropped, and a new listener takes over all units at once.
     */
    private IFAdsListener adsListener = null;
    /**
     * True after initIFAds and changed by setAdsActive; in this class only isActivated reads it,
     * so it does not stop any show.
     */
    private boolean isAdsActive = false;

    /**
     * One relay class with two instances that differ only in the ad type they report, so the game
     * can tell interstitial events from full-screen video events.
     */
    private final IFInterstitialAdsListener interstitialListener = new FullScreenAdsListener(AdsType.INTERSTITIAL);
    private final IFInterstitialAdsListener fullScreenVideoListener = new FullScreenAdsListener(AdsType.FULLSCREEN_VIDEO);

    private final IFRewardedAdsListener rewardedListener = new IFRewardedAdsListener() {
        @Override
        public void onRewardedLoaded(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsLoaded(AdsType.REWARDED.getValue());
        }

        @Override
        public void onRewardedFailed(AdsChannel channel, AdsErrorCode code) {
            if (adsListener != null) adsListener.onAdsFailed(AdsType.REWARDED.getValue(), code.toString());
        }

        @Override
        public void onRewardedExpanded(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsExpanded(AdsType.REWARDED.getValue());
        }

        @Override
        public void onRewardedCollapsed(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsCollapsed(AdsType.REWARDED.getValue());
        }

        @Override
        public void onRewarded(AdsChannel channel, String rewardAmount, int rewardType, boolean skipped) {
            // Reward details pass through unchanged; this event carries no ad type.
            if (adsListener != null) adsListener.onAdsRewarded(rewardAmount, rewardType, skipped);
        }
    };

    // 头条原生广告没有需要转发的回调
    private final IFNativeAdsListener nativeListener = new IFNativeAdsListener() {
    };

    protected IFTTAdsManager() {

    }

    public static IFTTAdsManager getInstance() {
        if (instance == null) {
            instance = new IFTTAdsManager();
        }

        return instance;
    }

    /**
     * The ad loader every unit requests through; made on first use with the context given to initAdsSDK.
     */
    public TTAdNative getAdsLoader() {
        // Built once and cached, so the context at the first call fixes the loader, and a later
        // initAdsSDK does not replace it.
        if (adsLoader == null) {
            adsLoader = TTAdSdk.createAdNative(appContext);
        }

        return adsLoader;
    }

    @Override
    public void initAdsSDK(Application app, final AdsSDKInitListener listener) {
        appContext = app;

        String appId = IFAdsConfigManager.getInstance().getAdsAppId(AdsChannel.TOUTIAO);
        TTAdSdk.init(appId, new TTAdSdk.InitCallback() {
            @Override
            public void success() {
                Log.i(TAG, "garlaVelLog toutiao: ads sdk initialized.");
                // The empty message is what marks success for the listener.
                listener.completeWithMessage(AdsChannel.TOUTIAO, "");
            }

            @Override
            public void fail(int code, String msg) {
                Log.i(TAG, "garlaVelLog toutiao: ads sdk init failed, code = " + code + " message: " + msg);
                // 非空的信息表示初始化失败
                listener.completeWithMessage(AdsChannel.TOUTIAO, "toutiao init failed: " + code + " " + msg);
            }
        });
    }

    @Override
    public void initIFAds(Activity activity, IFAdsListener listener) {
        this.activity = activity;
        this.adsListener = listener;

        // Each unit is created with init before getInstance is used on it, and all units have
        // relays before preloadAllAds, so load results from those preloads reach the game.
        IFInterstitialAds.init(activity);
        IFInterstitialAds.getInstance().setAdsListener(interstitialListener);

        IFFullScreenVideoAds.init(activity);
        IFFullScreenVideoAds.getInstance().setAdsListener(fullScreenVideoListener);

        IFRewardedAds.init(activity);
        IFRewardedAds.getInstance().setAdsListener(rewardedListener);

        // 原生广告创建时即请求广告
        IFNativeAds.init(activity);
        IFNativeAds.getInstance().setAdsListener(nativeListener);

        isAdsActive = true;
        preloadAllAds();
    }

    @Override
    public void initIFSplashAds(IFSplashActivityBase activity) {
        // The splash unit is bound to the splash Activity, not the game one, and starts loading at
        // once; showSplashAds shows it later.
        IFSplashAds splashAds = IFSplashAds.getInstance();
        splashAds.init(activity);
        splashAds.preload();
    }

    @Override
    public void setSplashAdsListener(IFSplashAdsListener listener) {
        // Splash events go straight to this listener, not through adsListener.
        IFSplashAds.getInstance().setAdsListener(listener);
    }

    @Override
    public boolean isSplashPreloadable() {
        // 开屏广告先加载，加载渲染成功后再由 showSplashAds 展示
        return true;
    }

    @Override
    public void showSplashAds() {
        IFSplashAds.getInstance().showSplashAds();
    }

    @Override
    public void showBannerAds() {
        // 本渠道没有 Banner 广告
    }

    @Override
    public void setBannerAdsVisibility(boolean flag) {
        // 本渠道没有 Banner 广告
    }

    @Override
    public void removeBannerAds() {
        // 本渠道没有 Banner 广告
    }

    @Override
    public void setLayout(int layout) {
        // 布局只用于 Banner 广告的位置，本渠道没有 Banner 广告
    }

    /**
     * Reports NO_FILL when the interstitial cannot be shown now.
     */
    @Override
    public void showInterstitialAds() {
        IFInterstitialAds interstitialAds = IFInterstitialAds.getInstance();
        // A unit that does not exist yet and a false from show() are both reported as NO_FILL.
        if (interstitialAds == null || !interstitialAds.show()) {
            onShowFailed(AdsType.INTERSTITIAL);
        }
    }

    /**
     * Reports NO_FILL when the full-screen video cannot be shown now.
     */
    private void showFullScreenVideoAds() {
        IFFullScreenVideoAds fullScreenVideoAds = IFFullScreenVideoAds.getInstance();
        if (fullScreenVideoAds == null || !fullScreenVideoAds.show()) {
            onShowFailed(AdsType.FULLSCREEN_VIDEO);
        }
    }

    @Override
    public boolean showRewardedAds() {
        IFRewardedAds rewardedAds = IFRewardedAds.getInstance();
        // Reports nothing itself; show(REWARDED) turns a false into NO_FILL, but a direct call
        // leaves that to the caller.
        return rewardedAds != null && rewardedAds.show();
    }

    @Override
    public void showNative(int canvasWidth, int canvasHeight, int x, int y) {
        IFNativeAds nativeAds = IFNativeAds.getInstance();
        if (nativeAds == null) return;

        // Canvas size and position are not used, and show(NATIVE) passes zeros; the layouts left
        // by repeated calls are what hideNative's loop removes.
        nativeAds.inflateNativeViews();
        nativeAds.showAd();
    }

    @Override
    public void hideNative() {
        final IFNativeAds nativeAds = IFNativeAds.getInstance();
        if (nativeAds == null || activity == null) return;

        // remove() runs on the calling thread, while the view cleanup is posted to the UI thread,
        // where views must be changed.
        nativeAds.remove();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup rootView = nativeAds.androidRootView;
                if (rootView == null) return;

                // 每次展示都会加入一份原生广告布局，全部移除
                View adView = rootView.findViewById(R.id.app_layout);
                // Each pass removes the parent of the first R.id.app_layout found, when that
                // parent is a direct child of rootView, then searches again. After two shows there
                // are two such parents: two passes remove them and the third search returns null.
                // A match nested any deeper stops the loop and stays.
                while (adView != null && adView.getParent() instanceof View
                        && ((View) adView.getParent()).getParent() == rootView) {
                    rootView.removeView((View) adView.getParent());
                    adView = rootView.findViewById(R.id.app_layout);
                }
            }
        });
    }

    @Override
    public void show(int adType) {
        // Types with no branch are ignored silently, and BANNER reaches a method that does
        // nothing.
        if (adType == AdsType.SPLASH.getValue()) {
            showSplashAds();
        } else if (adType == AdsType.BANNER.getValue()) {
            showBannerAds();
        } else if (adType == AdsType.INTERSTITIAL.getValue()) {
            showInterstitialAds();
        } else if (adType == AdsType.REWARDED.getValue()) {
            // Only the rewarded branch reports its own failure, because showRewardedAds returns a
            // result instead of reporting one.
            if (!showRewardedAds()) {
                onShowFailed(AdsType.REWARDED);
            }
        } else if (adType == AdsType.NATIVE.getValue()) {
            showNative(0, 0, 0, 0);
        } else if (adType == AdsType.FULLSCREEN_VIDEO.getValue()) {
            showFullScreenVideoAds();
        }
    }

    @Override
    public void preload(int adType) {
        IFAdsBase adsUnit = getAdsUnit(adType);
        // BANNER and unknown types have no unit, so nothing happens.
        if (adsUnit != null) {
            adsUnit.preload();
        }
    }

    /**
     * Preloads the full-screen units. The native unit requests its ad when it is made, and its
     * preload() only clears the loaded flag, so it is left out here; the splash belongs to the
     * splash page.
     */
    @Override
    public void preloadAllAds() {
        // The order is interstitial, full-screen video, then rewarded; each goes through preload,
        // so a missing unit is skipped.
        preload(AdsType.INTERSTITIAL.getValue());
        preload(AdsType.FULLSCREEN_VIDEO.getValue());
        preload(AdsType.REWARDED.getValue());
    }

    @Override
    public boolean isAdsLoaded(int adType) {
        IFAdsBase adsUnit = getAdsUnit(adType);
        // False for types without a unit as well as for units not yet loaded.
        return adsUnit != null && adsUnit.isPreloaded();
    }

    @Override
    public boolean isAdsLoading(int adType) {
        IFAdsBase adsUnit = getAdsUnit(adType);
        return adsUnit != null && adsUnit.isAdsLoading();
    }

    @Override
    public boolean isRewardAdsAvailable() {
        IFRewardedAds rewardedAds = IFRewardedAds.getInstance();
        // Gives the same answer as isAdsLoaded for REWARDED.
        return rewardedAds != null && rewardedAds.isPreloaded();
    }

    /**
     * This class only reads the flag; it is never set here.
     */
    @Override
    public boolean isInterstitialShowing() {
        // 插屏、全屏视频、激励视频共用的展示标记
        return IFTTFullScreenAds.isFullscreenAdsShowing;
    }

    @Override
    public void setListener(IFAdsListener listener) {
        this.adsListener = listener;
    }

    @Override
    public boolean isActivated() {
        return isAdsActive;
    }

    @Override
    public void setAdsActive(boolean active) {
        isAdsActive = active;
    }

    @Override
    public void setDebugMode(boolean enabled) {
        // Units made by initIFAds are skipped while they do not exist; the splash unit is called
        // directly.
        if (IFInterstitialAds.getInstance() != null) IFInterstitialAds.getInstance().setDebugMode(enabled);
        if (IFFullScreenVideoAds.getInstance() != null) IFFullScreenVideoAds.getInstance().setDebugMode(enabled);
        if (IFRewardedAds.getInstance() != null) IFRewardedAds.getInstance().setDebugMode(enabled);
        if (IFNativeAds.getInstance() != null) IFNativeAds.getInstance().setDebugMode(enabled);
        IFSplashAds.getInstance().setDebugMode(enabled);
    }

    // 按 AdsType 取广告位；Banner 及未知类型返回 null
    private IFAdsBase getAdsUnit(int adType) {
        if (adType == AdsType.SPLASH.getValue()) {
            return IFSplashAds.getInstance();
        } else if (adType == AdsType.INTERSTITIAL.getValue()) {
            return IFInterstitialAds.getInstance();
        } else if (adType == AdsType.REWARDED.getValue()) {
            return IFRewardedAds.getInstance();
        } else if (adType == AdsType.NATIVE.getValue()) {
            return IFNativeAds.getInstance();
        } else if (adType == AdsType.FULLSCREEN_VIDEO.getValue()) {
            return IFFullScreenVideoAds.getInstance();
        }
        return null;
    }

    private void onShowFailed(AdsType adsType) {
        // Every show failure gets NO_FILL, whatever the cause, tagged with the ad type that
        // failed.
        if (adsListener != null) adsListener.onAdsFailed(adsType.getValue(), AdsErrorCode.NO_FILL.toString());
    }

    /**
     * Forwards an interstitial-style unit's events as the given ad type.
     */
    private class FullScreenAdsListener implements IFInterstitialAdsListener {
        private final AdsType adsType;

        FullScreenAdsListener(AdsType adsType) {
            this.adsType = adsType;
        }

        @Override
        public void onInterstitialLoaded(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsLoaded(adsType.getValue());
        }

        @Override
        public void onInterstitialFailed(AdsChannel channel, AdsErrorCode code) {
            if (adsListener != null) adsListener.onAdsFailed(adsType.getValue(), code.toString());
        }

        @Override
        public void onInterstitialExpanded(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsExpanded(adsType.getValue());
        }

        @Override
        public void onInterstitialClicked(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsClicked(adsType.getValue());
        }

        @Override
        public void onInterstitialCollapsed(AdsChannel channel) {
            if (adsListener != null) adsListener.onAdsCollapsed(adsType.getValue());
        }
    }
}
