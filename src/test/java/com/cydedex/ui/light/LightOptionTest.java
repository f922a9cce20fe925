/*
 * Opens LightOptionActivity directly for a light that reports a local network address and is
 * powered up through PairingDevice, with the phone set on Wi-Fi first. Picking a colour and then a
 * theme must land both in the cloud's fields and in the state ClientCore reports for the light, so
 * each choice is checked in both places.
 */
package com.cydedex.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.devadd.Phone;
import com.cydedex.ui.sensor.Home;
import com.libcore.ClientCore;
import com.libcore.PairingDevice;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LightOptionTest {

    @Test
    public void aColourAndAThemeAreSavedAndPushedToTheLightOnTheLan() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("lightlan@example.com", user -> {
            cloud.bindDevice(user, "LIGHT2", 15, "Hall light");
            cloud.setDeviceField("LIGHT2", "light_switch", 1);
            cloud.setDeviceField("LIGHT2", "white_switch", 2);
            // the address the light reports for its local network
            cloud.setDeviceField("LIGHT2", "upnp_ip", "10.0.0.20");
            cloud.setDeviceField("LIGHT2", "upnp_port", 8000);
            // PairingDevice.powerUp brings LIGHT2 up as a wired device, whose state
            // ClientCore.deviceState reads below.
            PairingDevice.powerUp("LIGHT2", 15, "LED-1", PairingDevice.WIRED);
        });
        // Nothing in the app opens this screen: it is opened as the light's other screens are,
        // on a phone that is on the Wi-Fi the light is on.
        ActivityController<LightOptionActivity> c = Robolectric.buildActivity(LightOptionActivity.class,
                new Intent(home, LightOptionActivity.class).putExtra("extra_device_id", "LIGHT2"));
        // The Wi-Fi is set on the built activity before setup runs its create and resume, so the
        // screen sees the phone on the network from its first start.
        Phone.onWifi(c.get(), "Home", "aa:bb:cc:dd:ee:20");
        Activity option = c.setup().get();
        AppRunner.settle(1500);
        assertTrue(AppRunner.visibleTexts(option).toString(), AppRunner.visibleTexts(option).contains("Light themes"));

        // Colour item 3 is expected to give rgb 0,255,0 with template 1, a success toast, and the
        // same rgb on the light itself.
        LightControlTest.clickItem(option.findViewById(R.id.gv_colors), 3);
        JsonObject d = cloud.deviceFields("LIGHT2");
        assertEquals("0,255,0", d.get("rgb").getAsString());
        assertEquals(1, d.get("color_template_id").getAsInt());
        assertEquals(option.getString(R.string.tip_operation_success), ShadowToast.getTextOfLatestToast());
        assertEquals("0,255,0", ClientCore.deviceState("LIGHT2").getString("rgb"));

        // The tab is found by its text and tapped, which must move the pager to page 1 before the
        // theme grid is used.
        Home.find(option.getWindow().getDecorView(), "Light themes").performClick();
        AppRunner.settle(1000);
        assertEquals(1, ((ViewPager) option.findViewById(R.id.view_pager)).getCurrentItem());
        LightControlTest.clickItem(option.findViewById(R.id.gv_themes), 1);
        assertEquals(51, cloud.deviceFields("LIGHT2").get("color_template_id").getAsInt());
        assertEquals("255,0,7", cloud.deviceFields("LIGHT2").get("rgb").getAsString());
        JSONObject light = ClientCore.deviceState("LIGHT2");
        assertEquals("255,0,7", light.getString("rgb"));
        assertEquals(51, light.getInt("color_template_id"));
        // The theme push is also expected to carry light_switch 1 to the light.
        assertEquals(1, light.getInt("light_switch"));
    }
}
