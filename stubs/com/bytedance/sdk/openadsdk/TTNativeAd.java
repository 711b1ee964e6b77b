/**
 * Stand-in for the ad SDK (ad service, not served by any registry): one loaded native (self-rendered) ad.
 * The app only keeps it, so it carries nothing more.
 */
package com.bytedance.sdk.openadsdk;

public class TTNativeAd {

    TTNativeAd() {
    }
}
