/*
 * One ad slot's settings parsed from JSON, mapping channel names to per-channel values. Lookups
 * translate each key through AdsChannel, so any key the enum does not know resolves to UNkNOW.
 */
package com.garlavel.config.model;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.garlavel.ads.util.AdsChannel;

import java.util.Set;

/**
 * 一项广告配置：渠道名（如 "toutiao"）到该渠道的值（广告ID、开关等）。
 */
public class IFAdsInfo {
    private static final String TAG = "IFAdsInfo";

    protected JSONObject adsJson = null;

    public IFAdsInfo(String json) {
        try {
            adsJson = JSONObject.parseObject(json);
        } catch (Exception e) {
            Log.e(TAG, "parse ads info failed: " + e.getMessage());
        }

        // Invalid or empty JSON ends as an empty object, so lookups return null instead of
        // throwing.
        if (adsJson == null) {
            adsJson = new JSONObject();
        }
    }

    public Set<String> getAllKeys() {
        return adsJson.keySet();
    }

    /**
     * The value of the first key that names the channel, or null when no key names it.
     */
    public <T> T getChanelValue(AdsChannel channel, Class<T> classOfT) {
        for (String channelKey : adsJson.keySet()) {
            if (AdsChannel.getChannelByKey(channelKey) == channel) {
                return adsJson.getObject(channelKey, classOfT);
            }
        }
        return null;
    }

    // 渠道配置了广告ID时可用
    public boolean isAdsEnable(AdsChannel channel) {
        // An absent or empty value disables the channel: {"gdt":""} gives false for GDT.
        String adsId = getChanelValue(channel, String.class);
        return adsId != null && adsId.length() > 0;
    }
}
