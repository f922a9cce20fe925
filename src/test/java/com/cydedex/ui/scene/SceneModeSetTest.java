/*
 * Checks the scene-mode flow that starts from the home's mode strip. A new mode is created, then
 * one device in it is set off, and each step is confirmed in the cloud. Both helpers are shared
 * with SceneOrderAndScheduleTest. returnResult hands a finished screen's result to its caller
 * through Robolectric's receiveResult, since Robolectric does not deliver activity results by
 * itself. clickRow clicks a list row found by the text it shows.
 */
package com.cydedex.ui.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SceneModeSetTest {

    /** Hands what the screen it opened for a result set back to the one that opened it. */
    static void returnResult(Activity caller, Activity callee) {
        // The callee must already be finishing, with its result set, before that result is handed
        // on. The 1000 ms settle then lets the caller act on it.
        ShadowActivity s = shadowOf(callee);
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), s.getResultCode(), s.getResultIntent());
        AppRunner.settle(1000);
    }

    static void clickRow(Activity screen, String text) {
        View v = Home.find(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not in " + AppRunner.visibleTexts(screen), v);
        // Climbs from the matched text view up to the row that is a direct child of the ListView,
        // because getPositionForView and performItemClick work on that row.
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        ListView list = (ListView) v.getParent();
        int position = list.getPositionForView(v);
        // The position is passed as the row id as well.
        list.performItemClick(v, position, position);
        AppRunner.settle(1500);
    }

    @Test
    public void fromTheHomeModeStripAModeIsCreatedAndSetsADeviceOff() {
        CloudServer cloud = AppRunner.cloud();
        // A one-element array lets the setup lambda hand the user id back out, since a lambda can
        // only capture effectively final locals.
        String[] user = new String[1];
        Activity home = Home.open("modes@example.com", u -> {
            user[0] = u;
            cloud.bindDevice(u, "CAM9", 4, "Front door");
            cloud.setDeviceField("CAM9", "device_on", 1);
        });
        Activity modes = AppRunner.tap(home, R.id.container_scene_mode);
        assertEquals(SceneModeActivity.class, modes.getClass());
        List<String> shown = AppRunner.visibleTexts(modes);
        assertTrue(shown.toString(), shown.contains("Away") && shown.contains("Home"));

        Activity create = AppRunner.tap(modes, R.id.item_add_mode);
        assertEquals(CreateNewModeActivity.class, create.getClass());
        ((EditText) create.findViewById(R.id.et_mode_name)).setText("Party");
        AppRunner.tap(create, R.id.text_right);
        returnResult(modes, create);
        assertTrue(AppRunner.visibleTexts(modes).contains("Party"));
        // Index 2 is the slot after Away and Home, the two modes shown before creation, so Party
        // is expected third in the cloud's list.
        JsonObject party = cloud.modes(user[0]).get(2);
        assertEquals("Party", party.get("mode_name").getAsString());

        // The mode's devices; the camera is turned off in it.
        clickRow(modes, "Party");
        clickRow(modes, "Front door");
        assertTrue(AppRunner.visibleTexts(modes).contains("Front door in Party"));
        // a camera's page shows its camera rows, not a light's
        assertTrue(modes.findViewById(R.id.item_camera_turn_off).isShown());
        assertFalse(modes.findViewById(R.id.item_light_turn_off).isShown());
        modes.findViewById(R.id.item_camera_turn_off).performClick();
        // The setting is checked only after back and a settle: CAM9's device_on must read 0 under
        // Party's mode_type.
        modes.onBackPressed();
        AppRunner.settle(1500);
        assertEquals(0, cloud.modeSettings(user[0], party.get("mode_type").getAsInt(), "CAM9").get("device_on").getAsInt());
    }
}
