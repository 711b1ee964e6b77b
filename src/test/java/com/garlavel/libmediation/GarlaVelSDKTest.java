/*
 * Exercises the Unity-facing methods of GarlaVelSDK inside a Robolectric UnityPlayerActivity named
 * Root. MobclickAgent is shadowed so that every Umeng call is appended as a string to the static
 * umeng list. setUp clears that list and AppState before building the activity. Helpers read the
 * msg of a Unity message by method, the data of the next started intent, and manifest meta-data.
 * The tests cover analytics forwarding, the resume report after Weibo or QQ, the email chooser,
 * the web page, saving to the album, vibration, config-driven switches and the ad weight list.
 */
package com.garlavel.libmediation;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;

import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.garlavel.IFUtil;
import com.garlavel.ads.util.AdsType;
import com.garlavel.config.IFAdsConfigManager;
import com.garlavel.config.IFConfigKey;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFUserDefault;
import com.garlavel.config.model.WeightInfo;
import com.garlavel.libmediation.analytics.IFAnalytics;
import com.umeng.analytics.MobclickAgent;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** What Unity asks of GarlaVelSDK in the running game (stores: IFBaseUtilTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GarlaVelSDKTest.ShadowMobclickAgent.class)
public class GarlaVelSDKTest {
    /**
     * Static because the shadow's static methods write here. Entries take the forms id, id/label,
     * id followed by the map, onResume and onPause.
     */
    static final List<String> umeng = new ArrayList<>();
    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity activity;
    private GarlaVelSDK sdk;

    @Implements(MobclickAgent.class)
    public static class ShadowMobclickAgent {
        @Implementation
        protected static void onEvent(Context c, String id) { umeng.add(id); }
        @Implementation
        protected static void onEvent(Context c, String id, String label) { umeng.add(id + "/" + label); }
        @Implementation
        protected static void onEvent(Context c, String id, Map<String, String> map) { umeng.add(id + map); }
        @Implementation
        protected static void onResume(Context c) { umeng.add("onResume"); }
        @Implementation
        protected static void onPause(Context c) { umeng.add("onPause"); }
    }

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        umeng.clear();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
        activity.SetU3DGameObjectName("Root");
        sdk = GarlaVelSDK.instance();
    }

    private static String received(String method) throws Exception {
        String msg = null;
        for (UnityPlayer.Message m : UnityPlayer.getReceivedMessages()) {
            // Keeps the last matching message, so a method sent twice yields the later msg.
            // Returns null if the method was never sent.
            if (m.method.equals(method)) msg = new JSONObject(m.message).getString("msg");
        }
        return msg;
    }

    private String started() {
        // Takes the next started intent off the activity's queue, so each call reads a different
        // launch.
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    private String meta(String key) {
        // Expected URLs are built from the manifest meta-data rather than fixed strings.
        return IFUtil.getInstance().getMetaData(activity, key);
    }

    @Test
    public void analyticsReachUmengUnlessDebug() {
        IFAnalytics analytics = IFAnalytics.getInstance();
        sdk.sendEvent("open");
        analytics.sendEvent("Level", "start");
        analytics.sendEvent("Session", "resume");
        HashMap<String, String> map = new HashMap<>();
        map.put("k", "v");
        analytics.sendEvent("session", "PAUSE", map);
        analytics.sendEvent(null, null, map);
        analytics.setDebugMode(true);
        sdk.sendEvent("quiet");
        // Traced: "Session","resume" logs onResume before its event, and "session","PAUSE" with a
        // map logs onPause before session_PAUSE{k=v}. A null category and action become
        // Default_null_action. Once debug mode is on, "quiet" never reaches Umeng.
        assertEquals("[open, Level/start, onResume, Session/resume, onPause, session_PAUSE{k=v}, Default_null_action{k=v}]",
                umeng.toString());
    }

    @Test
    @Config(instrumentedPackages = "com.garlavel.libmediation.GarlaVelSDK") // its clock is the looper's
    public void returningFromWeiboOrQQAfterFiveSecondsTellsUnity() throws Exception {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        sdk.followWeibo();
        assertEquals("sinaweibo://userinfo?uid=" + meta("weibo_user_id"), started());
        game.pause().resume();
        // Pausing and resuming with no time passed sends no HandleResumeFromMarket.
        assertNull("back at once: not counted", received("HandleResumeFromMarket"));

        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        sdk.joinQQGroup();
        assertTrue(started().endsWith("k%3D" + meta("qq_group_key")));
        game.pause();
        // Five looper seconds pass while paused, so the resume reports "qq", the last page
        // launched.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        game.resume();
        assertEquals("qq", received("HandleResumeFromMarket"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // One second after the report, the resume flag is back to 0.
        assertEquals(0, SDKLauncher.mResumeFLag);
    }

    @Test
    public void sendEmailOpensAChooserOrToasts() throws Exception {
        // The first call runs off the main thread with no mail app installed. The toast goes
        // through the main looper, so the looper is idled before the toast is read.
        Thread unity = new Thread(sdk::sendEmail); // Unity calls from its own thread
        unity.start();
        unity.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("检测到您未安装邮件App，请安装后再试！", ShadowToast.getTextOfLatestToast());
        ComponentName mail = new ComponentName("mail", "mail.Compose");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("mailto");
        // Registering an activity for mailto SENDTO gives the second call a handler, so it starts
        // an activity instead of showing a toast.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
        sdk.sendEmail();
        // The started intent is a chooser, and the email intent sits inside it under EXTRA_INTENT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("channel and version", "(hykb-v1.0.71)", email.getStringExtra(Intent.EXTRA_SUBJECT));

    }

    @Test
    public void websiteAlbumAndDevice() throws Exception {
        String url = "https://localhost/privacy.html";
        sdk.showWebsite(url);
        // Builds the page from the intent showWebsite started, as the system would.
        PrivacyActivy page = Robolectric.buildActivity(PrivacyActivy.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.id_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Finishing the page hides the loading view.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertEquals(View.GONE, page.findViewById(R.id.load).getVisibility());

        File image = new File(activity.getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3});
        }
        ByteArrayOutputStream album = new ByteArrayOutputStream();
        // Captures the bytes written for the first image inserted into MediaStore, id 1, so the
        // copied content can be compared.
        shadowOf(activity.getContentResolver()).registerOutputStream(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), album);
        sdk.saveToAlbum(image.getPath());
        // A file that exists is copied and reported as "true", and a missing file is reported as
        // "false".
        assertEquals("true", received("HandleSaveToAlbumResult"));
        assertArrayEquals(new byte[]{1, 2, 3}, album.toByteArray());
        sdk.saveToAlbum(image.getPath() + ".gone");
        assertEquals("false", received("HandleSaveToAlbumResult"));

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        for (int type = 1; type <= 3; type++) {
            sdk.triggerVibrator(type);
            // Types 1 to 3 vibrate for 50, 70 and 100 ms in that order.
            assertEquals(new long[]{50, 70, 100}[type - 1], shadowOf(vibrator).getMilliseconds());
        }
        sdk.triggerVibrator(0); // no such type: nothing
        // The last duration stays at 100, so type 0 started no vibration.
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
        assertTrue(sdk.isVibrationSupported());
    }

    /**
     * Writes the JSON as the stored app config and reloads it locally, with no network.
     */
    private void storeConfig(String json) {
        IFUserDefault.getInstance(activity).setStringForKey(IFConfigKey.APP_CONFIG, json);
        IFConfigManager.getInstance().fetchLocalAppConfig();
    }

    @Test
    public void switchesUpdateAndAdsRulesFollowTheAppConfig() {
        IFConfigManager.getInstance().init(activity);
        assertFalse("1071 is the latest", sdk.showRatting() || sdk.getSocialPageState() || sdk.isForceUpdateVersion() || sdk.hasNewVersion());
        // Both the latest and the minimum version are 1072, above this build's 1071, so a new
        // version exists and the update is forced.
        storeConfig("{\"show_rating\":true,\"key_social_page\":true,"
                + "\"update_config\":{\"latest_version\":1072,\"min_version\":1072,\"message\":\"new\"}}");
        assertTrue(sdk.showRatting() && sdk.getSocialPageState() && sdk.isForceUpdateVersion() && sdk.hasNewVersion());
        assertEquals("new", sdk.getUpdateDescription());

        // toutiao is off from the control version (this build's 1071) on, xiaomi for want of a switch entry.
        storeConfig("{\"ads_switch\":true,\"control_version\":1071,\"ads_config\":{\"ads_switch\":{\"vivo\":true,\"huawei\":true}},"
                + "\"ads_weight\":{\"interstitial\":{\"vivo\":3,\"huawei\":5,\"xiaomi\":9,\"toutiao\":7}}}");
        String order = "";
        for (WeightInfo info : IFAdsConfigManager.getInstance().getAdsWeightList(AdsType.INTERSTITIAL)) order += info.getChannel() + " ";
        // Channel names come back upper-cased, and only huawei and vivo remain of the four
        // weighted channels.
        assertEquals("HUAWEI VIVO ", order);
    }
}
