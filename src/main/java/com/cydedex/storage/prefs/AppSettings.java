/*
 * Keeps app-wide settings in one private SharedPreferences file. A lazily made singleton on the
 * app context holds the file, and the static get and put helpers go through it, so callers need no
 * instance. Each put uses apply, so the value reads back at once while the disk write happens in
 * the background.
 */
package com.cydedex.storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cydedex.CydedexApp;

/**
 * <p>App-wide settings (login info, debug switches, host mode, unread marks, popups, player
 * choices), in one SharedPreferences file; {@link PreferenceHelper2} is another name for them.</p>
 */
public class AppSettings {

    private static final String FILE_NAME = "app_settings";

    private static AppSettings instance;

    private final SharedPreferences preferences;

    /**
     * Protected so PreferenceHelper2 can extend it; getInstance always builds the AppSettings
     * class itself.
     */
    protected AppSettings(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads calling first still end up sharing one instance.
     */
    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings(CydedexApp.getContext());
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
