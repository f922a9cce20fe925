package com.cydedex.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydedex.CydedexApp;

/**
 * <p>User and UI state (unread marks, popups, promotions, scene mode, player choices), kept in
 * their own SharedPreferences file apart from {@link AppSettings}'s.</p>
 */
public class PreferenceHelper2 {

    private static final String FILE_NAME = "app_preferences";

    private static PreferenceHelper2 instance;

    private final SharedPreferences preferences;

    private PreferenceHelper2(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceHelper2 getInstance() {
        if (instance == null) {
            instance = new PreferenceHelper2(CydedexApp.getContext());
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    private static SharedPreferences prefs() {
        return getInstance().preferences;
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static long getLong(String key, long defValue) {
        return prefs().getLong(key, defValue);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
