/*
 * Typed key-value storage over one private SharedPreferences file. getInstance resolves the
 * application context and keeps reusing the instance while that context stays the same. Every
 * getter and setter goes to the same preferences object.
 */
package com.garlavel.config;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地键值存储，基于 SharedPreferences。
 * Each getter returns the given default when the key has not been stored.
 */
public class IFUserDefault {
    private static final String PREFERENCES_NAME = "IFUserDefault";

    protected static IFUserDefault instance = null;
    protected Context context = null;
    protected SharedPreferences preferences = null;

    public static synchronized IFUserDefault getInstance(Context context) {
        // Falls back to the given context itself when getApplicationContext returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application context (a new process or test run) opens its own preferences.
        if (instance == null || instance.context != appContext) {
            instance = new IFUserDefault(appContext);
        }
        return instance;
    }

    private IFUserDefault(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBooleanForKey(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBooleanForKey(String key, boolean value) {
        // apply returns without waiting for the disk write; reads in this process see the value at
        // once, but a process killed right afterwards may lose it.
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntForKey(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void setIntForKey(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLongForKey(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void setLongForKey(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    /**
     * As with the other getters, a value of another type stored under this key makes
     * SharedPreferences throw ClassCastException.
     */
    public String getStringForKey(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public void setStringForKey(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
