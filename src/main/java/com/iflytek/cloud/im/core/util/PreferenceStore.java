/*
 * Wraps one private SharedPreferences file as a process-wide singleton for string and int values.
 * init must run first: getInstance returns null until then, and later init calls are ignored.
 */
package com.iflytek.cloud.im.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 进程内唯一的SharedPreferences存储，使用前需先调用init
 */
public class PreferenceStore {
    private static final String PREF_NAME = "com.iflytek.cloud.im";
    private static PreferenceStore instance;
    private SharedPreferences preferences;

    private PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized void init(Context context) {
        if (instance == null) {
            // Keeps the application context, so the static instance does not hold on to a passed
            // Activity.
            instance = new PreferenceStore(context.getApplicationContext());
        }
    }

    public static PreferenceStore getInstance() {
        return instance;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // commit writes synchronously and blocks the calling thread until the value is stored.
        preferences.edit().putString(key, value).commit();
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }
}
