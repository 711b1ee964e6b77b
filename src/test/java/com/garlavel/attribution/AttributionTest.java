/*
 * Sends a launch event and a purchase event through the attribution manager, then checks that no
 * request reached the attribution path and nothing was queued. After that it stores and removes
 * order records directly and reloads the manager to see which order survives on file.
 */
package com.garlavel.attribution;

import static org.junit.Assert.*;

import android.app.*;

import com.garlavel.AppState;
import com.garlavel.libmediation.InAppBillingManager;
import com.garlavel.network.IFNetworkManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import gameserver.GameServer;

/** Attribution goes out for the "hms" pay channel only; unsent purchases stay on file. */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    @Test
    public void garlavelChannelSendsNothingRecordsKept() throws Exception {
        AppState.reset();
        GameServer server = GameServer.start();
        server.reset();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        InAppBillingManager.instance().unitySetupBilling(game, "");
        IFAttributionManager attribution = IFAttributionManager.getInstance(game);
        attribution.sendLaunchEvent();
        attribution.sendPurchaseEvent("o1", "6.00", "gold", "Gold");
        // A request sent after them is answered, and none went to the attribution path.
        List<String> done = new ArrayList<>();
        // Waiting for a reply to a later request gives any earlier send time to reach the server
        // before its log is read. The error callback also adds one entry, so a failed call still
        // ends the wait.
        IFNetworkManager.getInstance(game).get("https://api.gamehub.example/timer/now", null, null, done::add, e -> done.add("error"));
        AppState.waitFor(() -> done.size() == 1);
        assertFalse(server.requests().toString(), server.requests().toString().contains("/v1/act"));
        assertTrue(attribution.recordJsonObject.isEmpty());

        assertTrue(attribution.addRecord("o1", "6.00", "gold", "Gold"));
        assertFalse(attribution.addRecord("o1", "6.00", "gold", "Gold")); // kept once
        assertTrue(attribution.addRecord("o2", "1.00", "gem", "Gem"));
        // The second removeOrder returns false, which shows that o1 was removed rather than never
        // stored.
        assertTrue(attribution.removeOrder("o1"));
        assertFalse(attribution.removeOrder("o1"));
        AppState.reset(); // the next launch reads the file
        IFAttributionManager next = IFAttributionManager.getInstance(game);
        // Only o2 comes back from the file, because o1 was removed before the reset.
        assertEquals(Set.of("o2"), next.recordJsonObject.keySet());
    }
}
