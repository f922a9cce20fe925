/*
 * Walks a lock's fingerprint management as a user: one seeded finger is listed, a second is
 * enrolled, the first is renamed and the second is deleted. After each step the test checks the
 * cloud's fingerprint list for LOCK01 and the texts on the manager screen. The manager activity
 * stays open throughout, and each sub-screen is reached from it. The visibility checks therefore
 * test that the manager refreshes its list when a sub-screen returns.
 */
package com.cydedex.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    /**
     * Names come back in the cloud's order. The assertions compare whole lists, so order matters:
     * an enrolled finger is appended after "Thumb", and a rename keeps its place.
     */
    private static List<String> names(CloudServer cloud) {
        List<String> out = new ArrayList<>();
        for (JsonObject f : cloud.fingerprints("LOCK01")) {
            out.add(f.get("finger_name").getAsString());
        }
        return out;
    }

    /**
     * Matches a row when any TextView in its view tree shows exactly this name. Row views are
     * built fresh with getView(i, null, list), so they need not be on screen. It throws if no row
     * matches.
     */
    private static Activity openRow(Activity mgr, String name) {
        ListView list = mgr.findViewById(R.id.lv_fingerprints);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (HomeRows.shows(list.getAdapter().getView(i, null, list), name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                AppRunner.settle(1500);
                return AppRunner.follow(mgr);
            }
        }
        throw new AssertionError("no fingerprint " + name);
    }

    @Test
    public void fingerprintsAreListedEnrolledRenamedAndDeleted() {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith("finger@example.com", "secret12", "HUB001", 1, "Hall hub");
        cloud.addAccessory("HUB001", "LOCK01", 29, "Front door");
        cloud.addFingerprint("LOCK01", "Thumb");
        MainActivity main = HomeRows.signIn("finger@example.com", "secret12");
        Activity settings = AppRunner.tap(HomeRows.open(main, "Front door"), R.id.item_smartlock_settings);

        Activity mgr = AppRunner.tap(settings, R.id.item_smartlock_fingerprintmana);
        assertEquals(FingerPrintMgrActivity.class, mgr.getClass());
        assertTrue(AppRunner.visibleTexts(mgr).contains("Thumb"));

        // Enrol: the lock reads the finger while the app polls it, then the finger is named.
        Activity enrol = AppRunner.tap(mgr, R.id.btn_add_new_fingerprint);
        AppRunner.tap(enrol, R.id.btn_add_new_fingerprint_start);
        // The long settle gives the enrolment polling time to see the finger before it is named.
        AppRunner.settle(9000);
        ((EditText) enrol.findViewById(R.id.et_fingerprint_name)).setText("Index");
        AppRunner.tap(enrol, R.id.btn_add_new_fingerprint_finish);
        // After finish, both fingers are in the cloud in enrolment order.
        assertEquals(java.util.Arrays.asList("Thumb", "Index"), names(cloud));
        assertTrue(AppRunner.visibleTexts(mgr).contains("Index"));

        // Rename.
        Activity edit = openRow(mgr, "Thumb");
        ((EditText) edit.findViewById(R.id.et_fingerprint_name)).setText("Left thumb");
        AppRunner.tap(edit, R.id.text_right);
        assertEquals(java.util.Arrays.asList("Left thumb", "Index"), names(cloud));
        assertTrue(AppRunner.visibleTexts(mgr).contains("Left thumb"));

        // Delete: the lock drops the finger and the hub tells the cloud.
        edit = openRow(mgr, "Index");
        AppRunner.tap(edit, R.id.btn_delete_fingerprint);
        // Deleting closes the edit screen and removes only that finger.
        assertTrue(edit.isFinishing());
        assertEquals(java.util.Arrays.asList("Left thumb"), names(cloud));
        assertFalse(AppRunner.visibleTexts(mgr).contains("Index"));
    }
}
