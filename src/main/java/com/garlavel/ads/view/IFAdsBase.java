/*
 * Contract shared by every ad slot: start a preload, then ask whether an ad is ready or still
 * loading.
 */
package com.garlavel.ads.view;

/**
 * 各广告位的基类
 */
public abstract class IFAdsBase {
    protected boolean isAdsLoading = false; // 广告是否加载中

    public abstract void preload();

    public abstract boolean isPreloaded();

    public abstract boolean isAdsLoading();
}
