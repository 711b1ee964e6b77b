/*
 * Small static helpers that read device state: the Wi-Fi MAC address the system reports, and
 * whether the current configuration is landscape. Neither keeps state, so both can be called at
 * any time with any context.
 */
package com.garlavel;

import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Device information used by the pay and ads modules.
 */
public class IFDeviceInfoUtil {

    /**
     * The Wi-Fi MAC address as Android reports it (API 23 and above report the fixed
     * 02:00:00:00:00:00). It is the device id of pay requests; "" when no Wi-Fi service or address
     * is available.
     */
    public static String getMacAddress(Context context) {
        try {
            // Uses the application context rather than the caller's. Any exception, such as a
            // missing service or permission, ends in the empty string below.
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null && wifiInfo.getMacAddress() != null) {
                    return wifiInfo.getMacAddress();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 当前是否横屏
     */
    public static boolean isLandscape(Context context) {
        // Reads the live resource configuration, so the answer follows a rotation without any
        // cached value.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
}
