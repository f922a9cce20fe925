/*
 * Opens live view of a camera bound with type 36 and checks that the cloud counted one wake-up for
 * it. It also checks that the media bar shows the battery percent and Wi-Fi level set on the
 * device through ClientCore, and that power_mode 1 replaces the battery level with the charging
 * icon.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LowPowerLiveTest {

    @Test
    public void aLowPowerCameraIsWokenAndShowsItsBatteryAndSignal() {
        MainActivity home = MediaRun.homeWithCamera("lowpower@example.com", "LPCAM001", 36, "Garden");
        // These fields are set before the screen opens, so the first status the camera reports
        // already carries them.
        ClientCore.setDeviceField("LPCAM001", "battery_percent", 57);
        ClientCore.setDeviceField("LPCAM001", "wifi_level", 3);
        Activity play = MediaRun.tapRow(home, "Garden", R.id.ll_play_live);
        AppRunner.settle(1500);
        CameraPlayFragment live = (CameraPlayFragment) ((CameraPlayActivity) play).getSupportFragmentManager().getFragments().get(0);
        LoginSteps.until(live::isPlaying);
        assertTrue(live.isPlaying());
        assertEquals(View.GONE, play.findViewById(R.id.status_view).getVisibility());
        // the cloud was asked to wake the camera
        assertEquals(1, AppRunner.cloud().deviceFields("LPCAM001").get("wakeups").getAsInt());
        // the bar shows the battery and Wi-Fi level the camera reports
        View battery = play.findViewById(R.id.mBatteryLeavelView);
        assertEquals(View.VISIBLE, battery.getVisibility());
        // The battery view's progress field holds the reported percent, 57 here.
        assertEquals(57, MediaRun.field(battery, "progress"));
        assertEquals(View.VISIBLE, play.findViewById(R.id.item_wifi_level).getVisibility());

        // on the charger the bar shows the charging icon instead of the level
        ClientCore.setDeviceField("LPCAM001", "power_mode", 1);
        // The power mode change reaches the screen asynchronously, so the test polls until the
        // level view is hidden.
        LoginSteps.until(() -> battery.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, play.findViewById(R.id.item_battery_leavel).getVisibility());
        assertEquals(View.GONE, battery.getVisibility());
    }
}
