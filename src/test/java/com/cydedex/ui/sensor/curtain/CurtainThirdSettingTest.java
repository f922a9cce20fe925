/*
 * Opens a hub curtain accessory and checks that its picture and the cloud's curtain_mode follow
 * each tap. frame reads which drawable resource the curtain image was created from, so the shown
 * frame can be compared with R.drawable ids. Open, stop and close are tapped in that order.
 */
package com.cydedex.ui.sensor.curtain;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.sensor.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CurtainThirdSettingTest {

    static int frame(Activity screen) {
        return shadowOf(((ImageView) screen.findViewById(R.id.iv_curtain_curtain)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aHubCurtainShowsItsModeAndOpensClosesAndStops() {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("hubcurtain@example.com", user -> {
            cloud.bindDevice(user, "HUB3", 1, "Hub");
            cloud.addAccessory("HUB3", "CT1", 33, "Living curtain");
            // curtain_mode 2 is the value that close writes later, so the screen must start on the
            // closed frame, anim_curtain_curtain_7.
            cloud.setDeviceField("CT1", "curtain_mode", 2);
        });
        Activity screen = Home.tapRow(home, "Living curtain");
        assertEquals(CurtainThirdSettingActivity.class, screen.getClass());
        // Closed, as the hub keeps it.
        assertEquals(R.drawable.anim_curtain_curtain_7, frame(screen));

        AppRunner.tap(screen, R.id.iv_curtain_open);
        assertEquals(1, cloud.accessory("CT1").get("curtain_mode").getAsInt());
        assertEquals(R.drawable.anim_curtain_curtain_1, frame(screen));
        assertEquals("Succeeded", ShadowToast.getTextOfLatestToast());

        // Stop writes curtain_mode 0. Close then writes 2 and brings the image back to
        // anim_curtain_curtain_7.
        AppRunner.tap(screen, R.id.iv_curtain_stop);
        assertEquals(0, cloud.accessory("CT1").get("curtain_mode").getAsInt());
        AppRunner.tap(screen, R.id.iv_curtain_close);
        assertEquals(2, cloud.accessory("CT1").get("curtain_mode").getAsInt());
        assertEquals(R.drawable.anim_curtain_curtain_7, frame(screen));
    }
}
