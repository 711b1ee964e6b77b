/*
 * Robolectric tests of UnityPlayerActivity. Each test starts from AppState.reset() and builds the
 * Activity through setup(). The tests then check start-up effects and lifecycle relays, the exit
 * dialog on back, or how messages to Unity wait for a receiver name.
 */
package com.dalronix.food.restaurant.diary.cook.games;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.garlavel.AppState;
import com.garlavel.IFPrivilegeManager;
import com.garlavel.base.R;
import com.garlavel.config.IFConfigManager;
import com.garlavel.device.IFNotchInfoManager;
import com.garlavel.libmediation.InAppBillingManager;
import com.garlavel.lifecycle.ActivityLifecycleAdapter;
import com.garlavel.lifecycle.ActivityLifecycleManager;
import com.garlavel.libmediation.bridge.Android2Unity;
import com.umeng.commonsdk.UMConfigure;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The game activity starts the SDK, hands on every callback and asks before quitting; its Unity receiver. */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    @Test
    public void startsTheSdkAndForwardsEveryCallback() throws Exception {
        AppState.reset();
        IFConfigManager.getInstance().init(RuntimeEnvironment.getApplication()); // as the splash leaves it
        Intent start = new Intent().putExtra("fromPackage", "com.vivo.game");
        // The launch Intent carries a fromPackage extra, and setup() runs the Activity through
        // create, start and resume.
        ActivityController<UnityPlayerActivity> game = Robolectric.buildActivity(UnityPlayerActivity.class, start).setup();
        game.get().SetU3DGameObjectName("Root");
        // Runs work posted to the main looper, such as ad loads and queued messages, before the
        // checks below.
        shadowOf(Looper.getMainLooper()).idle();

        // The ad event reaches Unity because a receiver name was set just before idling.
        assertTrue("ads loaded", UnityPlayer.getReceivedMessages().toString().contains("\"adEvent\":\"loaded\""));
        // Checks the analytics channel that start-up left in UMConfigure.
        assertEquals("analytics session", "hykb", UMConfigure.sChannel);
        assertEquals("no cutout here", 0f, IFNotchInfoManager.getInstance().getNotchHeight(), 0);
        assertTrue(IFPrivilegeManager.getInstance().UserHasPrivilege());

        final List<String> calls = new ArrayList<>();
        // Added after setup(), so creation callbacks are not recorded and the list begins at
        // pause.
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(new ActivityLifecycleAdapter() {
            public void onStart() { calls.add("start"); }
            public void onResume() { calls.add("resume"); }
            public void onPause() { calls.add("pause"); }
            public void onStop() { calls.add("stop"); }
            public void onDestroy() { calls.add("destroy"); }
            public void onActivityResult(int request, int result, Intent data) { calls.add("result " + request); }
            public void onNewIntent(Intent intent) { calls.add("intent " + intent.getAction()); }
            public void onRequestPermissionsResult(int request, String[] names, int[] results) { calls.add("perm " + request); }
        });
        // restart() brings onRestart, which this listener does not override, then onStart, which
        // is why start follows stop in the expected list.
        game.pause().stop().restart().resume().newIntent(new Intent("tap"));
        // Called directly on the Activity; the request codes 7 and 8 show up in the recorded
        // entries.
        game.get().onActivityResult(7, Activity.RESULT_OK, null);
        game.get().onRequestPermissionsResult(8, new String[0], new int[0]);
        game.pause().stop().destroy();
        // Relays must arrive in call order and once each.
        assertEquals("[pause, stop, start, resume, intent tap, result 7, perm 8, pause, stop, destroy]", calls.toString());
        // With only adapter-based listeners, back is not consumed.
        assertFalse("no listener takes back", ActivityLifecycleManager.getInstance().onBackPressed());
    }

    @Test
    public void backAsksToQuitThroughTheExitDialog() throws Exception {
        AppState.reset();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        InAppBillingManager.instance().unitySetupBilling(game, "");

        // The second press needs a dialog of its own, and getLatestDialog takes the newest one.
        game.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.garlavel_alert_cancel).performClick();
        // Cancel leaves the game running; only confirm finishes it.
        assertFalse(game.isFinishing());
        game.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.garlavel_alert_confirm).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void messagesWaitForTheReceiverNameThenArriveInOrder() throws Exception {
        AppState.reset();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Android2Unity bridge = Android2Unity.instance();
        // Five call forms plus a restore-failed call, all queued while no receiver name is set.
        bridge.callUnity3D("A");
        bridge.callUnity3D("B", new JSONObject().put("k", 1));
        bridge.callUnity3D("C", "m", "free");
        bridge.callUnity3D("D", new JSONObject().put("k", 1), new JSONObject().put("k", 2));
        bridge.callUnity3D("E", new JSONArray().put(1));
        bridge.callUnity3DRestoreFailed("F");
        game.SetU3DGameObjectName("");
        // An empty name counts as unset, so nothing is sent yet.
        assertEquals(0, UnityPlayer.getReceivedMessages().size());

        // Queued, freeRestore and isRestore are dropped, the pair splits and the array turns to text.
        game.SetU3DGameObjectName("Root");
        // Received messages form a flat list, three entries per message: object name, method and
        // payload.
        assertEquals("[Root, A, {\"type\":\"void\"}, Root, B, {\"type\":\"json\",\"data\":{\"k\":1}}, "
                + "Root, C, {\"type\":\"message\",\"msg\":\"m\",\"freeRestore\":\"\"}, "
                + "Root, D, {\"type\":\"json\",\"data\":{\"k\":1}}, Root, D, {\"type\":\"json\",\"data\":{\"k\":2}}, "
                + "Root, E, {\"type\":\"message\",\"msg\":\"[1]\",\"freeRestore\":\"\"}, Root, F, {\"type\":\"void\"}]",
                UnityPlayer.getReceivedMessages().toString());
    }
}
