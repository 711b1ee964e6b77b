/*
 * Requests one self-rendered native ad as soon as the singleton is built and keeps the first ad
 * returned. loadNativeAds resolves the position id from config or metadata, builds a slot for one
 * 600x257 image ad and passes this object to the shared loader. onNativeAdLoad stores the first ad
 * and sets isLoaded. inflateNativeViews adds the ad layout to the Activity's content view on the
 * UI thread and keeps its app_layout view. preload only resets isLoaded, and showAd and remove
 * only log.
 */
package com.garlavel.toutiao.ads;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.garlavel.IFUtil;
import com.garlavel.ads.listener.IFNativeAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.view.IFAdsBase;
import com.garlavel.config.IFAdsConfigManager;
import com.garlavel.toutiao.R;

import java.util.List;

public class IFNativeAds extends IFAdsBase implements TTAdNative.NativeAdListener {
    private static final String TAG = "NativeAds";
    private static final String NATIVE_ID_KEY = "toutiao_native_id";
    /**
     * Shared instance; onDestroy sets it back to null.
     */
    protected static IFNativeAds             mInstance  = null;

    /**
     * Filled by inflateNativeViews with the app_layout view from the added layout.
     */
    private View mAppDownloadAdView;

    protected ViewGroup androidRootView = null;

    protected AQuery mAQuery;

    protected boolean isDebug;
    protected IFNativeAdsListener listener;

    private Dialog mAdDialog;


    protected Activity               context;
    protected boolean                autoShow;
    protected boolean                isLoaded;

    private TTNativeAd nativeAd;

    /**
     * Debug logging starts enabled, and the request starts here, so init alone triggers the load.
     */
    public IFNativeAds(Activity context) {
        this.context = context;
        this.isDebug = true;
        this.autoShow = false;
        this.isLoaded = false;

        loadNativeAds();
    }


    /**
     * Only the first call builds an instance and so sends a request.
     */
    public static void init(Activity context) {
        if(mInstance == null){
            mInstance = new IFNativeAds(context);
        }
    }

    public static IFNativeAds getInstance(){
        if(mInstance == null){
            Log.i(TAG,"garlaVelLog: banner ads did not initialized, please call 'PPBannerAds.init(context)' ");
        }

        return mInstance;
    }

    /**
     * The root view is looked up once and cached, but every call inflates and adds another copy of
     * the layout.
     */
    public void inflateNativeViews() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (androidRootView == null)
                    androidRootView = context.findViewById(android.R.id.content);

                View view = LayoutInflater.from(context).inflate(R.layout.activity_native_ad, null);
                androidRootView.addView(view);

                //获取穿山甲广告在布局中对应的View
                mAppDownloadAdView = view.findViewById(R.id.app_layout);
            }
        });
    }

    /**
     * Unlike the full-screen classes, it skips CanInvokeAdRequest. It returns silently when the
     * placement is disabled or the id is shorter than 5 characters.
     */
    protected void loadNativeAds(){
        if (!IFAdsConfigManager.getInstance().isAdsEnable(AdsChannel.TOUTIAO, "native_id")) return;

        String positionId = IFAdsConfigManager.getInstance().getAdsId("native_id", AdsChannel.TOUTIAO);
        if (positionId.isEmpty())
            positionId = IFUtil.getInstance().getMetaData(context, NATIVE_ID_KEY);
        if (positionId == null || positionId.length() < 5) return;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(positionId)
                .setSupportDeepLink(true)
                .setImageAcceptedSize(600, 257)
                //进行native渲染的需求参数
                .setNativeAdType(2)
                .setAdCount(1)
                .build();

        IFTTAdsManager.getInstance().getAdsLoader().loadNativeAd(adSlot, this);
    }

    /**
     * Sends no request, so isPreloaded() stays false until another onNativeAdLoad arrives.
     */
    @Override
    public void preload(){
        isLoaded = false;
    }

    @Override
    public boolean isPreloaded(){
        return isLoaded;
    }

    @Override
    public boolean isAdsLoading(){
        return isAdsLoading;
    }

    public void showAd(){
        if(isDebug) Log.i(getClass().getName(),"garlaVelLog show Native Ads.");
    }

    public void setAdsListener(IFNativeAdsListener listener){
        this.listener = listener;
    }

    public void setAutoShow(boolean isAuto){
        autoShow = isAuto;
    }

    public void setDebugMode(boolean debug){
        isDebug = debug;
    }

    public void remove(){
        if(isDebug) Log.i(getClass().getName(),"garlaVelLog remove Native Ads.");
    }

    /**
     * After this, context is null, and a later init builds a new instance that requests again.
     */
    public void onDestroy() {
        remove();
        context = null;
        mInstance = null;
    }

    //当前广告数据请求回调
    @Override
    public void onError(int code, String message) {
        // Only logs; isLoaded is unchanged and the listener is not called.
        Log.i(TAG, "onNoAD: 广告加载失败"+message);
    }

    @Override
    public void onNativeAdLoad(List<TTNativeAd> list) {

        // A null list, an empty list or a null first entry leaves the previous state as it was.
        if (list == null || list.isEmpty() || list.get(0) == null) {
            Log.i(TAG,"返回广告列表为空");
            return;
        }
        // Any previously stored ad is replaced by the newest result.
        nativeAd = list.get(0);
        isLoaded = true;
        Log.i(TAG,"原生广告加载成功");

    }


}
