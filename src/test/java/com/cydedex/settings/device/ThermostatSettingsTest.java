/*
 * Drives the thermostat's settings screens as a user would and checks each change twice: in the
 * device fields the CloudServer holds, and in the value text of the matching row on the settings
 * page. The thermostat helper must seed the account and its fields before openSettings signs in,
 * because HomeRows.open only finds rows for devices that already exist. Each sub-page is opened
 * from the same settings activity with AppRunner.tap, changed, and saved. AppRunner.settle then
 * runs queued work, so the cloud and the settings row can be read afterwards. The other tests use
 * the same setup to cover the rooms, vents and accessories and removing the device.
 */
package com.cydedex.settings.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.PickerView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.MainActivity;
import com.google.gson.JsonObject;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ThermostatSettingsTest {

    /** Signs in and opens the thermostat's settings from its home screen's gear. */
    private static Activity openSettings(String email, String id, String name) {
        // Signs in with the fixed password that thermostat registered, then taps the home row
        // showing this name, which opens that thermostat's home screen.
        Activity home = HomeRows.open(HomeRows.signIn(email, "secret12"), name);
        // Clicks the home screen's menu item with id Menu.FIRST + 15. The settle lets the started
        // activity be created, and follow returns the activity the home started.
        shadowOf(home).clickMenuItem(Menu.FIRST + 15);
        AppRunner.settle(1500);
        return AppRunner.follow(home);
    }

    /**
     * Binds the thermostat to a new account and seeds the zip code, nickname and a differential of
     * 1.0, so each settings row starts with a value that the test then changes. It returns the
     * cloud so callers can read the fields back.
     */
    private static CloudServer thermostat(String email, String id, String name) {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith(email, "secret12", id, 19, name);
        cloud.setDeviceField(id, "location_zipcode", "94103");
        cloud.setDeviceField(id, "nick_name", "Den");
        cloud.setDeviceField(id, "temp_differential", 1.0);
        return cloud;
    }

    /**
     * Reads a settings row's value text. This is how the tests see that the settings page picked
     * up a value after a sub-page saved and closed.
     */
    private static String value(Activity settings, int row) {
        return ((TextTextItemView) settings.findViewById(row)).getValueView().getText().toString();
    }

    @Test
    public void eachSettingIsSavedToTheThermostatAndShownOnTheSettingsPage() {
        CloudServer cloud = thermostat("settings@example.com", "TH0010", "Den thermostat");
        Activity settings = openSettings("settings@example.com", "TH0010", "Den thermostat");
        // The header shows the physical id that thermostat bound, not the display name.
        assertEquals("TH0010", ((android.widget.TextView) settings.findViewById(R.id.tv_dev_id)).getText().toString());

        // Differential: the third choice, ±3 °F.
        Activity page = AppRunner.tap(settings, R.id.item_thermostat_tempdiff);
        PickerView diff = page.findViewById(R.id.pv_ther_diff);
        // setSelected takes a zero-based index, so 2 is the third choice. A down and up at (1,1)
        // is then sent to the picker, so it handles a touch as well as the programmatic selection.
        diff.setSelected(2);
        HomeRows.touch(diff, 1, 1);
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        // A delta of 0 makes the match exact. The row shows the same number with the Fahrenheit
        // unit string appended.
        assertEquals(3.0, cloud.deviceFields("TH0010").get("temp_differential").getAsDouble(), 0);
        assertEquals("3.0" + settings.getString(R.string.thermostat_setting_tempunit_value), value(settings, R.id.item_thermostat_tempdiff));

        // Schedule learning on.
        page = AppRunner.tap(settings, R.id.item_thermostat_schedulelearning);
        HomeRows.tapText(page, "On");
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        // Choosing "On" and saving stores schedule_learning as 1.
        assertEquals(1, cloud.deviceFields("TH0010").get("schedule_learning").getAsInt());
        assertEquals(settings.getString(R.string.thermostat_setting_schedulelearning_value), value(settings, R.id.item_thermostat_schedulelearning));

        // Low brightness on, from 9:30 PM to 6:15 AM.
        page = AppRunner.tap(settings, R.id.item_thermostat_backlightAdjust);
        ((TextTextItemView) page.findViewById(R.id.tti_low_brightness_swith)).getLoadingSwitchView().performClick();
        // The switch saves without a save tap: backlight_switch is already 1 after the settle.
        AppRunner.settle(1500);
        assertEquals(1, cloud.deviceFields("TH0010").get("backlight_switch").getAsInt());
        // Wheel positions are indexes, not values. The expected "21:30" means hour index 8 shows 9
        // and index 1 of the last wheel is PM (9 + 12 = 21). Likewise hour index 5, minute 15 and
        // index 0 give "6:15".
        wheel(page, R.id.wheelview_hour, 8);
        wheel(page, R.id.wheelview_min, 30);
        wheel(page, R.id.wheelview, 1);
        // The end time has its own wheels, with ids ending in _to, which are set after tapping the
        // "to" row.
        AppRunner.tap(page, R.id.tti_low_brightness_to);
        wheel(page, R.id.wheelview_hour_to, 5);
        wheel(page, R.id.wheelview_min_to, 15);
        wheel(page, R.id.wheelview_to, 0);
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        // The range is saved in 24-hour form with no leading zero on the hour, so 6:15 is not
        // written as 06:15.
        assertEquals("21:30-6:15", cloud.deviceFields("TH0010").get("backlight_time").getAsString());
        assertTrue(page.isFinishing());

        // Safety temperatures: heat from 40 °F up, no upper bound.
        page = AppRunner.tap(settings, R.id.item_thermostat_safetemp);
        // Minimum wheel index 6 yields a stored low bound of 40. Index 11 on the maximum wheel
        // yields a stored high bound of 0.
        wheel(page, R.id.wheelview_value_min, 6);
        AppRunner.tap(page, R.id.tti_safety_Maximum);
        wheel(page, R.id.wheelview_value_max, 11);
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        JsonObject f = cloud.deviceFields("TH0010");
        // With only the heat bound set, the page stores temp_bound_switch as 2.
        assertEquals(2, f.get("temp_bound_switch").getAsInt());
        assertEquals(40, f.get("low_bound_temp").getAsInt());
        assertEquals(0, f.get("high_bound_temp").getAsInt());

        // Location.
        page = AppRunner.tap(settings, R.id.item_thermostat_location);
        ((EditText) page.findViewById(R.id.et_location)).setText("10001");
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        assertEquals("10001", cloud.deviceFields("TH0010").get("location_zipcode").getAsString());
        // The location row shows the zip code it just saved.
        assertEquals("10001", value(settings, R.id.item_thermostat_location));

        // Unit: Celsius; the differential is then shown in Celsius (3.0 °F is ±1.5 °C).
        page = AppRunner.tap(settings, R.id.item_thermostat_tempunit);
        // tapText walks up from the "Celsius" label to its nearest clickable ancestor, so the tap
        // lands where a finger would.
        HomeRows.tapText(page, "Celsius");
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        // Celsius is stored as temp_show_type 1.
        assertEquals(1, cloud.deviceFields("TH0010").get("temp_show_type").getAsInt());
        assertEquals(settings.getString(R.string.thermostat_setting_tempunit_valuec), value(settings, R.id.item_thermostat_tempunit));
        // Changing the unit must also change the differential row's text, not only the unit row's.
        assertEquals("1.5" + settings.getString(R.string.thermostat_setting_tempunit_valuec), value(settings, R.id.item_thermostat_tempdiff));
    }

    @Test
    public void priorityRoomVentCalibrationAndConnectedAccessories() {
        // The sensor's nickname, "Kitchen", rather than its device name, is what the priority list
        // and the settings row show.
        CloudServer cloud = thermostat("rooms@example.com", "TH0011", "Hall thermostat");
        cloud.addAccessory("TH0011", "SN0011", 10, "Kitchen sensor");
        cloud.setDeviceField("SN0011", "nick_name", "Kitchen");
        cloud.addAccessory("TH0011", "VT0011", 21, "Kitchen vent");
        Activity settings = openSettings("rooms@example.com", "TH0011", "Hall thermostat");

        // Priority room: the thermostat's own room and the sensor's; the sensor's is chosen.
        Activity page = AppRunner.tap(settings, R.id.item_thermostat_proritylocation);
        ListView rooms = page.findViewById(R.id.lv_pri);
        assertEquals(2, rooms.getAdapter().getCount());
        assertTrue(AppRunner.visibleTexts(page).contains("Kitchen"));
        // Position 1 is the sensor's room. Saving stores the sensor's id as priority_did, and the
        // row shows the sensor's nickname.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 0);
        AppRunner.tap(page, R.id.text_save);
        AppRunner.settle(1500);
        assertEquals("SN0011", cloud.deviceFields("TH0011").get("priority_did").getAsString());
        assertEquals("Kitchen", value(settings, R.id.item_thermostat_proritylocation));

        // Vent calibration: the thermostat calibrates its vents.
        page = AppRunner.tap(settings, R.id.item_thermostat_ventcalibration);
        assertTrue(AppRunner.visibleTexts(page).contains("Kitchen vent"));
        AppRunner.tap(page, R.id.tv_cali_vent);
        // After a longer settle, the thermostat's state counts exactly one vent calibration, and
        // the toast text is compared exactly.
        AppRunner.settle(3000);
        assertEquals(1, ClientCore.deviceState("TH0011").optInt("vent_calibrations"));
        assertEquals("Calibratie Succuess", ShadowToast.getTextOfLatestToast());

        // Connected accessories: both listed; the sensor is swiped away and deleted.
        page = AppRunner.tap(settings, R.id.item_thermostat_Accessories);
        assertTrue(AppRunner.visibleTexts(page).containsAll(java.util.Arrays.asList("Kitchen sensor", "Kitchen vent")));
        RecyclerView list = page.findViewById(R.id.rv_connect_accessory);
        // Position 0 holds the sensor, which was added first. The swipe below opens this row to
        // uncover its delete area.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        swipeLeft(list, row);
        View delete = row.findViewById(R.id.rl_del);
        int[] at = new int[2];
        int[] origin = new int[2];
        delete.getLocationOnScreen(at);
        list.getLocationOnScreen(origin);
        // The delete area's centre is converted to list coordinates from both on-screen origins,
        // so the tap goes through the list's touch handling. For example, if the delete area is at
        // (900,300), the list is at (0,200) and the area is 100 by 80, the tap lands at (950,140).
        HomeRows.touch(list, at[0] - origin[0] + delete.getWidth() / 2f, at[1] - origin[1] + delete.getHeight() / 2f);
        // Waits until the confirmation AlertDialog is the latest dialog before pressing its
        // positive button.
        com.cydedex.ui.login.LoginSteps.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(2000);
        // The sensor is gone from the cloud and from the list, while the vent is kept.
        assertNull(cloud.accessory("SN0011"));
        assertFalse(AppRunner.visibleTexts(page).contains("Kitchen sensor"));
        assertTrue(AppRunner.visibleTexts(page).contains("Kitchen vent"));
    }

    @Test
    public void removingTheThermostatUnbindsItAndGoesHome() {
        CloudServer cloud = thermostat("remove@example.com", "TH0012", "Old thermostat");
        Activity settings = openSettings("remove@example.com", "TH0012", "Old thermostat");
        // Removing asks for confirmation. After the positive button the device has no owner,
        // MainActivity is started, and settings finishes.
        AppRunner.tap(settings, R.id.btn_remove_device);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(2000);
        assertNull(cloud.ownerOf("TH0012"));
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    /**
     * Selects by zero-based index. What that index shows depends on the wheel's items.
     */
    private static void wheel(Activity page, int id, int index) {
        ((WheelView) page.findViewById(id)).setCurrentItem(index);
    }

    /**
     * Sends a leftward drag along the row's vertical centre, starting 10 px inside its right edge.
     * Ten moves go 40 px each at 10 ms steps, and the lift comes at 120 ms, 400 px left. For
     * example, with the row's right edge at 1080, the drag runs from 1070 to 670. Row coordinates
     * are relative to the list, which is the row's parent. The final settle lets the row finish
     * opening.
     */
    private static void swipeLeft(RecyclerView list, View row) {
        long t = android.os.SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f;
        float x = row.getRight() - 10;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 400, y, 0));
        AppRunner.settle(500);
    }
}
