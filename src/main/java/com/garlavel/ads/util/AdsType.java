/*
 * Ad slot kinds, each pairing the integer sent across the Unity bridge with its configuration key
 * name.
 */
package com.garlavel.ads.util;

/**
 * 广告类型，value 为 Unity 与各渠道管理类之间传递的整数，name 为 ads_weight 配置中的 key
 */
public enum AdsType {
    SPLASH(0, "splash"),
    BANNER(1, "banner"),
    INTERSTITIAL(2, "interstitial"),
    REWARDED(3, "rewarded"),
    NATIVE(4, "native"),
    FULLSCREEN_VIDEO(5, "fullscreen_video");

    private final int value;
    private final String name;

    AdsType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    // 根据整数值返回广告类型，未知值返回 null
    public static AdsType getTypeByValue(int value) {
        // A linear scan over the six constants; any value outside 0 to 5 yields null, so callers
        // must check the result before using it.
        for (AdsType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
