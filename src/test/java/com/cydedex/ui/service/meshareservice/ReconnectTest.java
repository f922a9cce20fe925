package com.cydedex.ui.service.meshareservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.cydedex.AppRunner;
import com.cydedex.ui.login.Splash;
import com.libcore.ClientCore;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    /** Moves the main clock on by this much, letting HTTP replies arrive on the way. */
    private static void runFor(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < 4; i++) {
                Thread.sleep(25);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    @Test
    public void anUnreachableAccessServerIsRetriedWithAGrowingBackOffAndOnNetworkReturn() throws Exception {
        AppRunner.cloud();
        AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        AppRunner.loginAndOpenHome("backoff@example.com", "secret12");
        ClientCore.setAccessServerDown(true);
        Intent started = AppRunner.startedService(CydedexService.class);
        Robolectric.buildService(CydedexService.class, started).create().startCommand(0, 1);
        runFor(100);
        int first = ClientCore.connectAttempts();
        assertFalse(ClientCore.isServerConnected());

        // First failure: the next try (a fresh sign-in, then the connect) comes after 1 s.
        runFor(800);
        assertEquals(first, ClientCore.connectAttempts());
        runFor(700);
        assertEquals(first + 1, ClientCore.connectAttempts());

        // Second failure: the wait grows to 4 s, and a try within 6 s of the last is refused anyway.
        ClientCore.setAccessServerDown(false);
        runFor(5000);
        assertEquals(first + 1, ClientCore.connectAttempts());
        assertFalse(ClientCore.isServerConnected());

        // The phone's network comes back: the channel connects at once with the stored login.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runFor(300);
        assertEquals(first + 2, ClientCore.connectAttempts());
        assertTrue(ClientCore.isServerConnected());
    }
}
