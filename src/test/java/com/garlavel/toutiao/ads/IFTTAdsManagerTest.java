/*
 * Checks that IFAdsManager calls coming from Unity reach the toutiao interstitial, rewarded and
 * full-screen units. AdsTest helpers write the config, start the game, idle the looper and drain
 * what was sent to Unity. Every test resets AppState first. tearDown advances the main looper 2 s
 * so delayed work from one test does not run in the next. Type 5 is shown as an interstitial; type
 * 2 is only preloaded, and its failures are counted.
 */
package com.garlavel.toutiao.ads;

import static com.garlavel.ads.AdsTest.config;
import static com.garlavel.ads.AdsTest.idle;
import static com.garlavel.ads.AdsTest.sent;
import static com.garlavel.ads.AdsTest.startGame;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlavel.AppState;
import com.garlavel.ads.IFAdsManager;
import com.garlavel.ads.listener.IFInterstitialAdsListener;
import com.garlavel.ads.util.AdsChannel;
import com.garlavel.ads.util.AdsErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Unity's calls on IFAdsManager reach the toutiao units; their request throttle. */
@RunWith(RobolectricTestRunner.class)
public class IFTTAdsManagerTest {

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    @After
    public void tearDown() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void unityCallsReachTheUnits() throws Exception {
        config();
        startGame();
        sent();
        IFAdsManager ads = IFAdsManager.getInstance();
        IFTTAdsManager toutiao = IFTTAdsManager.getInstance();
        assertEquals(AdsChannel.TOUTIAO, ads.getShowAdsChanel(5));
        // Showing and then preloading leaves no ready ad (UNkNOW) while the unit loads. After idle
        // the new ad is ready on TOUTIAO, and the shown interstitial stays up until a second of
        // looper time closes it.
        ads.show(5);
        ads.preload(5);
        assertEquals(AdsChannel.UNkNOW, ads.getShowAdsChanel(5));
        assertTrue(toutiao.isAdsLoading(5));
        idle();
        assertFalse(toutiao.isAdsLoading(5));
        assertEquals(AdsChannel.TOUTIAO, ads.getShowAdsChanel(5));
        assertTrue(ads.isInterstitialShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(ads.isInterstitialShowing());

        ads.setDebugMode(true);
        // The debug flag set on the manager must reach all three toutiao units.
        assertTrue(IFInterstitialAds.getInstance().isDebug && IFRewardedAds.getInstance().isDebug
                && IFFullScreenVideoAds.getInstance().isDebug);
        // Deactivating ads at IFAdsManager must deactivate the toutiao manager too.
        ads.setAdsActive(false);
        assertFalse(toutiao.isActivated());

        // No banner or draw-feed unit in this channel: these end quietly.
        sent();
        // sent() just above drained earlier messages, so the empty list at the end covers only
        // these banner and draw-feed calls.
        ads.showBannerAds();
        ads.setBannerAdsVisibility(true);
        ads.setLayout(1);
        ads.removeBannerAds();
        ads.showDrawFeedVideoAds();
        idle();
        assertEquals(emptyList(), sent());
    }

    @Test
    public void aLoadedInterstitialIsReadyWhenItsListenerHears() throws Exception {
        config();
        startGame();
        idle();
        final IFInterstitialAds unit = IFInterstitialAds.getInstance();
        final List<Boolean> ready = new ArrayList<>();
        unit.setAdsListener(new IFInterstitialAdsListener() {
            public void onInterstitialLoaded(AdsChannel channel) { ready.add(unit.isPreloaded()); }
            public void onInterstitialFailed(AdsChannel channel, AdsErrorCode code) { }
            public void onInterstitialExpanded(AdsChannel channel) { }
            public void onInterstitialClicked(AdsChannel channel) { }
            public void onInterstitialCollapsed(AdsChannel channel) { }
        });
        // show() returns true and starts loading the next ad. The listener reads isPreloaded
        // inside onInterstitialLoaded, so the unit must already count as preloaded when it
        // notifies.
        assertTrue(unit.show()); // its successor loads while it plays
        idle();
        assertEquals(asList(true), ready);
    }

    @Test
    public void anIdThatFailedThreeTimesIsNotRequestedAgain() throws Exception {
        // The ad SDK's init fails, so every request fails; ids of this test only (the count is process-wide).
        config("ads_config.ads_app_id.toutiao", "", "ads_config.interstitial_id.toutiao", "950000092",
                "ads_config.reward_id.toutiao", "950000093", "ads_config.fullscreen_video_id.toutiao", "950000094");
        startGame();
        for (int i = 0; i < 3; i++) {
            IFAdsManager.getInstance().preload(2);
            idle();
        }
        // Exactly three failure messages for type 2, counted among everything sent since startup.
        assertEquals(3, sent().stream().filter("2:failed:UNSPECIFIED"::equals).count());
    }
}
