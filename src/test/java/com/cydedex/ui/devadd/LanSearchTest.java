/*
 * Wired devices are registered with PairingDevice before the add screen runs its LAN search; the
 * results list their ids and the add button binds the selected ones to the signed-in account. The
 * first test finds an NVR nobody owns and a camera bound to another account, and only the NVR
 * moves to the user, with device type 1. The second test unticks the camera with a simulated
 * finger before adding, so only the NVR is bound. checkBoxOf finds a result row by the id text it
 * shows.
 */
package com.cydedex.ui.devadd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.scan.FinishFragment;
import com.libcore.PairingDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Devices plugged into the LAN answer the scan; the ones nobody owns are added, one owned elsewhere is left. */
@RunWith(RobolectricTestRunner.class)
public class LanSearchTest {

    @Before
    public void onlyThisTestsDevicesAreOnTheLan() {
        // Runs before each test; without it, devices powered up by an earlier test would still
        // answer this test's scan.
        PairingDevice.clear();
    }

    @Test
    public void aLanSearchAddsTheUnboundNvrAndLeavesTheOneOwnedElsewhere() {
        CloudServer cloud = AppRunner.cloud();
        // A second account whose user id will own the camera, so the camera answers the scan yet
        // already belongs elsewhere.
        String other = cloud.addAccount("neighbour@example.com", "secret12");
        MainActivity home = Phone.openHome("lan@example.com");
        PairingDevice.powerUp("LANNVR000000001", 1, "NVR-8", PairingDevice.WIRED).lanType(PairingDevice.LAN_NVR, 8);
        PairingDevice.powerUp("LANCAM000000002", 0, "CAM-W1", PairingDevice.WIRED);
        cloud.bindDevice(other, "LANCAM000000002", 0, "Theirs");

        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:05");
        Phone.tap(add, R.id.tv_add_beam);
        String shown = AppRunner.visibleTexts(add).toString();
        // Both ids are listed, so the owned camera is shown in the results even though adding
        // leaves it alone.
        assertTrue(shown, shown.contains("LANNVR000000001") && shown.contains("LANCAM000000002"));

        Phone.tap(add, R.id.btn_add);
        assertTrue(Phone.page(add) instanceof FinishFragment);
        assertEquals(cloud.userIdOf("lan@example.com"), cloud.ownerOf("LANNVR000000001"));
        assertEquals(1, cloud.deviceFields("LANNVR000000001").get("device_type").getAsInt());
        // The camera's owner is unchanged, not cleared or moved to the user.
        assertEquals(other, cloud.ownerOf("LANCAM000000002"));
    }

    @Test
    public void aDeviceUntickedInTheResultsIsNotAdded() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = Phone.openHome("untick@example.com");
        PairingDevice.powerUp("LANNVR000000003", 1, "NVR-8", PairingDevice.WIRED).lanType(PairingDevice.LAN_NVR, 8);
        PairingDevice.powerUp("LANCAM000000004", 0, "CAM-W1", PairingDevice.WIRED);

        Activity add = AppRunner.tap(home, R.id.mIv_add);
        Phone.onWifi(add, "Office", "aa:bb:cc:dd:ee:06");
        Phone.tap(add, R.id.tv_add_beam);
        CheckBox box = checkBoxOf(add, "LANCAM000000004");
        // A real down and up through the window, rather than performClick, so the tick goes
        // through the list row's own touch handling.
        Phone.touch(box);
        // The row is looked up again instead of reusing box, so the check reads the list as it is
        // now laid out.
        assertFalse(checkBoxOf(add, "LANCAM000000004").isChecked());

        Phone.tap(add, R.id.btn_add);
        assertTrue(Phone.page(add) instanceof FinishFragment);
        assertEquals(cloud.userIdOf("untick@example.com"), cloud.ownerOf("LANNVR000000003"));
        // A null owner means the unticked camera was bound to no account at all.
        assertNull(cloud.ownerOf("LANCAM000000004"));
    }

    private static CheckBox checkBoxOf(Activity add, String deviceId) {
        ListView list = Phone.viewOf(add, R.id.lv_found_devices);
        // Only rows currently laid out are children, so a row scrolled out of view is not found
        // and ends in the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // contentEquals compares straight against the CharSequence from getText without
            // converting it to a String.
            if (deviceId.contentEquals(((TextView) row.findViewById(R.id.tv_device_id)).getText())) {
                return row.findViewById(R.id.cb_select);
            }
        }
        throw new AssertionError("no row " + deviceId);
    }
}
