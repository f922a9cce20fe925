/*
 * Drives the add flow for a hub already bound to the account and flagged is_new. Choosing the
 * automatic item leads to a camera-count page, the submitted count is written to the hub's
 * device_count, and the Wi-Fi connect page then waits. Simulated cameras powered up near the hub
 * join it one at a time. Only when the counted number has joined does the result page appear, and
 * submitting there finishes the activity with RESULT_OK.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.repeater.IpcCountFragment;
import com.cydedex.ui.devadd.repeater.RepeaterResultFragment;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** A repeater hub takes new cameras as channels: the counted cameras join it and the flow returns the hub. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterChannelTest {

    @Test
    public void theHubGainsTheCountedCameraChannels() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("repeater@example.com");
        String user = cloud.userIdOf("repeater@example.com");
        cloud.bindDevice(user, "REPHUB00000001", 30, "Repeater");
        cloud.setDeviceField("REPHUB00000001", "is_new", 1);
        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:0a");

        Phone.tap(add, R.id.item_automatic_new);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof IpcCountFragment);
        // One tap on plus takes the count to 2, as the device_count assertion shows, so the count
        // starts at 1.
        Phone.tap(add, R.id.iv_plus);
        Phone.tap(add, R.id.btn_submit);
        // Submitting writes the chosen count into the hub's device_count on the cloud before the
        // connect page opens.
        assertEquals(2, cloud.deviceFields("REPHUB00000001").get("device_count").getAsInt());
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof com.cydedex.ui.devadd.repeater.WifiConnectFragment);

        // a camera powered up in pairing mode joins it: not yet the two asked for
        PairingDevice.powerUp("REPCAM00000001", 31, "CAM-R1", PairingDevice.RADIO).near("REPHUB00000001");
        Phone.waitFor(4000);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof com.cydedex.ui.devadd.repeater.WifiConnectFragment);
        PairingDevice.powerUp("REPCAM00000002", 31, "CAM-R1", PairingDevice.RADIO).near("REPHUB00000001");
        Phone.waitForPage(add, RepeaterResultFragment.class);
        assertTrue(String.valueOf(Phone.page(add)), Phone.page(add) instanceof RepeaterResultFragment);
        String shown = AppRunner.visibleTexts(add).toString();
        // The success text is built from the same string resource formatted with 2, so the check
        // follows the resource's wording.
        assertTrue(shown, shown.contains(add.getString(R.string.txt_tips_succeed_to_find, 2)));

        Phone.tap(add, R.id.btn_submit);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }
}
