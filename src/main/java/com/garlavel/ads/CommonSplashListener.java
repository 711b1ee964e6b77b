/*
 * IFSplashActivity implements these to launch the game on failure or close and to remember a
 * click.
 */
package com.garlavel.ads;

import com.garlavel.ads.util.AdsChannel;

/**
 * 广告SDK回调的类型：点击、关闭 或者无广告
 */
public interface CommonSplashListener {
    void onSplashFailed(AdsChannel type);

    void onSplashClosed();

    void onSplashClicked();
}
