/*
 * Ad networks known to the SDK, each tied to the name that keys it in the ads configuration.
 */
package com.garlavel.ads.util;

/**
 * 广告渠道，key 为广告配置（ads_config / ads_weight）中使用的渠道名
 */
public enum AdsChannel {
    TOUTIAO("toutiao"),
    VIVO("vivo"),
    XIAOMI("xiaomi"),
    GDT("gdt"),
    OPPO("oppo"),
    HUAWEI("huawei"),
    CHANNEL233("channel233"),
    HONOR("honor"),
    UNkNOW("unknow");

    private final String key;

    AdsChannel(String key) {
        this.key = key;
    }

    // 根据配置中的渠道名返回渠道，未知渠道返回 UNkNOW
    public static AdsChannel getChannelByKey(String key) {
        // UNkNOW is skipped in the match, so the key "unknow" falls through to the default below.
        // A null key matches no channel and also yields UNkNOW.
        for (AdsChannel channel : values()) {
            if (channel != UNkNOW && channel.key.equals(key)) {
                return channel;
            }
        }
        return UNkNOW;
    }
}
