/*
 * Opens a lock from the home list and checks its entry and settings screens. It then turns
 * auto-lock on and picks a delay, reading each change back from the lock's accessory record in the
 * CloudServer and from the screens.
 */
package com.cydedex.smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.MainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SmartLockSettingsTest {

    @Test
    public void lockRowOpensItsSettingsWhereAutoLockAndItsDelayAreSet() {
        CloudServer cloud = AppRunner.cloud();
        HomeRows.accountWith("lock@example.com", "secret12", "HUB001", 1, "Hall hub");
        cloud.addAccessory("HUB001", "LOCK01", 29, "Front door");
        MainActivity main = HomeRows.signIn("lock@example.com", "secret12");

        Activity entry = HomeRows.open(main, "Front door");
        assertEquals(SmartLockEntryActivity.class, entry.getClass());
        Activity settings = AppRunner.tap(entry, R.id.item_smartlock_settings);
        // The settings page shows both the lock's name and its physical id.
        assertTrue(AppRunner.visibleTexts(settings).contains("Front door"));
        assertTrue(AppRunner.visibleTexts(settings).contains("LOCK01"));
        // The alerts item opens the lock's event history.
        assertEquals(SmartLockAlertActivity.class, AppRunner.tap(settings, R.id.item_smartlock_alert).getClass());

        Activity autoLock = AppRunner.tap(settings, R.id.item_smartlock_autolock);
        TextTextItemView lockAfter = autoLock.findViewById(R.id.item_auto_lockafter);
        // The delay row stays hidden while auto-lock is off.
        assertEquals(View.GONE, lockAfter.getVisibility());
        View autoLockSwitch = ((TextTextItemView) autoLock.findViewById(R.id.item_auto_lock)).getLoadingSwitchView();
        assertEquals(View.VISIBLE, autoLockSwitch.getVisibility());
        // The switch saves straight away, without a save tap: auto_lock becomes 1 and the delay
        // row appears.
        autoLockSwitch.performClick();
        AppRunner.settle(2000);
        assertEquals(1, cloud.accessory("LOCK01").get("auto_lock").getAsInt());
        assertEquals(View.VISIBLE, lockAfter.getVisibility());

        // Lock after one minute (the fourth choice).
        Activity delay = AppRunner.tap(autoLock, R.id.item_auto_lockafter);
        ListView choices = delay.findViewById(R.id.lv_lock);
        // Index 3 is stored as a lock_duration of 60. Saving closes the delay page, and the
        // auto-lock page then shows "60 seconds".
        choices.performItemClick(choices.getAdapter().getView(3, null, choices), 3, 0);
        AppRunner.tap(delay, R.id.text_save);
        JsonObject lock = cloud.accessory("LOCK01");
        assertEquals(60, lock.get("lock_duration").getAsInt());
        assertTrue(delay.isFinishing());
        assertTrue(AppRunner.visibleTexts(autoLock).contains("60 seconds"));
    }
}
