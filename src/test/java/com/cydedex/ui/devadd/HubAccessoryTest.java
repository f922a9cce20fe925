/*
 * Binds a hub to a fresh account, walks the add screens to the accessory list and picks the hub,
 * leaving the flow on RemoteSettingFragment; each test then either powers up an accessory near the
 * hub and expects the finish page with the accessory recorded on the server, or lets 61 seconds
 * pass with none and expects the failed page with its no-accessory text.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.scan.FinishFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Accessories are added to a hub the user owns: pick the hub, it pairs, the new accessory joins it. */
@RunWith(RobolectricTestRunner.class)
public class HubAccessoryTest {

    /** Home → add → smart link → accessories; the list holds the hub, which is picked and put to pairing. */
    private Activity pickHub(String email, String hubId) {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome(email);
        cloud.bindDevice(cloud.userIdOf(email), hubId, 0, "Base");
        // Set on the server before the add screen opens, so the list loaded there sees the hub
        // with this value.
        cloud.setDeviceField(hubId, "device_extend_capacity", 1L << 23);
        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:08");
        Phone.tap(add, R.id.item_smart_link);
        Phone.tap(add, R.id.item_smart_link_accessories);
        // The shown page is the failure message, so a wrong step reports which fragment is
        // actually on top.
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof SelectDeviceFragment);
        ListView list = Phone.viewOf(add, R.id.lv_device_list);
        // Exactly one row: the hub bound above is the only device offered.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The click goes to the row's content view, selecting the hub before submit.
        row.findViewById(R.id.item_content).performClick();
        Phone.tap(add, R.id.btn_submit);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof RemoteSettingFragment);
        return add;
    }

    @Test
    public void anAccessoryPairedWithTheHubIsAddedToIt() {
        CloudServer cloud = AppRunner.cloud();
        Activity add = pickHub("hub@example.com", "HUBCAM00000001");
        // the accessory's pairing button is pressed near the hub
        PairingDevice.powerUp("DOORSENS000001", 21, "DS-1", PairingDevice.RADIO).near("HUBCAM00000001");
        // waitForPage runs the clock until the finish page shows or gives up; the next assert then
        // names the page actually reached.
        Phone.waitForPage(add, FinishFragment.class);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof FinishFragment);
        assertNotNull(cloud.accessory("DOORSENS000001"));
        // Type 21 given at power-up must reach the server as the accessory's device_type.
        assertEquals(21, cloud.accessory("DOORSENS000001").get("device_type").getAsInt());
    }

    @Test
    public void withoutAnAccessoryPairingTimesOutOnTheFailedPage() {
        CloudServer cloud = AppRunner.cloud();
        Activity add = pickHub("hub2@example.com", "HUBCAM00000002");
        // Advances 61 one-second steps, with replies delivered between them, long enough for the
        // pairing to give up.
        Phone.waitFor(61000);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof AddDevFailedFragment);
        String shown = AppRunner.visibleTexts(add).toString();
        assertTrue(shown, shown.contains(add.getString(R.string.txt_adddev_failed_no_accessory)));
        // This id is never powered up, so the server holding no accessory under it shows the
        // timeout registered nothing.
        assertNull(cloud.accessory("DOORSENS000002"));
    }
}
