/*
 * Drives one full launch in the order a user meets it and prints each step with a "[start]"
 * prefix. It resets shared state, starts GameServer and builds the splash activity. It clicks
 * confirm on the latest dialog, answers any permission request as granted, then advances the main
 * looper one second at a time until the splash starts another activity. That intent builds
 * UnityPlayerActivity, which gets a receiver name before five more seconds run and the message
 * count is printed. Only a missing game intent fails the test.
 */
package com.garlavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.ads.IFSplashActivity;
import com.garlavel.ads.R;

import gameserver.GameServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The README's start: Android under Robolectric launches the app as its launcher does, a new user
 * agrees to the privacy dialog and grants the permissions, the splash ad plays, then the game
 * activity starts and the Unity stand-in names its receiver. The game's server is the stand-in in
 * stubs/gameserver. Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Reset comes first so singletons left by earlier tests in the shared class loader cannot
        // shape this launch.
        AppState.reset();
        GameServer.start();
        say("Android launches " + IFSplashActivity.class.getName());
        Activity splash = Robolectric.buildActivity(IFSplashActivity.class).setup().get();

        Dialog privacy = ShadowDialog.getLatestDialog();
        say("dialog: " + text(privacy, R.id.garlavel_alert_title) + " / " + text(privacy, R.id.garlavel_alert_message));
        say("the user taps " + text(privacy, R.id.garlavel_alert_confirm));
        privacy.findViewById(R.id.garlavel_alert_confirm).performClick();

        // The first activity started after the click is the permission request; null means nothing
        // was asked, and the permission step is skipped.
        Intent request = shadowOf(splash).getNextStartedActivity();
        if (request != null) {
            String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
            say("permission request: " + Arrays.toString(asked) + "; the user allows");
            // Granting in the application makes later permission checks pass, but Robolectric
            // never answers a request itself, so the callback is invoked by hand just below.
            shadowOf(splash.getApplication()).grantPermissions(asked);
            int[] granted = new int[asked.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
        }
        // Runs the tasks already posted, so the splash ad can add its view before the container's
        // child count is read.
        shadowOf(Looper.getMainLooper()).idle();
        int views = ((IFSplashActivity) splash).getmSplasContainer().getChildCount();
        say(views > 0 ? "splash ad on screen" : "no splash ad");

        Intent game = null;
        // Ten one-second steps give the splash at most ten seconds of looper time to close its ad;
        // each read drains the started-activity queue, so the first non-null intent is the game's.
        for (int second = 0; second < 10 && game == null; second++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            game = shadowOf(splash).getNextStartedActivity();
        }
        if (game == null) {
            throw new AssertionError("the game activity was not started");
        }
        say("splash ad closed; starting " + game.getAction() + ", splash finishing: " + splash.isFinishing());

        // Building from the splash's intent hands the game activity the action and extras the
        // splash sent.
        Activity unity = Robolectric.buildActivity(UnityPlayerActivity.class, game).setup().get();
        say(unity.getClass().getName() + " resumed; Unity names its receiver GameManager");
        ((UnityPlayerActivity) unity).SetU3DGameObjectName("GameManager");
        // Five looper seconds let messages posted after the receiver name is set reach UnityPlayer
        // before they are counted.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        say("Unity received " + com.unity3d.player.UnityPlayer.getReceivedMessages().size() + " message(s)");
    }

    private static String text(Dialog dialog, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) dialog.findViewById(id)).getText());
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
