/**
 * Stand-in for the ad SDK (ad service, not served by any registry): the constants that a show may name.
 */
package com.bytedance.sdk.openadsdk;

public final class TTAdConstant {

    private TTAdConstant() {
    }

    // 展示广告的场景
    public enum RitScenes {
        /**
         * Only this scene is declared, while the SDK's RitScenes lists many scenes,
         * CUSTOMIZE_SCENES among them.
         */
        GAME_GIFT_BONUS
    }
}
