/*
 * Installs one shared instance as the process-wide uncaught-exception handler. On a crash it
 * records the package version and android.os.Build fields in mInfos. It then starts a worker
 * thread that reports a shortened stack trace through StatReporter and writes the full trace with
 * those fields to a log file. Meanwhile the crashing thread fires the restart intent, sleeps 1.5
 * seconds and exits the app. The previously installed handler runs only when handleException
 * declines, which happens only for a null throwable.
 */
package com.cydedex;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.cydedex.api.StatReporter;
import com.cydedex.library.base.AppLifecycleHelper;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.Logger;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CrashHandler extends Exception implements Thread.UncaughtExceptionHandler {
    public static final byte TYPE_NETWORK = 0x01;
    public static final byte TYPE_SOCKET = 0x02;
    public static final byte TYPE_HTTP_CODE = 0x03;
    public static final byte TYPE_HTTP_ERROR = 0x04;
    public static final byte TYPE_XML = 0x05;
    public static final byte TYPE_IO = 0x06;
    public static final byte TYPE_RUN = 0x07;
    public static final byte TYPE_JSON = 0x08;
    private static CrashHandler mExceptionHandler;

    private static final boolean PRINT = true;    // 是否打开错误日志打印功能
    private static final long serialVersionUID = 1L;
    /**
     * Holds whatever handler was the default when the singleton was built, captured before
     * initUncaughtExceptionHandler replaces it.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext = null;

    /**
     * It lives on the singleton, so a second crash overwrites values under the same keys; HashMap
     * order means the log lines come out in no fixed order.
     */
    private Map<String, String> mInfos = new HashMap<String, String>();

    /**
     * The Context from the first call is kept for the life of the process, and contexts passed
     * later are ignored.
     */
    public static CrashHandler getAppExceptionHandler(Context context) {
        if (mExceptionHandler == null)
            mExceptionHandler = new CrashHandler(context);
        return mExceptionHandler;
    }

    private CrashHandler(Context context) {
        mContext = context;
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    /*
     * @return true: 如果处理了该异常信息; 否则返回false
     */
    private boolean handleException(final Throwable ex) {
        if (!PRINT || ex == null)
            return false;

        // Runs on the crashing thread before the worker starts, so mInfos is complete when
        // saveExceptionLog reads it.
        collectDeviceInfo(mContext);


        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives the worker its own Looper, so calls that need one on the current thread
                // don't throw; loop() is never called.
                Looper.prepare();
                // The report goes out before the file is written, and a failure inside
                // sendCrashLog2PM is caught there, so the file is still saved.
                sendCrashLog2PM(ex);

                saveExceptionLog(ex);

            }

        }).start();

        // Fired at once on the crashing thread without waiting for the worker; the sleep in
        // uncaughtException is what gives the worker time to finish.
        restartApp();
        return true;
    }

    public static void initUncaughtExceptionHandler(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(getAppExceptionHandler(context));
    }

    public static void restartApp() {
        Intent intent = new Intent(AppConfig.restartAction);
        // NEW_TASK is needed to start an activity from the application context. FLAG_IMMUTABLE
        // supplies the mutability flag that newer Android versions require on every PendingIntent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent restartIntent = PendingIntent.getActivity(CydedexApp.getContext(), 11, intent,
                PendingIntent.FLAG_IMMUTABLE);
        try {
            restartIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        } finally {
        }
    }


    /*
     * 保存错误信息到文件中
     *
     * @return 返回文件名称
     */
    private String saveExceptionLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : mInfos.entrySet()) {
             String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);

        // printStackTrace already includes the full cause chain.
        ex.printStackTrace(pw);

        pw.close();
        sb.append(writer.toString());
        Logger.debug("crash info = " + sb.toString());
        try {
            long timestamp = System.currentTimeMillis();
            String time = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
            // The name is "crash-", a yyyy-MM-dd-HH-mm-ss time, a dash, epoch milliseconds and
            // ".log"; the milliseconds keep two crashes in the same second apart.
            String fileName = "crash-" + time + "-" + timestamp + ".log";
            // Writes only when external storage is mounted, but returns the name either way; null
            // comes back only if something in the try throws.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path = CacheFileUtil.getDirPath("/duneai/crash/");
                try (FileOutputStream fos = new FileOutputStream(path + fileName)) {
                    fos.write(sb.toString().getBytes());
                    fos.flush();
                }
            }
            return fileName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 收集设备参数信息
     */
    private void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                mInfos.put("versionName", versionName);
                mInfos.put("versionCode", versionCode);
            }
        } catch (Exception e) {
        }

        // Reads every declared field of Build by reflection. Non-static fields (get(null) throws)
        // and null values (toString throws) are skipped by the empty catch.
        Field[] fields = Build.class.getDeclaredFields();

        for (Field field : fields) {
            try {
                field.setAccessible(true);
                mInfos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException returns true for any non-null throwable, so the default handler runs
        // only for a null one; with no default handler, even that case reaches the exit branch.
        if (!handleException(ex) && mDefaultHandler != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            } finally {
                // This sits in finally, so the app exits even if the sleep is interrupted.
                AppLifecycleHelper.exitApp(CydedexApp.getInstance());
            }

        }
    }

    private void sendCrashLog2PM(Throwable ex) {
        try {
            StringWriter writer = new StringWriter();
            PrintWriter pw = new PrintWriter(writer);

            // printStackTrace already includes the full cause chain.
            ex.printStackTrace(pw);

            pw.close();

            String exceptionStr = writer.toString();

            JSONArray getable = new JSONArray();

            JSONObject obj = new JSONObject();

            // Only traces of 2049 characters or more are cut, down to their first 2000: a
            // 3000-character trace becomes 2000, while one of 2040 is sent whole.
            if (exceptionStr.length() > 2048) {
                obj.put("exception", exceptionStr.substring(0, 2000));
            } else {
                obj.put("exception", exceptionStr);
            }
            getable.put(obj);
            StatReporter.report("APP_CRASHES", null, "crash", getable);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
