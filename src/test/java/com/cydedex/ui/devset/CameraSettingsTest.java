/*
 * Tests one camera feature page at a time. Each test binds a device and sets its
 * capacity_setting_item to the single bit for one slot, so that slot becomes the grid's only item
 * at row 0. It then opens the page, changes the value, and checks both the field the simulated
 * cloud stored and what a reopened page shows. Shared helpers cover the steps: homeWith binds the
 * device, openItem sets the bit and opens the page, press and slide change a value and wait 1.5 s
 * for the write, and reopen goes back and taps row 0 again. For an offline camera, the frame-rate
 * page must not open.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.cruise.AlarmIntervalFragment;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.ircut.IrCutFragment;
import com.cydedex.ui.media.doorbell.DoorbellControlFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/**
 * Camera features of the settings' item grid, each on a device that offers that one item (grid
 * row 0): frame rate, motion tracking, clip length, alarm interval, camera mode (the speaker
 * volume page of slot 23), IR-cut and doorbell control.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraSettingsTest {

    private static Activity openItem(MainActivity home, String id, int slot) {
        // The shift is on a long because slots 33 and 36 lie past bit 31, where an int 1 << 33
        // would wrap to 1 << 1 = 2 and open the wrong item; slot 24, for instance, gives 16777216.
        AppRunner.cloud().setDeviceField(id, "capacity_setting_item", 1L << slot);
        Activity settings = DevsetRun.openSettings(home, id);
        // Callers use the Activity returned by tapRow as the settings screen; each call opens
        // settings anew, so a test can call this again to reopen a page.
        return DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
    }

    private static MainActivity homeWith(String email, String id, int type) {
        MainActivity home = DevsetRun.home(email);
        AppRunner.cloud().bindDevice(AppRunner.cloud().userIdOf(email), id, type, "Cam " + id);
        return home;
    }

    /**
     * Back plus a 1 s settle closes the page before row 0 is tapped again, so the reopened page is
     * built afresh.
     */
    private static void reopen(Activity settings) {
        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
    }

    private static View page(Activity settings) {
        return DevsetRun.top(settings).getView();
    }

    /** Taps the choice that shows this word in the option group. */
    private static void press(View buttons, String word) {
        DevsetRun.withText(buttons, word).performClick();
        // The 1.5 s settle gives the change time to reach the cloud before the caller reads the
        // field.
        AppRunner.settle(1500);
    }

    private static void slide(SeekBar bar, int to) {
        // setProgress alone does not call onStopTrackingTouch, so the registered listener is
        // called directly, as when a finger lifts off the bar.
        bar.setProgress(to);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppRunner.settle(1500);
    }

    @Test
    public void frameRateIsStoredAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = homeWith("rate@example.com", "CAMF01", 2);
        // A stored 20 must select child 1; pressing 25 fps stores 25, and child 2 is selected
        // after reopening.
        cloud.setDeviceField("CAMF01", "frame_rate", 20);
        Activity settings = openItem(home, "CAMF01", 24);
        assertTrue(DevsetRun.top(settings) instanceof FrameRateFragment);
        View buttons = page(settings).findViewById(R.id.tbv_sound_detection_sensitivity);
        assertTrue(((ViewGroup) buttons).getChildAt(1).isSelected());
        press(buttons, "25 fps");
        assertEquals(25, cloud.deviceFields("CAMF01").get("frame_rate").getAsInt());

        reopen(settings);
        assertTrue(((ViewGroup) page(settings).findViewById(R.id.tbv_sound_detection_sensitivity)).getChildAt(2).isSelected());
    }

    @Test
    public void frameRateOfAnOfflineCameraIsRefused() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = homeWith("rateoff@example.com", "CAMF02", 2);
        // With device_online at 0, the frame-rate page must not open, and the offline toast must
        // show instead.
        cloud.setDeviceField("CAMF02", "device_online", 0);
        Activity settings = openItem(home, "CAMF02", 24);
        assertFalse(DevsetRun.top(settings) instanceof FrameRateFragment);
        assertEquals(settings.getString(R.string.device_is_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void motionTrackingIsStoredAndShownOnReopening() {
        switchIsStoredAndShownOnReopening("track@example.com", "CAMT01", 3, MotionTrackingFragment.class,
                R.id.item_motion_tracking, "motion_trace");
    }

    /** Turns on the switch row of the page at this slot; the device field and a reopened page show it on. */
    private static void switchIsStoredAndShownOnReopening(String email, String physicalId, int slot,
            Class<?> pageType, int rowId, String field) {
        MainActivity home = homeWith(email, physicalId, 2);
        Activity settings = openItem(home, physicalId, slot);
        assertTrue(pageType.isInstance(DevsetRun.top(settings)));
        TextTextItemView item = (TextTextItemView) page(settings).findViewById(rowId);
        // Each switch starts off (0) and must read 1 both in the stored field and after reopening.
        assertEquals(0, item.getLoadingSwitchView().getSwitchState());
        item.getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(1, AppRunner.cloud().deviceFields(physicalId).get(field).getAsInt());

        reopen(settings);
        assertEquals(1, ((TextTextItemView) page(settings).findViewById(rowId)).getLoadingSwitchView().getSwitchState());
    }

    @Test
    public void clipLengthNeedsCloudRecordingAndIsStoredWithIt() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = homeWith("clip@example.com", "CAMC01", 2);
        Activity settings = openItem(home, "CAMC01", 33);
        assertTrue(DevsetRun.top(settings) instanceof MotionClipLengthFragment);
        // Without cloud recording only "unlimited" is offered: custom shows no lengths.
        DevsetRun.tapIn(settings, R.id.tv_custom);
        assertEquals(View.GONE, page(settings).findViewById(R.id.ll_len).getVisibility());

        // With a subscription the custom lengths show; 60 s is stored and shown again.
        cloud.setCloudStatus("CAMC01", 4);
        settings.onBackPressed();
        AppRunner.settle(1000);
        Activity subscribed = openItem(home, "CAMC01", 33);
        assertEquals(View.VISIBLE, page(subscribed).findViewById(R.id.ll_len).getVisibility());
        press(page(subscribed).findViewById(R.id.tbv_sound_detection_sensitivity), "60 s");
        assertEquals(60, cloud.deviceFields("CAMC01").get("alarm_record_duration").getAsInt());
        Activity again = openItem(home, "CAMC01", 33);
        assertTrue(((ViewGroup) page(again).findViewById(R.id.tbv_sound_detection_sensitivity)).getChildAt(2).isSelected());
    }

    @Test
    public void alarmIntervalIsStoredAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = homeWith("interval@example.com", "CAMI01", 2);
        Activity screen = openItem(home, "CAMI01", 36);
        assertTrue(DevsetRun.top(screen) instanceof AlarmIntervalFragment);
        View buttons = page(screen).findViewById(R.id.tbv_motion_detection_setting);
        // 60 s stores alarm_interval 60 and is child 1 of the option group on the reopened page.
        press(buttons, "60 s");
        assertEquals(60, cloud.deviceFields("CAMI01").get("alarm_interval").getAsInt());

        Activity again = openItem(home, "CAMI01", 36);
        assertTrue(((ViewGroup) page(again).findViewById(R.id.tbv_motion_detection_setting)).getChildAt(1).isSelected());
    }

    @Test
    public void cameraModeSlotSetsTheSpeakerVolume() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = homeWith("volume@example.com", "CAMV01", 2);
        cloud.setDeviceField("CAMV01", "device_volume", 40);
        // Slot 23 opens the speaker volume page, which first shows the stored 40; sliding to 75
        // stores 75, and the reopened bar sits at 75.
        Activity settings = openItem(home, "CAMV01", 23);
        assertTrue(DevsetRun.top(settings) instanceof SpeakerVolumeFragment);
        assertTrue(AppRunner.visibleTexts(settings).contains("40"));
        slide((SeekBar) page(settings).findViewById(R.id.sb_volume), 75);
        assertEquals(75, cloud.deviceFields("CAMV01").get("device_volume").getAsInt());

        Activity again = openItem(home, "CAMV01", 23);
        assertEquals(75, ((SeekBar) page(again).findViewById(R.id.sb_volume)).getProgress());
    }

    @Test
    public void irCutSwitchIsStoredAndShownOnReopening() {
        switchIsStoredAndShownOnReopening("ircut@example.com", "CAMR01", 6, IrCutFragment.class,
                R.id.item_buzzer_switch, "mode_buzzer");
    }

    @Test
    public void doorbellControlSetsTheChimeVolume() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = homeWith("doorbell@example.com", "BELLC1", 3);
        cloud.setDeviceField("BELLC1", "device_volume", 20);
        Activity settings = openItem(home, "BELLC1", 11);
        assertTrue(DevsetRun.top(settings) instanceof DoorbellControlFragment);
        // DevsetRun.find takes the page's SeekBar by type; 90 is stored in device_volume and shown
        // as text on the reopened page.
        slide(DevsetRun.find(page(settings), SeekBar.class), 90);
        assertEquals(90, cloud.deviceFields("BELLC1").get("device_volume").getAsInt());

        Activity again = openItem(home, "BELLC1", 11);
        assertEquals(90, DevsetRun.find(page(again), SeekBar.class).getProgress());
        assertTrue(AppRunner.visibleTexts(again).contains("90"));
    }
}
