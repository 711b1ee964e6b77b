/**
 * Stand-in for the ad SDK (ad service, not served by any registry): what one ad request asks for. The code
 * id names the ad unit (a request without one is answered with an error) and the ad count says how many
 * native ads to answer with. Orientation, sizes, deep links, user id, load type and native type only shape
 * how a real ad would look; every ad of this stand-in fits them, so they are taken and not kept.
 */
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private final String codeId;
    private final int adCount;

    private AdSlot(String codeId, int adCount) {
        this.codeId = codeId;
        this.adCount = adCount;
    }

    /**
     * Package-private in this stub, so only code in this package reads the code id. The SDK's
     * AdSlot exposes getCodeId publicly.
     */
    String getCodeId() {
        return codeId;
    }

    int getAdCount() {
        return adCount;
    }

    public static class Builder {
        private String codeId;
        private int adCount = 1;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setAdCount(int adCount) {
            this.adCount = adCount;
            return this;
        }

        // 1 竖屏，2 横屏
        public Builder setOrientation(int orientation) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType adLoadType) {
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            return this;
        }

        public Builder setUserID(String userId) {
            return this;
        }

        // 单位 px
        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        // 单位 dp
        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setNativeAdType(int nativeAdType) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot(codeId, adCount);
        }
    }
}
