/*
 * Contract that each channel-specific ad manager fulfils, covering SDK setup, splash, banner,
 * interstitial, rewarded and native ads, and activity and debug switches. Several methods take an
 * int ad type whose meaning is not fixed by this class.
 */
package com.garlavel.ads;

import android.app.Activity;
import android.app.Application;

import com.garlavel.ads.listener.AdsSDKInitListener;
import com.garlavel.ads.listener.IFAdsListener;
import com.garlavel.ads.listener.IFSplashAdsListener;
import com.garlavel.ads.view.IFSplashActivityBase;

/**
 * AdsManagerHelper casts the result of a reflected static getInstance to this type, so each mapped
 * manager class must extend it and expose that no-argument method.
 */
public abstract class IFChannelAdsManagerBase {

    //初始化广告管理类
    public abstract void initIFAds(Activity activity, IFAdsListener listener);

    //初始化SDK
    public abstract void initAdsSDK(Application app, AdsSDKInitListener listener);

    //初始化开屏广告
    public abstract void initIFSplashAds(IFSplashActivityBase activity);

    //显示开屏广告
    public abstract void showSplashAds();

    //显示 Banner 广告
    public abstract void showBannerAds();

    //显示 插屏 广告
    public abstract void showInterstitialAds();

    //显示 激励视频 广告
    public abstract boolean showRewardedAds();

    //设置 Banner 广告可见性
    public abstract void setBannerAdsVisibility(boolean flag);

    //广告是否已激活
    public abstract boolean isActivated();

    //激励广告 是否就绪
    public abstract boolean isRewardAdsAvailable();

    //广告位是否加载中
    public abstract boolean isAdsLoading(int adType);

    //设置布局
    public abstract void setLayout(int layout);

    //添加回调 Listener
    public abstract void setListener(IFAdsListener listener);

    //插屏广告是否显示中
    public abstract boolean isInterstitialShowing();

    public abstract boolean isAdsLoaded(int adType);

    public abstract void preload(int adType);

    public abstract void show(int adType);

    public abstract void preloadAllAds();

    public abstract void hideNative();

    /**
     * Takes a canvas size and an x, y position; their units are left to each implementation.
     */
    public abstract void showNative(int canvasWidth, int canvasHeight, int x, int y);

    public abstract void setDebugMode(boolean enabled);

    public abstract void setAdsActive(boolean active);

    public abstract boolean isSplashPreloadable();

    public abstract void setSplashAdsListener(IFSplashAdsListener listener);

    public abstract void removeBannerAds();
}
