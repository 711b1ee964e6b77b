/**
 * Stand-in for the ad SDK (ad service, not served by any registry): an express (SDK-rendered) ad. The app
 * only names the type; the stand-in never makes one.
 */
package com.bytedance.sdk.openadsdk;

public class TTNativeExpressAd {

    TTNativeExpressAd() {
    }
}
