/*
 * Decides update prompts from the remote "update_config" text. Every query re-reads and re-parses
 * that text through getUpdateConfig, so the answers follow the latest IFConfigManager state. The
 * installed version number also comes from IFConfigManager.
 */
package com.garlavel.config;

import com.alibaba.fastjson.JSONObject;

/**
 * 版本更新：读取应用配置的 "update_config"，与当前包版本号比较。
 * update_config: {"latest_version": 最新版本号, "min_version": 低于此版本号须强制更新, "message": 更新说明}
 * Without the config or a field, the app counts as the latest version and no update is forced.
 */
public class IFForceUpdateManager {
    private static final String KEY_LATEST_VERSION = "latest_version";
    private static final String KEY_MIN_VERSION = "min_version";
    private static final String KEY_MESSAGE = "message";

    protected static IFForceUpdateManager instance = null;

    public static IFForceUpdateManager getInstance() {
        if (instance == null) {
            instance = new IFForceUpdateManager();
        }
        return instance;
    }

    /**
     * Returns null both when the key is missing and when its text is not valid JSON; every caller
     * treats that as having no update info.
     */
    private JSONObject getUpdateConfig() {
        String updateConfig = IFConfigManager.getInstance().getConfigValueByKey(IFConfigKey.UPDATE_CONFIG, String.class);
        if (updateConfig == null) {
            return null;
        }

        try {
            return JSONObject.parseObject(updateConfig);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 当前版本低于最低版本时须强制更新
    public boolean isForceUpdateVersion() {
        JSONObject updateConfig = getUpdateConfig();
        if (updateConfig == null) {
            return false;
        }

        Integer minVersion = updateConfig.getInteger(KEY_MIN_VERSION);
        if (minVersion == null) {
            return false;
        }

        // Only a strictly lower version forces an update: installed 12 with min_version 12 is not
        // forced, while installed 11 is.
        return IFConfigManager.getInstance().getCurrentVersionNumber() < minVersion.intValue();
    }

    // 当前版本不低于最新版本号时为最新版本
    public boolean applicationIsLatestVersion() {
        JSONObject updateConfig = getUpdateConfig();
        if (updateConfig == null) {
            return true;
        }

        Integer latestVersion = updateConfig.getInteger(KEY_LATEST_VERSION);
        if (latestVersion == null) {
            return true;
        }

        // An equal version counts as latest: installed 15 against latest_version 15 returns true,
        // and installed 14 returns false.
        return IFConfigManager.getInstance().getCurrentVersionNumber() >= latestVersion.intValue();
    }

    public String getUpdateMessage() {
        JSONObject updateConfig = getUpdateConfig();
        if (updateConfig == null) {
            return "";
        }

        // A missing message becomes "", so the UI can show it without a null check.
        String message = updateConfig.getString(KEY_MESSAGE);
        return message != null ? message : "";
    }
}
