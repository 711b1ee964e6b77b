/*
 * Follows one config manager through four sources of its ads switch. The bundled asset is read by
 * init. A remote fetch succeeds and is written to IFUserDefault. A failed fetch falls back to that
 * stored copy. With nothing stored, the listeners get one error and the request is retried. Every
 * listener callback lands in heard, and the local GameServer's request log counts the fetches.
 */
package com.garlavel.config;

import static com.garlavel.AppState.waitFor;
import static org.junit.Assert.*;

import android.content.Context;

import com.garlavel.AppState;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.*;

import gameserver.GameServer;

/** Remote config: the config from the asset, the remote fetch, the stored fallback and three retries. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigFetchTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private GameServer server;

    /**
     * Counts only the config requests, whose paths begin with /app/appid/ and the package name, so
     * other traffic to the server is not counted.
     */
    private int configRequests() {
        return (int) server.requests().stream().filter(r -> r.path.startsWith("/app/appid/" + app.getPackageName())).count();
    }

    @Test
    public void assetRemoteStoredAndRetries() throws Exception {
        AppState.reset();
        server = GameServer.start();
        server.reset();
        IFConfigManager config = IFConfigManager.getInstance();
        config.addListener(new IFRemoteConfigListener() {
            public void onResponse() {
                heard.add("config");
            }

            public void onError(String msg) {
                heard.add("error");
            }
        });
        IFUserDefault store = IFUserDefault.getInstance(app);
        config.init(app);
        assertTrue("asset read", config.isAdSwitchOpen());

        server.setAppConfig("{\"ads_switch\":false}");
        config.fetchAppConfig();
        // Two entries: one from init reading the asset and one from this fetch.
        waitFor(() -> heard.size() == 2);
        assertFalse(config.isAdSwitchOpen());
        // A successful fetch keeps the raw JSON under APP_CONFIG, and that copy is what the
        // fallback below reads.
        assertEquals("{\"ads_switch\":false}", store.getStringForKey(IFConfigKey.APP_CONFIG, ""));

        // The server fails: the stored config is used.
        server.setAppConfig(null);
        // Storing true here, while the last fetch left false in memory, lets the next assertion
        // tell the stored copy apart from the current value.
        store.setStringForKey(IFConfigKey.APP_CONFIG, "{\"ads_switch\":true}");
        config.fetchAppConfig();
        waitFor(() -> heard.size() == 3);
        assertTrue(config.isAdSwitchOpen());

        // Nothing stored: one error to the listeners, then three more tries and no more.
        store.setStringForKey(IFConfigKey.APP_CONFIG, "");
        config.fetchAppConfig();
        // Six requests in all: one for each of the three fetchAppConfig calls and three retries
        // after the last one. The retries add nothing to heard.
        waitFor(() -> configRequests() == 6);
        Thread.sleep(300); // the last answer arrives: no fifth try
        waitFor(() -> true);
        Thread.sleep(300);
        // After the pauses the count is still six, so the retries stop at three.
        assertEquals(6, configRequests());
        assertEquals(List.of("config", "config", "config", "error"), heard);
    }
}
