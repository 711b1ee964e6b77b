/*
 * Checks which link intentToMarket opens for each channel value written into IFUtil's cached
 * metadata. The test initializes GarlaVelSDK with a plain activity and compares the web links for
 * every channel while no matching app is installed. It then registers activities for the custom
 * schemes and checks the app links that take over. Each open reads one started activity, so every
 * call must start exactly one.
 */
package com.garlavel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.garlavel.libmediation.GarlaVelSDK;
import com.garlavel.libmediation.SDKLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** intentToMarket opens the store of each channel's build, installed or not. */
@RunWith(RobolectricTestRunner.class)
public class IFBaseUtilTest {
    private Activity activity;

    private Intent open(String channel) {
        // Writing the channel into cachedMetadata switches the build's channel in place; the
        // result is the next started activity, or null if none was started.
        IFUtil.getInstance().cachedMetadata.put(IFBaseUtil.UMENG_CHANNEL, channel);
        GarlaVelSDK.instance().intentToMarket();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void install(String pkg, String scheme) {
        // Registers an activity under pkg that accepts ACTION_VIEW for the given scheme, so a link
        // of that scheme resolves to an installed app.
        ComponentName app = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void eachChannelOpensItsStoreOrItsWebPage() throws Exception {
        AppState.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GarlaVelSDK.instance().init(activity);
        String pkg = activity.getPackageName();
        String tapId = IFUtil.getInstance().getMetaData(activity, "taptap_app_id");
        String[][] routes = {
                {"vivo", "https://game.vivo.com.cn/#/detail/" + IFUtil.getInstance().getMetaData(activity, "vivo_gamecenter_id")},
                {"xiaomi", "https://app.mi.com/details?id=" + pkg},
                {"oppo", "https://www.oppomobile.com/"},
                {"233", "taptap://taptap.com/app?app_id=" + tapId},
                {"hykb", "https://www.3839.com/a/" + IFUtil.getInstance().getMetaData(activity, "hykb_gamecenter_id") + ".htm"}};
        for (String[] route : routes) {
            // The channel name is the assertion message, so a failure names the channel whose link
            // was wrong.
            assertEquals(route[0], route[1], open(route[0]).getDataString());
        }
        // After these opens, SDKLauncher.mResumeFLag must read 1.
        assertEquals("back from the market", 1, SDKLauncher.mResumeFLag);

        install("com.xiaomi.market", "market");
        install("com.xmcy.hykb", "hykb");
        assertTrue(open("hykb").getDataString().startsWith("hykb://openTopic?type=gamedetail&gameId="));
        Intent xiaomi = open("xiaomi");
        assertEquals("com.xiaomi.market", xiaomi.getComponent().getPackageName());
        assertEquals("market://details?id=" + pkg, xiaomi.getDataString());

        // No TapTap app: its web page opens in the browser.
        shadowOf(activity.getApplication()).checkActivities(true);
        install("browser", "https");
        assertEquals("https://www.taptap.com/app/" + tapId, open("233").getDataString());
    }
}
