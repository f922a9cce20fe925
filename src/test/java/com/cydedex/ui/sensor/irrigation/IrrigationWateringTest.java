/*
 * Waters one zone of a tap from the irrigation screen for a picked number of minutes. It checks
 * the cloud's stored manual time, the hub's running task and the countdown row, then stops the
 * watering with the same button. row finds a zone's row by its shown name and climbs to the view
 * that holds the action button.
 */
package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.timepick.PickerView;
import com.cydedex.ui.sensor.Home;
import com.libcore.ClientCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrrigationWateringTest {

    /** The row of the watering list that shows this zone name. */
    static View row(Activity screen, String zone) {
        // Starts at the text view showing the name; the loop below needs it to sit inside a row
        // that has an action button.
        View v = Home.find(screen.getWindow().getDecorView(), zone);
        assertNotNull(zone + " not in " + AppRunner.visibleTexts(screen), v);
        while (v.findViewById(R.id.item_hole_action) == null) {
            v = (View) v.getParent();
        }
        return v;
    }

    @Test
    public void waterAZoneForMinutesShowsItsCountdownAndStopsIt() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("water@example.com", user -> {
            cloud.bindDevice(user, "HUB1", 1, "Hub");
            cloud.addAccessory("HUB1", "TAP1", 25, "Garden");
        });
        Activity screen = Home.tapRow(home, "Garden");
        assertEquals(IrrigationActivity.class, screen.getClass());

        row(screen, "Water setting zone 2").findViewById(R.id.item_hole_action).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(Home.find(picker, "Water time dlg title: Water setting zone 2") != null);
        PickerView minutes = (PickerView) ((RelativeLayout) picker.findViewById(R.id.time)).getChildAt(0);
        // Index 14 is 15 minutes, which becomes 15 × 60 = 900 s.
        minutes.setSelected(14);
        picker.findViewById(R.id.mTv_confirm).performClick();
        AppRunner.settle(4000);

        // The zone keeps 15 minutes as its manual time; the timer waters it for 900 s.
        assertEquals(900, cloud.accessory("TAP1").getAsJsonArray("hole_list").get(1).getAsJsonObject().get("default_time").getAsInt());
        // The hub state keys running tasks by accessory and then zone index, so zone 2 is key 1.
        JSONObject task = new JSONObject(ClientCore.DeviceState("HUB1")).getJSONObject("holes_TAP1").getJSONObject("1");
        assertEquals(900, task.getInt("water_time"));
        View zone = row(screen, "Water setting zone 2");
        String shown = AppRunner.visibleTexts(screen).toString();
        assertTrue(shown, shown.contains("/ 15:00 (Repeater light mode manual)"));
        assertTrue(shown, shown.contains("Water status stop"));

        zone.findViewById(R.id.item_hole_action).performClick();
        AppRunner.settle(2000);
        // Stopping removes the zone's task from the hub state.
        assertFalse(new JSONObject(ClientCore.DeviceState("HUB1")).getJSONObject("holes_TAP1").has("1"));
        shown = AppRunner.visibleTexts(screen).toString();
        assertFalse(shown, shown.contains("/ 15:00"));
        assertTrue(shown, shown.contains("Schedule no"));
    }
}
