/*
 * Wraps one static SharedPreferences, so any class can read and write typed values by key without
 * a Context. setApplicationSharedPreference must run before any getter or saver, because every
 * method dereferences the static field; BleDeviceTest does this in setUp. Each save uses apply,
 * which updates the in-memory map at once and writes to disk asynchronously, so a read right after
 * a save sees the new value. Reading a key with a different type than it was saved with makes
 * SharedPreferences throw ClassCastException.
 */
package com.brirotro.vdireaderimpl;

import android.content.SharedPreferences;

/**
 * Holds the application's SharedPreferences, which the reader hands in when it is created. The
 * estimators keep their per-serial state and the reader its charger offsets here.
 */
public class CommonFunction {
    /**
     * One instance shared by every caller; setting it again replaces it for all of them.
     */
    private static SharedPreferences sharedPreferences;

    public static void setApplicationSharedPreference(SharedPreferences preferences) {
        sharedPreferences = preferences;
    }

    public static int getIntPreferenceValue(String key, int defaultValue) {
        return sharedPreferences.getInt(key, defaultValue);
    }

    public static void saveIntPreferenceValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public static float getFloatPreferenceValue(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public static void saveFloatPreferenceValue(String key, float value) {
        sharedPreferences.edit().putFloat(key, value).apply();
    }

    public static boolean getBooleanPreferenceValue(String key, boolean defaultValue) {
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public static void saveBooleanPreferenceValue(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public static long getLongPreferenceValue(String key, long defaultValue) {
        return sharedPreferences.getLong(key, defaultValue);
    }

    public static void saveLongPreferenceValue(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public static String getStringPreferenceValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    public static void saveStringPreferenceValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
