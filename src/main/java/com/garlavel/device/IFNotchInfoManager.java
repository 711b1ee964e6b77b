/*
 * Measures the display notch height once for an activity and keeps it in a process-wide singleton.
 * initSdk must run first, because getInstance returns null until then. On Android P and later the
 * height comes from the DisplayCutout after the decor view is laid out, so isNotchObtained stays
 * false until that posted task runs. On O and O_MR1 a vendor path is chosen from the
 * "UMENG_CHANNEL" manifest metadata and measured at once. Below O nothing is measured, so the
 * height stays 0 and isNotchObtained stays false.
 */
package com.garlavel.device;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.garlavel.IFUtil;

import java.lang.reflect.Method;

public class IFNotchInfoManager {

    public static String TAG = "IFDeviceInfoManager.class";
    /**
     * Only the activity from the first initSdk call is kept, and it is held by the static
     * instance.
     */
    protected Activity context = null;
    /**
     * The notch height in pixels, which stays 0 until a measurement path stores a value.
     */
    private int NotchHeight = 0;
    /**
     * Set only when a measurement path finishes; the early returns on Android P leave it false.
     */
    private boolean isNotchObtained = false;
    protected static IFNotchInfoManager instance;

    /**
     * Logs and returns null before initSdk, so callers must check the result.
     */
    public synchronized static IFNotchInfoManager getInstance() {
        if (null == instance) {
            Log.e(TAG, "getInstance: failed , you must call this method after initSdk");
            return null;
        } else {
            return instance;
        }
    }

    /**
     * Later calls do nothing, even when they pass a different activity.
     */
    public synchronized static void initSdk(Activity activity) {

        if (null == instance) {
            instance = new IFNotchInfoManager();
            instance.context = activity;
            // On Android P and later this only schedules the measurement, so the values are not
            // ready when initSdk returns.
            instance.obtainNotchInfo();

            Log.e(TAG, "initSdk--->");
        }
    }

    private IFNotchInfoManager() {
    }

    private void obtainNotchInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            getNotchParamsAndroidP();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotchParamsNormal();//26-27通过正常方式获取
        }
    }

    /**
     * VIVO_NOTCH is the flag passed to FtFeature.isFeatureSupport in hasNotchAtVivo.
     */
    public static final int VIVO_FILLET = 0x00000008;// 圆角
    public static final int VIVO_NOTCH = 0x00000020;// 刘海

    public void getNotchParamsAndroidP() {
        final View decorView = context.getWindow().getDecorView();
        // Posting delays the read until the view has been attached and laid out, because
        // getRootWindowInsets returns null before that.
        decorView.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = decorView.getRootWindowInsets();
                if (insets == null) {
                    Log.e(TAG,"rootWindowInsets为空了");
                    return;
                }
                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout == null) {
                    Log.e(TAG,"displayCutout为空了");
                    return;
                }

                // Only the exact SCREEN_ORIENTATION_LANDSCAPE value uses the left inset. For
                // example, SCREEN_ORIENTATION_SENSOR_LANDSCAPE falls through to the top inset.
                if (context.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    NotchHeight = displayCutout.getSafeInsetLeft();
                } else {
                    NotchHeight = displayCutout.getSafeInsetTop();
                }

                isNotchObtained = true;
            }
        });
    }

    private void getNotchParamsNormal() {
        int value = -1;
        String channel = IFUtil.getInstance().getMetaData(context, "UMENG_CHANNEL");
        // Channel names with no case keep value at -1 and take the default branch below.
        switch (channel) {
            case "huawei":
                value = 1;
                break;
            case "xiaomi":
                value = 0;
                break;
            case "vivo":
                value = 2;
                break;
            case "oppo":
                value = 3;
                break;
        }
        // Vivo, OPPO and unmatched channels all get the fixed getNotchHeightDefault() value, and
        // hasNotchAtVivo and hasNotchAtOPPO are not consulted.
        switch (value) {
            case 0:
                NotchHeight = getNotchHeightXiaomi();
                break;
            case 1:
                NotchHeight = getNotchHeightHuawei();
                break;
            case 2:
            case 3:
            default:
                NotchHeight = getNotchHeightDefault();
                break;
        }

        isNotchObtained = true;
    }

    //************************************判断是否有刘海,并获取刘海区域**************************

    // 2.判断华为是否有刘海
    public boolean hasNotchAtHuawei() {
        try {
            ClassLoader classLoader = context.getClassLoader();
            // The Huawei class is loaded by reflection. Any failure, including its absence on
            // other devices, returns false.
            Class HwNotchSizeUtil = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            return (boolean) get.invoke(HwNotchSizeUtil);
        } catch (ClassNotFoundException e) {
            Log.e("Notch", "hasNotchAtHuawei ClassNotFoundException");
            return false;
        } catch (NoSuchMethodException e) {
            Log.e("Notch", "hasNotchAtHuawei NoSuchMethodException");
            return false;
        } catch (Exception e) {
            Log.e("Notch", "hasNotchAtHuawei Exception");
            return false;
        } catch (Throwable e) {
        }
        return false;
    }

    // 2.2 获取华为刘海高度
    public int getNotchHeightHuawei() {
        int[] ret = new int[]{0, 0};
        // Returns 0 when no Huawei notch is reported.
        if (!hasNotchAtHuawei()) {
            return ret[1];
        }
        try {

            ClassLoader cl = context.getClassLoader();
            Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            ret = (int[]) get.invoke(HwNotchSizeUtil);

        } catch (Exception e) {
            Log.e("Notch", "getNotchHeightHuawei Exception");
        } catch (Throwable e) {

        } finally {
            // A return inside finally overrides everything above it. So whenever a notch is
            // reported the result is getNotchHeightDefault(), whatever the reflective call put in
            // ret.
            return getNotchHeightDefault();
        }
    }


    // 3、 判断VIVO是否有刘海
    public boolean hasNotchAtVivo() {
        boolean ret = false;
        try {
            Class FtFeature = context.getClassLoader().loadClass("android.util.FtFeature");
            Method get = FtFeature.getMethod("isFeatureSupport", int.class);
            // Any reflection failure leaves ret false.
            ret = (boolean) get.invoke(FtFeature, VIVO_NOTCH);
        } catch (Exception e) {

        }
        return ret;
    }

    // 4、判断OPPO是否有刘海
    public boolean hasNotchAtOPPO() {
        return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    // 5、判断小米是否有刘海
    public boolean hasNotchAtXiaoMi() {
        // The system property read through IFKernel.get must equal exactly "1". Null or any other
        // text means no notch.
        return "1".equals(IFKernel.get("ro.miui.notch"));
    }

    // 5.2 获取小米刘海高度
    public int getNotchHeightXiaomi() {
        if (!hasNotchAtXiaoMi()) {
            return 0;
        }
        int height = getNotchHeightDefault();
        // getIdentifier returns 0 when the framework has no such dimen, and then the 80-pixel
        // default stays.
        int resourceId = context.getResources().getIdentifier("notch_height", "dimen", "android");
        if (resourceId > 0) {
            height = context.getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    /**
     * The stored int is widened to float, and it is 0 before measurement or when no path ran.
     */
    public float getNotchHeight() {
        return NotchHeight;
    }

    public boolean isNotchObtained() {
        return isNotchObtained;
    }

    /**
     * A fixed fallback of 80 pixels, used on several vendor paths.
     */
    public int getNotchHeightDefault() {
        return 80;
    }

}
