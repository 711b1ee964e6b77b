/*
 * Callback a channel's ad SDK uses when its initialisation ends, naming the channel and giving a
 * failure text.
 */
package com.garlavel.ads.listener;

import com.garlavel.ads.util.AdsChannel;

/**
 * 渠道广告 SDK 初始化回调，failedMessage 为空表示成功
 */
public interface AdsSDKInitListener {
    void completeWithMessage(AdsChannel channel, String failedMessage);
}
