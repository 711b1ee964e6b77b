/*
 * Turns an alarm broadcast into a status-bar notification when the app is not in the foreground.
 * The title, body, icons and grouping data arrive as intent extras. The same extras are copied
 * onto a launch intent, so tapping the notification opens the app's launcher activity with them. A
 * static counter gives each notification its own id and PendingIntent request code.
 */
package com.garlavel.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import java.util.List;

public class IFAlarmReceiver extends BroadcastReceiver {

    /**
     * Counts the notifications posted in this process. The id and request code are index + 1000,
     * so the first is 1000 and the next 1001. The count restarts at 0 when the process restarts.
     */
    private static int index = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the app is in the foreground, the alarm is dropped and nothing is posted.
        if (isAppForeground(context)) return;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so this can
            // run on every broadcast. On Android 8 and later the channel must exist before the
            // builder's channel id is used.
            NotificationChannel channel = new NotificationChannel("NotificationEventJobService", "NotificationEventJobService", NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // Missing icon extras default to 0. These extras match the ones put in by
        // IFLocalNotificationManager.addNotification.
        int smallIconId = intent.getIntExtra("smallIconId", 0);
        int largeIconId = intent.getIntExtra("largeIconId", 0);
        String identifier = intent.getStringExtra("identifier");
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String groupName = intent.getStringExtra("groupName");
        long interval = intent.getLongExtra("interval", 0);
        boolean repeats = intent.getBooleanExtra("repeats", false);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), largeIconId);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "NotificationEventJobService")
                .setAutoCancel(true)
                .setSmallIcon(smallIconId)
                .setLargeIcon(largeIcon)
                .setContentTitle(title)
                .setContentText(body);

        Intent intentMainLanuch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // When the process is running, the launch intent is replaced by an explicit one for the
        // same launcher class. If that class cannot be loaded, the exception is ignored and the
        // package launch intent is kept.
        if (isAppAlive(context, context.getPackageName())) {
            try {
                String className = intentMainLanuch.getComponent().getClassName();
                Class cls = Class.forName(className);
                intentMainLanuch = new Intent(context, cls);
            } catch(Exception e){}
        }

        // CLEAR_TOP with SINGLE_TOP reuses a running launcher activity and hands it this intent
        // through onNewIntent. Once that call is forwarded through ActivityLifecycleManager,
        // IFLocalNotificationManager.onNewIntent reads groupName from it.
        intentMainLanuch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentMainLanuch.addCategory("android.intent.category.LAUNCHER");
        intentMainLanuch.setAction("android.intent.action.MAIN");
        intentMainLanuch.putExtra("identifier", identifier);
        intentMainLanuch.putExtra("title", title);
        intentMainLanuch.putExtra("body", body);
        intentMainLanuch.putExtra("groupName", groupName);
        intentMainLanuch.putExtra("interval", interval);
        intentMainLanuch.putExtra("repeats", repeats);


        // The notification id as request code gives each notification its own PendingIntent, so
        // a tap delivers that notification's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, index + 1000, intentMainLanuch, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(contentIntent);

        notificationManager.notify(index + 1000, notificationBuilder.build());
        // Incremented only after posting, so the notification id and the PendingIntent request
        // code above share one value.
        index += 1;
    }

    /**
     * Matches the process named after the package, which is the app's main process, at any
     * importance.
     */
    public static boolean isAppAlive(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
        for (int i = 0; i < processInfos.size(); i++) {
            if (processInfos.get(i).processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAppForeground(Context context) {
        if (context == null) return false;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : runningAppProcesses) {
            // Requires both the package's process and foreground importance, so a running but
            // backgrounded process gives false.
            if (process.processName.equals(context.getPackageName()) &&
                process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
