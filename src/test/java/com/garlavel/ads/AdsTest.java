/*
 * Tests IFAdsManager's ad units as Unity uses them in UnityPlayerActivity and reads the results
 * back from the messages UnityPlayer recorded. Each test resets state, writes an edited copy of
 * the localAdsConfig.json asset into IFUserDefault, reloads it through IFConfigManager, starts the
 * game activity with a receiver name, and drains the recorded messages with sent before acting.
 * Actions post work to the main looper, so idle or a timed idle must run before sent is read.
 * Preferences written here stay for the rest of a test even across AppState.reset.
 */
package com.garlavel.ads;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.config.IFConfigKey;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFUserDefault;
import com.garlavel.libmediation.InAppBillingManager;
import com.garlavel.libmediation.SDKLauncher;
import com.garlavel.toutiao.ads.IFFullScreenVideoAds;
import com.garlavel.toutiao.ads.IFRewardedAds;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Unity calls IFAdsManager in the game activity; events reach Unity as HandleAdsResult. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Preference key of the stored interstitial count that is compared with ads_config.threshold.
     */
    private static final String RATE = "KEY_ADS_CONTROL_RATE_PREFIX_interstitial";

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @After
    public void tearDown() {
        // Let the "full-screen ad showing" and resume flags clear; restore the default resume delay.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // A test may shorten the resume delay; putting back 120 keeps the next test at the
        // default.
        IFAdsManager.getInstance().setReesumeInterstitialAdsDelayTime(120);
    }

    /** The app config of localAdsConfig.json with the given path/value changes, read as the splash reads it. */
    public static void config(Object... changes) throws Exception {
        // IFConfigManager is initialized before the config is written so fetchLocalAppConfig below
        // reads the edited copy.
        IFConfigManager.getInstance().init(RuntimeEnvironment.getApplication());
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("localAdsConfig.json")) {
            JSONObject config = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
            for (int i = 0; i < changes.length; i += 2) {
                // A change is a dotted path and a value: "ads_config.threshold" walks into
                // ads_config and replaces threshold there; every step but the last must exist, or
                // getJSONObject gives null and the walk fails.
                String[] keys = ((String) changes[i]).split("\\.");
                JSONObject node = config;
                for (int k = 0; k < keys.length - 1; k++) node = node.getJSONObject(keys[k]);
                node.put(keys[keys.length - 1], changes[i + 1]);
            }
            // Stored as a string under APP_CONFIG, the same place the splash reads a stored config
            // from.
            prefs().setStringForKey(IFConfigKey.APP_CONFIG, config.toJSONString());
        }
        IFConfigManager.getInstance().fetchLocalAppConfig();
    }

    public static ActivityController<UnityPlayerActivity> startGame() {
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        game.get().SetU3DGameObjectName("Game");
        return game;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What Unity received since the last call: ad results as "adType:adEvent[:error]", others as "method message". */
    public static List<String> sent() throws Exception {
        List<String> list = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getReceivedMessages()) {
            if (!m.method.equals("HandleAdsResult")) {
                list.add(m.method + " " + m.message);
                continue;
            }
            org.json.JSONObject data = new org.json.JSONObject(m.message).getJSONObject("data");
            // The text after the event comes from adPlatform; an empty value adds nothing, so a
            // failure reads "2:failed:NO_FILL" and a show reads "2:expanded".
            String error = data.getString("adPlatform");
            list.add(data.getString("adType") + ":" + data.getString("adEvent") + (error.isEmpty() ? "" : ":" + error));
        }
        // Clearing makes each call return only what arrived since the previous one.
        UnityPlayer.clearReceivedMessages();
        return list;
    }

    static IFUserDefault prefs() {
        return IFUserDefault.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void interstitialShowsWhenTheStoredCountReachesTheThreshold() throws Exception {
        // With a threshold of 2 the first call, count 0, fails with NO_FILL and stores 1.
        config("ads_config.threshold", JSON.parseObject("{\"interstitial\":2}"));
        startGame();
        sent();
        IFAdsManager ads = IFAdsManager.getInstance();
        ads.showInterstitialAds();
        idle();
        assertEquals(asList("2:failed:NO_FILL"), sent());
        assertEquals(1, prefs().getIntForKey(RATE, 0));
        // At count 1 this call reaches the threshold and shows; the next finds no loaded ad yet.
        ads.showInterstitialAds();
        ads.showInterstitialAds(); // the shown ad's successor is not loaded yet
        idle();
        assertEquals(asList("2:failed:NO_FILL", "2:expanded", "2:loaded", "2:collapsed"), sent());
        // The stored count goes back to 0 once the ad expands.
        assertEquals("reset after expanding", 0, prefs().getIntForKey(RATE, 0));
    }

    @Test
    public void rewardedIsRewardedAndCappedPerDay() throws Exception {
        config();
        startGame();
        idle();
        sent();
        IFAdsManager ads = IFAdsManager.getInstance();
        long now = System.currentTimeMillis();
        // Twenty shows stamped now hit max_reward_per_day; moving the stamp two days back counts
        // as a new day, and the availability check sets the count back to 0.
        prefs().setIntForKey("KEY_REWARD_SHOW_COUNT", 20);
        prefs().setLongForKey("Key_Last_Show_Reward_Time", now);
        assertFalse("max_reward_per_day reached", ads.isRewardAdsAvailable());
        prefs().setLongForKey("Key_Last_Show_Reward_Time", now - TimeUnit.DAYS.toMillis(2));
        assertTrue("a new day", ads.isRewardAdsAvailable());
        assertEquals(0, prefs().getIntForKey("KEY_REWARD_SHOW_COUNT", -1));

        assertTrue(ads.showRewardedAds());
        idle();
        assertEquals(asList("3:expanded", "3:rewarded", "3:collapsed"), sent());
        // The reward is already reported, so a skip after it adds no message.
        IFRewardedAds.getInstance().onSkippedVideo(); // a skip after the reward reports nothing more
        assertEquals(emptyList(), sent());
        assertEquals(1, prefs().getIntForKey("KEY_REWARD_SHOW_COUNT", 0));
        // One show raises the count to 1 and restamps the last show time.
        assertTrue(prefs().getLongForKey("Key_Last_Show_Reward_Time", 0) >= now);
    }

    @Test
    public void fullScreenVideoPlaysAndNativeLayoutIsAddedAndRemoved() throws Exception {
        config();
        ActivityController<UnityPlayerActivity> game = startGame();
        idle();
        sent();
        IFAdsManager ads = IFAdsManager.getInstance();
        // Unity's thread shows, and asks the unit again before the show has run: one ad, shown once.
        boolean[] again = {true};
        // The show runs on a separate thread and the unit is asked again before the main looper
        // has run the show, so the second call finds nothing left.
        Thread unity = new Thread(() -> {
            ads.show(5);
            again[0] = IFFullScreenVideoAds.getInstance().show();
        });
        unity.start();
        unity.join();
        assertFalse("nothing left to show", again[0]);
        idle();
        // The second call loaded the next ad; closing the shown one loads again.
        assertEquals(asList("5:loaded", "5:expanded", "5:collapsed", "5:loaded"), sent());
        // The toast shown is the one the unit raises when no local ad is left.
        assertEquals("本地没有广告", ShadowToast.getTextOfLatestToast());

        // Type 4 reporting this channel shows a native ad was loaded before showNative is called.
        assertEquals("native loaded", AdsChannel.TOUTIAO, ads.getShowAdsChanel(4));
        ads.showNative(0, 0, 0, 0);
        idle();
        assertNotNull(game.get().findViewById(com.garlavel.toutiao.R.id.app_layout));
        ads.hideNative();
        idle();
        assertNull(game.get().findViewById(com.garlavel.toutiao.R.id.app_layout));
    }

    @Test
    public void resumeShowsTheInterstitialOnlyWhenAllowed() throws Exception {
        config();
        ActivityController<UnityPlayerActivity> game = startGame();
        idle();
        sent();
        // Wall-clock second of the game's start, used to wait for a later one.
        long initSecond = System.currentTimeMillis() / 1000;
        game.pause().resume();
        idle();
        assertEquals("within 120 s of init", emptyList(), sent());

        // From the start of a later second, so the steps below share one second.
        IFAdsManager.getInstance().setReesumeInterstitialAdsDelayTime(1);
        // Sleeps until a later second has begun and at most 100 ms of it has passed, so the steps
        // below and the stored show time land in the same second.
        while (System.currentTimeMillis() / 1000 <= initSecond || System.currentTimeMillis() % 1000 > 100) {
            Thread.sleep(5);
        }
        // A flag of 3 turns the resume into a HandleResumeFromMarket message containing "weibo"
        // and the flag is cleared.
        SDKLauncher.mResumeFLag = 3; // back from Weibo
        game.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(1, sent().stream().filter(m -> m.startsWith("HandleResumeFromMarket ") && m.contains("weibo")).count());
        assertEquals("flag cleared", 0, SDKLauncher.mResumeFLag);
        // Resuming after a purchase and resuming with isNoAds set must both show nothing.
        SDKLauncher.mResumeFLag = 2; // back from a purchase
        game.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        InAppBillingManager.instance().isNoAds = true;
        game.pause().resume();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(emptyList(), sent());

        InAppBillingManager.instance().isNoAds = false;
        game.pause().resume();
        idle();
        // Allowed again, the resume shows the interstitial, which then loads its successor and
        // closes.
        assertEquals(asList("2:expanded", "2:loaded", "2:collapsed"), sent());
        long shown = prefs().getLongForKey(IFAdsManager.Key_Latest_Show_ResumeInterstitialAds_Time, 0);
        // The show time is stored in seconds, matching the current wall-clock second.
        assertEquals(System.currentTimeMillis() / 1000, shown);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        game.pause().resume();
        idle();
        // Timed idles move the looper's clock, not the wall clock, so this resume still falls
        // within the delay.
        assertEquals("within the delay of the last show", emptyList(), sent());
    }

    @Test
    public void loadingPageInterstitialKeepsTheLoadingInterval() throws Exception {
        config();
        startGame();
        idle();
        sent();
        IFAdsManager ads = IFAdsManager.getInstance();
        ads.showLoadingPageInterstitialAds();
        idle();
        // Within loading_interval of the game's start nothing shows; an interval of 0 below lifts
        // that.
        assertEquals("within 60 s of init", emptyList(), sent());

        config("loading_interval", 0);
        ads.showLoadingPageInterstitialAds();
        idle();
        assertEquals(asList("2:expanded", "2:loaded", "2:collapsed"), sent());
        // A delta of 1 allows for crossing a second boundary between the show and this check.
        assertEquals(System.currentTimeMillis() / 1000,
                prefs().getLongForKey("Key_Latest_Show_LoadingInterstitial_Time", 0), 1);
    }

    /**
     * Appends each outcome to result, so the text shows both which callback ran and how many
     * times.
     */
    static class SplashResult implements CommonSplashListener {
        String result = "";

        public void onSplashFailed(AdsChannel type) {
            result += "failed " + type;
        }

        public void onSplashClosed() {
            result += "closed";
        }

        public void onSplashClicked() {
        }
    }

    /** The splash page's ad step, as IFSplashActivity takes it once privacy and permissions are done. */
    private static String splash() {
        // setup runs the splash's own start first; the listener and initIFSplashAds are then
        // called directly to run only the ad step.
        IFSplashActivity activity = Robolectric.buildActivity(IFSplashActivity.class).setup().get();
        SplashResult listener = new SplashResult();
        IFAdsManager.getInstance().setCommonSplashListener(listener);
        IFAdsManager.getInstance().initIFSplashAds(activity);
        idle();
        // In every case tested here no ad view stays in the container.
        assertEquals(0, activity.getmSplasContainer().getChildCount());
        return listener.result;
    }

    @Test
    public void splashEndsWhenEveryChannelFailsItsAdOrItsInit() throws Exception {
        // An empty splash id makes the channel report its own failure; an empty app id fails the
        // init, which ends the splash as closed.
        config("ads_config.splash_id.toutiao", "");
        assertEquals("failed TOUTIAO", splash());

        AppState.reset();
        config("ads_config.ads_app_id.toutiao", "");
        assertEquals("init failure counts as failed", "closed", splash());
    }

    @Test
    public void removedAdsAndSplashStayOffOnTheNextStart() throws Exception {
        config();
        startGame();
        idle();
        // The flag outlives AppState.reset, which clears only static fields, so it comes from
        // stored preferences on the next start.
        IFAdsManager.getInstance().setSplashAdsRemoved(true);
        AppState.reset();
        config();
        assertEquals("closed", splash());

        IFAdsManager.getInstance().setSplashAdsRemoved(false);
        // With all ads removed the splash also ends at once, and interstitial, type 5 and rewarded
        // calls send nothing.
        IFAdsManager.getInstance().setAdsRemoved(true);
        AppState.reset();
        config();
        assertEquals("closed", splash());
        AppState.reset();
        startGame();
        idle();
        IFAdsManager ads = IFAdsManager.getInstance();
        ads.showInterstitialAds();
        ads.show(5);
        assertFalse(ads.showRewardedAds());
        idle();
        assertEquals(emptyList(), sent());
    }
}
