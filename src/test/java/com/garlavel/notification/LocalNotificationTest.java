/*
 * Exercises IFLocalNotificationManager on a Robolectric-built UnityPlayerActivity: scheduling and
 * firing alarms, showing and tapping the notification, removals, the battery-optimisation request,
 * and the authorization prompt with its limits. setUp resets AppState, builds the activity and
 * inits the manager singleton before any test call. Both prompt callbacks append to heard, and so
 * does the tag passed on when a notification opens the game. Tests therefore compare one ordered
 * list of answers.
 */
package com.garlavel.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.*;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.dalronix.food.restaurant.diary.cook.games.UnityPlayerActivity;
import com.garlavel.AppState;
import com.garlavel.base.R;
import com.garlavel.config.IFUserDefault;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.util.*;

/** Unity's local notifications on the game activity: prompt, alarms, the notification and its tap. */
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private ActivityController<UnityPlayerActivity> game;
    private UnityPlayerActivity activity;
    private IFLocalNotificationManager manager;
    private ShadowNotificationManager notices;
    private final List<Object> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        AppState.reset();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        activity = game.get();
        manager = IFLocalNotificationManager.getInstance();
        manager.init(activity, R.drawable.btn_normal, R.drawable.btn_normal);
        notices = shadowOf(activity.getSystemService(NotificationManager.class));
    }

    private void request() {
        manager.requestNotificationAuthorization(heard::add, heard::add);
    }

    /**
     * Sends the alarm's PendingIntent and then runs the main looper, so whatever the receiver
     * posted has run before the test inspects notifications.
     */
    private static void fire(PendingIntent alarm) throws Exception {
        alarm.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmTapAndRemoval() throws Exception {
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        request();
        manager.addNotification("daily", "Lunch", "Customers wait", "lunch", 3600, false);
        assertNotEquals("0", manager.getNotificationSetupTime());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // 3600 s becomes 3600_000 ms from now. The 5 s margin covers the time between scheduling
        // and this read.
        assertEquals(System.currentTimeMillis() + 3600_000, alarm.getTriggerAtMs(), 5000);

        fire(alarm.operation);
        // With no process list set, the fired alarm shows nothing. Once the app's own process is
        // listed as IMPORTANCE_CACHED, the same alarm posts the notification.
        assertTrue("not in the foreground", notices.getAllNotifications().isEmpty());
        RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
        fire(alarm.operation);
        Notification shown = notices.getAllNotifications().get(0);
        assertEquals("Lunch", shown.extras.getString(Notification.EXTRA_TITLE));

        // A newer notification beside it: a tap on the older one still opens the older one.
        manager.addNotification("later", "Dinner", "Customers wait", "dinner", 60, false);
        fire(alarms.peekNextScheduledAlarm().operation); // the sooner one
        // "later" has already fired and is now removed. The tap on the earlier "Lunch"
        // notification must still carry "lunch", not "dinner".
        manager.removePendingNotificationWithIdentifier("later");
        shown.contentIntent.send();
        // The tap only starts an activity. Delivering that started intent to the game as a new
        // intent is what makes the manager report the tag. heard becomes [true, "lunch"], where
        // true comes from the grant earlier in this test.
        game.newIntent(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of(true, "lunch"), heard);
        assertNotEquals("0", manager.getTimeToLaunchViaNotification("lunch"));

        manager.addNotification("b", "t", "b", "g", 60, false);
        manager.removePendingNotificationWithIdentifier("daily");
        // "later" and "daily" are removed, so only "b" is still scheduled.
        assertEquals(1, alarms.getScheduledAlarms().size());
        manager.removeAllPendingNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        String pkg = activity.getPackageName();
        // While the exemption is missing, the manager starts a settings screen for the package
        // URI. Once PowerManager reports the package as ignoring optimisations, a second call
        // starts nothing.
        manager.requestIgnoreBatteryOptimizations();
        assertEquals("package:" + pkg, shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(pkg, true);
        manager.requestIgnoreBatteryOptimizations();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void promptLimits() {
        notices.setNotificationsEnabled(false);
        request();
        // Confirming opens the app's notification settings without answering. The single true
        // comes only after notifications are enabled and the activity resumes, and a second
        // pause/resume round adds nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.garlavel_alert_confirm).performClick();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue("answered once back", heard.isEmpty());
        notices.setNotificationsEnabled(true);
        game.pause().resume().pause().resume();
        assertEquals(List.of(true), heard);

        // The same day: no prompt, false at once. Two days on after three prompts: the last one.
        notices.setNotificationsEnabled(false);
        request();
        IFUserDefault store = IFUserDefault.getInstance(activity);
        // The stored time is in seconds, so subtracting 2 × 86400 moves the last prompt two days
        // back and lifts the same-day block. With the count set to 3, a dialog still appears, and
        // cancelling it gives the third false.
        long twoDaysBefore = store.getLongForKey("KEY_SHOW_AUTHORIZATION_TIMESTAMP", 0) - 2 * 86400;
        store.setLongForKey("KEY_SHOW_AUTHORIZATION_TIMESTAMP", twoDaysBefore);
        store.setIntForKey("KEY_SHOW_AUTHORIZATION_SHOW_COUNT", 3);
        request();
        ShadowDialog.getLatestDialog().findViewById(R.id.garlavel_alert_cancel).performClick();
        // The time is moved back again, so only the count, now past three prompts, can refuse this
        // request and produce the fourth false.
        store.setLongForKey("KEY_SHOW_AUTHORIZATION_TIMESTAMP", twoDaysBefore);
        request();
        assertEquals(List.of(true, false, false, false), heard);
    }
}
