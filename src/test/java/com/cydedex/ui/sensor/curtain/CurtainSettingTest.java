/*
 * Drives a curtain screen and checks it against the device state that ClientCore reports. Open,
 * close and stop taps are checked straight after the click, and then again after settling. The
 * second test does the same on the separate sheer track. The first test also checks that an
 * offline curtain's row shows a toast instead of opening the screen, and that destroying the
 * screen frees its device handle.
 */
package com.cydedex.ui.sensor.curtain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.sensor.Home;
import com.libcore.ClientCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CurtainSettingTest {

    static int curtain(String id) throws Exception {
        // Reads curtain_status from the JSON text that ClientCore returns; optInt gives 0 when the
        // field is absent.
        return new JSONObject(ClientCore.DeviceState(id)).optInt("curtain_status");
    }

    @Test
    public void theCurtainOpensStopsAndClosesOverTheDevice() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Home.open("curtain@example.com", user -> {
            cloud.bindDevice(user, "CURT1", 28, "Bedroom curtain");
            cloud.bindDevice(user, "CURT2", 28, "Attic curtain");
            cloud.setDeviceField("CURT2", "device_online", 0);
        });
        // An offline curtain is not opened.
        Activity same = Home.tapRow(home, "Attic curtain");
        // The followed screen is still the home, so no curtain screen was opened for the offline
        // device.
        assertEquals(MainActivity.class, same.getClass());
        assertEquals("Device is offline", ShadowToast.getTextOfLatestToast());

        Activity screen = Home.tapRow(home, "Bedroom curtain");
        assertEquals(CurtainSettingActivity.class, screen.getClass());

        // The curtain takes a few seconds to travel: its state is read as soon as it moves.
        screen.findViewById(R.id.iv_curtain_open).performClick();
        // The status changes as soon as the tap is handled: 1 after open, 2 after close, and 0
        // after stop or once the travel has ended.
        assertEquals(1, curtain("CURT1"));
        AppRunner.settle(300);
        assertEquals("Succeeded", ShadowToast.getTextOfLatestToast());
        // The status is polled until the curtain has travelled.
        AppRunner.settle(4000);
        assertEquals(0, curtain("CURT1"));

        screen.findViewById(R.id.iv_curtain_close).performClick();
        assertEquals(2, curtain("CURT1"));
        AppRunner.settle(300);
        screen.findViewById(R.id.iv_curtain_stop).performClick();
        assertEquals(0, curtain("CURT1"));

        // Closed, the screen lets go of its device handle.
        int handle = ReflectionHelpers.getField(screen, "deviceHandle");
        screen.onBackPressed();
        ActivityController<?> controller = ReflectionHelpers.getField(Shadows.shadowOf(screen), "controller");
        // onBackPressed only finishes the screen. The controller then drives it through pause,
        // stop and destroy so that its teardown runs.
        controller.pause().stop().destroy();
        // The test expects a second destroy of the same handle to return -1.
        assertEquals(-1, ClientCore.DestroyHandle(handle));
    }
    @Test
    public void theSheerOpensStopsAndClosesOnItsOwnTrack() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Home.open("sheer@example.com", user -> cloud.bindDevice(user, "CURT3", 28, "Lounge curtain"));
        Activity screen = Home.tapRow(home, "Lounge curtain");

        screen.findViewById(R.id.iv_sheer_open).performClick();
        JSONObject state = new JSONObject(ClientCore.DeviceState("CURT3"));
        assertEquals(1, state.optInt("screen_status"));
        // Opening the sheer leaves curtain_status at 0, which shows the two tracks are kept apart.
        assertEquals(0, state.optInt("curtain_status"));
        AppRunner.settle(300);
        assertEquals("Succeeded", ShadowToast.getTextOfLatestToast());
        AppRunner.settle(4000);
        assertEquals(0, new JSONObject(ClientCore.DeviceState("CURT3")).optInt("screen_status"));

        screen.findViewById(R.id.iv_sheer_close).performClick();
        assertEquals(2, new JSONObject(ClientCore.DeviceState("CURT3")).optInt("screen_status"));
        AppRunner.settle(300);
        screen.findViewById(R.id.iv_sheer_stop).performClick();
        assertEquals(0, new JSONObject(ClientCore.DeviceState("CURT3")).optInt("screen_status"));
    }
}
