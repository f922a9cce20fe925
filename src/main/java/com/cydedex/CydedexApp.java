package com.cydedex;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.cydedex.data.custom.CustomItem;
import com.cydedex.library.base.AppLifecycleHelper;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.Locale;

/**
 * <p>The application: holds the app context, tracks activities, and answers build and locale
 * questions for the rest of the code.</p>
 */
public class CydedexApp extends Application {

    private static CydedexApp instance;

    /**
     * True when the installed package is debuggable; set in onCreate.
     */
    public static boolean isDebugBuild;

    /**
     * When true, a stored login from the other host family (see key_is_mode_debug) is dropped
     * and the start page opens instead.
     */
    public static boolean hostCheckEnabled = false;

    /**
     * Which home tabs and Me entries a customised build shows.
     */
    public static CustomItem customConfig = new CustomItem();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        isDebugBuild = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        CrashHandler.initUncaughtExceptionHandler(this);
        AppLifecycleHelper.register(this);
        Fresco.initialize(this);
        com.cydedex.support.util.CacheFileUtil.init(this);
    }

    public static CydedexApp getInstance() {
        return instance;
    }

    public static Application getApplication() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static Activity getCurrentActivity() {
        return AppLifecycleHelper.getCurrentActivity();
    }

    public static boolean isDebugBuild() {
        return isDebugBuild;
    }

    /**
     * The device language code, e.g. "en" or "zh", as sent to the server.
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private static PackageInfo packageInfo() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    public static int getVersionCode() {
        return packageInfo().versionCode;
    }

    public static String getBuildNumber() {
        return String.valueOf(getVersionCode());
    }

    private static Bundle metaData() {
        try {
            ApplicationInfo info = instance.getPackageManager()
                    .getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * A build setting from the manifest's application meta-data, or null when absent.
     */
    public static String getConfigValue(String key) {
        Bundle data = metaData();
        if (data == null || data.get(key) == null) {
            return null;
        }
        return String.valueOf(data.get(key));
    }

    public static boolean getBooleanValue(String key, boolean defValue) {
        Bundle data = metaData();
        return data == null ? defValue : data.getBoolean(key, defValue);
    }

    /**
     * Asks every screen showing devices to reload the list (event 308).
     */
    public static void refreshDeviceList() {
        EventBus.post(new EventMessage(308));
    }

    private boolean isPlayServicesInstalled() {
        try {
            getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Firebase push needs Google Play services on the device.
     */
    public boolean isFcmAvailable() {
        return isPlayServicesInstalled();
    }

    /**
     * Google Maps needs Google Play services on the device.
     */
    public boolean isMapAvailable() {
        return isPlayServicesInstalled();
    }

    public boolean isLowEndDevice() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        return am != null && am.isLowRamDevice();
    }
}
