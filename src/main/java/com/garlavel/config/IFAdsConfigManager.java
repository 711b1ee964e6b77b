/*
 * Answers per-channel ad questions from two JSON objects passed to init. In the id config, each
 * entry (ad app ids, switches, per-type ad ids, display thresholds) is a JSON string that maps
 * channel keys to values. The weight config maps ad type names to channel weights. Every switch
 * check first consults IFConfigManager's global ads switch and its control-version rule, so
 * IFConfigManager must be loaded and setContext called before any query. Missing config gives
 * empty strings, empty lists or 0. The switch checks fall back to open or closed depending on
 * which level is missing.
 */
package com.garlavel.config;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.garlavel.IFUtil;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsType;
import com.garlavel.config.model.IFAdsInfo;
import com.garlavel.config.model.WeightInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class IFAdsConfigManager {
    protected static IFAdsConfigManager instance = null;
    protected JSONObject adsIdConfig = null;
    protected JSONObject adsWeightConfig = null;

    protected Context context = null;

    public static IFAdsConfigManager getInstance() {
        if (instance == null) {
            instance = new IFAdsConfigManager();
        }

        return instance;
    }

    /**
     * The objects are only stored here; each entry is parsed again every time it is queried.
     */
    public void init(JSONObject idCofig, JSONObject weightConfig) {
        adsIdConfig = idCofig;
        adsWeightConfig = weightConfig;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Candidate channels are the keys of the ads_app_id entry; a channel whose switch is closed is
     * left out.
     */
    public ArrayList<AdsChannel> getSupportAdsChannelList() {
        ArrayList<AdsChannel> supportChannels = new ArrayList<AdsChannel>();
        IFAdsInfo adsInfo = getAdsInfo(IFConfigKey.ADS_APP_ID);
        if (adsInfo == null) return supportChannels;

        Iterator<String> iterator = adsInfo.getAllKeys().iterator();
        while (iterator.hasNext()) {
            String channelKey = iterator.next();
            AdsChannel channel = AdsChannel.getChannelByKey(channelKey);

            if (isAdSwitchOpen(channel)) {
                supportChannels.add(channel);
            }
        }

        return supportChannels;
    }


    /**
     * The threshold entry is itself a JSON string, parsed on each call. For example, with
     * {"interstitial":3}, the name "interstitial" gives 3 and any other name gives 0.
     */
    public int getAdsDisplayThreshold(String adsName) {
        if (adsIdConfig == null) {
            return 0;
        }

        String thresholdString = adsIdConfig.getString(IFConfigKey.DISPLAY_THRESHOLD);
        if (thresholdString == null) {
            return 0;
        }

        JSONObject thresholdJson = JSONObject.parseObject(thresholdString);

        if (thresholdJson == null) {
            return  0;
        }
        Integer value = thresholdJson.getObject(adsName,Integer.class);
        return value != null ? value : 0;
    }

    /**
     * Builds a new IFAdsInfo from the entry's string on each call; nothing is cached.
     */
    private IFAdsInfo getAdsInfo(String key) {
        if (adsIdConfig == null) {
            return null;
        }

        if (adsIdConfig.getString(key) == null) {
            return null;
        }

        return new IFAdsInfo(adsIdConfig.getString(key));
    }

    public String getAdsAppId(AdsChannel channel) {
        IFAdsInfo adsInfo = getAdsInfo(IFConfigKey.ADS_APP_ID);
        if (adsInfo == null) return "";
        String adsValue = adsInfo.getChanelValue(channel, String.class);
        return adsValue != null ? adsValue : "";
    }

    // 根据不同的渠道返回不同的广告代码
    public String getAdsId(String key, AdsChannel channel) {
        IFAdsInfo adsInfo = getAdsInfo(key);
        if (adsInfo == null) return "";
        String adsValue = adsInfo.getChanelValue(channel, String.class);

        return adsValue != null ? adsValue : "";
    }


    /**
     * The checks run in order: global switch, then TOUTIAO version rule, then the per-channel map.
     * For example, version code 120 with control version 100 closes TOUTIAO. With no app config
     * loaded, the global switch reads false, so every channel is closed.
     */
    public boolean isAdSwitchOpen(AdsChannel channel) {
        //广告总开关是否打开
        if (!IFConfigManager.getInstance().isAdSwitchOpen()) {
            return false;
        }

        //当前版本大于等于控制版本且为头条渠道时关闭
        if (IFUtil.getInstance().getVersionCode(context) >= IFConfigManager.getInstance().getCurrentControlVersionNumber() && channel == AdsChannel.TOUTIAO) {
            return false;
        }


        IFAdsInfo adsInfo = getAdsInfo(IFConfigKey.ADS_SWITCH);
        if (adsInfo == null) {
            return true;
        }

        // A missing ads_switch entry leaves every channel open, but a channel left out of an
        // existing entry is closed.
        Boolean isAdsChannelEnable = adsInfo.getChanelValue(channel, Boolean.class);
        if (isAdsChannelEnable != null) {
            return isAdsChannelEnable.booleanValue();
        } else {
            return false;
        }
    }

    /**
     * Same first two checks as isAdSwitchOpen, but then it consults the entry for the given ad
     * type instead of ads_switch, and IFAdsInfo decides the per-channel answer.
     */
    public boolean isAdsEnable(AdsChannel channel, String adsType) {
        //广告总开关是否打开
        if (!IFConfigManager.getInstance().isAdSwitchOpen()) {
            return false;
        }

        //当前版本大于等于控制版本且为头条渠道时关闭
        if (IFUtil.getInstance().getVersionCode(context) >= IFConfigManager.getInstance().getCurrentControlVersionNumber() && channel == AdsChannel.TOUTIAO) {
            return false;
        }

        IFAdsInfo adsInfo = getAdsInfo(adsType);
        if (adsInfo == null) { //没有配置指定广告默认使用
            return true;
        }

        return adsInfo.isAdsEnable(channel);
    }

    public ArrayList<WeightInfo> getAdsWeightList(AdsType adsType) {
        ArrayList<WeightInfo> weightList = new ArrayList<WeightInfo>();

        if (adsWeightConfig == null) {
            return weightList;
        }

        String adsName = adsType.getName();

        // Each key under this ad type's name is a channel key whose value is its weight; a channel
        // with a closed switch is skipped.
        JSONObject jsonObject = adsWeightConfig.getJSONObject(adsName);

        if (jsonObject != null) {
            Iterator<String> iterator = jsonObject.keySet().iterator();
            while (iterator.hasNext()) {
                WeightInfo weightInfo = new WeightInfo();

                String channelKey = iterator.next();
                weightInfo.setChannel(AdsChannel.getChannelByKey(channelKey));
                weightInfo.setChannelWeight(jsonObject.getInteger(channelKey));

                if (isAdSwitchOpen(weightInfo.getChannel())) {
                    weightList.add(weightInfo);
                }



            }
        }

        // The order comes from WeightInfo's own comparison, so callers get the list already
        // ranked.
        Collections.sort(weightList);
        return weightList;
    }
}
