/*
 * Exercises a thermostat's room features from its rooms tab, using one seeded sensor and two
 * vents. The first test follows a single chain of steps, because each relies on the state the
 * previous one left. It makes the sensor the priority room, then opens its room settings and binds
 * a free vent to it. It switches vent control between manual and automatic, picks an eco control
 * mode, and renames the room. Each step is checked as a field in the test cloud, and the rename is
 * also checked back on the home page. The second test checks the quick-actions dialog's entries
 * and where its schedule entry leads.
 */
package com.cydedex.thermostat.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;

import com.contrarywind.view.WheelView;
import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.SeekBarTextView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.thermostat.schedule.TemperatureScheduleActivity;
import com.cydedex.ui.sensor.Home;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ThermostatRoomsTest {

    @Test
    public void roomsListPriorityRoomSettingsControlModeRenameAndVents() {
        CloudServer cloud = AppRunner.cloud();
        // 19 is the device type the thermostat account uses, as in the other thermostat tests; the
        // sensor below uses 10 and the vents 21.
        HomeRows.accountWith("rooms@example.com", "secret12", "TH0020", 19, "Hall thermostat");
        cloud.setDeviceField("TH0020", "location_zipcode", "94103");
        cloud.setDeviceField("TH0020", "nick_name", "Hall");
        cloud.setDeviceField("TH0020", "current_temp", 70);
        cloud.setDeviceField("TH0020", "current_hum", 40);
        cloud.addAccessory("TH0020", "SN0020", 10, "Bedroom sensor");
        cloud.setDeviceField("SN0020", "nick_name", "Bedroom");
        cloud.setDeviceField("SN0020", "current_temp", 68);
        cloud.setDeviceField("SN0020", "current_hum", 35);
        // The seeded control_mode 1 is what the eco choice later changes to 0.
        cloud.setDeviceField("SN0020", "control_mode", 1);
        cloud.addAccessory("TH0020", "VT0020", 21, "Bedroom vent");
        cloud.addAccessory("TH0020", "VT0021", 21, "Hall vent");
        // Only VT0021 is already bound, to the thermostat itself, which leaves VT0020 free for the
        // bedroom.
        cloud.setDeviceField("VT0021", "bind_did", "TH0020");

        Activity home = HomeRows.open(HomeRows.signIn("rooms@example.com", "secret12"), "Hall thermostat");
        // The right tab shows the rooms list.
        AppRunner.tap(home, R.id.mCb_right);
        ListView rooms = home.findViewById(R.id.lv_thermostat_sensor);
        // Four devices are seeded but only two rows appear. Position 1 is the bedroom, and the
        // later steps rely on that.
        assertEquals(2, rooms.getAdapter().getCount());
        List<String> texts = AppRunner.visibleTexts(home);
        assertTrue(texts.toString(), texts.contains("Bedroom") && texts.contains(home.getString(R.string.txt_thermostat_temp_humi, 68, 35)));

        // A long press makes the bedroom the priority room.
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, rooms.getChildAt(1), 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(2000);
        // The priority room is stored on the thermostat's record, not on the sensor's.
        assertEquals("SN0020", cloud.deviceFields("TH0020").get("priority_did").getAsString());
        // A freshly built row view reflects the adapter's current data, so the master marker shows
        // without scrolling.
        View bedroom = rooms.getAdapter().getView(1, null, rooms);
        assertEquals(View.VISIBLE, bedroom.findViewById(R.id.tv_master).getVisibility());

        // The bedroom's settings: no vent yet, so no vent controls.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 0);
        AppRunner.settle(1500);
        // Takes the activity that the item click started, which is the bedroom's settings page.
        Activity room = AppRunner.follow(home);
        // The vent controls stay hidden while no vent is bound to this sensor.
        assertEquals(View.GONE, room.findViewById(R.id.ll_vent_control_mode).getVisibility());

        // Bind vents: the free bedroom vent is taken, the hall's stays there.
        AppRunner.tap(room, R.id.ttiv_thermostat_room_set_bind_vent);
        ListView vents = room.findViewById(R.id.lv_thermostat_vent);
        // Both vents are listed, including the hall vent that is already bound to the thermostat.
        assertEquals(2, vents.getAdapter().getCount());
        View first = vents.getAdapter().getView(0, null, vents);
        assertEquals("Bedroom vent", ((android.widget.TextView) first.findViewById(R.id.tv_device_name)).getText().toString());
        // Selects the free bedroom vent; menu item 15 then saves the choice.
        first.findViewById(R.id.item_rll).performClick();
        shadowOf(room).clickMenuItem(15);
        AppRunner.settle(3000);
        // Only the selected vent moves to the sensor. The hall vent keeps its binding to the
        // thermostat.
        assertEquals("SN0020", cloud.accessory("VT0020").get("bind_did").getAsString());
        assertEquals("TH0020", cloud.accessory("VT0021").get("bind_did").getAsString());
        assertEquals(View.VISIBLE, room.findViewById(R.id.ll_vent_control_mode).getVisibility());

        // Manual vent control: the vent opens about 60 %.
        AppRunner.tap(room, R.id.tv_vent_control_mode_manual);
        // No settle is needed here, because the tap alone writes mode 0 for manual.
        assertEquals(0, cloud.accessory("SN0020").get("vent_ctrl_mode").getAsInt());
        SeekBarTextView opening = room.findViewById(R.id.seekbar_vent_control_mode_manual_vent_opening);
        SeekBar bar = find(opening, SeekBar.class);
        // setProgress alone is not expected to send anything. The touch that follows ends the
        // drag, and that is what writes to the cloud.
        bar.setProgress(60);
        // The x coordinate sits 60% along the track between the paddings. For example, with a
        // 200-pixel bar and 10-pixel paddings, that is 10 + 180 × 0.6 = 118.
        HomeRows.touch(bar, bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.6f, bar.getHeight() / 2f);
        AppRunner.settle(1500);
        // the finger lets go at about 60 % of the bar
        assertTrue(Math.abs(bar.getProgress() - 60) <= 3);
        // The cloud value must equal whatever progress the bar ended on, not the exact 60.
        assertEquals(bar.getProgress(), cloud.accessory("SN0020").get("vent_open_percent").getAsInt());

        // Automatic vent control, offset +2 °F.
        AppRunner.tap(room, R.id.tv_vent_control_mode_auto);
        // Automatic control is stored as mode 2.
        assertEquals(2, cloud.accessory("SN0020").get("vent_ctrl_mode").getAsInt());
        WheelView offset = room.findViewById(R.id.wv_temp_offset);
        // The test relies on wheel item 7 meaning an offset of +2.0. The touch at x = 1 then
        // commits that selection.
        offset.setCurrentItem(7);
        HomeRows.touch(offset, 1, offset.getHeight() / 2f);
        AppRunner.settle(1500);
        assertEquals(2.0, cloud.accessory("SN0020").get("temp_offset_value").getAsDouble(), 0);

        // Control mode: eco.
        AppRunner.tap(room, R.id.ttiv_vent_control_mode_auto_control_mode);
        HomeRows.tapText(room, room.getString(R.string.txt_thermostat_room_set_vent_control_mode_auto_control_mode_eco));
        AppRunner.tap(room, R.id.tv_done);
        AppRunner.settle(1500);
        // Eco is stored as control_mode 0, replacing the seeded 1.
        assertEquals(0, cloud.accessory("SN0020").get("control_mode").getAsInt());

        // Rename the room.
        AppRunner.tap(room, R.id.ttiv_thermostat_room_set_location);
        ((EditText) room.findViewById(R.id.et_name)).setText("Nursery");
        // Menu.FIRST is 1, so this clicks item 17, the save action of the rename screen.
        shadowOf(room).clickMenuItem(Menu.FIRST + 16);
        AppRunner.settle(2000);
        JsonObject sensor = cloud.accessory("SN0020");
        assertEquals("Nursery", sensor.get("nick_name").getAsString());
        // A second wait lets the home page's rooms list pick up the new name.
        AppRunner.settle(2000);
        assertTrue(AppRunner.visibleTexts(home).contains("Nursery"));
    }

    /**
     * Opens the rooms tab of a thermostat that has no accessories and opens its quick-actions
     * dialog. It checks that all five entries are shown. It then checks that the schedule entry
     * closes the dialog and starts the weekly schedule screen.
     */
    @Test
    public void theRoomPagesQuickActionsAreTheThermostatsOwn() {
        HomeRows.accountWith("quick@example.com", "secret12", "TH0022", 19, "Attic thermostat");
        AppRunner.cloud().setDeviceField("TH0022", "location_zipcode", "94103");
        Activity home = HomeRows.open(HomeRows.signIn("quick@example.com", "secret12"), "Attic thermostat");
        AppRunner.tap(home, R.id.mCb_right);
        HomeRows.tapText(home, "Quick actions");
        Dialog actions = ShadowDialog.getLatestDialog();
        for (int name : new int[]{R.string.txt_thermostat_quick_action_mode, R.string.txt_thermostat_fan_title,
                R.string.txt_thermostat_schedule, R.string.txt_setting_item_thermostat_usage_data, R.string.cancel}) {
            // Each entry's own text serves as the failure message, so a failure names the entry
            // that was not found.
            assertTrue(home.getString(name), HomeRows.shows(actions.getWindow().getDecorView(), home.getString(name)));
        }
        // Schedule opens the thermostat's weekly schedule, as its own button does.
        Home.find(actions, home.getString(R.string.txt_thermostat_schedule)).performClick();
        AppRunner.settle(1500);
        assertFalse(actions.isShowing());
        assertEquals(TemperatureScheduleActivity.class, AppRunner.follow(home).getClass());
    }

    /**
     * A typed version of the depth-first search. The unchecked cast is only reached after
     * isInstance has passed. It returns null when nothing in the tree matches.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return (T) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
