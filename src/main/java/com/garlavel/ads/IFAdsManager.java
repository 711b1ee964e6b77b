/*
 * Connects the app or game to per-channel ad managers obtained from AdsManagerHelper. It starts
 * each configured channel once, picks a channel for each ad request and passes channel events on.
 * initAdsSDK starts the channels; once every configured channel has reported, either the splash
 * path (initIFSplashAds) or the regular path (initIFAds) continues, and only the regular path sets
 * adsEnvironmentPrepared, which the show, preload and query methods wait for. Splash ads are
 * chained through onSplashLoaded and onSplashFailed, which report to a CommonSplashListener.
 * Counters and timestamps kept in IFUserDefault limit how often interstitials and rewarded ads
 * appear, and ad events go to the app listener and, on Cocos, also to native methods.
 */
package com.garlavel.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.MotionEvent;

import com.garlavel.IFPlatform;
import com.garlavel.ads.listener.AdsSDKInitListener;
import com.garlavel.ads.listener.IFAdsListener;
import com.garlavel.ads.listener.IFSplashAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;
import com.garlavel.ads.util.AdsType;
import com.garlavel.ads.view.IFSplashActivityBase;
import com.garlavel.config.IFAdsConfigManager;
import com.garlavel.config.IFConfigKey;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFUserDefault;
import com.garlavel.config.model.WeightInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Each channel manager gets this object as both its ad listener and its splash listener, so every
 * channel event comes back through the overrides below.
 */
public class IFAdsManager implements IFAdsListener, IFSplashAdsListener {
    private static String TAG = "AdsManager";
    
    protected static IFAdsManager instance = null;

    private IFSplashActivityBase splashContext = null;
    private CommonSplashListener commonSplashListener = null; // 闪屏监听器

    private ArrayList<AdsChannel> vSupportChannels = new ArrayList<>(); // 记录支持的广告渠道
    private ArrayList<AdsChannel> vInitCompleteChannels = new ArrayList<>(); // 初始化完的渠道
    /**
     * Also receives channels whose SDK init reported a failure message. Once its size equals
     * vSupportChannels, no channel is left that could show a splash.
     */
    private ArrayList<AdsChannel> vSplashFailedChannels = new ArrayList<>(); // 开屏广告加载失败的渠道


    /**
     * Stored in seconds, so it can be compared with the other interstitial timestamps, which are
     * also in seconds.
     */
    private long managerInitTimestimp = 0; // 初始化完成的时间
    
    /**
     * Counts init callbacks across all channels and is never reset. After init it equals 1 only
     * when a single channel reported, which onSplashLoaded uses.
     */
    private int iAdsInitCompleteCount = 0;
    /**
     * UNkNOW means no splash is in progress. The splash callbacks check it so that two channels
     * never start a splash together.
     */
    private AdsChannel currentProcessingSplashChannel = AdsChannel.UNkNOW;
    
    /**
     * Set by showInterstitialAds when it lets an ad through. onAdsExpanded resets that type's
     * counter to 0 and clears this field.
     */
    private String _currentRateControlAdsType = "";

    /**
     * The prefix plus an ad type string gives the key of a stored count of show requests since the
     * last rate-controlled ad expanded.
     */
    private static String KEY_ADS_CONTROL_RATE_PREFIX = "KEY_ADS_CONTROL_RATE_PREFIX_";
    /**
     * Counts rewarded ads expanded on the current calendar day; isRewardAdsAvailable sets it back
     * to 0 when the day changes.
     */
    private static String KEY_REWARD_SHOW_COUNT = "KEY_REWARD_SHOW_COUNT";
    private static String KEY_REMOVE_ADS = "KEY_REMOVE_ADS"; // 关闭广告
    private static String KEY_REMOVE_SPLASH = "KEY_REMOVE_SPLASH"; //关闭开屏广告
    
    /**
     * True only after initIFAds has passed its ad-removal check and handed itself to every
     * initialized channel.
     */
    private boolean adsEnvironmentPrepared = false;
    /**
     * Set before any channel starts, so a second call (splash, then regular) runs its callback at
     * once, even while channels from the first call are still reporting.
     */
    private boolean isSDKInitialized = false;
    
    /**
     * Application context. Until an init method sets it, the removal flags read as false and
     * writes to them are dropped.
     */
    Context baseContext = null;
    /**
     * Set only by initIFAds; it receives every relayed ad event before the native bridge does.
     */
    private IFAdsListener nativeListener = null;
    private boolean isDebugMode = false;

    protected IFAdsManager() {

    }
    
    public static IFAdsManager getInstance() {
        if (IFAdsManager.instance == null) {
            IFAdsManager.instance = new IFAdsManager();
        }

        return IFAdsManager.instance;
    }
    
    /**
     * Returns the field itself, which initAdsSDK replaces with the list read from the ads config.
     */
    public ArrayList<AdsChannel> getSupportChannels() {
        return vSupportChannels;
    }


    /**
     * Runs at most once. It starts each configured channel that has a manager and counts the
     * channels that report back. The callback fires when that count equals the number of
     * configured channels. A channel that reports a non-empty failure message still counts as
     * complete and is also marked as splash-failed. Example: with channels A and B, the callback
     * fires on whichever of them reports second.
     */
    private void initAdsSDK(Application applicationContext, final ManagerInitCompleteCallback _callback) {
        if (isSDKInitialized) {
            _callback.initComplete();
            return;
        }

        isSDKInitialized = true;
        
        vSupportChannels = IFAdsConfigManager.getInstance().getSupportAdsChannelList();
        
        // With no channels configured, nothing will ever report back, so the caller continues
        // right away.
        if (vSupportChannels.size() < 1) {
            _callback.initComplete();
            return;
        }
        
        for (AdsChannel channel : vSupportChannels ) {
            IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.initAdsSDK(applicationContext, new AdsSDKInitListener() {
                    @Override
                    public void completeWithMessage(AdsChannel completedChannel, String failedMessage) {
                        if (failedMessage.length() > 0) {
                            vSplashFailedChannels.add(completedChannel);
                        }

                        vInitCompleteChannels.add(completedChannel);

                        iAdsInitCompleteCount++;
                        if (iAdsInitCompleteCount == vSupportChannels.size()) {
                            if (_callback != null) {
                                _callback.initComplete();
                            }
                        }
                    }
                });
            }
        }
        
    }
    
    /**
     * If ads or splash ads are removed, the listener is told the splash closed so the splash
     * screen can move on. Otherwise, after channel init, each initialized channel gets this
     * manager as its splash listener and starts loading its splash on the UI thread. Results come
     * back through onSplashLoaded and onSplashFailed.
     */
    public void initIFSplashAds(final IFSplashActivityBase context) {
        // Must be set before the removal checks, which return false while baseContext is null.
        baseContext = context.getApplicationContext();
        if (isAdsRemoved() || isSplashAdssRemoved()) {
            if (commonSplashListener != null) {
                commonSplashListener.onSplashClosed();
            }
            return;
        }

        initAdsSDK(context.getApplication(), new ManagerInitCompleteCallback() {
            @Override
            public void initComplete() {
               splashContext = context;
               
               // No channel, or every channel failed init (marked splash-failed): nothing to wait for.
               if (vSplashFailedChannels.size() == vSupportChannels.size()) {
                   commonSplashListener.onSplashClosed();
                   return;
               }
               
               for (AdsChannel channel : vInitCompleteChannels ) {
                   final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
                   if (instance != null ) {

                       // Registered before the load starts so the channel's first splash callback
                       // already reaches this manager.
                       instance.setSplashAdsListener(IFAdsManager.this);

                       context.runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               instance.initIFSplashAds(context);
                           }
                       });
                   }
               }
            }
        });
    }
    
    /**
     * If ads are removed, nothing is initialized and adsEnvironmentPrepared stays false, so every
     * gated method does nothing. Otherwise, after channel init, it stores the init time in
     * seconds, runs native init on Cocos and gives every initialized channel this manager as its
     * listener.
     */
    public void initIFAds(final Activity context, IFAdsListener _nativeListener) {
        baseContext = context.getApplicationContext();
        if (isAdsRemoved()) {
            return;
        }

        nativeListener = _nativeListener;
        
        initAdsSDK(context.getApplication(), new ManagerInitCompleteCallback() {
            @Override
            public void initComplete() {
                managerInitTimestimp = System.currentTimeMillis() / 1000;

                if (IFPlatform.IsCocosPlatform()) {
                    navtiveInit();
                }

                for (AdsChannel channel : vInitCompleteChannels ) {
                    final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
                    if (instance != null) {
                        instance.initIFAds(context, IFAdsManager.this);
                    }
                }
                
                // Set last, so gated methods cannot reach a channel before it has received
                // initIFAds.
                adsEnvironmentPrepared = true;
            }
         });
    }

    /**
     * In seconds. showLoadingPageInterstitialAds also falls back to this value when no loading
     * interval is configured.
     */
    private static long ResumeInterstitialAdsDelayTime = 120; // 从 APP 后台唤醒到前台时，展示全屏广告的最短间隔
    
    /**
     * Changes a static value shared by every instance; interval is in seconds.
     */
    public void setReesumeInterstitialAdsDelayTime(long interval) {
        ResumeInterstitialAdsDelayTime = interval;
    }
    
    /**
     * Package-visible because ResumeInterstitialTask writes the show time under this key.
     */
    static String Key_Latest_Show_ResumeInterstitialAds_Time = "Key_Latest_Show_ResumeInterstitialAds_Time";
    /**
     * Shows only when both the time since init and the time since the last resume show reach the
     * delay. Example: delay 120, init at 1000, last show at 1050, now 1150 gives 150 and 100, so
     * nothing is shown; at 1170 both values reach 120 and the task runs.
     */
    public void showResumeInterstitialAds() {
        if (!adsEnvironmentPrepared) {return;}

        // Seconds, like managerInitTimestimp; ResumeInterstitialTask stores it as the last show time.
        long nowTimestamp = System.currentTimeMillis() / 1000;
        long lastShowTime = IFUserDefault.getInstance(baseContext).getLongForKey(Key_Latest_Show_ResumeInterstitialAds_Time, 0);
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(getShowAdsChanel(AdsType.INTERSTITIAL.getValue()));
        if (instance != null && nowTimestamp - managerInitTimestimp >= ResumeInterstitialAdsDelayTime
                && nowTimestamp - lastShowTime >= ResumeInterstitialAdsDelayTime) {
            new ResumeInterstitialTask(this, nowTimestamp, instance).run();
        }
    }
    
    private static String Key_Latest_Show_LoadingInterstitial_Time = "Key_Latest_Show_LoadingInterstitial_Time";
    /**
     * Uses the same two-interval rule as the resume interstitial, but with its own stored
     * timestamp and its own configurable interval.
     */
    public void showLoadingPageInterstitialAds() {
        if (!adsEnvironmentPrepared) {return;}

        // 加载页插屏间隔（秒），未配置时使用唤醒插屏的间隔
        Integer loadingInterval = IFConfigManager.getInstance().getConfigValueByKey(IFConfigKey.LOADING_INTERVAL, Integer.class);
        long interval = loadingInterval != null ? loadingInterval : ResumeInterstitialAdsDelayTime;
        long nowTimestamp = System.currentTimeMillis() / 1000;
        long lastShowTime = IFUserDefault.getInstance(baseContext).getLongForKey(Key_Latest_Show_LoadingInterstitial_Time, 0);
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(getShowAdsChanel(AdsType.INTERSTITIAL.getValue()));
        if (instance != null && nowTimestamp - managerInitTimestimp >= interval && nowTimestamp - lastShowTime >= interval) {
            // The time is stored before the show, so even a show that fails waits a full interval
            // before the next attempt.
            IFUserDefault.getInstance(baseContext).setLongForKey(Key_Latest_Show_LoadingInterstitial_Time, nowTimestamp);
            instance.showInterstitialAds();
        }
    }
    
    public void setCommonSplashListener(CommonSplashListener listener) {
        commonSplashListener = listener;
    }
    
    /**
     * Every initialized channel preloads, so getShowAdsChanel can later find a loaded ad on any of
     * them.
     */
    public void preloadAllAds() {
        if (!adsEnvironmentPrepared) {return;}

        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.preloadAllAds();
            }
        }
    }
    
    public void preload(int adsType) {
        if (!adsEnvironmentPrepared) {return;}

        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.preload(adsType);
            }
        }
    }

    /**
     * Only the one channel chosen by getShowAdsChanel is asked to show, so a channel with the ad
     * already loaded wins.
     */
    public void show(int adsType) {
        if (!adsEnvironmentPrepared) {return;}

        AdsChannel channel = getShowAdsChanel(adsType);

        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
        if (instance != null) {
            instance.show(adsType);
        }
    }
    
    public void showBannerAds() {
        if (!adsEnvironmentPrepared) {return;}

        AdsChannel channel = getShowAdsChanel(AdsType.BANNER.getValue());
        
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
        if (instance != null) {
            instance.showBannerAds();
        }
    }
    
    public void showNative(int x, int y, int height, int width) {
        if (!adsEnvironmentPrepared) {return;}

        AdsChannel channel = getShowAdsChanel(AdsType.NATIVE.getValue());
        
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
        if (instance != null) {
            instance.showNative(x, y, height, width);
        }
    }
    
    /**
     * Persisted flag. In this class it is read only by the two init methods, so it affects the
     * next initialization and not ads already set up.
     */
    void setAdsRemoved(boolean removed) {
        if (baseContext != null) {
            IFUserDefault.getInstance(baseContext).setBooleanForKey(KEY_REMOVE_ADS, removed);
        }
    }
    
    boolean isAdsRemoved() {
        if (baseContext == null) {
            return false;
        }

        return  IFUserDefault.getInstance(baseContext).getBooleanForKey(KEY_REMOVE_ADS, false);
    }
    
    public void setSplashAdsRemoved(boolean removed) {
        if (baseContext != null) {
            IFUserDefault.getInstance(baseContext).setBooleanForKey(KEY_REMOVE_SPLASH, removed);
        }
    }
    
    boolean isSplashAdssRemoved() {
        if (baseContext == null) {
            return false;
        }

        return IFUserDefault.getInstance(baseContext).getBooleanForKey(KEY_REMOVE_SPLASH, false);
    }

    public void hideNative() {
        if (!adsEnvironmentPrepared) {return;}


        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.hideNative();
            }
        }
    }
    
    
    /**
     * Only reads the stored request count and never increments it. Example: with threshold 3, a
     * count of 3 and a resolved channel gives true, while a count of 2 gives false.
     */
    public boolean isInterstitialAdsAvailable() {
        if (!adsEnvironmentPrepared) {return false;}

        boolean isAvailable = false;
        
        AdsChannel channel = getShowAdsChanel(AdsType.INTERSTITIAL.getValue());
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
        int currentControlledRate = getCurrentAdsControlRate("interstitial");

        if (currentControlledRate >= IFAdsConfigManager.getInstance().getAdsDisplayThreshold("interstitial") && instance != null ) {
            isAvailable = true;
        }
        
        
        return isAvailable;
    }

    // 使用场景：
    // 检查是否 Interstitial Ads 已准备好，如果准备好，展示全屏广告
    public void showInterstitialAds() {
        // Every path that does not reach a channel reports NO_FILL through onAdsFailed, so the
        // listener always hears back.
        if (!adsEnvironmentPrepared) {
            onAdsFailed(AdsType.INTERSTITIAL.getValue(), AdsErrorCode.NO_FILL.toString());
            return;
        }

        AdsChannel channel = getShowAdsChanel(AdsType.INTERSTITIAL.getValue());
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
        if (instance != null) {
            // Each request that resolves a channel raises the stored count. The ad is shown only
            // when the count reaches the configured threshold. Example: with threshold 3, calls 1
            // and 2 report NO_FILL and call 3 shows the ad; once that ad expands, the count starts
            // again from 0.
            increaseAdsControlRate("interstitial");

            int currentRate = getCurrentAdsControlRate("interstitial");
            if (currentRate >= IFAdsConfigManager.getInstance().getAdsDisplayThreshold("interstitial") ) {
                // Remembered so that onAdsExpanded resets this type's counter once the ad is
                // actually shown.
                _currentRateControlAdsType = "interstitial";
                instance.showInterstitialAds();
            } else {
                this.onAdsFailed(AdsType.INTERSTITIAL.getValue(), AdsErrorCode.NO_FILL.toString());
            }

        } else {
            this.onAdsFailed(AdsType.INTERSTITIAL.getValue(), AdsErrorCode.NO_FILL.toString());
        }
    }
    
    /**
     * A type that has never been counted reads as 0.
     */
    private int getCurrentAdsControlRate(String adsType) {
        String key = KEY_ADS_CONTROL_RATE_PREFIX + adsType;
        return IFUserDefault.getInstance(baseContext).getIntForKey(key, 0);
    }
    
    private void increaseAdsControlRate(String adsType) {
        String key = KEY_ADS_CONTROL_RATE_PREFIX + adsType;
        int value = IFUserDefault.getInstance(baseContext).getIntForKey(key, 0);
        value += 1;
        IFUserDefault.getInstance(baseContext).setIntForKey(key, value);
    }

    /**
     * Looks up a public no-argument showDrawFeedVideoAds on the TOUTIAO channel manager by
     * reflection. Any exception, including a missing method, is printed and swallowed.
     */
    public void showDrawFeedVideoAds() {
        if (!adsEnvironmentPrepared) {return;}

        final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(AdsChannel.TOUTIAO);
        if (instance != null) {
           try {
               Method showDrawFeedVideoAdsMethod = instance.getClass().getMethod("showDrawFeedVideoAds");
               showDrawFeedVideoAdsMethod.invoke(null);
           } catch (Exception e) {
               e.printStackTrace();
           }
        }
    }

    // 使用场景：
    // 获取用于展示指定类型广告的渠道
    public  AdsChannel getShowAdsChanel(int adsType) {
        // Walks the configured weight list in order and returns the first channel whose manager
        // reports a loaded ad of this type. The fallbacks check the top-weighted channel and then
        // the first initialized channel, and each of them still requires a loaded ad. Example:
        // with weights [A, B], where only B has the ad loaded, the result is B. UNkNOW means not
        // prepared or no loaded ad.
        if (!adsEnvironmentPrepared) {return AdsChannel.UNkNOW;}

        AdsChannel originChannel = AdsChannel.UNkNOW;

        AdsType  type = AdsType.getTypeByValue(adsType);
        List<WeightInfo> adsInfoArray = IFAdsConfigManager.getInstance().getAdsWeightList(type);

        if (originChannel == AdsChannel.UNkNOW) {
            //// 根据权重选择加载好的广告
            for (int i = 0; i != adsInfoArray.size(); i ++) {
                AdsChannel channel = adsInfoArray.get(i).getChannel();
                IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);

                if (instance != null) {
                    if (instance.isAdsLoaded(adsType)) {
                        originChannel = channel;
                        break;
                    }
                }
            }
        }
        
        if (originChannel == AdsChannel.UNkNOW) {
            /// 选择权重最高的渠道
            if (adsInfoArray.size() > 0) {
                IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(adsInfoArray.get(0).getChannel());
                if ( instance != null && instance.isAdsLoaded(adsType)) {
                    originChannel = adsInfoArray.get(0).getChannel();
                }
            }
        }
        
        if (originChannel == AdsChannel.UNkNOW) {
            // 选择第一个初始化完成的渠道

            if (vInitCompleteChannels.size() > 0) {
                IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(vInitCompleteChannels.get(0));
                if (instance != null && instance.isAdsLoaded(adsType)) {
                    originChannel = vInitCompleteChannels.get(0);
                }
            }
        }
        
        return originChannel;
    }

    /**
     * Returns the channel's own result; false when not prepared or when no manager resolves for
     * the chosen channel.
     */
    public boolean showRewardedAds() {
        if (!adsEnvironmentPrepared) {return false;}

        AdsChannel channel = getShowAdsChanel(AdsType.REWARDED.getValue());
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);

        if (instance == null) {
            return false;
        }

        return instance.showRewardedAds();
    }

    /**
     * Sent to every initialized channel, not only the chosen one, since any channel may have
     * placed the banner.
     */
    public void removeBannerAds() {
        if (!adsEnvironmentPrepared) {return;}
        
        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.removeBannerAds();
            }
        }
    }

    public void setBannerAdsVisibility(boolean visible) {
        if (!adsEnvironmentPrepared) {return;}
        
        // Showing goes to the one channel chosen for banners, while hiding goes to every
        // initialized channel so no banner stays visible.
        if (visible) {
            AdsChannel channel = getShowAdsChanel(AdsType.BANNER.getValue());
            IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.setBannerAdsVisibility(visible);
            }
        } else {
            for (AdsChannel channel : vInitCompleteChannels ) {
                final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
                if (instance != null) {
                    instance.setBannerAdsVisibility(visible);
                }
            }
        }

    }

    public void setLayout(int layout) {
        if (!adsEnvironmentPrepared) {return;}
        
        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.setLayout(layout);
            }
        }
    }
    
    
    /**
     * Not gated on adsEnvironmentPrepared, so before init completes it reaches only the channels
     * that have already reported.
     */
    public void setAdsActive(boolean active) {
        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.setAdsActive(active);
            }
        }
    }
       
    /**
     * Calls made before preparation are dropped, and the flag is not stored for later.
     */
    public void setDebugMode(boolean debug) {
        if (!adsEnvironmentPrepared) {return;}

        isDebugMode = debug;
        
        for (AdsChannel channel : vInitCompleteChannels ) {
            final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                instance.setDebugMode(isDebugMode);
            }
        }
    }

    /**
     * Forwards the event by reflection to a public dispatchTouchEvent(MotionEvent) on the VIVO
     * channel manager; any exception is printed and swallowed.
     */
    public void dispatchTouchEvent(MotionEvent event) {
        if (!adsEnvironmentPrepared) {return;}

        final IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(AdsChannel.VIVO);
        if (instance != null) {
            try {
                Method dispatchTouchEventMethod = instance.getClass().getMethod("dispatchTouchEvent", MotionEvent.class);
                dispatchTouchEventMethod.invoke(instance, event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isRewardAdsAvailable() {
        if (!adsEnvironmentPrepared) {return false;}

        boolean isAvailable = false;
        
        // Once any initialized channel reports an available rewarded ad, the result stays true for
        // the rest of the loop.
        for (AdsChannel channel : vInitCompleteChannels ) {
            IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                if (isAvailable || instance.isRewardAdsAvailable()) {
                    isAvailable = true;
                } else {
                    isAvailable = false;
                }
            }
        }
        
        // Applies the daily cap. When now falls on a later calendar day than the last rewarded
        // expansion, the count is reset first. Example: with a maximum of 5 and 5 shows stored
        // yesterday, the count becomes 0 and the result stays true.
        if (isAvailable) {
            Calendar calendarNow = Calendar.getInstance();
            calendarNow.setTime(new Date(System.currentTimeMillis()));
            int yearNow = calendarNow.get(Calendar.YEAR);
            int dayNow = calendarNow.get(Calendar.DAY_OF_YEAR);

            // Stored in milliseconds by onAdsExpanded, matching what Date expects. The default 0
            // falls in 1970, so the first check always resets the count.
            long lastShowTime = IFUserDefault.getInstance(baseContext).getLongForKey(Key_Last_Show_Reward_Time, 0);
            // The current year and day were read above, before this same Calendar object is set to
            // the last show time.
            Calendar calendarLast = calendarNow;
            calendarLast.setTime(new Date(lastShowTime));
            int yearLast = calendarLast.get(Calendar.YEAR);
            int dayLast = calendarLast.get(Calendar.DAY_OF_YEAR);
            
            if (yearNow > yearLast || (yearNow == yearLast && dayNow > dayLast)) {
                IFUserDefault.getInstance(baseContext).setIntForKey(KEY_REWARD_SHOW_COUNT, 0);
            }

            int rewardAdsCount = IFUserDefault.getInstance(baseContext).getIntForKey(KEY_REWARD_SHOW_COUNT, 0);
            
            if (rewardAdsCount >= IFConfigManager.getInstance().getRewardAdsMaxDisplayCount()) {    
                isAvailable = false;
            }
        }

        return isAvailable;
    }
    
    /**
     * True if any initialized channel reports an interstitial on screen.
     */
    public boolean isInterstitialShowing() {
        if (!adsEnvironmentPrepared) {return false;}

        boolean bSHowing = false;
        for (AdsChannel channel : vInitCompleteChannels ) {
            IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
            if (instance != null) {
                if (bSHowing || instance.isInterstitialShowing()) {
                    bSHowing = true;
                } else {
                    bSHowing = false;
                }
            }
        }
        
        return bSHowing;
    }

    @Override
    public void onSplashExpanded(AdsChannel channel) {

    }

    @Override
    public void onSplashLoaded(AdsChannel channel) {
        IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(channel);
        if (instance == null) {
            return;
        }

        boolean bCanPreload = instance.isSplashPreloadable() || iAdsInitCompleteCount == 1 ? true : false;
        
        if (bCanPreload && instance.isAdsLoaded(AdsType.SPLASH.getValue()) && currentProcessingSplashChannel == AdsChannel.UNkNOW) {
             instance.showSplashAds();
             currentProcessingSplashChannel = channel;
        }
    }
    
    @Override
    public void onSplashFailed(AdsChannel channel, AdsErrorCode code) {
        // Cleared first so the fallback below is allowed to start another channel.
        currentProcessingSplashChannel = AdsChannel.UNkNOW;
        if (vSplashFailedChannels.contains(channel)) {
            return;
        }

        vSplashFailedChannels.add(channel);
        
        // 告诉业务层，Splash Ads 失败
        if (vSplashFailedChannels.size() == vSupportChannels.size()) {
            if (commonSplashListener != null ) {
                commonSplashListener.onSplashFailed(channel);
                return;
            }
        }

        // 选出优先级最高、未失败且已加载好的可预加载渠道展示开屏广告
        boolean bCanPreload = true;
        for (AdsChannel sourceChannel : vSupportChannels ) {
            if (vSplashFailedChannels.contains(sourceChannel)) {
                continue;
            }

            IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(sourceChannel);
            if (instance != null && instance.isSplashPreloadable()) {
                if(currentProcessingSplashChannel == AdsChannel.UNkNOW && instance.isAdsLoaded(AdsType.SPLASH.getValue())) {
                    instance.showSplashAds();
                    currentProcessingSplashChannel = sourceChannel;
                    return;
                }
                // A preloadable channel that has not failed is still pending, so the
                // non-preloadable fallback waits for its callback.
                bCanPreload = false;
            }
        }

        
        // Non-preloadable channels are tried only when no preloadable channel is left to wait for;
        // just the first one that has not failed is shown.
        if (bCanPreload) {
            for (AdsChannel sourceChannel : vSupportChannels ) {
                IFChannelAdsManagerBase instance = AdsManagerHelper.getInstance(sourceChannel);
                if (instance != null && !instance.isSplashPreloadable() && !vSplashFailedChannels.contains(sourceChannel)) {
                    instance.showSplashAds();
                    break;
                }
            }
        }
    }

    @Override
    public void onSplashClicked(AdsChannel channel) {
        if (commonSplashListener != null ) {
            commonSplashListener.onSplashClicked();
        }
    }

    @Override
    public void onSplashCollapsed(AdsChannel channel) {
        if (commonSplashListener != null ) {
            commonSplashListener.onSplashClosed();
        }
    }

    /**
     * Fired by initAdsSDK once every configured channel has reported, or at once when there is
     * nothing to wait for.
     */
    private interface ManagerInitCompleteCallback {
        void initComplete();
    }

    /**
     * Like the other relays below, the app listener is called first, then the native bridge on
     * Cocos.
     */
    @Override
    public void onAdsLoaded(int adsType) {
        if (nativeListener != null) {
            nativeListener.onAdsLoaded(adsType);
        }
        
        if (IFPlatform.IsCocosPlatform()) {
            this.nativeOnAdsLoaded(adsType);
        }


    }

    @Override
    public void onAdsClicked(int adsType) {
        if (nativeListener != null) {
            nativeListener.onAdsClicked(adsType);
        }
        
        if (IFPlatform.IsCocosPlatform()) {
            this.nativeOnAdsClicked(adsType);
        }

    }

    @Override
    public void onAdsFailed(int adsType, String errorCode) {
        if (nativeListener != null) {
            nativeListener.onAdsFailed(adsType, errorCode);
        }
        
        if (IFPlatform.IsCocosPlatform()) {
            this.nativeOnAdsFailed(adsType, errorCode);
        }

    }
    
    /**
     * Holds a time in milliseconds, unlike the interstitial keys, which hold seconds.
     */
    private static String Key_Last_Show_Reward_Time = "Key_Last_Show_Reward_Time";
    @Override
    public void onAdsExpanded(int adsType) {
        // Resets the pending rate-controlled type whatever type just expanded, so the next show
        // request starts counting from 0.
        if (_currentRateControlAdsType.length() > 0) {
            String key = KEY_ADS_CONTROL_RATE_PREFIX + _currentRateControlAdsType;
            IFUserDefault.getInstance(baseContext).setIntForKey(key, 0);
            
            _currentRateControlAdsType = "";
        }
        
        if (adsType == AdsType.REWARDED.getValue()) {
            int rewardAdsCount = IFUserDefault.getInstance(baseContext).getIntForKey(KEY_REWARD_SHOW_COUNT, 0);
            rewardAdsCount += 1;
            IFUserDefault.getInstance(baseContext).setIntForKey(KEY_REWARD_SHOW_COUNT, rewardAdsCount);

            long nowTimestamp = System.currentTimeMillis();
            IFUserDefault.getInstance(baseContext).setLongForKey(Key_Last_Show_Reward_Time, nowTimestamp);
        }

        if (nativeListener != null) {
            nativeListener.onAdsExpanded(adsType);
        }

        if (IFPlatform.IsCocosPlatform()) {
            this.nativeOnAdsExpanded(adsType);
        }
    }

    @Override
    public void onAdsCollapsed(int adsType) {
        if (nativeListener != null) {
            nativeListener.onAdsCollapsed(adsType);
        }

        if (IFPlatform.IsCocosPlatform()) {
            this.nativeOnAdsCollapsed(adsType);
        }
    }

    @Override
    public void onAdsRewarded(String rewardAmount, int rewardType, boolean trusted) {
        if (nativeListener != null) {
            nativeListener.onAdsRewarded(rewardAmount, rewardType, trusted);
        }
        
        if (IFPlatform.IsCocosPlatform()) {
            this.nativeOnAdsRewarded(rewardAmount, rewardType, trusted);
        }
    }
    /**
     * JNI entry points; the code above calls them only when IFPlatform.IsCocosPlatform() is true.
     */
    public native void nativeOnAdsLoaded(int type);

    public native void nativeOnAdsClicked(int type);

    public native void nativeOnAdsFailed(int type, String messsage);

    public native void nativeOnAdsExpanded(int type);

    public native void nativeOnAdsCollapsed(int type);

    public native void nativeOnAdsRewarded(String rewardAmount, int rewardType, boolean trusted);
    
    public native boolean navtiveInit();
}
