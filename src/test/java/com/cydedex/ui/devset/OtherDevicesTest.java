/*
 * Exercises the settings of three devices against the cloud server and the device states held by
 * ClientCore. Each test binds a device after sign-in and sets capacity_setting_item so that only
 * the wanted rows appear in the settings grid. It then walks the screens: the repeater's clients,
 * reboot and signal strength, and Bluetooth pairing, which goes through a plain fragment for
 * device type 3 and a pivot fragment with a double-tap tip for type 7. Pairing is read back as
 * bluetooth_switch in the device state.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Settings of devices other than cameras: the repeater, the Bluetooth speaker. */
@RunWith(RobolectricTestRunner.class)
public class OtherDevicesTest {

    @Test
    public void aRepeaterShowsItsClientsRebootsAndKeepsItsSignalStrength() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("repeater@example.com");
        cloud.bindDevice(cloud.userIdOf("repeater@example.com"), "RPT01", 40, "Hall repeater");
        // items 4 (signal strength) and 8 (repeater): grid rows 0 and 1
        cloud.setDeviceField("RPT01", "capacity_setting_item", (1L << 4) | (1L << 8));
        cloud.setDeviceField("RPT01", "device_mac", "AC:12:00:00:00:01");
        cloud.repeaterClient("RPT01", "3C:22:FB:00:00:09", "Kitchen laptop");

        Activity settings = DevsetRun.openSettings(home, "RPT01");
        // Row 1 is the repeater item; it opens as a fragment inside the settings, not as a new
        // screen.
        DevsetRun.tapRow(settings, R.id.items_conatiner, 1);
        assertTrue(DevsetRun.top(settings) instanceof RepeaterFragment);
        assertTrue(AppRunner.visibleTexts(settings).contains("AC:12:00:00:00:01"));
        // The connected-devices row must carry its label, looked up under that row only.
        assertTrue(DevsetRun.withText(DevsetRun.top(settings).getView().findViewById(R.id.rl_connected_devices),
                settings.getString(R.string.txt_setting_item_connected_devices)) != null);
        DevsetRun.tapIn(settings, R.id.rl_connected_devices);
        assertTrue(DevsetRun.top(settings) instanceof ConnectedDevicesFragment);
        // Laid out so the client list builds its rows before their texts are read.
        AppRunner.layout(settings);
        assertTrue(AppRunner.visibleTexts(settings).contains("Kitchen laptop"));
        // Back pops the client list and leaves the repeater fragment on top, where the reboot
        // button is found.
        settings.onBackPressed();
        AppRunner.settle(1000);

        // Reboot: the device restarts, the confirm closes the settings.
        DevsetRun.tapIn(settings, R.id.btn_reboot_repeater);
        // The reboot reaches the device on the tap itself, before the dialog is answered;
        // confirming only closes the settings.
        assertTrue(ClientCore.deviceState("RPT01").has("booted_at"));
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(settings.isFinishing());

        // Signal strength: Strong is stored and shown on reopening.
        settings = DevsetRun.openSettings(home, "RPT01");
        // Row 0 is the signal strength item, which opens its own activity.
        Activity signal = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(signal instanceof RepeaterSignalStrengthActivity);
        DevsetRun.withText(signal.findViewById(R.id.stbv), "Strong").performClick();
        AppRunner.settle(1500);
        // Tapping Strong stores signal_intensity 3 at once; the screen is then finished and opened
        // again to check what it reads back.
        assertEquals(3, cloud.deviceFields("RPT01").get("signal_intensity").getAsInt());
        signal.finish();
        signal = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        // Strong is the third option, child index 2 of the option bar.
        assertTrue(((ViewGroup) signal.findViewById(R.id.stbv)).getChildAt(2).isSelected());
    }

    @Test
    public void aSpeakerOnTheHomeNetworkStartsPairingAndThePhonesBluetoothSettingsOpen() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("speaker@example.com");
        // Only bit 21 is set, so the Bluetooth item is the single grid row.
        cloud.bindDevice(cloud.userIdOf("speaker@example.com"), "SPK01", 3, "Den camera");
        cloud.setDeviceField("SPK01", "capacity_setting_item", 1L << 21);

        Activity settings = DevsetRun.openSettings(home, "SPK01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(DevsetRun.top(settings) instanceof com.cydedex.ui.devset.bluetooth.BluetoothSettingFragment);
        android.view.View start = DevsetRun.top(settings).getView().findViewById(R.id.config_bluetooth_setting);

        // Not on the phone's network: nothing is sent, the user is told.
        start.performClick();
        AppRunner.settle(1500);
        // optInt gives 0 both when the key is absent and when it is 0, so this only proves pairing
        // was not switched on.
        assertEquals(0, ClientCore.deviceState("SPK01").optInt("bluetooth_switch"));
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // The dialog must be dismissed before the next tap on the start button.
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);

        // Wired to the home network: the speaker starts pairing, then the phone's Bluetooth settings open.
        com.libcore.PairingDevice.powerUp("SPK01", 3, "PT-SPK", com.libcore.PairingDevice.WIRED);
        start.performClick();
        AppRunner.settle(1500);
        assertEquals(1, ClientCore.deviceState("SPK01").optInt("bluetooth_switch"));
        // getNextStartedActivity takes the oldest intent the settings started, here the phone's
        // Bluetooth settings.
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS,
                org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity().getAction());
    }

    @Test
    public void aType7DevicesPivotScreenStartsPairingOnADoubleTapOfItsTip() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("pivot@example.com");
        cloud.bindDevice(cloud.userIdOf("pivot@example.com"), "PVT01", 7, "Pivot speaker");
        cloud.setDeviceField("PVT01", "capacity_setting_item", 1L << 21);
        com.libcore.PairingDevice.powerUp("PVT01", 7, "PT-PVT", com.libcore.PairingDevice.WIRED);

        Activity settings = DevsetRun.openSettings(home, "PVT01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        // Type 7 with the same single item gets the pivot fragment instead of the plain one.
        assertTrue(DevsetRun.top(settings) instanceof com.cydedex.ui.devset.bluetooth.BluetoothPivotFragment);
        // Laid out so the tip has a size before touches are sent to it.
        AppRunner.layout(settings);
        android.view.View tip = DevsetRun.top(settings).getView().findViewById(R.id.iv_bluetooth_tip);
        // Half the screen width, used as the x of every touch on the tip.
        int centre = settings.getResources().getDisplayMetrics().widthPixels / 2;

        // A single tap on the tip starts nothing.
        com.cydedex.thermostat.HomeRows.touch(tip, centre, 10);
        // The settle keeps this lone tap apart from the pair that follows.
        AppRunner.settle(1500);
        assertEquals(0, ClientCore.deviceState("PVT01").optInt("bluetooth_switch"));

        // A double tap starts the speaker's pairing, the hand hides and the phone's Bluetooth settings open.
        com.cydedex.thermostat.HomeRows.touch(tip, centre, 10);
        // The two touches come with no settle between them, so they count as one double tap.
        com.cydedex.thermostat.HomeRows.touch(tip, centre, 10);
        AppRunner.settle(1500);
        assertEquals(1, ClientCore.deviceState("PVT01").optInt("bluetooth_switch"));
        assertEquals(android.view.View.GONE, DevsetRun.top(settings).getView().findViewById(R.id.iv_bluetooth_hand).getVisibility());
        assertEquals(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS,
                org.robolectric.Shadows.shadowOf(settings).getNextStartedActivity().getAction());
    }
}
