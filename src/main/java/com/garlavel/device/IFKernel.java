/*
 * Reads system properties through reflection, because android.os.SystemProperties is not public
 * API; every failure comes back as "".
 */
package com.garlavel.device;

import java.lang.reflect.Method;

/**
 * Reads Android system properties (getprop) through the hidden android.os.SystemProperties class.
 */
public class IFKernel {

    /**
     * The value of the system property key, or "" when it is not set or cannot be read.
     */
    public static String get(String key) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // The second argument is the default the hidden method returns for an unset key, so
            // callers cannot tell an unset key from an empty value.
            String value = (String) get.invoke(null, key, "");
            return value == null ? "" : value;
        } catch (Exception e) {
            return "";
        }
    }
}
