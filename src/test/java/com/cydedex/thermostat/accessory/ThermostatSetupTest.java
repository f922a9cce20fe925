/*
 * Runs a thermostat's first-run setup from the home list on an account that also has a camera. The
 * zip code must be five digits before Next is enabled. The chosen room becomes the nickname, and
 * choosing Celsius sets the unit. Done must open the thermostat's home and nothing else. The room
 * text read during setup is later matched against both the home screen and the stored fields.
 */
package com.cydedex.thermostat.accessory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.thermostat.mainpage.ThermostatHomeActivity;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ThermostatSetupTest {

    @Test
    public void firstRunSetupStoresZipNameAndUnitThenOpensTheHome() {
        CloudServer cloud = AppRunner.cloud();
        // A camera comes first in the list: the setup opens the thermostat's home, not one per device.
        String user = HomeRows.accountWith("setup@example.com", "secret12", "CAM001", 0, "Porch camera");
        cloud.bindDevice(user, "TH0001", 19, "Hall thermostat");
        MainActivity home = HomeRows.signIn("setup@example.com", "secret12");

        Activity setup = HomeRows.open(home, "Hall thermostat");
        AppRunner.tap(setup, R.id.tv_setup);

        // Only a full five-digit code moves on.
        EditText zip = setup.findViewById(R.id.get_zip_code);
        // Four digits leave Next disabled.
        zip.setText("9410");
        assertFalse(setup.findViewById(R.id.tv_next).isEnabled());
        zip.setText("94103");
        AppRunner.tap(setup, R.id.tv_next);

        ListView rooms = setup.findViewById(R.id.lv_name);
        // Choosing row 1 fills the name field. That text is what the setup stores as the nickname
        // and what the home screen shows.
        rooms.performItemClick(rooms.getAdapter().getView(1, null, rooms), 1, 1);
        String room = ((EditText) setup.findViewById(R.id.et_name)).getText().toString();
        assertFalse(room.isEmpty());
        AppRunner.tap(setup, R.id.tv_next);

        HomeRows.tapText(setup, "Celsius");
        Activity shown = AppRunner.tap(setup, R.id.tv_done);

        assertEquals(ThermostatHomeActivity.class, shown.getClass());
        // Only the thermostat's home was started: the camera, listed first, gets no screen of its
        // own.
        assertEquals(null, org.robolectric.Shadows.shadowOf(setup).getNextStartedActivity());
        assertTrue(AppRunner.visibleTexts(shown).contains(room));
        JsonObject stored = cloud.deviceFields("TH0001");
        assertEquals("94103", stored.get("location_zipcode").getAsString());
        assertEquals(room, stored.get("nick_name").getAsString());
        // Celsius is stored as temp_show_type 1.
        assertEquals(1, stored.get("temp_show_type").getAsInt());
    }
}
