/*
 * Parsed app config with a generic typed lookup. Constructing one re-initialises
 * IFAdsConfigManager with the ads sections, so every new config also replaces the ad settings.
 */
package com.garlavel.config.model;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.garlavel.config.IFAdsConfigManager;
import com.garlavel.config.IFConfigKey;

/**
 * 应用配置：整份 app config 的 JSON。
 * Building it also hands the "ads_config" and "ads_weight" objects to IFAdsConfigManager.
 */
public class IFAppConfig {
    private static final String TAG = "IFAppConfig";

    protected JSONObject configJson = null;

    public IFAppConfig(String json) {
        try {
            configJson = JSONObject.parseObject(json);
        } catch (Exception e) {
            // A config that is no JSON gives an empty config, so every lookup answers null.
            Log.e(TAG, "parse app config failed: " + e.getMessage());
        }

        if (configJson == null) {
            configJson = new JSONObject();
        }

        // Either section is null when the config lacks it, and IFAdsConfigManager.init receives
        // that null as it is.
        IFAdsConfigManager.getInstance().init(configJson.getJSONObject(IFConfigKey.ADS_CONFIG),
                configJson.getJSONObject(IFConfigKey.ADS_WEIGHT_CONFIG));
    }

    /**
     * Returns null when the key is absent; a nested object asked for as String comes back as its
     * JSON text.
     */
    public <T> T getConfitValueByKey(String key, Class<T> classOfT) {
        return configJson.getObject(key, classOfT);
    }
}
