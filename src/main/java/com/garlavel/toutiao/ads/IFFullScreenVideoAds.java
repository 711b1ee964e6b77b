/*
 * Loads and shows one cached full-screen video ad through a lazily created singleton.
 * loadFullScreenVideoAd takes the position id from the ads config or the manifest metadata, asks
 * CanInvokeAdRequest, sets isAdsLoading and passes itself to the shared loader as the load
 * listener. onFullScreenVideoCached stores the ad, clears isAdsLoading, registers this object for
 * play and download events and tells the listener. show() hands the stored ad to the UI thread,
 * and onAdClose frees the showing flag a second later and starts the next load. init must run
 * before getInstance, and setAdsListener should run before any load result arrives, because the
 * callbacks call the listener directly.
 */
package com.garlavel.toutiao.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.garlavel.IFDeviceInfoUtil;
import com.garlavel.IFUtil;
import com.garlavel.ads.listener.IFInterstitialAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;
import com.garlavel.config.IFAdsConfigManager;

public class IFFullScreenVideoAds extends IFTTFullScreenAds implements
        TTAdNative.FullScreenVideoAdListener, TTAppDownloadListener,
        TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    /**
     * Shared instance; onDestroy sets it back to null, so the next init builds a fresh object.
     */
    protected static IFFullScreenVideoAds mInstance   = null;
    private static final String           TAG         = "IFFullScreenVideoAds";
    private static final String           FULLSCREEN_VIDEO_ID_KEY = "toutiao_fullscreen_video_id";

    /**
     * Limits the "downloading" log to once per active download; onIdle resets it.
     */
    private boolean                 mHasShowDownloadActive = false;

    protected        boolean                      isDebug    = false;
    /**
     * Assigned by init right after construction; show() posts to its UI thread and the orientation
     * check reads it.
     */
    protected        Activity                     context;
    protected        IFInterstitialAdsListener    listener;

    protected TTFullScreenVideoAd fullScreenVideoAd = null;


    protected IFFullScreenVideoAds(Activity context) {
        super(context);
    }

    /**
     * Only the first call creates the instance; later calls with another Activity keep the first
     * one.
     */
    public static void init(Activity context) {
        if (mInstance == null) {
            mInstance = new IFFullScreenVideoAds(context);
            mInstance.context = context;
        }
    }

    /**
     * Returns null, after logging a hint, when init has not run.
     */
    public static IFFullScreenVideoAds getInstance() {
        if (mInstance == null) {
            Log.i(TAG,"garlaVelLog: IFFullScreenVideoAds ads did not initialized, please call 'IFFullScreenVideoAds.init(context)' ");
        }

        return mInstance;
    }

    /**
     * Returns without requesting when the placement is disabled, an ad is already stored, a load
     * is running, the id is shorter than 5 characters, or CanInvokeAdRequest refuses. For example,
     * an empty config id falls back to metadata, and a metadata value of "1234" (4 characters)
     * sends no request.
     */
    public void loadFullScreenVideoAd(){
        if (!IFAdsConfigManager.getInstance().isAdsEnable(AdsChannel.TOUTIAO, "fullscreen_video_id")) return;

        // Prevents parallel requests; isAdsLoading is cleared again only by onError or
        // onFullScreenVideoCached.
        if (fullScreenVideoAd != null || isAdsLoading) return;

        String positionId = IFAdsConfigManager.getInstance().getAdsId("fullscreen_video_id",AdsChannel.TOUTIAO);
        if(positionId.isEmpty())
            positionId=IFUtil.getInstance().getMetaData(activity,FULLSCREEN_VIDEO_ID_KEY);

        if (positionId == null || positionId.length() < 5) return;

        // Kept so that onError can charge a failure to the id that was requested.
        PositionID = positionId;
        if(!CanInvokeAdRequest(positionId)){
            Log.d("IFFullScreenVideoAds","穿山甲测试loadFullScreenVideoAd--->CanInvokeAdRequest:false");
            return;
        }

        // Set before the async request, so a preload made while it is pending returns at the guard
        // above.
        isAdsLoading = true;
        // 2: landscape, 1: portrait
        int screenRotation = IFDeviceInfoUtil.isLandscape(context) ? 2 : 1;
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(positionId)
                .setOrientation(screenRotation)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        // This object receives onError, onFullScreenVideoAdLoad and onFullScreenVideoCached for
        // this request.
        IFTTAdsManager.getInstance().getAdsLoader().loadFullScreenVideoAd(adSlot, this);
    }

    @Override
    public void preload(){
        loadFullScreenVideoAd();
    }

    @Override
    public boolean isAdsLoading(){
        return isAdsLoading;
    }

    @Override
    public boolean show(){
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog show FullScreenVideoAd ads.");
        // Refuses while an ad is on screen; onAdShow sets the flag and onAdClose clears it one
        // second after closing.
        if(isFullscreenAdsShowing) return false;

        if(fullScreenVideoAd != null){
            // Taken before the show is posted, so the same ad is not shown twice: a second show()
            // in the meantime finds none. show() returns true before the runnable runs.
            final TTFullScreenVideoAd ad = fullScreenVideoAd;
            fullScreenVideoAd = null;
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ad.showFullScreenVideoAd(context);
                }
            });
            return true;
        }

        // With nothing stored, it starts a load and shows a short toast; the caller gets false and
        // should call show() again after onInterstitialLoaded.
        loadFullScreenVideoAd();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context,"本地没有广告",Toast.LENGTH_SHORT).show();
            }
        });
        return false;
    }

    @Override
    public boolean isPreloaded(){
        return fullScreenVideoAd != null;
    }

    /**
     * Auto show is not supported here: the flag is dropped, and isAutoShow always reports false.
     */
    @Override
    public void setAutoShow(boolean autoShow){
    }

    @Override
    public boolean isAutoShow(){
        return false;
    }

    public void setDebugMode(boolean debug) {
        isDebug = debug;
    }

    public void setAdsListener(IFInterstitialAdsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroy() {
        // Only the static reference is cleared; any stored ad and the flags stay on this object.
        mInstance = null;
    }

    //请求视频广告回调
    //视频广告请求错误
    @Override
    public void onError(int code, String message) {
        // Errors 601 and 602 are not counted; every other code adds a failure for the last
        // PositionID.
        if(code != 601 && code != 602){
            UpdateFailedRequestCount(PositionID);
        }

        isAdsLoading = false;
        Log.d(TAG, "toutiao FullScreenVideoAd onError: " + message);
        // The listener gets VIDEO_DOWNLOAD_ERROR whatever code arrived.
        listener.onInterstitialFailed(AdsChannel.TOUTIAO, AdsErrorCode.VIDEO_DOWNLOAD_ERROR);
    }


    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
        // Only logs; the ad becomes usable only when the cached callback delivers it.
        Log.d(TAG,"onFullScreenVideoAdLoad: FullScreenVideoAd video loaded");
    }



    @Override
    public void onFullScreenVideoCached() {
        Log.d(TAG,"onFullScreenVideoAdCached: FullScreenVideoAd video cached");
    }

    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
        Log.d(TAG,"onFullScreenVideoAdCached: FullScreenVideoAd video cached");
        // From here isPreloaded() is true and show() can use the ad.
        fullScreenVideoAd = ad;
        isAdsLoading = false;

        //设置广告互动监听回调
        fullScreenVideoAd.setFullScreenVideoAdInteractionListener(this);
        //设置下载监听，用于有下载类型的广告
        fullScreenVideoAd.setDownloadListener(this);


        // Fired after the ad is stored, so a show() made inside the callback finds it.
        listener.onInterstitialLoaded(AdsChannel.TOUTIAO);
    }


    @Override
    public void onAdShow() {
        // The flag is set here, not in show(), so until the ad appears show() is refused only by
        // the stored ad being gone.
        isFullscreenAdsShowing = true;

        listener.onInterstitialExpanded(AdsChannel.TOUTIAO);
    }

    @Override
    public void onAdVideoBarClick() {
        Log.d(TAG,"onAdVideoBarClick: FullScreenVideoAd bar click");
    }

    @Override
    public void onAdClose() {
        listener.onInterstitialCollapsed(AdsChannel.TOUTIAO);

        // The one-second delay keeps show() refused briefly after closing; new Handler() binds to
        // the looper of the calling thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isFullscreenAdsShowing = false;
            }
        }, 1000);

        // Clearing before preload() lets the load guard pass and a new request start at once.
        fullScreenVideoAd = null;
        preload();
    }

    @Override
    public void onVideoComplete() {
    }

    @Override
    public void onSkippedVideo() {
    }

    //下载/安装 状态回调
    @Override
    public void onIdle() {
        // A new download cycle logs "downloading" again.
        mHasShowDownloadActive = false;
    }

    @Override
    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
        if (!mHasShowDownloadActive) {
            mHasShowDownloadActive = true;
            Log.d(TAG,"下载中，点击下载区域暂停");
        }
    }

    @Override
    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
        Log.d(TAG,"下载暂停，点击下载区域继续 ");
    }

    @Override
    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
        Log.d(TAG,"下载失败，点击下载区域重新下载");
    }

    @Override
    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
        Log.d(TAG,"下载完成，点击下载区域重新下载");
    }

    @Override
    public void onInstalled(String fileName, String appName) {
        Log.d(TAG,"安装完成，点击下载区域打开");
    }
}
