/*
 * Adds, renames and deletes a preset of a pan/tilt camera through the preset screens. The head's
 * pan and tilt are read from ClientCore's device state, and the stored presets from the cloud
 * server. The manager fragment lists presets and shows an empty view when there are none. The edit
 * fragment is opened by the add button or a list row; it moves the head with arrow buttons and
 * saves with text_right, which brings the manager back.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.preset.PresetEditFragment;
import com.cydedex.ui.devset.preset.PresetManagerFragment;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Presets of a pan/tilt camera: saved on the camera over its channel, listed from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {

    /**
     * Sends one touch of the given action at (1, 1) to the view, then settles 300 ms so the
     * camera's move is applied before the next event.
     */
    private static void touch(View v, int action) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
        AppRunner.settle(300);
    }

    @Test
    public void aPresetIsAddedMovedRenamedAndDeleted() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("preset@example.com");
        cloud.bindDevice(cloud.userIdOf("preset@example.com"), "PTH01", 3, "Pivot");
        // Only bit 2 is set, so the preset item is grid row 0.
        cloud.setDeviceField("PTH01", "capacity_setting_item", 1L << 2);
        cloud.setDeviceField("PTH01", "device_supply_capacity", 1L << 5);
        // DOOR01 is the one accessory the new preset can be tied to; the saved preset carries it
        // as trigger_id.
        cloud.addAccessory("PTH01", "DOOR01", 31, "Front door");

        Activity settings = DevsetRun.openSettings(home, "PTH01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(DevsetRun.top(settings) instanceof PresetManagerFragment);
        assertEquals(View.VISIBLE, DevsetRun.top(settings).getView().findViewById(R.id.tv_empty).getVisibility());

        // Add: the one free accessory is picked, the head is turned, the name given and saved.
        DevsetRun.tapIn(settings, R.id.btn_add_preset);
        assertTrue(DevsetRun.top(settings) instanceof PresetEditFragment);
        View page = DevsetRun.top(settings).getView();
        // Each arrow gets a down and then an up, a full press and release.
        touch(page.findViewById(R.id.iv_direction_top), MotionEvent.ACTION_DOWN);
        touch(page.findViewById(R.id.iv_direction_top), MotionEvent.ACTION_UP);
        // the up arrow tilts the head up and leaves its pan; the left arrow pans it left
        org.json.JSONObject head = ClientCore.deviceState("PTH01");
        assertEquals(0, head.optInt("ptz_pan"));
        assertTrue(head.optInt("ptz_tilt") > 0);
        touch(page.findViewById(R.id.iv_direction_left), MotionEvent.ACTION_DOWN);
        touch(page.findViewById(R.id.iv_direction_left), MotionEvent.ACTION_UP);
        assertTrue(ClientCore.deviceState("PTH01").optInt("ptz_pan") < 0);
        ((EditText) page.findViewById(R.id.et_preset_name)).setText("Gate");
        // Saving returns to the manager and stores the name and the accessory in the cloud.
        DevsetRun.tapIn(settings, R.id.text_right);
        assertTrue(DevsetRun.top(settings) instanceof PresetManagerFragment);
        assertEquals("Gate", cloud.presets("PTH01").get(0).get("preset_name").getAsString());
        assertEquals("DOOR01", cloud.presets("PTH01").get(0).get("trigger_id").getAsString());
        AppRunner.layout(settings);
        assertTrue(AppRunner.visibleTexts(settings).contains("Gate"));

        // Rename it.
        DevsetRun.tapRow(settings, R.id.lv_presets, 0);
        page = DevsetRun.top(settings).getView();
        assertEquals("Gate", ((EditText) page.findViewById(R.id.et_preset_name)).getText().toString());
        ((EditText) page.findViewById(R.id.et_preset_name)).setText("Garden gate");
        DevsetRun.tapIn(settings, R.id.text_right);
        // Still one preset: saving an opened preset updates it instead of adding a second.
        assertEquals(1, cloud.presets("PTH01").size());
        assertEquals("Garden gate", cloud.presets("PTH01").get(0).get("preset_name").getAsString());
        AppRunner.layout(settings);
        assertTrue(AppRunner.visibleTexts(settings).contains("Garden gate"));

        // Delete it.
        DevsetRun.tapRow(settings, R.id.lv_presets, 0);
        // The delete button sits on the editor, so the row is opened first; afterwards the list is
        // empty and the empty view shows again.
        DevsetRun.tapIn(settings, R.id.tv_preset_delete);
        assertEquals(0, cloud.presets("PTH01").size());
        assertEquals(View.VISIBLE, DevsetRun.top(settings).getView().findViewById(R.id.tv_empty).getVisibility());
    }
}
