package com.garlavel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garlavel.config.IFConfigManager;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class IFBaseUtil {

    private final static String COMMENT_DEEPLINK_PREFIX = "market://details?id=";

    private final static String MARKET_PKG_NAME_MI = "com.xiaomi.market";
    private final static String MARKET_PKG_NAME_HUAWEI = "com.huawei.appmarket";
    private final static String MARKET_PKG_NAME_VIVO = "com.bbk.appstore";
    private final static String MARKET_PKG_NAME_OPPO_OLD = "com.oppo.market";
    private final static String MARKET_PKG_NAME_OPPO_NEW = "com.heytap.market";
    private final static String MARKET_PKG_NAME_TAPTAP = "com.taptap";
    private final static String MARKET_PKG_NAME_HONOR = "com.hihonor.appmarket";
    private final static String MARKET_PKG_NAME_HYKB = "com.xmcy.hykb";

    public final static String UMENG_CHANNEL = "UMENG_CHANNEL";

    private final static String KEY_HUAWEI_AppID = "Hauwei_App_ID";
    private final static String KEY_VIVO_GameCenterID = "vivo_gamecenter_id";
    private final static String KEY_TAPTAP_AppID = "taptap_app_id";
    private final static String KEY_HYKB_GameCenterID = "hykb_gamecenter_id";

    /**
     * Minimum version code a store package must report before goToOppo targets it; getVersionCode
     * returns 0 for a package that is not installed, so a missing package always falls below it.
     */
    private final static int SUPPORT_MK_VERSION = 84000;

    /**
     * Channels 'oppo', 'hykb' and 'haoyou' return early to their own helpers, and every unlisted
     * channel, including a missing one, ends in goToTapTap.
     */
    public static void goToAppMarket(Context context){
        try{
            Uri uri = Uri.parse(COMMENT_DEEPLINK_PREFIX + context.getApplicationContext().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // getMetaData returns null when the key is absent; a switch on a null String throws
            // NullPointerException, which the catch below turns into goToTapTap.
            String channel = IFUtil.getInstance().getMetaData(context, IFBaseUtil.UMENG_CHANNEL);
            PackageManager packageManager = context.getPackageManager();// 获取packagemanager
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);// 查询所有满足intent参数条件的应用

            String targetMarket;

            switch (channel){
                case "xiaomi":
                    targetMarket = MARKET_PKG_NAME_MI;
                    break;
                case "huawei":
                    targetMarket = MARKET_PKG_NAME_HUAWEI;
                    break;
                case "vivo":
                    targetMarket = MARKET_PKG_NAME_VIVO;
                    break;
                case "honor":
                    targetMarket = MARKET_PKG_NAME_HONOR;
                    break;
                case "oppo":
                    goToOppo(context);
                    return;
                case "hykb":
                case "haoyou":
                    goToHYKB(context);
                    return;
                default:
                    targetMarket = MARKET_PKG_NAME_TAPTAP;
                    break;
            }

            // Only the default branch sets MARKET_PKG_NAME_TAPTAP, so unlisted channels skip the
            // installed-store search entirely.
            if (targetMarket.equals(MARKET_PKG_NAME_TAPTAP)){
                goToTapTap(context);
                return;
            }

            if (infos.size() > 0) {// 判断是否有应用市场

                for (int i = 0; i < infos.size(); i++) {
                    ResolveInfo info = infos.get(i);
                    // Package names are compared after lower-casing; the first matching activity
                    // wins, and setting its explicit component skips the system chooser.
                    String pkgName = info.activityInfo.packageName;

                    // 判断是否为指定应用市场
                    if (pkgName.toLowerCase().equals(targetMarket)) {
                        Intent it = new Intent(Intent.ACTION_VIEW, uri);
                        it.setComponent(new ComponentName(pkgName, info.activityInfo.name));
                        context.startActivity(it);
                        return;
                    }
                }
            }
            //没有应用市场或者没找到 去应用商店打开
            goChannelWebStore(channel, context);
        } catch (Exception e){
            // Any failure above, including a null channel or an exception from startActivity,
            // falls back to the default store link.
            e.printStackTrace();
            goToTapTap(context);
        }
    }

    /**
     * 'honor' delegates to goToTapTap and leaves uri null, so it returns without a second launch,
     * and unlisted channels also leave uri null and open nothing. Exceptions from startActivity
     * are not caught here and reach the caller.
     */
    private static void goChannelWebStore(String channel, Context context){
        Uri uri = null;

        switch (channel){
            case "huawei":
                String haweiAppId = IFUtil.getInstance().getMetaData(context, KEY_HUAWEI_AppID);
                uri = Uri.parse("https://appgallery.huawei.com/#/app/C" + haweiAppId);
                break;
            case "honor":
                goToTapTap(context);
                break;
            case "vivo":
                String vivoGameId = IFUtil.getInstance().getMetaData(context, KEY_VIVO_GameCenterID);
                uri = Uri.parse("https://game.vivo.com.cn/#/detail/" + vivoGameId);
                // An empty id read from KEY_VIVO_GameCenterID replaces the detail link with the
                // site root.
                if (vivoGameId.length() < 1){
                    uri = Uri.parse("https://game.vivo.com.cn");
                }
                break;
            case "oppo":
                uri = Uri.parse("https://www.oppomobile.com/");
                break;
            case "xiaomi":
                uri = Uri.parse("https://app.mi.com/details?id=" + context.getPackageName());
                break;
            default:
                break;
        }

        if (uri == null){
            return;
        }

        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(it);
    }

    /**
     * Uses the web page when neither store package is installed. Otherwise it prefers
     * MARKET_PKG_NAME_OPPO_NEW, switches to the old package when only that one meets
     * SUPPORT_MK_VERSION, and clears the target when neither does: new at 83000 and old at 84100
     * targets the old package, while new absent (0) and old at 0 gives "".
     */
    private static void goToOppo(Context context){
        if (!IFUtil.getInstance().isPackageInstalled(context, MARKET_PKG_NAME_OPPO_NEW) && !IFUtil.getInstance().isPackageInstalled(context, MARKET_PKG_NAME_OPPO_OLD)){
            goChannelWebStore("oppo", context);
            return;
        }

        String targetMarket = MARKET_PKG_NAME_OPPO_NEW;
        if (IFUtil.getInstance().getVersionCode(context, MARKET_PKG_NAME_OPPO_NEW) < SUPPORT_MK_VERSION){
            if (IFUtil.getInstance().getVersionCode(context, MARKET_PKG_NAME_OPPO_OLD) >= SUPPORT_MK_VERSION){
                targetMarket = MARKET_PKG_NAME_OPPO_OLD;
            } else {
                targetMarket = "";
            }
        }

        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.setPackage(targetMarket);
            intent.setData(uri);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // No store could open it (targetMarket is "" when neither package is recent enough).
            goChannelWebStore("oppo", context);
        }
    }

    /**
     * The app-scheme link is tried first; if no activity handles it, startActivity throws
     * ActivityNotFoundException and the same app id is opened as a web page, whose own failure is
     * not caught here.
     */
    private static void goToTapTap(Context context){
        String taptapAppId = IFUtil.getInstance().getMetaData(context, KEY_TAPTAP_AppID);

        try {
            Uri uri = Uri.parse("taptap://taptap.com/app?app_id=" + taptapAppId);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } catch (Exception e) {
            Uri uri = Uri.parse("https://www.taptap.com/app/" + taptapAppId);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }

    /**
     * Picks between the store app's scheme link and a web page by checking whether
     * MARKET_PKG_NAME_HYKB is installed, not by catching a failed launch.
     */
    private static void goToHYKB(Context context){
        String hykbGameId = IFUtil.getInstance().getMetaData(context, KEY_HYKB_GameCenterID);

        if (IFUtil.getInstance().isPackageInstalled(context, MARKET_PKG_NAME_HYKB)){
            Uri uri = Uri.parse("hykb://openTopic?type=gamedetail&gameId=" + hykbGameId);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        } else {
            Uri uri = Uri.parse("https://www.3839.com/a/" + hykbGameId + ".htm");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(it);
        }
    }
    private static void goToChannel233(Context context) {

    }

    /**
     * Breaks serverTimeMillis down with Calendar in the device's default time zone: a Saturday at
     * 20:15 local time returns true, while a Thursday at 20:15 or a Friday at 21:00 returns false.
     */
    public static boolean isMinorPlayTime() {
        Date date = new Date(IFConfigManager.getInstance().serverTimeMillis);
        Calendar ca = Calendar.getInstance();
        ca.setTime(date);
        int week = ca.get(Calendar.DAY_OF_WEEK);
        int hour = ca.get(Calendar.HOUR_OF_DAY);
        // True only from 20:00 to 20:59 on those days.
        if (week == Calendar.SUNDAY || week == Calendar.FRIDAY || week == Calendar.SATURDAY) {
            if (hour == 20) {
                return true;
            }
        }
        return false;
    }
}
