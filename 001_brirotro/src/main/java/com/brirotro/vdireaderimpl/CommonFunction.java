package com.brirotro.vdireaderimpl;

import android.content.SharedPreferences;

/**
 * Holds the application's SharedPreferences, which the reader hands in when it is created.
 */
public class CommonFunction {
    private static SharedPreferences sharedPreferences;

    public static void setApplicationSharedPreference(SharedPreferences preferences) {
        sharedPreferences = preferences;
    }

    public static float getFloatPreferenceValue(String key, float defaultValue) {
        return sharedPreferences.getFloat(key, defaultValue);
    }

    public static void saveFloatPreferenceValue(String key, float value) {
        sharedPreferences.edit().putFloat(key, value).apply();
    }
}
