/*
 * Static debug logger. Each public method checks enabled and passes a priority code to log. log
 * prefixes the message with the caller's file, method and line taken from the current stack, then
 * writes it to android.util.Log under the given tag. enabled and tag are shared static state,
 * changed by setConfig and logDebugState.
 */
package com.cydedex.support.util;

import android.text.TextUtils;
import android.util.Log;

import com.cydedex.storage.prefs.AppSettings;

/**
 * Debug logger helper class.
 * used for debug mode and developer mode printing debug info.
 */
public final class Logger {
    public static boolean enabled = true;
    public static String tag = "applog";

    private Logger() { }

    public static void error(String msg) {
        if (enabled) {
            log(5, tag, msg);
        }
    }

    public static void errorTagged(String tag, String msg) {
        if (enabled) {
            log(5, tag, msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            log(4, tag, msg);
        }
    }

    public static void warnTagged(String tag, String msg) {
        if (enabled) {
            log(4, tag, msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            log(3, tag, msg);
        }
    }

    public static void debugTagged(String tag, String msg) {
        if (enabled) {
            log(3, tag, msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            log(2, tag, msg);
        }
    }

    public static void infoTagged(String tag, String msg) {
        if (enabled) {
            log(2, tag, msg);
        }
    }

    /**
     * Passing null as the message logs only the caller's location.
     */
    public static void logLocation() {
        if (enabled) {
            log(2, tag, null);
        }
    }

    public static void logTagOnly() {
        if (enabled) {
            log(3, tag, null);
        }
    }

    public static void setConfig(boolean debug, String logTag) {
        Logger.enabled = debug;
        Logger.tag = logTag;
    }

    /**
     * The stored flag can only switch logging on; this method never turns enabled off.
     */
    public static void logDebugState() {
        android.util.Log.d(tag, "KEY_IS_FORCE_OPEN_LOGGER = " + AppSettings.getBoolean("key_is_force_open_log", false));
        if (AppSettings.getBoolean("key_is_force_open_log", false)) {
            enabled = true;
        }
        android.util.Log.d(tag, "DEBUG = " + enabled + " -- TAG = " + tag);
    }
    
    /**
     * Element 4 is taken to be the code that called the public method, which holds only while
     * exactly one wrapper sits between that caller and log. Example output: "MainActivity --
     * onCreate() -- line = 42 -- ready".
     */
    private static String buildMessage(StackTraceElement[] elements, String msg) {
        StringBuilder message = new StringBuilder();
        String fileName = elements[4].getFileName();
        if (!TextUtils.isEmpty(fileName)) {
            message.append(fileName.replace(".java", ""));
        }
        String methodName = elements[4].getMethodName();
        if (!TextUtils.isEmpty(methodName) && !"<unknown method>".equals(methodName)) {
            message.append(" -- ");
            message.append(methodName);
            message.append("()");
        }
        int line =  elements[4].getLineNumber();
        if (line > 0) {
            message.append(" -- line = " + line);
        }
        if (!TextUtils.isEmpty(msg)) {
            message.append(" -- ");
            message.append(msg);
        }
        return message.toString();
    }
    
    // priority: 1 verbose, 2 and 3 info, 4 warn, 5 error, 6 assert
    private static void log(int priority, String TAG, String msg) {
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        msg = buildMessage(elements, msg);
        
        // Codes 2 and 3 both write at info level, and unknown codes are dropped without output.
        switch (priority) {
        case 6:
        	android.util.Log.wtf(TAG, msg);
            break;
        case 2:
        	android.util.Log.i(TAG, msg);
            break;
        case 5:
        	android.util.Log.e(TAG, msg);
            break;
        case 3:
        	android.util.Log.i(TAG, msg);
            break;
        case 1:
        	android.util.Log.v(TAG, msg);
            break;
        case 4:
        	android.util.Log.w(TAG, msg);
            break;
        default:
            break;
        }
    }

}
