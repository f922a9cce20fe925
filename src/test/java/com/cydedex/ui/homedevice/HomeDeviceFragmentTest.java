/*
 * Checks the home device list and its controls. Four seeded devices must show the right status
 * text, and a device bound later must appear after a pull-down refresh. Choosing Away in the mode
 * popup must set the account's mode on the cloud. Parts of a row, and the add button, must start
 * the live view, the lock entry, the add flow or the events page. row scans the list's laid-out
 * children for a name, and pullDown sends a synthetic drag to the swipe refresh layout.
 */
package com.cydedex.ui.homedevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.smartlock.SmartLockEntryActivity;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.sensor.Home;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeDeviceFragmentTest {

    /** The row of the device with this name on the home list. */
    static View row(MainActivity main, String name) {
        ListView list = main.findViewById(R.id.dev_list);
        // Only rows laid out as children are searched, so a device scrolled out of view would not
        // be found.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_device_name);
            // The null check skips children without a name view, and contentEquals compares the
            // text without converting it to a String.
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        // Fails the test with the name that has no row.
        throw new AssertionError("no row " + name);
    }

    /** Drags the list down with a finger and lets go. */
    static void pullDown(MainActivity main) {
        View layout = main.findViewById(R.id.swipe_refresh_layout);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then moves every 20 px from 30 to 290 (300 is never reached, since 310
        // passes it), then up at y 300; event times are offset by y milliseconds, and the up comes
        // at 400.
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 30; y <= 300; y += 20) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 300, 0));
        // Gives the refresh 2000 ms to fetch and redraw the list.
        AppRunner.settle(2000);
    }

    @Test
    public void theAccountsDevicesShowWithTheirStatusAndAPullBringsInNewOnes() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity main = HomeRun.open("list@example.com", uid -> {
            cloud.bindDevice(uid, "CAM-L1", 0, "Porch");
            cloud.addEvent("CAM-L1", 1);
            cloud.bindDevice(uid, "CAM-L2", 0, "Yard");
            // LOCK-L1 is marked offline before it is bound, and its row must read offline.
            cloud.setDeviceField("LOCK-L1", "device_online", 0);
            cloud.bindDevice(uid, "LOCK-L1", 29, "Back door");
            cloud.bindDevice(uid, "LOCK-L2", 29, "Front door");
            // LOCK-L2 is marked locked after binding, and its row must show the locked status.
            cloud.setDeviceField("LOCK-L2", "locked", 1);
        });
        List<String> texts = AppRunner.visibleTexts(main);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Porch", "Yard", "Back door", "Front door")));
        // Porch has an event and shows has_new_alert, while Yard has none.
        assertEquals(main.getString(R.string.has_new_alert), ((TextView) row(main, "Porch").findViewById(R.id.tv_status)).getText().toString());
        assertEquals(main.getString(R.string.no_new_alerts), ((TextView) row(main, "Yard").findViewById(R.id.tv_status)).getText().toString());
        assertEquals(main.getString(R.string.offline), ((TextView) row(main, "Back door").findViewById(R.id.tv_status)).getText().toString());
        assertEquals(main.getString(R.string.txt_smartlock_device_list_status_locked),
                ((TextView) row(main, "Front door").findViewById(R.id.tv_status)).getText().toString());

        // This camera is bound after the home loaded, so only the pull can bring it in.
        cloud.bindDevice(cloud.userIdOf("list@example.com"), "CAM-L3", 0, "Garage");
        pullDown(main);
        assertTrue(AppRunner.visibleTexts(main).contains("Garage"));
    }

    @Test
    public void theModeEntryListsTheModesAndAChoiceSetsTheAccountsMode() {
        CloudServer cloud = AppRunner.cloud();
        // A null callback seeds no devices.
        MainActivity main = HomeRun.open("mode@example.com", null);
        assertFalse("the home is no page to go back from", AppRunner.visibleTexts(main).contains("Back"));
        AppRunner.tap(main, R.id.rl_mode);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        Home.find(popup.getContentView(), "Away").performClick();
        AppRunner.settle(1500);
        // The cloud records mode 0 for the Away choice.
        assertEquals(0, cloud.currentMode(cloud.userIdOf("mode@example.com")));
    }

    @Test
    public void aRowOpensItsTypesScreenAndAddOpensTheAddFlow() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity main = HomeRun.open("rows@example.com", uid -> {
            // The capacity field is set before CAM-R1 is bound.
            cloud.setDeviceField("CAM-R1", "device_capacity_func", 1);
            cloud.bindDevice(uid, "CAM-R1", 0, "Porch");
            cloud.addEvent("CAM-R1", 1);
            cloud.bindDevice(uid, "LOCK-R1", 29, "Back door");
        });
        row(main, "Porch").findViewById(R.id.ll_play_live).performClick();
        Intent live = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraPlayActivity.class.getName(), live.getComponent().getClassName());
        // A default of -1 makes a missing play_type extra fail.
        assertEquals(0, live.getIntExtra("play_type", -1));

        // Each click is checked straight away, so getNextStartedActivity returns the intent that
        // click started.
        row(main, "Back door").findViewById(R.id.ll).performClick();
        assertEquals(SmartLockEntryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.mIv_add).performClick();
        assertEquals(AddDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // a camera's row opens its events
        row(main, "Porch").findViewById(R.id.ll).performClick();
        Intent events = shadowOf(main).getNextStartedActivity();
        // The events page is a StandardActivity told by extra_fragment which fragment class to
        // host, with the camera's id as extra_hub_physical_id.
        assertEquals(HomeEventsFragment.class, events.getSerializableExtra("extra_fragment"));
        assertEquals("CAM-R1", events.getStringExtra("extra_hub_physical_id"));
        StandardActivity page = AppRunner.start(StandardActivity.class, events);
        assertNotNull(HomeRun.shown(page, HomeEventsFragment.class));
        // The hosted fragment shows the camera's name.
        assertTrue(AppRunner.visibleTexts(page).contains("Porch"));
    }
}
