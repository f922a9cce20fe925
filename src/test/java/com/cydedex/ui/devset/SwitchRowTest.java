/*
 * Tests the switch row of a device's settings. Each switch is looked up by its label text through
 * DevsetRun.switchRow, and after each click the test settles so the cloud request and its reply
 * finish. The first test turns on all seven switches and checks the value each one writes; these
 * are not all 1, since flip writes 3. It then reopens the settings, checks that every switch shows
 * on, and turns two switches back. The second test checks that an offline light gets a toast and
 * no field, and that the light switch of a camera type writes nothing.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.MainActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** The switch row of a device's settings: each switch sets its field in the cloud and shows it after reopening. */
@RunWith(RobolectricTestRunner.class)
public class SwitchRowTest {

    /**
     * The map is keyed by each switch's label text, so the string resource is resolved to text
     * before the lookup.
     */
    private static LoadingSwitch sw(Activity settings, int label) {
        return DevsetRun.switchRow(settings).get(settings.getString(label));
    }

    private static void toggle(Activity settings, int label) {
        sw(settings, label).performClick();
        // 1500 ms gives the request and its reply time to run, so the next assertion sees the
        // updated switch and cloud field.
        AppRunner.settle(1500);
    }

    @Test
    public void switchesSetTheirFieldsAndShowThemAfterReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("switches@example.com");
        cloud.bindDevice(cloud.userIdOf("switches@example.com"), "LAMP01", 15, "Garden light");
        // 0b1111111 sets seven bits, one per switch, which matches the seven switches counted just
        // below.
        cloud.setDeviceField("LAMP01", "capacity_setting_switch", 0b1111111);
        cloud.setDeviceField("LAMP01", "microwave_switch", 0);
        // nightvision 3 and microwave_switch 0 both make their switches show off, so every switch
        // starts at state 0.
        cloud.setDeviceField("LAMP01", "nightvision", 3);

        Activity settings = DevsetRun.openSettings(home, "LAMP01");
        assertEquals(7, DevsetRun.switchRow(settings).size());
        int[] labels = {R.string.txt_setting_item_night_light, R.string.txt_setting_item_microphone,
                R.string.txt_setting_item_flipscreen, R.string.txt_setting_item_chime, R.string.txt_setting_item_infrared,
                R.string.txt_setting_item_360detect, R.string.txt_setting_item_light};
        // Each switch must show 0 before its click, so each click has to turn that switch on.
        for (int label : labels) {
            assertEquals(0, sw(settings, label).getSwitchState());
            toggle(settings, label);
        }
        // The fields are checked in the same order as the labels. Flip on is stored as 3 while the
        // others store 1, and infrared on stores nightvision 1.
        com.google.gson.JsonObject f = cloud.deviceFields("LAMP01");
        assertEquals(1, f.get("light_switch").getAsInt());
        assertEquals(1, f.get("mute").getAsInt());
        assertEquals(3, f.get("imageflip").getAsInt());
        assertEquals(1, f.get("chime").getAsInt());
        assertEquals(1, f.get("nightvision").getAsInt());
        assertEquals(1, f.get("microwave_switch").getAsInt());
        assertEquals(1, f.get("device_pilot").getAsInt());

        // Reopened from the device list, every switch shows on; flipping back turns flip off (0).
        Activity again = DevsetRun.openSettings(home, "LAMP01");
        for (int label : labels) {
            // The label text is the failure message, so a failing check names its switch.
            assertEquals(again.getString(label), 1, sw(again, label).getSwitchState());
        }
        toggle(again, R.string.txt_setting_item_flipscreen);
        toggle(again, R.string.txt_setting_item_infrared);
        // Flip off is stored as 0, unlike the 3 it stores when on.
        assertEquals(0, cloud.deviceFields("LAMP01").get("imageflip").getAsInt());
        // Infrared goes from on (1) to off (3), whatever the switch showed.
        assertEquals(3, cloud.deviceFields("LAMP01").get("nightvision").getAsInt());
    }

    @Test
    public void anOfflineLightIsRefusedAndALightSwitchOnAnotherTypeSendsNothing() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("offline@example.com");
        String user = cloud.userIdOf("offline@example.com");
        cloud.bindDevice(user, "LAMP02", 16, "Hall light");
        // Bit 0 alone is enough to show the night-light switch that both devices toggle below.
        cloud.setDeviceField("LAMP02", "capacity_setting_switch", 1);
        // device_online 0 marks this light offline, which is why the switch is refused with a
        // toast.
        cloud.setDeviceField("LAMP02", "device_online", 0);
        cloud.bindDevice(user, "CAM02", 2, "Camera");
        cloud.setDeviceField("CAM02", "capacity_setting_switch", 1);

        Activity settings = DevsetRun.openSettings(home, "LAMP02");
        toggle(settings, R.string.txt_setting_item_night_light);
        assertEquals(settings.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
        assertFalse(cloud.deviceFields("LAMP02").has("light_switch"));

        Activity cam = DevsetRun.openSettings(home, "CAM02");
        toggle(cam, R.string.txt_setting_item_night_light);
        // The camera type shows the same switch, yet clicking it never writes light_switch.
        assertFalse(cloud.deviceFields("CAM02").has("light_switch"));
    }
}
