/*
 * Runs the app through login to its home screen, then lets an exception escape on a worker thread
 * so the installed CrashHandler deals with it. A security manager is in place only around the
 * crash. It counts the handler's exit call and refuses it, which keeps the test JVM running. The
 * test then checks the single crash log file in the cache, with the message and version code, and
 * the one APP_CRASHES report the cloud server receives. Last, it checks that the home screen is
 * finishing, the process was marked killed, and the restart intent leads back through Splash to
 * MainActivity.
 */
package com.cydedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;

import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.Splash;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void aCrashIsLoggedAndReportedThenTheAppRestartsOnItsHome() throws Exception {
        // The phone's shared storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        MainActivity home = AppRunner.loginAndOpenHome("crash@example.com", "secret12");
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

        // The handler ends the process with System.exit; here the exit is recorded instead.
        final int[] exits = {0};
        // Every permission check passes except exit, which is counted and refused with a
        // SecurityException. That exception is thrown from the exit call inside the handler, on
        // the worker thread.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int status) {
                exits[0]++;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("boom in the worker");
            });
            worker.start();
            // The worker thread runs the uncaught handler before it dies, and join waits for it
            // for at most 10 s. The settle call then runs the work queued on the main looper.
            worker.join(10000);
            AppRunner.settle(1500);
        } finally {
            // Removing the manager in finally brings back normal exits even if the block throws.
            System.setSecurityManager(null);
        }
        assertEquals(1, exits[0]);

        File[] logs = CydedexApp.getInstance().getCacheDir().listFiles((d, n) -> n.startsWith("crash-") && n.endsWith(".log"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log.contains("boom in the worker"));
        assertTrue(log.contains("versionCode=" + CydedexApp.getVersionCode()));
        // The report arrives over HTTP away from the main looper, so this polls for up to 50
        // rounds of at least 200 ms each and stops as soon as one report is there.
        for (int i = 0; i < 50 && AppRunner.cloud().statReports("APP_CRASHES").isEmpty(); i++) {
            AppRunner.settle(200);
        }
        assertEquals(1, AppRunner.cloud().statReports("APP_CRASHES").size());
        assertTrue(AppRunner.cloud().statReports("APP_CRASHES").get(0).contains("boom in the worker"));

        // Every screen closes and the process ends; the restart intent opens the launcher again.
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // The restart is read from the application's own record of started activities, not from
        // the home activity's record.
        Intent restart = shadowOf(CydedexApp.getInstance()).getNextStartedActivity();
        assertEquals(AppConfig.restartAction, restart.getAction());
        assertEquals(Splash.class.getName(),
                CydedexApp.getInstance().getPackageManager().resolveActivity(restart, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The login is still stored, so the launcher opened with the restart intent goes straight
        // on to MainActivity.
        Activity again = AppRunner.follow(AppRunner.start(Splash.class, restart));
        assertEquals(MainActivity.class, again.getClass());
    }
}
