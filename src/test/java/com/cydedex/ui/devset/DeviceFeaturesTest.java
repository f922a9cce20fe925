/*
 * Checks device settings pages that read or change more than one stored field: the SD card page's
 * usage figure and format, a door chime's list of doorbells with a switch per bell, an NVR channel
 * picker that sends a setting to the channel supporting it, and a hub camera's power mode. Each
 * test binds devices in the test's CloudServer, opens one settings item through openItem, acts
 * through the views, then checks the cloud, ClientCore or the latest toast. The reopening tests go
 * back and open the same row again to show the page reads the stored value.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.ui.MainActivity;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** SD card usage and format, a door chime's doorbells, and the NVR channel picker. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFeaturesTest {

    /**
     * Replaces the device's whole capacity_setting_item with one bit, so that item is the one
     * expected at row 0, then opens the settings and taps that row; it returns what
     * DevsetRun.tapRow returns, which the tests use as the activity hosting the opened page.
     */
    private static Activity openItem(MainActivity home, String id, int slot) {
        AppRunner.cloud().setDeviceField(id, "capacity_setting_item", 1L << slot);
        return DevsetRun.tapRow(DevsetRun.openSettings(home, id), R.id.items_conatiner, 0);
    }

    /**
     * Searches only the list's attached child views, so the row must be laid out and on screen;
     * returns the first LoadingSwitch in the first row showing the name, and fails the test if no
     * row shows it.
     */
    private static LoadingSwitch switchOfRow(ListView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (DevsetRun.withText(list.getChildAt(i), name) != null) {
                return DevsetRun.find(list.getChildAt(i), LoadingSwitch.class);
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void sdCardUsageIsShownAndFormattingEmptiesTheCard() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("sdcard@example.com");
        cloud.bindDevice(cloud.userIdOf("sdcard@example.com"), "CAMS01", 2, "Porch");
        cloud.setDeviceField("CAMS01", "device_extend_capacity", 1L << 17);
        // The camera has recorded to its card for two days (64 KB a second).
        long since = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        // recording_since is set two days back on ClientCore's device state, not in the cloud, and
        // the expected usage below is computed from the same two days.
        ClientCore.setDeviceField("CAMS01", "recording_since", since);

        Activity settings = openItem(home, "CAMS01", 17);
        assertTrue(DevsetRun.top(settings) instanceof SdCardManageFragment);
        // 2 × 24 × 3600 seconds × 64 × 1024 bytes is 11,324,620,800, past the int range, so the
        // 3600L makes it long; over 1024 × 1024 that is 10800, and over 1000 it is 10.8, formatted
        // as 10.8G.
        String used = settings.getString(R.string.tip_storage_local_used_storage,
                new java.text.DecimalFormat("0.##").format(2 * 24 * 3600L * 64 * 1024 / (1024 * 1024) / 1000f) + "G");
        assertTrue(AppRunner.visibleTexts(settings).toString(), AppRunner.visibleTexts(settings).contains(used));

        DevsetRun.tapIn(settings, R.id.btn_format);
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        AppRunner.settle(3000);
        assertEquals(settings.getString(R.string.tip_success), ShadowToast.getTextOfLatestToast());
        // Formatting must move recording_since later than before, and the usage shown afterwards
        // is 0G.
        assertTrue(ClientCore.deviceState("CAMS01").optLong("recording_since") > since);
        assertTrue(AppRunner.visibleTexts(settings).contains(settings.getString(R.string.tip_storage_local_used_storage, "0G")));
    }

    @Test
    public void aDoorChimeListsTheDoorbellsAndOneIsSwitchedOff() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("chime@example.com");
        String user = cloud.userIdOf("chime@example.com");
        cloud.bindDevice(user, "CHIME1", 9, "Hall chime");
        cloud.bindDevice(user, "BELLF1", 3, "Front bell");
        cloud.bindDevice(user, "BELLB1", 8, "Back bell");

        Activity settings = openItem(home, "CHIME1", 7);
        assertTrue(DevsetRun.top(settings) instanceof DoorChimeSettingFragment);
        AppRunner.layout(settings);
        ListView list = (ListView) DevsetRun.top(settings).getView().findViewById(R.id.lv_door_bell);
        // Three devices are bound but the list holds two rows, the two doorbells; the chime itself
        // is not listed.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppRunner.visibleTexts(settings).contains("Back bell"));
        LoadingSwitch back = switchOfRow(list, "Back bell");
        // Each bell's switch starts at 1; switching Back bell off writes 0 for that chime and bell
        // pair only, and Front bell stays at 1.
        assertEquals(1, back.getSwitchState());
        back.performClick();
        AppRunner.settle(1500);
        assertEquals(0, cloud.chimeTriggerOn("CHIME1", "BELLB1"));
        assertEquals(1, cloud.chimeTriggerOn("CHIME1", "BELLF1"));

        // Going back and reopening the row must show the Back bell switch at 0, so the page reads
        // the stored trigger.
        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        AppRunner.layout(settings);
        ListView again = (ListView) DevsetRun.top(settings).getView().findViewById(R.id.lv_door_bell);
        assertEquals(0, switchOfRow(again, "Back bell").getSwitchState());
    }

    @Test
    public void theNvrChannelPickerOpensTheSettingOfTheChannelThatHasIt() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("nvr@example.com");
        cloud.bindDevice(cloud.userIdOf("nvr@example.com"), "NVR001", 1, "Recorder");
        cloud.addAccessory("NVR001", "NVRCH1", 0, "Drive");
        cloud.setDeviceField("NVRCH1", "channel_id", 0);
        // Only NVRCH1 gets bit 14 in device_supply_capacity, so it is the channel expected to
        // offer the frame rate; NVRCH2 has no such field.
        cloud.setDeviceField("NVRCH1", "device_supply_capacity", 1L << 14);
        cloud.addAccessory("NVR001", "NVRCH2", 0, "Shed");
        cloud.setDeviceField("NVRCH2", "channel_id", 1);

        // Frame rate (slot 24) on an NVR goes through the channel picker.
        Activity picker = openItem(home, "NVR001", 24);
        assertTrue(DevsetRun.top(picker) instanceof ChannelSelectFragment);
        AppRunner.settle(1000);
        assertTrue(AppRunner.visibleTexts(picker).contains("Drive"));
        assertTrue(AppRunner.visibleTexts(picker).contains("Shed"));

        // Row 1 is the channel without that bit: the picker stays on top and the toast fills the
        // setting's name into the not-supported text with String.format.
        DevsetRun.tapRow(picker, R.id.item_conatiner, 1);
        assertTrue(DevsetRun.top(picker) instanceof ChannelSelectFragment);
        assertEquals(String.format(picker.getString(R.string.tip_this_device_dose_not_support_settings),
                picker.getString(R.string.txt_setting_item_frame_rate)), ShadowToast.getTextOfLatestToast());

        DevsetRun.tapRow(picker, R.id.item_conatiner, 0);
        assertTrue(DevsetRun.top(picker) instanceof FrameRateFragment);
        DevsetRun.withText(DevsetRun.top(picker).getView(), "10 fps").performClick();
        AppRunner.settle(1500);
        // The 10 fps choice is stored on the channel device NVRCH1, and the NVR's own fields get
        // no frame_rate.
        assertEquals(10, cloud.deviceFields("NVRCH1").get("frame_rate").getAsInt());
        assertFalse(cloud.deviceFields("NVR001").has("frame_rate"));
    }

    @Test
    public void aHubCamerasPowerModeIsStoredOnTheHubAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("power@example.com");
        cloud.bindDevice(cloud.userIdOf("power@example.com"), "HUBP01", 4, "Base station");
        cloud.addAccessory("HUBP01", "CAMP31", 31, "Snap cam");
        // power_mode 2 is expected to show the mark img2; choosing the priority row stores 3 with
        // an alarm_duration of 30, and on reopening img3 is shown and img2 hidden.
        cloud.setDeviceField("CAMP31", "power_mode", 2);

        Activity settings = openItem(home, "CAMP31", 32);
        assertTrue(DevsetRun.top(settings) instanceof com.cydedex.ui.devset.zonedetection.PowerManagementFragment);
        android.view.View page = DevsetRun.top(settings).getView();
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.img2).getVisibility());
        assertTrue(DevsetRun.withText(page.findViewById(R.id.rlt_prioritize), "Priority mode") != null);
        DevsetRun.tapIn(settings, R.id.rlt_prioritize);
        assertEquals(3, cloud.deviceFields("CAMP31").get("power_mode").getAsInt());
        assertEquals(30, cloud.deviceFields("CAMP31").get("alarm_duration").getAsInt());

        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        android.view.View again = DevsetRun.top(settings).getView();
        assertEquals(android.view.View.VISIBLE, again.findViewById(R.id.img3).getVisibility());
        assertEquals(android.view.View.INVISIBLE, again.findViewById(R.id.img2).getVisibility());
    }
}
