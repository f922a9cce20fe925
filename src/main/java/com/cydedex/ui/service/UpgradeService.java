/*
 * Downloads the package as a foreground service, one download at a time, and reports to
 * MainActivity's handler. onStartCommand starts a download only for the force-upgrade extra and
 * only when none is running. The listener turns byte counts into percent messages. On completion
 * it sends the result, clears the task and stops the service, and onDestroy cancels any download
 * still running.
 */
package com.cydedex.ui.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;

import androidx.core.content.FileProvider;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.DeviceCache;
import com.cydedex.config.DownloadTask;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.MainActivity;

import java.io.File;

/**
 * Downloads the app's new package from the upgrade server for the forced-upgrade dialog and tells
 * the dialog through MainActivity.upgradeHandler: 1 progress (arg1, percent), 2 failed, 3 done
 * (obj, the package's content Uri for the installer).
 */
public class UpgradeService extends Service {

    /** Upgrade-server path of the newest package of this app. */
    private static final String APP_PACKAGE_PATH = "/upgrade/app_package";
    /**
     * Authority handed to FileProvider; it has to match a provider declared for the app, or
     * getUriForFile throws.
     */
    private static final String FILE_PROVIDER = "com.evdavel.sho.provider";

    /**
     * Non-null while a download runs; further start commands are then ignored.
     */
    private DownloadTask task;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start command, including the ones that start no download.
        AppUtil.startForegroundNotification(this);
        if (task == null && intent != null && intent.getBooleanExtra("is_force_upgrade_app", false)) {
            startDownload();
        }
        return START_NOT_STICKY;
    }

    private void startDownload() {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_UPGRADE, APP_PACKAGE_PATH);
        req.addParam("app_id", getPackageName());
        req.addParam("app_version", AppUtil.getPackageInfoSafe().versionName);
        // The package goes into the external cache when one is available, and into the internal
        // cache otherwise.
        final File apk = new File(getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir(), "upgrade.apk");
        task = DeviceCache.startDownload(req, apk.getAbsolutePath(), new DeviceCache.DownloadListener() {
            private int lastPercent = -1;

            @Override
            public void onProgress(long totalBytes, long readBytes) {
                // A message is sent only when the whole percent changes: 1,010,000 of 2,000,000
                // bytes gives 50, and no further message goes out until 1,020,000. An unknown
                // total counts as 0.
                int percent = totalBytes > 0 ? (int) (readBytes * 100 / totalBytes) : 0;
                if (percent != lastPercent) {
                    lastPercent = percent;
                    send(Message.obtain(MainActivity.upgradeHandler, 1, percent, 0));
                }
            }

            @Override
            public void onComplete(int resultCode, File file) {
                if (ResultUtils.isSuccess(resultCode) && file != null) {
                    send(Message.obtain(MainActivity.upgradeHandler, 3, packageUri(file)));
                } else {
                    send(Message.obtain(MainActivity.upgradeHandler, 2));
                }
                // Cleared before stopSelf, so onDestroy finds no task to cancel.
                task = null;
                stopSelf();
            }
        });
    }

    private Uri packageUri(File file) {
        // Below API 24 a file Uri is handed over; from 24 on, a content Uri from the FileProvider
        // is used.
        if (Build.VERSION.SDK_INT < 24) {
            return Uri.fromFile(file);
        }
        return FileProvider.getUriForFile(this, FILE_PROVIDER, file);
    }

    private static void send(Message msg) {
        MainActivity.upgradeHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        super.onDestroy();
    }
}
