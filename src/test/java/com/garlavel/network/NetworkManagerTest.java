/*
 * Drives one IFNetworkManager singleton through a GET, a form POST and a JSON POST, then through
 * retried calls, and checks each against the game server's request log. Every call is
 * asynchronous. Each one waits for the replies or errors list to grow before the next starts, and
 * last() reads the newest logged request, so the calls must stay in this order. Retries are
 * checked as one running total of logged requests.
 */
package com.garlavel.network;

import static com.garlavel.AppState.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.garlavel.AppState;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.util.*;
import java.util.concurrent.TimeUnit;

import gameserver.GameServer;

/** Unity's GET and POST through IFNetworkManager reach the game server; failures are retried by kind. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {
    private static final String ACT = "https://ada.studio.example/v1/act";
    private GameServer server;
    private final List<String> replies = new ArrayList<>();
    private final List<VolleyError> errors = new ArrayList<>();

    private GameServer.Request last() {
        return server.requests().get(server.requests().size() - 1);
    }

    @Test
    public void getPostAndRetries() throws Exception {
        AppState.reset();
        server = GameServer.start();
        server.reset();
        IFNetworkManager net = IFNetworkManager.getInstance(RuntimeEnvironment.getApplication());
        // The query value holds a space and must arrive decoded as "a b". The header must reach
        // the server as it was sent.
        net.get("https://api.gamehub.example/timer/now", Map.of("q", "a b"), Map.of("X-Token", "t1"), replies::add, errors::add);
        waitFor(() -> replies.size() == 1);
        assertEquals("a b", last().params.get("q"));
        assertEquals("t1", last().headers.get("X-Token"));

        net.post(ACT, Map.of("act", "1"), null, IFNetworkManager.BodyType.FORM, replies::add, errors::add);
        waitFor(() -> replies.size() == 2);
        assertEquals("form body", "1", last().params.get("act"));

        net.post(ACT, Map.of("act", "11"), null, IFNetworkManager.BodyType.JSON, replies::add, errors::add);
        waitFor(() -> replies.size() == 3);
        assertEquals("json body", "11", last().params.get("act"));

        // Retries: only 5xx and network errors.
        net.setRetryInterval(0);
        server.failNext("/v1/act", 503, 2);
        // Two retries against two 503s: the third try succeeds, which logs 3 requests and gives
        // one reply.
        net.post(ACT, null, null, IFNetworkManager.BodyType.FORM, 2, 0, replies::add, errors::add);
        waitFor(() -> replies.size() == 4);
        server.failNext("/v1/act", 500, 5);
        // One retry against five 500s logs 2 requests and then delivers the error.
        net.post(ACT, null, null, IFNetworkManager.BodyType.FORM, 1, 0, replies::add, errors::add);
        waitFor(() -> errors.size() == 1);
        // The unserved path is expected to answer with a 4xx. It is not retried despite the count
        // of 3, so it adds 1 request to the total below.
        net.get("https://api.gamehub.example/none", null, null, 3, 0, replies::add, errors::add);
        waitFor(() -> errors.size() == 2);
        assertEquals("3 + 3 + 2 + 1 (no retry of 4xx)", 9, server.requests().size());

        // No network: the retry waits its interval before the error reaches the caller.
        net.setRetryInterval(2000);
        net.get("https://api.gamehub.invalid/x", null, null, 1, 0, replies::add, errors::add);
        // Waits until the main looper holds a task scheduled in the future, which is the delayed
        // retry. The error count can then be checked before the 2000 ms interval has passed.
        waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        assertEquals(2, errors.size());
        // Advancing the looper 2 s runs the retry. It fails again against the unreachable host,
        // and only then does the NoConnectionError reach the caller.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitFor(() -> errors.size() == 3);
        assertTrue(errors.get(2) instanceof NoConnectionError);
    }
}
