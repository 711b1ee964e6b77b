/*
 * Loads a full-screen splash ad through the ad SDK and places its view in a splash activity's
 * container. getInstance creates the shared instance lazily, and init must bind the activity
 * before preload or preload fails. fetchSplashAD resolves the id and sizes the request to the
 * screen. It loads with a 2000 ms timeout. On a render success the ad is stored and isLoaded is
 * set, after which showSplashAds can attach the ad's view. Every load, render, show, click and
 * close result is forwarded to the listener when one is set.
 */
package com.garlavel.toutiao.ads;

import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.garlavel.IFUtil;
import com.garlavel.ads.listener.IFSplashAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;
import com.garlavel.ads.view.IFAdsBase;
import com.garlavel.ads.view.IFSplashActivityBase;
import com.garlavel.config.IFAdsConfigManager;
import com.garlavel.utils.UIUtils;

public class IFSplashAds extends IFAdsBase implements TTAdNative.CSJSplashAdListener, CSJSplashAd.SplashAdListener{

    /**
     * Timeout in milliseconds passed to loadSplashAd.
     */
    private static final int AD_TIME_OUT = 2000;
    private static final String SPLASH_ID_KEY = "toutiao_splash_id";
    private static final String TAG = "SplashAds";

    protected IFSplashActivityBase context;
    protected boolean autoShow;
    protected boolean isDebug;
    protected static IFSplashAds mInstance;
    public CSJSplashAd ttSplashAd = null;
    public boolean isLoaded;
    public IFSplashAdsListener listener;

    protected boolean isDebugMode;

    /**
     * Resets isLoaded, so a previously rendered ad is not shown until a new render succeeds.
     */
    public void init(IFSplashActivityBase splashActivity){
        context = splashActivity;
        isDebug = true;
        autoShow = false;
        isLoaded = false;
    }

    /**
     * Unlike the rewarded class, no init is needed to get the instance; init is still needed
     * before preload.
     */
    public static IFSplashAds getInstance(){
        if(mInstance == null)
        {
            mInstance = new IFSplashAds();

        }
        return mInstance;
    }


    /**
     * A disabled channel fails before isAdsLoading is set; an id shorter than 5 characters fails
     * and clears the flag. Both report NETWORK_INVALID_STATE to the listener when one is set.
     */
    protected void fetchSplashAD() {
        if(!IFAdsConfigManager.getInstance().isAdsEnable(AdsChannel.TOUTIAO, "splash_id")){
            if(listener != null){
                listener.onSplashFailed(AdsChannel.TOUTIAO, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            return;
        }
        isAdsLoading = true;
        String strSplashId = IFAdsConfigManager.getInstance().getAdsId("splash_id", AdsChannel.TOUTIAO);
        // getAdsId is assumed to return non-null; an empty result falls back to manifest
        // meta-data.
        if(strSplashId.isEmpty())
            strSplashId = IFUtil.getInstance().getMetaData(context, SPLASH_ID_KEY);
        if (strSplashId.length() < 5) {
            if(listener != null){
                listener.onSplashFailed(AdsChannel.TOUTIAO, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            isAdsLoading = false;
            return;
        }
        DisplayMetrics dm = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getRealMetrics(dm);

        // The express size is in dp: the screen width in dp and the pixel height converted to dp.
        // The image size uses raw pixels.
        float expressViewWidth =  UIUtils.getScreenWidthDp(context);
        int width = UIUtils.getScreenWidthInPx(context);
        int height = UIUtils.getScreenHeight(context);
        float expressViewHeight = UIUtils.px2dip(context, height);
        // 创建开屏广告请求参数
        //AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(strSplashId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(expressViewWidth,expressViewHeight)//单位dp
                .setImageAcceptedSize(width, height)
                .build();

        // 请求广告
        IFTTAdsManager.getInstance().getAdsLoader().loadSplashAd(adSlot, this, AD_TIME_OUT);

    }

    /**
     * Does nothing until a render succeeds. Removing all views first leaves the splash view as the
     * container's only child.
     */
    public void showSplashAds(){
        if(!isLoaded)
           return;
        View splashView = ttSplashAd.getSplashView();
        context.getmSplasContainer().removeAllViews();
        context.getmSplasContainer().addView(splashView);
    }

    @Override
    public void preload(){
        // A null context means init was never called, so the failure is reported instead of
        // fetching.
        if(context == null){
            Log.i(TAG, "garlaVelLog: SplashAds ads did not initialized, please call 'SplashAds.init(context)' ");
            if(listener != null){
                listener.onSplashFailed(AdsChannel.TOUTIAO, AdsErrorCode.NETWORK_INVALID_STATE);
            }
            return;
        }
        this.fetchSplashAD();
    }


    @Override
    public boolean isPreloaded(){
        return isLoaded;
    }

    @Override
    public boolean isAdsLoading(){
        return isAdsLoading;
    }

    public void setAdsListener(IFSplashAdsListener adsListener){
        this.listener = adsListener;
    }

    public void setDebugMode(boolean isDebugMode) {
        this.isDebugMode = isDebugMode;
    }

    @Override
    public void onSplashLoadSuccess(CSJSplashAd ad) {

    }

    @Override
    public void onSplashLoadFail(CSJAdError error) {
        isAdsLoading = false;
        isLoaded = false;
        if(listener != null){
            listener.onSplashFailed(AdsChannel.TOUTIAO, AdsErrorCode.NO_FILL);
        }

    }

    @Override
    public void onSplashRenderSuccess(CSJSplashAd ad) {
        isAdsLoading = false;
        isLoaded = true;
        ttSplashAd = ad;
        ad.setSplashAdListener(this);
        if(listener != null){
            listener.onSplashLoaded(AdsChannel.TOUTIAO);
        }
    }

    @Override
    public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
        isAdsLoading = false;
        isLoaded = false;
        if(listener != null){
            listener.onSplashFailed(AdsChannel.TOUTIAO, AdsErrorCode.UNSPECIFIED);
        }
    }

    @Override
    public void onSplashAdShow(CSJSplashAd ad) {
        if( listener != null){
            listener.onSplashExpanded(AdsChannel.TOUTIAO);
        }
    }

    @Override
    public void onSplashAdClick(CSJSplashAd ad) {

        if( listener != null){
            listener.onSplashClicked(AdsChannel.TOUTIAO);
        }
    }

    @Override
    public void onSplashAdClose(CSJSplashAd ad, int closeType) {
        if( listener != null){
            listener.onSplashCollapsed(AdsChannel.TOUTIAO);
        }
    }
}
