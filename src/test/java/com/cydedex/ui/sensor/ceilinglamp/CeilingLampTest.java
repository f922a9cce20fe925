/*
 * Opens a ceiling lamp fitted to a hub from the home list and toggles it twice with the same
 * button. The iv_turn_off view's selected state follows the switch. After each tap the cloud's
 * light_switch for LAMP1 must match: 0 after the first tap and 1 after the second.
 */
package com.cydedex.ui.sensor.ceilinglamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.sensor.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CeilingLampTest {

    @Test
    public void theLampRowShowsTheLampAndTurnsItOnAndOff() {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("lamp@example.com", user -> {
            cloud.bindDevice(user, "HUB2", 1, "Hub");
            cloud.addAccessory("HUB2", "LAMP1", 32, "Hall lamp");
            cloud.setDeviceField("LAMP1", "light_switch", 1);
        });
        Activity lamp = Home.tapRow(home, "Hall lamp");
        assertEquals(CeilingLampActivity.class, lamp.getClass());
        assertTrue(AppRunner.visibleTexts(lamp).contains("Hall lamp"));
        // The stored state shows: on.
        assertTrue(lamp.findViewById(R.id.iv_turn_off).isSelected());

        // The same view turns the lamp both off and on. Each tap flips the current state, which
        // starts at light_switch 1.
        AppRunner.tap(lamp, R.id.iv_turn_off);
        assertFalse(lamp.findViewById(R.id.iv_turn_off).isSelected());
        assertEquals(0, cloud.accessory("LAMP1").get("light_switch").getAsInt());

        AppRunner.tap(lamp, R.id.iv_turn_off);
        assertTrue(lamp.findViewById(R.id.iv_turn_off).isSelected());
        assertEquals(1, cloud.accessory("LAMP1").get("light_switch").getAsInt());
    }
}
