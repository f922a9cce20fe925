/*
 * Drives the device settings screens under Robolectric against the test's CloudServer and checks
 * what each screen writes back and shows again. Each test binds one device to the user from
 * DevsetRun.home and sets bits in its capacity_setting_item so the matching settings row appears.
 * It then opens the settings, changes a value through the real views with AppRunner.settle between
 * steps, and reads the stored field from the cloud or from ClientCore. Most tests then reopen the
 * same page, so the shown value has to come from what was stored, not from the views that were
 * clicked.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.zonedetection.MotionDetectionSettingsFragment;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.media.MediaRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.cloud.CloudServer;

/** Detection: motion sensitivity, the zone and safe-area editors over live video, and the low-power alarm interval and alert plans. */
@RunWith(RobolectricTestRunner.class)
public class DetectionTest {

    @Test
    public void motionSensitivityIsStoredAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("motion@example.com");
        cloud.bindDevice(cloud.userIdOf("motion@example.com"), "CAMM01", 3, "Hall");
        // With only bit 13 set, the test expects row 0 of the settings list to open the motion
        // sensitivity page.
        cloud.setDeviceField("CAMM01", "capacity_setting_item", 1L << 13);
        // Sensitivity 1 must select child 1 of the button group; choosing High must then store 2
        // and select child 2.
        cloud.setDeviceField("CAMM01", "motion_sensitivity", 1);

        Activity settings = DevsetRun.openSettings(home, "CAMM01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(DevsetRun.top(settings) instanceof MotionDetectionSettingsFragment);
        ViewGroup buttons = (ViewGroup) DevsetRun.top(settings).getView().findViewById(R.id.tbv_motion_detection_setting);
        assertTrue(buttons.getChildAt(1).isSelected());
        DevsetRun.withText(buttons, "High").performClick();
        AppRunner.settle(1500);
        assertEquals(2, cloud.deviceFields("CAMM01").get("motion_sensitivity").getAsInt());

        // Going back and tapping the row again checks the reopened page, not the one that was
        // clicked, so the selection at child 2 has to match the stored 2.
        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        ViewGroup again = (ViewGroup) DevsetRun.top(settings).getView().findViewById(R.id.tbv_motion_detection_setting);
        assertTrue(again.getChildAt(2).isSelected());
    }

    @Test
    public void aLowPowerCamerasAlarmIntervalIsChosenByItsWordAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("lowint@example.com");
        cloud.bindDevice(cloud.userIdOf("lowint@example.com"), "CAML01", 3, "Gate");
        // Bit 35 is expected to put the low-power page at row 0; an alarm_interval of 0 is what
        // the page shows selected as None.
        cloud.setDeviceField("CAML01", "capacity_setting_item", 1L << 35);
        cloud.setDeviceField("CAML01", "motion_detection", 1);
        cloud.setDeviceField("CAML01", "alarm_interval", 0);
        cloud.setDeviceField("CAML01", "alarm_duration", 10);

        Activity settings = DevsetRun.openSettings(home, "CAML01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(DevsetRun.top(settings) instanceof LowPowerSettingFragment);
        View interval = DevsetRun.top(settings).getView().findViewById(R.id.tbv_record_interval);
        assertTrue(DevsetRun.withText(interval, "None").isSelected());
        DevsetRun.withText(interval, "5 min").performClick();
        AppRunner.settle(1500);
        // The 5 min label is stored as 300, the interval in seconds: 5 × 60.
        assertEquals(300, cloud.deviceFields("CAML01").get("alarm_interval").getAsInt());

        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        View again = DevsetRun.top(settings).getView().findViewById(R.id.tbv_record_interval);
        assertTrue(DevsetRun.withText(again, "5 min").isSelected());
    }

    @Test
    public void alertPlansAreAddedSwitchedEditedAndDeleted() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("plans@example.com");
        cloud.bindDevice(cloud.userIdOf("plans@example.com"), "CAMP01", 3, "Porch");
        cloud.setDeviceField("CAMP01", "capacity_setting_item", 1L << 35);

        Activity settings = DevsetRun.openSettings(home, "CAMP01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        // The alert plan list opens from the mContentE row inside the low-power page, not from the
        // main settings list.
        Activity list = DevsetRun.tapIn(settings, R.id.mContentE);
        assertTrue(list instanceof LowPowerPlanListActivity);

        // Add: Mon 08:00 to 18:30.
        Activity editor = AppRunner.tap(list, R.id.mBtn);
        // The picker is edited in place: the start time is set first without tapping its row, as
        // the stored 8:0 confirms, and tapping item_end_time switches the same picker over to the
        // end time.
        android.widget.TimePicker picker = (android.widget.TimePicker) editor.findViewById(R.id.time_picker);
        picker.setHour(8);
        picker.setMinute(0);
        editor.findViewById(R.id.item_end_time).performClick();
        picker.setHour(18);
        picker.setMinute(30);
        editor.findViewById(R.id.tv_date_mon).performClick();
        // For a new plan the right-hand title button reads Save; after tapping it,
        // DevsetRun.returnResult hands the editor's result to the list before the cloud and the
        // list are checked.
        assertEquals(editor.getString(R.string.save), ((android.widget.TextView) editor.findViewById(R.id.text_right)).getText().toString());
        AppRunner.tap(editor, R.id.text_right);
        DevsetRun.returnResult(list, editor);
        com.google.gson.JsonObject plan = cloud.alertPlans("CAMP01").get(0).getAsJsonObject();
        // Times are stored as hour:minute without zero padding, so 08:00 becomes 8:0 while 18:30
        // stays 18:30; Monday alone is expected as repeat_day 2.
        assertEquals("8:0", plan.get("start_time").getAsString());
        assertEquals("18:30", plan.get("end_time").getAsString());
        assertEquals(2, plan.get("repeat_day").getAsInt());
        // The list shows the same plan in padded 12-hour form: 8:0 and 18:30 read as 08:00AM -
        // 06:30PM.
        assertTrue(AppRunner.visibleTexts(list).contains("08:00AM - 06:30PM"));

        // Switch it off, then edit its end to 20:00: the list, read again, shows both.
        AppRunner.layout(list);
        // rows is looked up once and reused after each later layout; its child 0 is the only plan.
        android.widget.ListView rows = (android.widget.ListView) list.findViewById(R.id.mLv);
        rows.getChildAt(0).findViewById(R.id.mSwitch).performClick();
        AppRunner.settle(1500);
        // The row's switch writes enable 0 to the cloud for that plan without opening the editor.
        assertEquals(0, cloud.alertPlans("CAMP01").get(0).getAsJsonObject().get("enable").getAsInt());
        // Tapping the row reopens the editor on the existing plan; this time both rows are tapped,
        // start then end, giving 09:15 to 20:30.
        editor = DevsetRun.tapRow(list, R.id.mLv, 0);
        picker = (android.widget.TimePicker) editor.findViewById(R.id.time_picker);
        editor.findViewById(R.id.item_start_time).performClick();
        picker.setHour(9);
        picker.setMinute(15);
        editor.findViewById(R.id.item_end_time).performClick();
        picker.setHour(20);
        picker.setMinute(30);
        AppRunner.tap(editor, R.id.text_right);
        DevsetRun.returnResult(list, editor);
        assertEquals("20:30", cloud.alertPlans("CAMP01").get(0).getAsJsonObject().get("end_time").getAsString());
        AppRunner.layout(list);
        assertTrue(AppRunner.visibleTexts(list).contains("09:15AM - 08:30PM"));
        // Changing the times leaves the switch alone: after the list is laid out again it still
        // reads 0.
        assertEquals(0, ((com.cydedex.support.widget.LoadingSwitch) rows.getChildAt(0).findViewById(R.id.mSwitch)).getSwitchState());

        // Edit mode: tick it and delete.
        list.findViewById(R.id.text_edit).performClick();
        AppRunner.layout(list);
        // In edit mode each row shows a checkbox, and mBtn, the button that opened a new plan
        // earlier, now deletes the ticked plans.
        rows.getChildAt(0).findViewById(R.id.mCheckBox).performClick();
        list.findViewById(R.id.mBtn).performClick();
        AppRunner.settle(1500);
        assertEquals(0, cloud.alertPlans("CAMP01").size());
        AppRunner.layout(list);
        // Both the cloud and the list's adapter must be empty, so the list drops the row without
        // being reopened.
        assertEquals(0, rows.getAdapter().getCount());
    }

    @Test
    public void aZoneDrawnOverLiveVideoIsStoredOnTheDevice() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("zone@example.com");
        cloud.bindDevice(cloud.userIdOf("zone@example.com"), "CAMZ01", 3, "Drive");
        cloud.setDeviceField("CAMZ01", "capacity_setting_item", 1L << 12);

        Activity settings = DevsetRun.openSettings(home, "CAMZ01");
        // the zone page asks for landscape, and the phone turns
        RuntimeEnvironment.setQualifiers("+land");
        // The landscape qualifier is set before the tap so the zone activity is created in
        // landscape.
        Activity zone = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(zone instanceof ZoneDecPlayActivity);
        AppRunner.settle(3000);
        // The crop view needs a measured width and height for the drag below, which
        // layoutLandscape gives it once the page has settled.
        AppRunner.layoutLandscape(zone);
        // Over the device's whole picture (as the device keeps it), the top-left corner is dragged a quarter in.
        com.cydedex.support.widget.cropper.CropImageView crop = zone.findViewById(R.id.crop_image_view);
        assertEquals(View.VISIBLE, crop.getVisibility());
        MediaRun.overThePicture(zone, crop);
        float w = crop.getWidth();
        float h = crop.getHeight();
        // Dragging from (1, 1) to (w/4 + 1, h/4 + 1) moves the top-left corner by a quarter of
        // each side, so the stored area starts at x 0.25 and its height shrinks from 1 to 0.75.
        AppRunner.drag(crop, 1, 1, w / 4 + 1, h / 4 + 1);
        AppRunner.settle(2500);
        assertTrue(AppRunner.visibleTexts(zone).contains("Save"));
        AppRunner.tap(zone, R.id.tv_save);
        AppRunner.settle(1500);
        assertTrue(zone.isFinishing());
        // The rectangle is read from the device state held by ClientCore, not from the cloud, as
        // fractions of the picture; both checks allow 0.01 for rounding.
        org.json.JSONObject area = com.libcore.ClientCore.deviceState("CAMZ01").getJSONObject("detect_area");
        assertEquals(0.25, area.getDouble("x"), 0.01);
        assertEquals(0.75, area.getDouble("height"), 0.01);

        // Opened again, the editor shows the stored rectangle.
        zone = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        AppRunner.settle(3000);
        AppRunner.layoutLandscape(zone);
        crop = zone.findViewById(R.id.crop_image_view);
        // Dividing by getPicSize turns the shown rectangle back into fractions: index 0 over the
        // picture width gives 0.25 and index 3 over the picture height gives 0.75, the stored
        // values.
        float[] shown = crop.getCroppedImageScale();
        assertEquals(0.25, shown[0] / crop.getPicSize()[0], 0.01);
        assertEquals(0.75, shown[3] / crop.getPicSize()[1], 0.01);
    }

    @Test
    public void aBabyMonitorsSafeAreaIsStoredInTheCloud() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("safe@example.com");
        cloud.bindDevice(cloud.userIdOf("safe@example.com"), "BABY01", 38, "Cot");
        cloud.setDeviceField("BABY01", "capacity_setting_item", 1L << 12);

        Activity settings = DevsetRun.openSettings(home, "BABY01");
        // Unlike the other tests, the zone detection row is picked by its label rather than by
        // index 0.
        String zoneDetection = settings.getString(R.string.txt_setting_item_zone_detection);
        RuntimeEnvironment.setQualifiers("+land");
        Activity zone = DevsetRun.tapRow(settings, R.id.items_conatiner, zoneDetection);
        AppRunner.settle(3000);
        AppRunner.layoutLandscape(zone);
        // For this device the zone page is expected to host ZoneDetectionLiveSafeFragment, the
        // safe-area editor.
        assertTrue(DevsetRun.top(zone) instanceof com.cydedex.ui.devset.zonedetection.ZoneDetectionLiveSafeFragment);
        // The cloud's area is the whole picture until one is set; the bottom-right corner is dragged to the middle.
        com.cydedex.support.widget.cropper.CropImageView crop = zone.findViewById(R.id.crop_image_view);
        MediaRun.overThePicture(zone, crop);
        float w = crop.getWidth();
        float h = crop.getHeight();
        // Dragging from (w − 1, h − 1) to (w/2, h/2) pulls the bottom-right corner to the centre,
        // so the saved area is the top-left quarter of the picture.
        AppRunner.drag(crop, w - 1, h - 1, w / 2, h / 2);
        AppRunner.settle(2500);
        assertTrue(AppRunner.visibleTexts(zone).contains("Save"));
        AppRunner.tap(zone, R.id.tv_save);
        AppRunner.settle(1500);
        assertTrue(zone.isFinishing());
        // detectArea(…, 1) returns JSON text whose first entry is a list of points; point 2 is
        // expected to be the dragged corner at (0.5, 0.5).
        org.json.JSONObject corner = new org.json.JSONArray(cloud.detectArea("BABY01", 1)).getJSONArray(0).getJSONObject(2);
        assertEquals(0.5, corner.getDouble("x"), 0.01);
        assertEquals(0.5, corner.getDouble("y"), 0.01);

        zone = DevsetRun.tapRow(settings, R.id.items_conatiner, zoneDetection);
        AppRunner.settle(3000);
        AppRunner.layoutLandscape(zone);
        crop = zone.findViewById(R.id.crop_image_view);
        // Index 2 of getCroppedImageScale divided by the picture width must read 0.5, the stored
        // corner's x, once the page is reopened.
        assertEquals(0.5, crop.getCroppedImageScale()[2] / crop.getPicSize()[0], 0.01);
    }
}
