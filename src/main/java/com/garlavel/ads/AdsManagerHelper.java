/*
 * Turns an AdsChannel into its ad manager singleton: the channel picks a fully qualified class
 * name from a fixed map, and that class is loaded and its static getInstance is invoked by
 * reflection.
 */
package com.garlavel.ads;

import com.garlavel.ads.util.AdsChannel;

import java.lang.reflect.Method;
import java.util.HashMap;

public class AdsManagerHelper {

    private static final HashMap<AdsChannel, String> mAdsManagerMap = new HashMap<AdsChannel, String>(){{
        //toutiao
        put(AdsChannel.TOUTIAO,"com.garlavel.toutiao.ads.IFTTAdsManager");
        //vivo
        put(AdsChannel.VIVO,"com.garlavel.vivosdk.ads.IFVivoAdsManager");
        //小米
        put(AdsChannel.XIAOMI,"com.garlavel.xiaomi.ads.IFMiAdsManager");
        //gdt
        put(AdsChannel.GDT,"com.garlavel.gdt.ads.IFGDTAdsManager");
        //oppo
        put(AdsChannel.OPPO,"com.garlavel.opposdk.ads.IFOppoAdsManager");
        //huawei
        put(AdsChannel.HUAWEI,"com.garlavel.huawei.ads.IFHuaWeiAdsManager");
        //channel233
        put(AdsChannel.CHANNEL233,"com.garlavel.channel233.ads.IFChannel233AdsManager");
        //荣耀
        put(AdsChannel.HONOR,"com.garlavel.honor.ads.IFHonorAdsManager");

    }};

    /**
     * Returns null when the channel has no entry, the class is not on the classpath, it lacks a
     * public static no-argument getInstance, or the call or cast fails; errors are printed, not
     * thrown.
     */
    public static IFChannelAdsManagerBase getInstance(AdsChannel channel){
        if(mAdsManagerMap.containsKey(channel)){
            try {
                Class<?> adsManagerClass = Class.forName(mAdsManagerMap.get(channel));
                Method adsManagerGetInstance = adsManagerClass.getMethod("getInstance");
                return (IFChannelAdsManagerBase) adsManagerGetInstance.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
