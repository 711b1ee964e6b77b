/*
 * Stores the given time (seconds) as the last resume-interstitial show under IFAdsManager's key,
 * then asks the given channel manager to show an interstitial.
 */
package com.garlavel.ads;

import com.garlavel.config.IFUserDefault;

class ResumeInterstitialTask implements Runnable {
    final IFAdsManager manager;
    final long timestamp;
    final IFChannelAdsManagerBase instance;

    ResumeInterstitialTask(IFAdsManager manager,
                           long nowTimestamp, IFChannelAdsManagerBase instance) {

        this.manager = manager;
        this.timestamp = nowTimestamp;
        this.instance = instance;
    }

    @Override
    public void run() {
        IFUserDefault.getInstance(manager.baseContext).setLongForKey(IFAdsManager.Key_Latest_Show_ResumeInterstitialAds_Time, timestamp);
        this.instance.showInterstitialAds();
    }
}
