/*
 * Shared base for the full-screen units. A subclass checks CanInvokeAdRequest with its position id
 * before requesting, and calls UpdateFailedRequestCount when a request fails. The counts and times
 * are static, so every unit and instance shares them per id, and this class only ever raises a
 * count.
 */
package com.garlavel.toutiao.ads;

import android.app.Activity;

import com.garlavel.ads.view.IFAdsBase;

import java.util.HashMap;

/**
 * 头条全屏类广告（插屏、全屏视频、激励视频）的基类：
 * 各全屏广告位共用“全屏广告展示中”标记，并限制连续请求失败的广告位 id 再次请求
 */
public abstract class IFTTFullScreenAds extends IFAdsBase {
    private static final int  MaxFailedRequestCount = 3;          // 失败次数达到该值后暂停请求
    private static final long FailedRequestWaitTime = 60 * 1000;  // 暂停时长，从最后一次失败算起（毫秒）

    // 全屏广告是否展示中，由各全屏广告位共用
    protected static boolean isFullscreenAdsShowing = false;

    // 广告位 id -> 失败次数 / 最后一次失败的时间
    private static final HashMap<String, Integer> failedRequestCounts = new HashMap<>();
    private static final HashMap<String, Long>    lastFailedRequestTimes = new HashMap<>();

    protected Activity activity;

    // 当前请求的广告位 id，请求失败时按它计数
    protected String PositionID = "";

    protected IFTTFullScreenAds(Activity activity) {
        this.activity = activity;
    }

    /**
     * An id that has failed 3 times is refused until a minute has passed since its last failure.
     */
    protected boolean CanInvokeAdRequest(String id) {
        // One lock, on failedRequestCounts, covers both maps, so a count and its time are always
        // written together, and a count of 3 or more always has a time.
        synchronized (failedRequestCounts) {
            Integer failedCount = failedRequestCounts.get(id);
            if (failedCount == null || failedCount < MaxFailedRequestCount) {
                return true;
            }
            // Example: the third failure at t refuses the id until t + 60 s. The count stays at 3
            // or more, so from then on each further failure starts a new one-minute wait.
            return System.currentTimeMillis() - lastFailedRequestTimes.get(id) >= FailedRequestWaitTime;
        }
    }

    protected void UpdateFailedRequestCount(String id) {
        synchronized (failedRequestCounts) {
            Integer failedCount = failedRequestCounts.get(id);
            failedRequestCounts.put(id, failedCount == null ? 1 : failedCount + 1);
            lastFailedRequestTimes.put(id, System.currentTimeMillis());
        }
    }

    /**
     * true when the ad is going to be shown; false when it cannot be shown now.
     */
    public abstract boolean show();

    public abstract void setAutoShow(boolean autoShow);

    public abstract boolean isAutoShow();

    public abstract void onDestroy();
}
