/*
 * Runs InAppBillingManager against the local GameServer, with the Unity object named IAP. Paid
 * orders are added on the server under the device id that IFPayManager reports, so restore finds
 * them. unity() reads the message log without clearing it, so indexes keep counting through a
 * test. waitForUnity waits for at least count messages and then requires exactly count. requests
 * counts server hits on one path.
 */
package com.garlavel.libmediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Unity restores, consumes, logs and redeems CD keys against the game server. */
@RunWith(RobolectricTestRunner.class)
public class InAppBillingManagerTest {
    /**
     * What Unity receives whenever a restore yields nothing, whether because the server failed or
     * because no orders are left.
     */
    private static final String RESTORE_FAILED = "HandleIABNegative {\"type\":\"void\",\"isRestore\":\"true\"}";
    private UnityPlayerActivity game;
    private GameServer server;
    private InAppBillingManager billing;
    private String device;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = GameServer.start();
        server.reset();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        game.SetU3DGameObjectName("IAP");
        billing = InAppBillingManager.instance();
        billing.unitySetupBilling(game, "key");
        shadowOf(Looper.getMainLooper()).idle();
        device = com.garlavel.pay.IFPayManager.getInstance().getDeviceID();
    }

    private static List<String> unity() {
        List<String> calls = new ArrayList<>();
        for (UnityPlayer.Message m : UnityPlayer.getReceivedMessages()) calls.add(m.method + " " + m.message);
        return calls;
    }

    private void waitForUnity(int count) throws InterruptedException {
        AppState.waitFor(() -> unity().size() >= count);
        // Requiring an exact count makes any extra message fail the test.
        assertEquals(count, unity().size());
    }

    private long requests(String path) {
        return server.requests().stream().filter(r -> r.path.equals(path)).count();
    }

    @Test
    public void restoreSendsThePaidOrdersAsOneResultAndReportsUsedOnes() throws Exception {
        // One 502 on the order list makes the first restore fail.
        server.failNext("/garlavel/ordercl", 502, 1);
        billing.restorePurchase();
        waitForUnity(1);
        assertEquals(RESTORE_FAILED, unity().get(0));

        GameServer.Order noAds = server.addPaidOrder(device, "removeads");
        GameServer.Order coins = server.addPaidOrder(device, "coins_small");
        billing.restorePurchase();
        waitForUnity(2);
        // Both products arrive joined by a comma in one message. Restoring removeads also sets
        // isNoAds and stores "noads" in the activity's preferences.
        assertEquals("HandleIABPositive {\"type\":\"message\",\"msg\":\"removeads,coins_small\",\"freeRestore\":\"yes\"}", unity().get(1));
        assertTrue(billing.isNoAds);
        assertTrue(game.getPreferences(Context.MODE_PRIVATE).getBoolean("noads", false));

        // Using them fails at the server: the next restore reports them used instead of restoring them.
        server.failNext("/garlavel/orderuse", 502, 2);
        billing.consumeOrder();
        AppState.waitFor(() -> requests("/garlavel/orderuse") == 2);
        billing.restorePurchase();
        // This restore marks the orders used on the server and sends nothing to Unity, so the
        // count stays at two.
        AppState.waitFor(() -> noAds.isUsed() && coins.isUsed());
        assertEquals(2, unity().size());
        // None left.
        billing.restorePurchase();
        waitForUnity(3);
        assertEquals(RESTORE_FAILED, unity().get(2));
    }

    @Test
    public void consumeUsesEachOrderAndThePayLogNamesTheOrder() throws Exception {
        // Logged before any purchase, this produces no pay-log entry, and the log ends with
        // exactly one entry.
        billing.logProductInfo(1, "coins_small", "before");
        GameServer.Order coins = server.addPaidOrder(device, "coins_small");
        GameServer.Order large = server.addPaidOrder(device, "coins_large");
        billing.restorePurchase();
        waitForUnity(1);

        billing.consumeOrder();
        AppState.waitFor(() -> coins.isUsed() && large.isUsed());
        // A product that is not in the last purchase is not logged either.
        billing.logProductInfo(1, "starter_pack", "not in the last purchase");
        billing.logProductInfo(1, "coins_large", "paid");
        AppState.waitFor(() -> server.payLog().size() == 1);
        Map<String, String> log = server.payLog().get(0);
        // The entry names the coins_large order and carries the log text and the type 1.
        assertEquals(large.id, log.get("oid"));
        assertEquals("3000", log.get("tf"));
        assertEquals("paid", log.get("log"));
        assertEquals("1", log.get("lt"));
    }

    @Test
    public void cdKeys() throws Exception {
        server.addCdKey("GIFT", "{\"coins\":500}");
        // An empty key fails with 9000. The first GIFT succeeds with its JSON as "type", and the
        // second fails with 9000.
        billing.verifyCDKey("");
        billing.verifyCDKey("GIFT");
        waitForUnity(2);
        billing.verifyCDKey("GIFT");
        waitForUnity(3);
        assertEquals("HandleCDKeyFailed {\"type\":\"json\",\"data\":{\"cdkey\":\"\",\"errorCode\":9000}}", unity().get(0));
        assertEquals("HandleCDKEYSuccess {\"type\":\"json\",\"data\":{\"cdkey\":\"GIFT\",\"type\":{\"coins\":500}}}", unity().get(1));
        assertEquals("HandleCDKeyFailed {\"type\":\"json\",\"data\":{\"cdkey\":\"GIFT\",\"errorCode\":9000}}", unity().get(2));

        ShadowConnectivityManager network = shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE));
        // Marks both wifi and mobile disconnected, so the device has no network.
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            network.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        billing.verifyCDKey("GIFT");
        // Read without waiting, so the offline answer, code 6001, is already there when
        // verifyCDKey returns.
        assertEquals("HandleCDKeyFailed {\"type\":\"json\",\"data\":{\"cdkey\":\"GIFT\",\"errorCode\":6001}}", unity().get(3));
        // Only the two GIFT calls made while online reached the server. The empty key and the
        // offline call made no request.
        assertEquals(2, requests("/paycode/use"));
    }
}
