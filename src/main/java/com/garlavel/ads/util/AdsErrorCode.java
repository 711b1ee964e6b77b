/*
 * Reasons an ad failed to load or show, shared by every channel.
 */
package com.garlavel.ads.util;

/**
 * 广告错误码，toString() 即传给 Unity 的错误信息
 */
public enum AdsErrorCode {
    NO_FILL,
    NETWORK_TIMEOUT,
    NETWORK_INVALID_STATE,
    VIDEO_DOWNLOAD_ERROR,
    UNSPECIFIED
}
