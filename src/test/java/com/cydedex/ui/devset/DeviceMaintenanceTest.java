/*
 * Exercises the general settings page reached from a device's settings: a hidden device password,
 * reset, refusal of reset and reconfiguration while offline, firmware upgrade, and reconfiguration
 * into the add flow. openGeneral opens the settings and selects the general page from the options
 * menu, and bind gives every device the same model and firmware version so a released firmware can
 * be newer. Checks read the cloud's device fields, the latest toast or the top fragment.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devadd.scan.QrScanFragment;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** General settings: device password, firmware check and upgrade, reset, reconfigure Wi-Fi. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMaintenanceTest {

    /**
     * Clicks the options menu item with id 5 through Robolectric's shadow and expects
     * DeviceSettingsFragment on top before returning the same settings activity.
     */
    private static Activity openGeneral(MainActivity home, String id) {
        Activity settings = DevsetRun.openSettings(home, id);
        shadowOf(settings).clickMenuItem(5);
        AppRunner.settle(1500);
        assertTrue(DevsetRun.top(settings) instanceof DeviceSettingsFragment);
        return settings;
    }

    /**
     * Binds the device as type 2 named Yard with model IPC-Y1 and version 1.0.0; the firmware and
     * reconfigure tests register a release and a product under that same model, so these fields
     * must match them.
     */
    private static String bind(CloudServer cloud, String email, String id) {
        String user = cloud.userIdOf(email);
        cloud.bindDevice(user, id, 2, "Yard");
        cloud.setDeviceField(id, "device_model", "IPC-Y1");
        cloud.setDeviceField(id, "device_version", "1.0.0");
        return user;
    }

    @Test
    public void passwordIsStoredEncodedAndAResetTakesTheSettingsBackOff() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("password@example.com");
        bind(cloud, "password@example.com", "CAMP01");

        Activity general = openGeneral(home, "CAMP01");
        DevsetRun.tapIn(general, R.id.item_device_password);
        assertTrue(DevsetRun.top(general) instanceof ModifyInfoFragment);
        android.widget.EditText password = ((com.cydedex.support.widget.InputEditTextView) DevsetRun.top(general).getView()
                .findViewById(R.id.edit_new_name)).getEditText();
        // the password is typed hidden
        assertTrue(password.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
        password.setText("door4321");
        DevsetRun.tapIn(general, R.id.btn_sumbit);
        // The cloud keeps the encoded form, so the expectation is computed with
        // FileNameUtil.encodePassword instead of a fixed string; after submitting, the general
        // page is on top again.
        assertEquals(FileNameUtil.encodePassword("door4321"), cloud.deviceFields("CAMP01").get("local_pwd").getAsString());
        assertTrue(DevsetRun.top(general) instanceof DeviceSettingsFragment);

        // Reset (confirmed) puts the device back to its factory settings: the password is gone, the name stays.
        DevsetRun.tapIn(general, R.id.btn_reset_device);
        // The reset goes ahead only after the dialog's positive button; then local_pwd is gone
        // from the device fields while device_name still reads Yard.
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(cloud.deviceFields("CAMP01").get("local_pwd"));
        assertEquals("Yard", cloud.deviceFields("CAMP01").get("device_name").getAsString());
    }

    @Test
    public void anOfflineDeviceIsNeitherResetNorReconfigured() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("offreset@example.com");
        bind(cloud, "offreset@example.com", "CAMP02");
        cloud.setDeviceField("CAMP02", "local_pwd", "x");
        // device_online 0 marks the device offline; the password x is set first so the last check
        // can show that no reset reached the cloud.
        cloud.setDeviceField("CAMP02", "device_online", 0);

        Activity general = openGeneral(home, "CAMP02");
        DevsetRun.tapIn(general, R.id.btn_reset_device);
        assertEquals("Device cannot be reset while offline", ShadowToast.getTextOfLatestToast());
        DevsetRun.tapIn(general, R.id.btn_reconfigure_device);
        assertEquals("Device cannot be reconfigured while offline", ShadowToast.getTextOfLatestToast());
        // Both buttons only toast, and each check comes right after its tap because it reads the
        // latest toast.
        assertEquals("x", cloud.deviceFields("CAMP02").get("local_pwd").getAsString());
    }

    @Test
    public void aNewerFirmwareIsShownAndFlashedToTheDevice() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("firmware@example.com");
        bind(cloud, "firmware@example.com", "CAMU01");
        // 1.2.0 is newer than the bound 1.0.0, so the general page shows the update label and the
        // upgrade page shows the release note.
        cloud.releaseFirmware("IPC-Y1", "1.2.0", "Sharper night picture");

        Activity general = openGeneral(home, "CAMU01");
        assertTrue(AppRunner.visibleTexts(general).contains(general.getString(R.string.txt_home_device_set_new_update_available)));
        Activity upgrade = DevsetRun.tapIn(general, R.id.item_device_version);
        assertEquals(UpdateDeviceActivity.class, upgrade.getClass());
        assertTrue(AppRunner.visibleTexts(upgrade).contains("Sharper night picture"));

        AppRunner.tap(upgrade, R.id.btn_update_submit);
        AppRunner.settle(4000);
        // After settle(4000) the page must show the success text and the cloud must hold 1.2.0 as
        // the device version.
        assertTrue(AppRunner.visibleTexts(upgrade).contains(upgrade.getString(R.string.txt_updated_succ)));
        assertEquals("1.2.0", cloud.deviceFields("CAMU01").get("device_version").getAsString());

        // Back in the general settings the version row shows the new version; a check finds nothing more.
        AppRunner.tap(upgrade, R.id.btn_update_submit);
        // The second tap on the same submit button finishes the upgrade page, and returnResult
        // passes its result back to the general page.
        assertTrue(upgrade.isFinishing());
        DevsetRun.returnResult(general, upgrade);
        assertTrue(AppRunner.visibleTexts(general).contains("1.2.0"));
        DevsetRun.tapIn(general, R.id.item_device_version);
        // Tapping the version row again finds nothing newer and shows only a toast.
        assertEquals(general.getString(R.string.tips_latest_firmware), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reconfigureOpensTheAddFlowThatTheProductUses() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("reconf@example.com");
        bind(cloud, "reconf@example.com", "CAMR01");
        // The product is registered under the same model IPC-Y1 that bind gave the device, and the
        // test then expects the QR scan page.
        cloud.addProduct("IPC-Y1", 1);

        Activity general = openGeneral(home, "CAMR01");
        // The phone's ringer is on silent, so the scan page beeps not.
        for (android.content.Context c : new android.content.Context[]{general.getApplication(), general}) {
            ((android.media.AudioManager) c.getSystemService(android.content.Context.AUDIO_SERVICE))
                    .setRingerMode(android.media.AudioManager.RINGER_MODE_SILENT);
        }
        // The ringer was silenced on both the application and the activity context, so the scan
        // page finds silent mode whichever one it asks; confirming the dialog must open
        // QrScanFragment inside the same activity, which stays open.
        DevsetRun.tapIn(general, R.id.btn_reconfigure_device);
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(String.valueOf(DevsetRun.top(general)), DevsetRun.top(general) instanceof QrScanFragment);
        assertFalse(general.isFinishing());
    }
}
