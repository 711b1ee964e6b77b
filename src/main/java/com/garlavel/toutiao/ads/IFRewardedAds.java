/*
 * Wraps the ad SDK's rewarded video behind a single shared instance that init creates and
 * getInstance returns. loadRewardAd checks the config, resolves the placement id and sends one
 * request with this object as the listener. The cached-video callback stores the ad and registers
 * this object for its play and download events. show plays the stored ad once on the UI thread.
 * onAdShow arms a single reward, and onAdClose clears the ad and starts a throttled preload.
 * rewardAds, isAdsLoading and isFullscreenAdsShowing carry the state between these calls.
 */
package com.garlavel.toutiao.ads;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.garlavel.IFDeviceInfoUtil;
import com.garlavel.IFUtil;
import com.garlavel.ads.listener.IFRewardedAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;
import com.garlavel.config.IFAdsConfigManager;

public class IFRewardedAds extends IFTTFullScreenAds implements TTAdNative.RewardVideoAdListener,
		                                                         TTAppDownloadListener,
																														 TTRewardVideoAd.RewardAdInteractionListener{

	private static final String REWARD_ID_KEY = "toutiao_reward_id";
    protected TTRewardVideoAd rewardAds;
    protected static IFRewardedAds mInstance;
    protected IFRewardedAdsListener listener;
	protected Activity context;
	protected boolean isDebug = false;
	private static final String TAG = "IFRewardedAds";
	/**
	 * Makes onDownloadActive log only once per download run; onIdle clears it.
	 */
	private boolean mHasShowDownloadActive = false;
	/**
	 * True from onAdShow until the first reward or skip callback reports an outcome.
	 */
	private boolean _bNeedReward = false;
	/**
	 * Throttles preload: false for 10 seconds after each accepted preload call.
	 */
	private boolean _bCanInvokePreload = true;
	protected IFRewardedAds(Activity context){
		super(context);
	}

    /**
     * Only the first call creates the instance, so later calls keep the first Activity; context is
     * set here as well as being passed to the super constructor.
     */
    public static void init(Activity context){
    	if (mInstance == null){
    	    mInstance = new IFRewardedAds(context);
			mInstance.context = context;
		}
	}

    /**
     * Before init this only logs and returns null, so callers must handle null.
     */
    public static IFRewardedAds getInstance(){
    	if (mInstance == null){
            Log.i("PPRewardAds", "garlaVelLog: reward ads did not initialized, please call 'PPRewardAds.init(context)' ");
		}
    	return mInstance;
	}
    
    /**
     * Returns silently when the channel is disabled, an ad is already held, or a request is in
     * flight, so at most one request is outstanding. The id comes from the config, or from
     * manifest meta-data when that is empty. An id that is null or shorter than 5 characters stops
     * the load.
     */
    public void loadRewardAd() {
		if(!IFAdsConfigManager.getInstance().isAdsEnable(AdsChannel.TOUTIAO, "reward_id")){
			return;
		}
		if (rewardAds != null || isAdsLoading) {
			return;
		}
		String strRewardId = IFAdsConfigManager.getInstance().getAdsId("reward_id", AdsChannel.TOUTIAO);
		if(strRewardId.isEmpty()) {
			strRewardId = IFUtil.getInstance().getMetaData(activity, "toutiao_reward_id");
		}
		if (strRewardId == null || strRewardId.length() < 5){
			return;
		}
		PositionID = strRewardId;
		// PositionID is set first because this check and the failure count in onError both key on
		// it.
		if (!CanInvokeAdRequest(PositionID)) {
			Log.d("IFRewardedAds", "穿山甲测试loadRewardAd--->CanInvokeAdRequest:false");
			return;
		}

		// Cleared again only by onRewardVideoCached or onError.
		isAdsLoading = true;
		// 1 = portrait, 2 = landscape
		int orientation = 1;
		if (IFDeviceInfoUtil.isLandscape(context)){
			orientation = 2;
		}

		AdSlot slot = new AdSlot.Builder()
				.setCodeId(strRewardId)
				.setSupportDeepLink(true)
				.setAdLoadType(TTAdLoadType.LOAD)
				.setUserID("")//用户id
				.setOrientation(orientation)//设置广告视频方向
				.build();
		// Passing this routes the result to onError or onRewardVideoCached.
		IFTTAdsManager.getInstance().getAdsLoader().loadRewardVideoAd(slot, this);
	}

    @Override
	public void preload(){
    	if(!_bCanInvokePreload){
    		return;
		}
		Handler handler = new Handler();
		Runnable runnable = new Runnable(){
			public void run() {
				_bCanInvokePreload = true;
			}
		};
		handler.postDelayed(runnable, 10000);
    	_bCanInvokePreload = false;
    	loadRewardAd();
	}

	@Override
	public boolean isAdsLoading(){
    	return isAdsLoading;
	}

	@Override
	public boolean isAutoShow(){
    	return false;
	}

	@Override
	public void setAutoShow(boolean autoShow) {
	}


	@Override
	public boolean show() {
		if (isDebug) {
			Log.i(getClass().getName(), "garlaVelLog show Rewarded ads.");
		}

		if (isFullscreenAdsShowing){
			return false;
		}

		if(rewardAds != null){
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Re-checked because onAdClose or onDestroy may clear the field before the
					// posted task runs; nulling it after the show means each ad plays once.
					if(rewardAds != null){
						rewardAds.showRewardVideoAd(context);
						rewardAds = null;
					}
				}
            });
			return true;
		}
		loadRewardAd();
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, "本地没有广告", Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}

	@Override
	public boolean isPreloaded() {
    	boolean isPreloaded = rewardAds != null;
		if(!isPreloaded){
			preload();
		}
		return isPreloaded;
	}

	public void setDebugMode(boolean isDebugMode) {
		isDebug = isDebugMode;
	}


	public void setAdsListener(IFRewardedAdsListener adsListener){
		this.listener = adsListener;
	}

	@Override
	public void onDestroy(){
    	if(rewardAds != null){
			rewardAds = null;
		}
		mInstance = null;
	}

	@Override
	public void onError(int code, String message) {
		// Errors 601 and 602 are not passed to UpdateFailedRequestCount; every other code is.
		if((code != 601) && (code != 602)){
			UpdateFailedRequestCount(PositionID);
		}
		isAdsLoading = false;
		Log.d(TAG, "toutiao IFRewardAds onError: " + message);
		listener.onRewardedFailed(AdsChannel.TOUTIAO, AdsErrorCode.VIDEO_DOWNLOAD_ERROR);
	}

	@Override
	public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
	}


	@Override
	public void onRewardVideoCached() {
		Log.d(TAG, "onRewardVideoCached: rewardVideoAd video cached");
	}

	@Override
	public void onRewardVideoCached(TTRewardVideoAd rewardAd) {
		rewardAds = rewardAd;
		isAdsLoading = false;
		rewardAds.setRewardAdInteractionListener(this);
		rewardAds.setDownloadListener(this);
        listener.onRewardedLoaded(AdsChannel.TOUTIAO);
	}

	@Override
	public void onAdShow() {
		// Arms a single reward per show. Whichever of onRewardVerify, onRewardArrived or
		// onSkippedVideo comes first reports it and disarms.
		_bNeedReward = true;
		isFullscreenAdsShowing = true;
		Toast.makeText(activity,"观看完整视频即可获得奖励。",Toast.LENGTH_LONG).show();
		listener.onRewardedExpanded(AdsChannel.TOUTIAO);
	}

	@Override
	public void onAdVideoBarClick() {
		Log.d(TAG, "onAdVideoBarClick: rewardVideoAd bar click");
	}

	@Override
	public void onAdClose() {
		listener.onRewardedCollapsed(AdsChannel.TOUTIAO);
		Handler handler = new Handler();
		Runnable runnable = new Runnable(){
			public void run() {
				isFullscreenAdsShowing = false;
			}
		};
		handler.postDelayed(runnable, 1000);
		rewardAds = null;
		preload();
	}

	@Override
	public void onVideoError() {
        listener.onRewardedFailed(AdsChannel.TOUTIAO, AdsErrorCode.NETWORK_TIMEOUT);
	}

	@Override
	public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
		Log.d(TAG, "onRewardVerify");
		if(_bNeedReward == true) {
			_bNeedReward = false;
			listener.onRewarded(AdsChannel.TOUTIAO, "", 0, !rewardVerify);
		}
	}

	@Override
	public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
		Log.d(TAG, "onRewardArrived");
		if(_bNeedReward == true) {
			_bNeedReward = false;
			listener.onRewarded(AdsChannel.TOUTIAO, "", 0, !isRewardValid);
		}
	}

	@Override
	public void onSkippedVideo() {
		if(_bNeedReward == true) {
			_bNeedReward = false;
			listener.onRewarded(AdsChannel.TOUTIAO, "", 0, true);
		}
	}

	@Override
	public void onVideoComplete() {
	}

    @Override
    public void onIdle() {
        mHasShowDownloadActive = false;
    }

    @Override
    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
        if (!mHasShowDownloadActive) {
            mHasShowDownloadActive = true;
            Log.d(TAG, "下载中，点击下载区域暂停");
        }
    }

    @Override
    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
        Log.d(TAG, "下载暂停，点击下载区域继续 ");

    }

    @Override
    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
        Log.d(TAG, "下载失败，点击下载区域重新下载");
    }

    @Override
    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
        Log.d(TAG, "下载完成，点击下载区域重新下载");
    }

    @Override
    public void onInstalled(String fileName, String appName) {
        Log.d(TAG, "安装完成，点击下载区域打开");
    }
}
