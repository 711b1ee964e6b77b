/*
 * Pairs an ad channel with its weight; compareTo reverses the natural int order so that sorting
 * puts the heaviest channel first.
 */
package com.garlavel.config.model;

import com.garlavel.ads.util.AdsChannel;

/**
 * 广告渠道权重，排序时权重高的在前。
 */
public class WeightInfo implements Comparable<WeightInfo> {
    private AdsChannel channel = AdsChannel.UNkNOW;
    private int channelWeight = 0;

    public AdsChannel getChannel() {
        return channel;
    }

    public void setChannel(AdsChannel channel) {
        this.channel = channel;
    }

    public int getChannelWeight() {
        return channelWeight;
    }

    public void setChannelWeight(int channelWeight) {
        this.channelWeight = channelWeight;
    }

    @Override
    public int compareTo(WeightInfo other) {
        // 权重高的排在前面
        return Integer.compare(other.channelWeight, this.channelWeight);
    }
}
