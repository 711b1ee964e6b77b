/*
 * Posts a fixed three-field form through IFNetworkUtil.sendPostRequest and checks what reaches the
 * IFRequestHandler against the game server's log of requests and orders. setUp resets AppState,
 * starts and clears the server, and sets up billing with an empty key on a fresh
 * UnityPlayerActivity before any post. post() builds the params, hands them with a new Result to
 * the util and waits until Result has heard one callback. Because of that wait, the asserts that
 * follow read a finished request.
 */
package com.garlavel.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.alibaba.fastjson.JSONObject;
import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.garlavel.libmediation.InAppBillingManager;
import com.garlavel.pay.handler.IFRequestHandler;
import com.garlavel.pay.handler.IFResponseCode;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The form POST to the game server that every pay request goes through. */
@RunWith(RobolectricTestRunner.class)
public class IFNetworkUtilTest {
    private static final String SIGN = "https://pay.studio.example/garlavel/paysign";
    private GameServer server;

    /** What reached the handler: the reply, or the failure code. */
    static class Result implements IFRequestHandler {
        JSONObject json;
        Integer code;

        public void onRequestSuccess(JSONObject jsonObject) {
            json = jsonObject;
        }

        public void onRequestFailure(int errorCode, String errorMessage) {
            code = errorCode;
        }

        /**
         * post() waits on this condition. On success only json is set and code stays null; on
         * failure it is the other way round.
         */
        boolean done() {
            return json != null || code != null;
        }
    }

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = GameServer.start();
        server.reset();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        InAppBillingManager.instance().unitySetupBilling(game, "");
    }

    private Result post(String url) throws InterruptedException {
        HashMap<String, String> params = new HashMap<>();
        params.put("deviceId", "d1");
        params.put("productId", "p1");
        // A non-ASCII value. The server side must receive it unchanged through the form encoding.
        params.put("productName", "金币 ×10");
        Result result = new Result();
        IFNetworkUtil.sendPostRequest(url, params, result);
        AppState.waitFor(result::done);
        return result;
    }

    @Test
    public void replyReachesHandlerAsJson() throws Exception {
        Result result = post(SIGN);

        GameServer.Order order = server.orders().get(0);
        assertEquals(order.id, result.json.getString("order"));
        assertEquals("d1", order.deviceId);
        assertEquals("p1", order.productId);
        assertFalse(order.isPaid());
        GameServer.Request sent = server.requests().get(0);
        assertEquals("POST", sent.method);
        assertEquals("pay.studio.example", sent.host);
        assertEquals("金币 ×10", sent.params.get("productName"));
    }

    @Test
    public void failuresReachHandlerWithTheirCode() throws Exception {
        // A 200 failure on one request still ends in onRequestFailure, with CODE_RESPONSE_UNKNOWN.
        // The 503 below gives CODE_RESPONSE_FAIL instead, so the util reports the two cases apart.
        server.failNext("/garlavel/paysign", 200, 1);
        assertEquals(IFResponseCode.CODE_RESPONSE_UNKNOWN, (int) post(SIGN).code);

        server.failNext("/garlavel/paysign", 503, 1);
        assertEquals(IFResponseCode.CODE_RESPONSE_FAIL, (int) post(SIGN).code);

        // No network: a host the stand-in does not serve is never reached.
        assertEquals(IFResponseCode.CODE_RESPONSE_FAIL, (int) post("https://pay.studio.test/garlavel/paysign").code);
        // Only the two failed posts reached the server, because the unserved host never arrives.
        // Neither of them made an order.
        assertEquals(2, server.requests().size());
        assertEquals(0, server.orders().size());
    }
}
