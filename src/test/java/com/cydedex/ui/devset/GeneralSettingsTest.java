/*
 * Drives one device's general settings through the real screens against the cloud server from
 * AppRunner, checking after each step both what the cloud stored and what the screen shows. The
 * device is bound after sign-in, then renamed, given a time zone from a separate list screen,
 * reopened and finally deleted. All steps share the same cloud fields for the device, so their
 * order matters.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.SelectTimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** The general settings of a device (menu item 5 of its settings): rename, time zone, delete. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    /**
     * Opens the device's settings, picks menu item 5 and checks that a DeviceSettingsFragment is
     * on top, since DevsetRun.tapIn looks for views on the top fragment only.
     */
    private Activity openGeneral(MainActivity home, String id) {
        Activity settings = DevsetRun.openSettings(home, id);
        shadowOf(settings).clickMenuItem(5);
        AppRunner.settle(1500);
        assertTrue(DevsetRun.top(settings) instanceof DeviceSettingsFragment);
        return settings;
    }

    @Test
    public void renameTimeZoneAndDelete() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("general@example.com");
        cloud.bindDevice(cloud.userIdOf("general@example.com"), "CAMG01", 2, "Porch");
        cloud.setDeviceField("CAMG01", "capacity_setting_item", 1);

        // Rename: the name row opens the editor; the new name is stored and shown.
        Activity general = openGeneral(home, "CAMG01");
        DevsetRun.tapIn(general, R.id.item_device_name);
        // The editor fragment is now on top; its name field is an InputEditTextView, and the text
        // goes into the EditText inside it.
        EditText edit = ((com.cydedex.support.widget.InputEditTextView) DevsetRun.top(general).getView()
                .findViewById(R.id.edit_new_name)).getEditText();
        edit.setText("Front door");
        DevsetRun.tapIn(general, R.id.btn_sumbit);
        assertEquals("Front door", cloud.deviceFields("CAMG01").get("device_name").getAsString());
        assertTrue(DevsetRun.top(general) instanceof DeviceSettingsFragment);
        assertTrue(AppRunner.visibleTexts(general).contains("Front door"));

        // Time zone: the row opens the list; the zone picked is stored and its offset shown.
        Activity zones = DevsetRun.tapIn(general, R.id.item_device_timezone);
        assertEquals(SelectTimeZone.class, zones.getClass());
        // SelectTimeZone shows its list as the first child of the content view, so the list is
        // reached by position rather than by an id.
        ListView list = (ListView) ((android.view.ViewGroup) zones.findViewById(android.R.id.content)).getChildAt(0);
        int tokyo = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Asia/Tokyo".equals(((com.cydedex.data.TimeZoneItem) list.getAdapter().getItem(i)).getTimezone())) {
                tokyo = i;
            }
        }
        // Clicking the row is enough to store the zone and finish the list screen, as the next
        // asserts check.
        list.performItemClick(null, tokyo, tokyo);
        AppRunner.settle(1500);
        assertEquals("Asia/Tokyo", cloud.deviceFields("CAMG01").get("time_zone").getAsString());
        assertTrue(zones.isFinishing());
        // The finished list's result has to be handed back by hand before the general settings
        // show the offset, GMT+09:00 for Tokyo.
        DevsetRun.returnResult(general, zones);
        assertTrue(AppRunner.visibleTexts(general).contains("GMT+09:00"));

        // Reopened, the settings show the new name.
        Activity again = DevsetRun.openSettings(home, "CAMG01");
        assertTrue(AppRunner.visibleTexts(again).contains("Front door"));

        // Delete: after the confirmation the device is gone and the home shows again.
        Activity gen2 = openGeneral(home, "CAMG01");
        DevsetRun.tapIn(gen2, R.id.btn_remove_device);
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(cloud.deviceFields("CAMG01"));
        // Deletion leads home by starting MainActivity, which is read from the settings' queue of
        // started activities.
        assertEquals(MainActivity.class.getName(), shadowOf(gen2).getNextStartedActivity().getComponent().getClassName());
    }
}
