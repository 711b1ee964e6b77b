/*
 * Runs an interstitial placement through the full-screen video loader as a singleton. preload
 * posts fetchAds to the UI thread when no ad is stored, and fetchAds resolves the position id from
 * config or metadata, checks CanInvokeAdRequest and sends the request with this object as
 * listener. onFullScreenVideoCached stores the ad and tells the optional listener. show() marks
 * the full-screen slot busy, shows the stored ad on the UI thread and drops it. onAdShow and
 * onAdClose both call preload to refill the slot. isAdsLoading() reports the inherited flag, which
 * this class does not change.
 */
package com.garlavel.toutiao.ads;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.garlavel.IFDeviceInfoUtil;
import com.garlavel.IFUtil;
import com.garlavel.ads.listener.IFInterstitialAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;
import com.garlavel.config.IFAdsConfigManager;

public class IFInterstitialAds extends IFTTFullScreenAds
        implements TTAdNative.FullScreenVideoAdListener, TTFullScreenVideoAd.FullScreenVideoAdInteractionListener {
    protected static IFInterstitialAds              instance = null;
    private static final int MaxInterstitialAdsCount = 3;
    private static final String TAG = "IFInterstitialAds";
    private static final String INTERSTITIAL_KEY = "toutiao_interstitial_id";


    /**
     * Used for the metadata lookup, the orientation check and UI-thread posting; set in the
     * constructor.
     */
    protected        Activity                     activity;
    protected        boolean                      isDebug = false;


    protected IFInterstitialAdsListener listener;

    protected TTFullScreenVideoAd interstitialAd;

    Handler                      interstitialSwitchHandler = new Handler();

    /**
     * Only stored and reported by setAutoShow and isAutoShow; nothing here shows an ad because of
     * it.
     */
    protected boolean isAutoSHow = false;
    /**
     * constructor
     */
    public IFInterstitialAds(Activity context) {
        super(context);
        this.isDebug = false;
        this.activity = context;
    }

    /**
     * Only the first call creates the instance; later Activities are ignored.
     */
    public static void init(Activity context) {
        if (instance == null) {
            instance = new IFInterstitialAds(context);
        }
    }

    /**
     * Returns null, after logging a hint, when init has not run.
     */
    public static IFInterstitialAds getInstance() {
        if (instance == null) {
            Log.i(TAG, "garlaVelLog toutiao: reward ads did not initialized, please call 'IFInterstitialAds.init(context)' ");
        }
        return instance;
    }

    /**
     * Unlike preload, it does not check for a stored ad, so callers rely on preload to filter. It
     * returns silently when the placement is disabled, the id is shorter than 5 characters, or
     * CanInvokeAdRequest refuses.
     */
    protected void fetchAds(){
        if (!IFAdsConfigManager.getInstance().isAdsEnable(AdsChannel.TOUTIAO, "interstitial_id")) return;

        String positionId = IFAdsConfigManager.getInstance().getAdsId("interstitial_id", AdsChannel.TOUTIAO);
        if (positionId.isEmpty())
            positionId = IFUtil.getInstance().getMetaData(activity, INTERSTITIAL_KEY);
        if(positionId == null || positionId.length() < 5) return;

        // Kept so that onError can count a failure against the requested id.
        PositionID = positionId;
        if (!CanInvokeAdRequest(positionId)) {
            Log.d(TAG,"穿山甲测试loadInterstitialAds--->CanInvokeAdRequest:false");
            return;
        }

        // 2: landscape, 1: portrait
        int screenRotation = IFDeviceInfoUtil.isLandscape(activity) ? 2 : 1;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(positionId)
                .setOrientation(screenRotation)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();

        IFTTAdsManager.getInstance().getAdsLoader().loadFullScreenVideoAd(adSlot, this);
    }

    @Override
    public void preload() {
        // A stored ad is kept rather than replaced; otherwise the fetch is posted and runs after
        // the current UI task.
        if(interstitialAd != null) return;

        if(isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao preload Interstitial ads.");

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fetchAds();
            }
        });
    }

    @Override
    public boolean isPreloaded(){
        return interstitialAd != null;
    }

    @Override
    public boolean isAdsLoading() {
        return isAdsLoading;
    }

    @Override
    public boolean show() {
        if(isDebug) Log.i(getClass().getName(),"garlaVelLog toutiao show Interstitial ads.");
        if(isFullscreenAdsShowing) return false;

        // Set before the show is posted, so a second show() in the meantime returns false instead
        // of reusing the same ad.
        isFullscreenAdsShowing = true;

        if(interstitialAd != null){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // GAME_GIFT_BONUS is passed as the scene with a null tag. The field is cleared
                    // only after this call, so isPreloaded() stays true until the runnable runs.
                    interstitialAd.showFullScreenVideoAd(activity, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                    interstitialAd = null;
                }
            });
            return true;
        }

        // With nothing stored, it starts a fetch and frees the slot again; the caller gets false.
        preload();
        isFullscreenAdsShowing = false;
        return false;
    }

    @Override
    public void setAutoShow(boolean autoShow){
        isAutoSHow = autoShow;
    }

    @Override
    public boolean isAutoShow(){
        return isAutoSHow;
    }

    public void setDebugMode(boolean debug) {
        this.isDebug = debug;
    }
    public void setAdsListener(IFInterstitialAdsListener listener) {
        this.listener = listener;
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
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialFailed errorCode = " + code + "errorMessage: " + message);

        // Every error reaches the listener as UNSPECIFIED, and only when a listener is set.
        if (listener != null) listener.onInterstitialFailed(AdsChannel.TOUTIAO, AdsErrorCode.UNSPECIFIED);
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Left empty; the ad is kept only once the cached callback delivers it.
     */
    @Override
    public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
    }





    @Override
    public void onFullScreenVideoCached(TTFullScreenVideoAd ad) {
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialLoaded.");
        // The ad is stored before the listener fires, so a show() made inside
        // onInterstitialLoaded finds it.
        interstitialAd = ad;
        // Routes onAdShow, onAdClose, onAdVideoBarClick and the completion callbacks of this ad
        // here.
        interstitialAd.setFullScreenVideoAdInteractionListener(this);
        if (listener != null) listener.onInterstitialLoaded(AdsChannel.TOUTIAO);
    }

    @Override
    public void onFullScreenVideoCached() {

    }

    @Override
    public void onAdShow() {
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialShown.");

        // Refilling starts as soon as an ad appears, so the next one can be cached while this one
        // plays.
        preload();

        if (listener != null) listener.onInterstitialExpanded(AdsChannel.TOUTIAO);
    }

    @Override
    public void onAdVideoBarClick() {
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialClicked.");

        if (listener != null) listener.onInterstitialClicked(AdsChannel.TOUTIAO);
    }

    @Override
    public void onAdClose() {
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialClosed.");

        // Keeps show() refused for one second after closing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isFullscreenAdsShowing = false;
            }
        },1000);

        // Returns at once if the refill started in onAdShow has already stored an ad.
        preload();

        if (listener != null) listener.onInterstitialCollapsed(AdsChannel.TOUTIAO);
    }

    @Override
    public void onVideoComplete() {
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialVideoComplete.");
    }

    @Override
    public void onSkippedVideo() {
        if (isDebug) Log.i(getClass().getName(), "garlaVelLog toutiao onInterstitialSkipped.");
    }








    /**
     * Pairs an express ad with a flag saying whether it has been displayed.
     */
    class InterstitialData {
        public TTNativeExpressAd adItem;
        public boolean           isDisplayed = false;

        InterstitialData(TTNativeExpressAd ad) {
            this.adItem = ad;
        }
    }
}
