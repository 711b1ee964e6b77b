package com.garlavel.ads.listener;

/**
 * 原生广告回调（头条原生广告目前不回调任何事件）
 */
public interface IFNativeAdsListener {
}
