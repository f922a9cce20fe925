/*
 * Adds a room sensor and a vent to a thermostat through its accessories list. PairingDevice powers
 * up each accessory near the thermostat while the connect screen waits. After the new device is
 * named and placed, the test checks the accessory record the CloudServer stored. startAdding and
 * name are shared by both flows, so a step added to one page changes both. The whole flow depends
 * on the accessories activity staying open between the two additions.
 */
package com.cydedex.thermostat.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.thermostat.HomeRows;
import com.google.gson.JsonObject;
import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class AddAccessoryTest {

    @Test
    public void aSensorAndAVentFoundByTheThermostatAreNamedAndPlaced() {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith("pair@example.com", "secret12", "TH0030", 19, "Hall thermostat");
        cloud.setDeviceField("TH0030", "location_zipcode", "94103");
        cloud.setDeviceField("TH0030", "nick_name", "Hall");
        Activity home = HomeRows.open(HomeRows.signIn("pair@example.com", "secret12"), "Hall thermostat");
        // The same menu item id as in the settings test opens the thermostat's settings.
        shadowOf(home).clickMenuItem(Menu.FIRST + 15);
        AppRunner.settle(1500);
        Activity settings = AppRunner.follow(home);
        Activity accessories = AppRunner.tap(settings, R.id.item_thermostat_Accessories);

        // Room sensor: the thermostat looks for it while the user presses its button.
        Activity connect = startAdding(accessories, R.id.tti_Accessory_add_roomsensor);
        assertTrue(AppRunner.visibleTexts(connect).contains(connect.getString(R.string.txt_thermostat_add_accessory_sensor)));
        // Until a device is found, the connect screen has no found-devices list at all.
        assertNull(connect.findViewById(R.id.lv_device_list));
        // The accessory appears near the thermostat, and the long settle gives the search time to
        // find it.
        PairingDevice.powerUp("SN0030", 10, "RS-1", PairingDevice.RADIO).near("TH0030");
        AppRunner.settle(5000);
        name(connect, "Den sensor");
        // Row 1 of the room list stores the second entry of the sensor room names as the sensor's
        // nickname.
        String room = connect.getResources().getStringArray(R.array.thermostat_sensor_room_name)[1];
        ListView rooms = connect.findViewById(R.id.lv_name);
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 0);
        AppRunner.tap(connect, R.id.tv_next);
        AppRunner.settle(2000);
        JsonObject sensor = cloud.accessory("SN0030");
        assertEquals("Den sensor", sensor.get("device_name").getAsString());
        assertEquals(room, sensor.get("nick_name").getAsString());
        assertEquals(10, sensor.get("device_type").getAsInt());
        assertTrue(connect.isFinishing());

        // Vent: named, then placed in the thermostat's own room.
        connect = startAdding(accessories, R.id.tti_Accessory_add_vent);
        PairingDevice.powerUp("VT0030", 21, "VT-1", PairingDevice.RADIO).near("TH0030");
        AppRunner.settle(5000);
        name(connect, "Hall vent");
        ListView places = connect.findViewById(R.id.lv_sensor);
        // Row 0 of the places list binds the vent to the thermostat, so bind_did holds the
        // thermostat's id.
        places.performItemClick(places.getAdapter().getView(0, null, places), 0, 0);
        AppRunner.tap(connect, R.id.tv_next);
        AppRunner.settle(1500);
        JsonObject vent = cloud.accessory("VT0030");
        assertEquals("Hall vent", vent.get("device_name").getAsString());
        assertEquals("TH0030", vent.get("bind_did").getAsString());
        AppRunner.tap(connect, R.id.tv_done);
        AppRunner.settle(2000);
    }

    /** The accessories list's add row, then the kind of accessory. */
    private static Activity startAdding(Activity accessories, int kind) {
        // the list as it shows now (an accessory added before may have added a row)
        AppRunner.layout(accessories);
        RecyclerView list = accessories.findViewById(R.id.rv_connect_accessory);
        int last = list.getAdapter().getItemCount() - 1;
        list.findViewHolderForAdapterPosition(last).itemView.findViewById(R.id.btn_add).performClick();
        AppRunner.settle(1000);
        Activity chooser = AppRunner.follow(accessories);
        return AppRunner.tap(chooser, kind);
    }

    /**
     * Expects exactly one found device. It names it through the first child row, then moves on.
     */
    private static void name(Activity connect, String name) {
        ListView found = connect.findViewById(R.id.lv_device_list);
        assertEquals(1, found.getAdapter().getCount());
        View row = found.getChildAt(0);
        ((EditText) row.findViewById(R.id.edit_name)).setText(name);
        AppRunner.tap(connect, R.id.btn_next);
        AppRunner.settle(1500);
    }
}
