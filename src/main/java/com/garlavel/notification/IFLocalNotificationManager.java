/*
 * Schedules local notifications through AlarmManager and handles the permission and
 * battery-optimization prompts around them. addNotification sends an explicit alarm broadcast to
 * IFAlarmReceiver with the notification's extras, and keeps the alarm action string in memory so
 * it can be cancelled later. The singleton is a lifecycle listener registered in init. In onResume
 * it reports the notification permission result after the settings screen. In onNewIntent it
 * records when the app was opened from a notification group and tells the triggered listener.
 * Timestamps stored through IFUserDefault are local-time seconds, and init must run before any
 * method that uses the stored context.
 */
package com.garlavel.notification;

import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.garlavel.alert.IFAlertDialog;
import com.garlavel.alert.IFAlertDialogListener;
import com.garlavel.base.R;
import com.garlavel.config.IFUserDefault;
import com.garlavel.lifecycle.ActivityLifecycleAdapter;
import com.garlavel.lifecycle.ActivityLifecycleManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

public class IFLocalNotificationManager extends ActivityLifecycleAdapter {
    protected static IFLocalNotificationManager instance;
    protected Context context = null;
    /**
     * Resource ids passed in init and copied into every alarm intent. They stay 0 until init runs.
     */
    protected int notificationSmallIconId = 0;
    protected int notificationLargeIconId = 0;
    /**
     * Set only when the user confirms the prompt. onResume reports to it once and then clears it.
     */
    protected NotificationAuthorizationListener authorizationListener = null;
    /**
     * Kept from requestNotificationAuthorization and called from onNewIntent with the tapped
     * notification's group.
     */
    protected NotificationTriggeredListener notificationTriggeredListener = null;
    private static String KEY_SETUP_TIMESTAMP = "KEY_SETUP_TIMESTAMP";
    private static String KEY_NOTIFICATION_LAUNCH_TIMESTAMP = "KEY_NOTIFICATION_LAUNCH_TIMESTAMP";
    private static String KEY_NOTIFICATION_GROUP = "KEY_NOTIFICATION_GROUP";
    private static String KEY_SHOW_AUTHORIZATION_TIMESTAMP = "KEY_SHOW_AUTHORIZATION_TIMESTAMP";
    private static String KEY_SHOW_AUTHORIZATION_SHOW_COUNT = "KEY_SHOW_AUTHORIZATION_SHOW_COUNT";
    /**
     * One day in seconds, to match the seconds returned by currentTimeStamp. The prompt is shown
     * at most AuthorizationAlertShowMaxCount times, at least this far apart.
     */
    private static long AuthorizationAlertShowInterval = 3600 * 24;
    private static long AuthorizationAlertShowMaxCount = 4;

    /**
     * Alarm actions added in this process, duplicates included. The list lives only in memory, so
     * alarms set before a restart are not in it.
     */
    private List<String> _alarmRecords = new ArrayList<>();

    private IFAlarmReceiver alarmReceiver = null;

    public static IFLocalNotificationManager getInstance() {
        if (instance == null) {
            instance = new IFLocalNotificationManager();
        }
        return instance;
    }

    public void init(Context context, int smallIconId, int largeIconId) {
        this.context = context;
        notificationSmallIconId = smallIconId;
        notificationLargeIconId = largeIconId;

        // This registration is what lets onResume and onNewIntent below receive Activity events. A
        // repeated init does not add a second entry.
        ActivityLifecycleManager.getInstance().addActivityLifecycleListener(this);
        // Registered once, on the application context, so no Activity is kept by it.
        if (alarmReceiver != null) return;
        alarmReceiver = new IFAlarmReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction("toIFAlarmReceiver");
        // The receiver is not exported, so only broadcasts from this app reach this instance.
        ContextCompat.registerReceiver(context.getApplicationContext(), alarmReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public interface NotificationAuthorizationListener {
        public void onAuthorizationComplete(boolean isAuthorized);
    }

    public interface NotificationTriggeredListener {
        public void onNotificationTriggered(String groupName);
    }

    /**
     * listener must be non-null, because it is called directly, either at once or after the prompt
     * is answered.
     */
    public void requestNotificationAuthorization(NotificationTriggeredListener notificationListener, NotificationAuthorizationListener listener) {
        this.notificationTriggeredListener = notificationListener;

        if (isNotificationEnabled()) {
            listener.onAuthorizationComplete(true);
        } else {
            long currentTimeStamp = currentTimeStamp();
            // Both values default to 0, so the first call always passes the time check and may
            // prompt.
            long previousTimeStamp = IFUserDefault.getInstance(this.context).getLongForKey(KEY_SHOW_AUTHORIZATION_TIMESTAMP, 0);
            int showCount = IFUserDefault.getInstance(this.context).getIntForKey(KEY_SHOW_AUTHORIZATION_SHOW_COUNT, 0);

            // For example, with showCount 3 and more than a day passed, the prompt shows and the
            // count becomes 4. From then on, every call reports false at once without prompting.
            if (currentTimeStamp - previousTimeStamp > AuthorizationAlertShowInterval && showCount < AuthorizationAlertShowMaxCount) {
                String title = this.getAppName();
                String tips = this.context.getString(R.string.notification_permission_tips);
                String confirm = this.context.getString(R.string.setting);
                String cancel = this.context.getString(R.string.cancle);
                IFAlertDialog.showAlert(this.context, title, tips, confirm, cancel, new IFAlertDialogListener() {
                    @Override
                    public void onConfirm() {
                        // The answer is deferred: onResume reports it when the user comes back
                        // from settings.
                        authorizationListener = listener;
                        openNotificationSettingsForApp();
                    }

                    @Override
                    public void onCancel() {
                        listener.onAuthorizationComplete(false);
                    }
                });
                // Saved right after showAlert is called, whatever the user then chooses, so each
                // shown prompt counts toward the limit.
                IFUserDefault.getInstance(this.context).setLongForKey(KEY_SHOW_AUTHORIZATION_TIMESTAMP, currentTimeStamp);
                IFUserDefault.getInstance(this.context).setIntForKey(KEY_SHOW_AUTHORIZATION_SHOW_COUNT, showCount + 1);
            } else {
                listener.onAuthorizationComplete(false);
            }
        }
    }

    private String getAppName() {
        String ret = "";
        try {
            // Adding the label to "" turns the CharSequence into a String. On failure, an empty
            // title is returned.
            ret += this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(), PackageManager.GET_META_DATA).loadLabel(this.context.getPackageManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    public void addNotification(String identifier, String title, String body, String groupName, long interval, boolean repeats) {
        long currentTimeStamp = currentTimeStamp();
        // Every call overwrites the setup time, so getNotificationSetupTime reports the latest
        // scheduling.
        IFUserDefault.getInstance(context).setStringForKey(KEY_SETUP_TIMESTAMP, String.valueOf(currentTimeStamp));
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        // The identifier is part of the action, so each identifier gets its own PendingIntent even
        // though all of them use request code 0. Extras play no part in that match.
        Intent intent = new Intent("toAlarmReceiver" + identifier);
        _alarmRecords.add("toAlarmReceiver" + identifier);
        // The component is explicit, so the broadcast reaches IFAlarmReceiver by class name
        // whatever the action string is.
        intent.setComponent(new ComponentName(this.context.getPackageName(), "com.garlavel.notification.IFAlarmReceiver"));

        intent.putExtra("smallIconId", notificationSmallIconId);
        intent.putExtra("largeIconId", notificationLargeIconId);
        intent.putExtra("identifier", identifier);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("groupName", groupName);
        intent.putExtra("interval", interval);
        intent.putExtra("repeats", repeats);

        // CANCEL_CURRENT drops any earlier PendingIntent for the same identifier, and AlarmManager
        // replaces an alarm with a matching PendingIntent. So adding an identifier again leaves
        // only the newest schedule.
        PendingIntent pending = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // interval is in seconds, so 3600 fires about an hour from now. The alarm fires once and
        // may fire in idle mode. repeats is only passed along as an extra.
        manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval * 1000, pending);
    }

    public void removeAllPendingNotifications() {
        // Rebuilds an intent equal to each scheduled one, which AlarmManager.cancel matches by
        // action and component.
        for (String alarmRecord : _alarmRecords) {
            AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(alarmRecord);
            intent.setComponent(new ComponentName(this.context.getPackageName(), "com.garlavel.notification.IFAlarmReceiver"));
            PendingIntent pending = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            manager.cancel(pending);
        }
        // Only identifiers recorded in this process are cancelled.
        _alarmRecords.clear();
    }

    public void removePendingNotificationWithIdentifier(String identifier) {
        String alarmRecord = "toAlarmReceiver" + identifier;
        AlarmManager manager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(alarmRecord);
        intent.setComponent(new ComponentName(this.context.getPackageName(), "com.garlavel.notification.IFAlarmReceiver"));
        PendingIntent pending = PendingIntent.getBroadcast(this.context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.cancel(pending);
        // removeAll drops every copy of the action, because addNotification can record the same
        // one more than once.
        _alarmRecords.removeAll(Collections.singleton(alarmRecord));
    }

    public String getNotificationSetupTime() {
        // Returns "0" if nothing was ever scheduled, otherwise the local-time seconds as a string.
        return IFUserDefault.getInstance(this.context).getStringForKey(KEY_SETUP_TIMESTAMP, "0");
    }

    public String getTimeToLaunchViaNotification(String groupName) {
        // Stored per group, so groups do not overwrite each other. For example, group "daily" uses
        // the key KEY_NOTIFICATION_LAUNCH_TIMESTAMPdaily.
        String key = KEY_NOTIFICATION_LAUNCH_TIMESTAMP + groupName;
        return IFUserDefault.getInstance(this.context).getStringForKey(key, "0");
    }

    public void updateTimeToLaunchViaNotification(String groupName) {
        String key = KEY_NOTIFICATION_LAUNCH_TIMESTAMP + groupName;
        long currentTimeStamp = currentTimeStamp();
        IFUserDefault.getInstance(this.context).setStringForKey(key, String.valueOf(currentTimeStamp));
    }

    private long currentTimeStamp() {
        TimeZone timeZone = TimeZone.getDefault();
        // The raw offset ignores daylight saving. At UTC+8 the offset is 28800000 ms, so 28800 is
        // added to the epoch seconds. Stored values are therefore local wall-clock seconds, but
        // the gap between two of them is unchanged while the offset stays the same.
        long offset = timeZone.getRawOffset();
        return (System.currentTimeMillis() + offset) / 1000;
    }

    public boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager)this.context.getSystemService(Context.POWER_SERVICE);
        // Below Android 6, or with no PowerManager, this reports false.
        if (pm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return pm.isIgnoringBatteryOptimizations(this.context.getPackageName());
        } else {
            return false;
        }
    }

    public void requestIgnoreBatteryOptimizations() {
        if (isIgnoringBatteryOptimizations()) return;

        try {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + this.context.getPackageName()));
            // NEW_TASK lets the stored context, which need not be an Activity, start the screen.
            // If no activity handles the request, the exception is printed and nothing else
            // happens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.context.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNotificationEnabled() {
        // Before KitKat, notifications are treated as always enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return NotificationManagerCompat.from(context).areNotificationsEnabled();
        } else {
            AppOpsManager appOps = (AppOpsManager)context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field OP_POST_NOTIFICATIONField = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
                int value = (Integer)OP_POST_NOTIFICATIONField.get(Integer.class);
                return (int)checkOpNoThrowMethod.invoke(appOps, Integer.valueOf(value), Integer.valueOf(uid), pkg) == AppOpsManager.MODE_ALLOWED;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    private void openNotificationSettingsForApp() {
        Intent intent = new Intent();
        // Android 8 and later read the package from EXTRA_APP_PACKAGE. Versions 5 to 7.1 read the
        // app_package and app_uid extras. Older versions get the app details screen instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", context.getPackageName());
            intent.putExtra("app_uid", context.getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
        }

        // Needed because context may be the application context, which can only start activities
        // in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // One-shot: it is set by confirming the prompt, so returning from settings reports the
        // current state once. Any later resume sees null.
        if (this.authorizationListener != null) {
            boolean enable = isNotificationEnabled();
            this.authorizationListener.onAuthorizationComplete(enable);
            this.authorizationListener = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // IFAlarmReceiver puts groupName on the launch intent. Intents without it, such as a plain
        // relaunch, are ignored.
        String groupName = intent.getStringExtra("groupName");
        if (groupName != null) {
            // The launch time is recorded before the listener is told, so the listener can already
            // read it through getTimeToLaunchViaNotification.
            updateTimeToLaunchViaNotification(groupName);
            if (this.notificationTriggeredListener != null) {
                this.notificationTriggeredListener.onNotificationTriggered(groupName);
            }
        }
    }
}
