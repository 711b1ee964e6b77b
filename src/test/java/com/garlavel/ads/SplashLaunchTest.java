/*
 * Drives IFSplashActivity through three launch paths: agreeing to privacy and granting
 * permissions, the same with the ads switch off in the stored config, and refusing privacy. Each
 * test builds the splash from an intent, clicks a button on the latest dialog and, where asked,
 * answers the permission request by hand. It then reads the next started activity to see whether
 * the game was launched with GAME_ACTION. setUp resets singletons so a config from one test cannot
 * reach another.
 */
package com.garlavel.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.garlavel.AppState;
import com.garlavel.config.IFConfigKey;
import com.garlavel.config.IFConfigManager;
import com.garlavel.config.IFUserDefault;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Android starts the splash, the privacy dialog is answered, and the game activity starts. */
@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {
    /**
     * Action of the intent the splash uses to start the game activity.
     */
    private static final String GAME_ACTION = "com.dalronix.food.restaurant.diary.cook.games.fun.game_activity";

    @Before
    public void setUp() throws Exception {
        AppState.reset();
    }

    private IFSplashActivity launch() {
        // ACTION_MAIN matches a start from the launcher.
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    private IFSplashActivity launch(Intent intent) {
        ActivityController<IFSplashActivity> controller = Robolectric.buildActivity(IFSplashActivity.class, intent).setup();
        return controller.get();
    }

    private void answerPrivacy(boolean agree) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("privacy dialog shown", dialog);
        // Clicking the view itself runs the same listener a user's tap runs.
        dialog.findViewById(agree ? R.id.garlavel_alert_confirm : R.id.garlavel_alert_cancel).performClick();
    }

    /** Answers the permission request as the user granting all of it. */
    private void grantPermissions(IFSplashActivity activity) {
        // The request shows up as the next started activity with this action; reading it also
        // drains it, so the following read sees the game's intent.
        assertEquals("the permission request", "android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(activity).getNextStartedActivity().getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Granting in the application makes later checks pass; the callback is then delivered by
        // hand because Robolectric does not answer the request.
        shadowOf(activity.getApplication()).grantPermissions(asked);
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    @Test
    public void agreeingShowsTheToutiaoSplashAdThenStartsTheGame() {
        IFSplashActivity activity = launch();
        answerPrivacy(true);
        grantPermissions(activity);
        shadowOf(Looper.getMainLooper()).idle();

        // One child means the splash ad's view was added.
        assertEquals("splash ad view in the container", 1, activity.getmSplasContainer().getChildCount());
        assertNull("game not started while the ad shows", shadowOf(activity).getNextStartedActivity());

        // Ten looper seconds are enough for the ad to close and the splash to start the game.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertNotNull("game started after the ad closed", game);
        assertEquals(GAME_ACTION, game.getAction());
        assertTrue(activity.isFinishing());

        // The agreement is remembered: the next start asks nothing.
        launch();
        // Robolectric keeps every dialog shown in this test, so a count of 1 means the second
        // launch showed no privacy dialog.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adsSwitchOffGoesStraightToTheGame() {
        // Opened by a notification tap, whose group the game records.
        IFSplashActivity activity = launch(new Intent(Intent.ACTION_MAIN).putExtra("groupName", "lunch"));
        answerPrivacy(true);
        // The stored config, read as the fallback, has the ads switch off.
        IFUserDefault.getInstance(activity).setStringForKey(IFConfigKey.APP_CONFIG, "{\"ads_switch\":false}");
        IFConfigManager.getInstance().fetchLocalAppConfig();
        grantPermissions(activity);

        Intent game = shadowOf(activity).getNextStartedActivity();
        assertNotNull(game);
        assertEquals(GAME_ACTION, game.getAction());
        // The groupName extra of the launch intent is passed on to the game activity.
        assertEquals("lunch", game.getStringExtra("groupName"));
        assertEquals(0, activity.getmSplasContainer().getChildCount());
    }

    @Test
    public void refusingPrivacyClosesTheSplash() {
        IFSplashActivity activity = launch();
        answerPrivacy(false);

        // Refusing finishes the splash without starting anything.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
