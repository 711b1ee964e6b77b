/*
 * Asks GarlaVelSDK for the server time through the local GameServer and checks what Unity
 * receives. A HandleTimeResult message carries a msg of exactly fourteen ASCII digits, close to
 * the test's own clock, whatever the default locale. timeResults filters Unity's message log to
 * that method. The second test makes the timer endpoint fail once and expects no time message at
 * all.
 */
package com.garlavel.libmediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.unity3d.player.UnityPlayer;

import gameserver.GameServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/** Unity asks for the server time and gets it as yyyyMMddHHmmss. */
@RunWith(RobolectricTestRunner.class)
public class ServerTimeTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        server = GameServer.start();
        server.reset();
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        game.SetU3DGameObjectName("GameManager");
        UnityPlayer.clearReceivedMessages();
    }

    private static List<UnityPlayer.Message> timeResults() {
        List<UnityPlayer.Message> messages = UnityPlayer.getReceivedMessages();
        messages.removeIf(m -> !m.method.equals("HandleTimeResult"));
        return messages;
    }

    @Test
    public void serverTimeReachesUnity() throws Exception {
        // The same number whatever digits the device's locale writes.
        Locale locale = Locale.getDefault();
        // The second locale's number format may use non-ASCII digits. Java's \d matches only 0 to
        // 9, so the regex check shows that the time is always written in ASCII.
        Locale[] devices = {locale, Locale.forLanguageTag("ar-EG")};
        try {
            for (int i = 0; i < devices.length; i++) {
                Locale.setDefault(devices[i]);
                GarlaVelSDK.instance().getServerTime();
                // Earlier results stay in the log, so the i-th pass waits for i+1 of them.
                final int n = i + 1;
                AppState.waitFor(() -> timeResults().size() == n);

                String time = JSON.parseObject(timeResults().get(i).message).getString("msg");
                assertTrue(time, time.matches("\\d{14}"));
                // Parsed in the default time zone, the value falls within a minute of now. This
                // shows the time is written in the device's zone.
                long sent = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).parse(time).getTime();
                assertTrue(time, Math.abs(System.currentTimeMillis() - sent) < 60_000);
            }
        } finally {
            // Restores the locale so later tests see the original default.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedReplySendsNothing() throws Exception {
        // One 500 on the timer path makes this single request fail.
        server.failNext("/timer/now", 500, 1);
        GarlaVelSDK.instance().getServerTime();
        // The error listener logs under this tag, then reports 0.
        AppState.waitFor(() -> !ShadowLog.getLogsForTag("IFConfigManager").isEmpty());

        // No HandleTimeResult is sent when the reply fails.
        assertEquals(0, timeResults().size());
    }
}
