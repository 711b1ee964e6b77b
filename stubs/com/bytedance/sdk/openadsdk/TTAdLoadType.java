/**
 * Stand-in for the ad SDK (ad service, not served by any registry): how an ad request is made. Only a plain
 * load is asked for.
 */
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
