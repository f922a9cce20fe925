/*
 * Drives the tap's settings screen, reached from the options menu, through its zone, lock-mode and
 * maximum-run-time pages, and checks each change in the cloud's stored accessory. The second test
 * picks a zone picture through the camera tile. A refused permission opens nothing, while a
 * granted one starts the photo picker, whose result is passed back by hand and ends in a square
 * upload. top and tapRow act on whichever fragment is last in the activity's fragment manager,
 * which is how every step finds the page it is on. pickerStarted scans the queue of
 * started-for-result intents for the picker.
 */
package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.photopicker.PhotoPickerActivity;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.sensor.Home;
import com.cydedex.ui.settings.userinfos.UserInfoUtil;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrrigationSettingsTest {

    /**
     * Assumes the last fragment in the manager's list is the visible page; an empty list makes
     * get(-1) throw.
     */
    static Fragment top(Activity screen) {
        List<Fragment> list = ((FragmentActivity) screen).getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }

    /** Taps row i of the list or grid with this id on the top fragment, laid out at a phone's size. */
    static void tapRow(Activity screen, int id, int i) {
        AppRunner.layout(screen);
        AdapterView<?> list = top(screen).getView().findViewById(id);
        list.performItemClick(list.getChildAt(i), i, i);
        AppRunner.settle(1500);
    }

    @Test
    public void zonesLockModeAndMaximumRunTimeAreSetFromTheSettings() {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("watersets@example.com", user -> {
            cloud.bindDevice(user, "HUB5", 1, "Hub");
            cloud.addAccessory("HUB5", "TAP5", 25, "Orchard");
        });
        // Both stock images carry the same first argument and appear in the picture grid after the
        // camera tile, as positions 1 and 2.
        cloud.addStockImage(1, "http://img.example/lawn.png");
        cloud.addStockImage(1, "http://img.example/roses.png");
        Activity screen = Home.tapRow(home, "Orchard");
        shadowOf(screen).clickMenuItem(R.id.option_setting);
        AppRunner.settle(1000);
        Activity settings = AppRunner.follow(screen);
        assertTrue(top(settings) instanceof IrrigationSettingsFragment);

        // Zones → zone 2: switched off, renamed.
        tapRow(settings, R.id.items_conatiner, 0);
        tapRow(settings, R.id.list_view, 1);
        assertTrue(top(settings) instanceof ZoneInfoFragment);
        ((TextTextItemView) top(settings).getView().findViewById(R.id.item_zone_enable)).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        top(settings).getView().findViewById(R.id.item_zone_name).performClick();
        AppRunner.settle(1000);
        ((EditText) top(settings).getView().findViewById(R.id.mEt_name)).setText("Roses");
        top(settings).getView().findViewById(R.id.mBt_submit).performClick();
        AppRunner.settle(1500);
        assertTrue(top(settings) instanceof ZoneInfoFragment);
        assertEquals("Roses", ((TextTextItemView) top(settings).getView().findViewById(R.id.item_zone_name)).getValueView().getText().toString());
        // Its picture: the second picture the cloud offers (the first tile is the camera).
        HomeRows.tapText(settings, settings.getString(R.string.select_image));
        assertTrue(top(settings) instanceof IrrigationImageFragment);
        // Position 2 skips the camera tile and the first stock image, so roses.png is chosen.
        tapRow(settings, R.id.Image_Grid, 2);
        top(settings).getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(1500);
        assertTrue(top(settings) instanceof ZoneInfoFragment);
        JsonObject zone = cloud.accessory("TAP5").getAsJsonArray("hole_list").get(1).getAsJsonObject();
        assertEquals(0, zone.get("enabled").getAsInt());
        assertEquals("Roses", zone.get("name").getAsString());
        assertEquals("http://img.example/roses.png", zone.get("image_url").getAsString());

        // Lock mode on.
        settings.onBackPressed();
        settings.onBackPressed();
        AppRunner.settle(500);
        assertTrue(top(settings) instanceof IrrigationSettingsFragment);
        tapRow(settings, R.id.items_conatiner, 1);
        assertTrue(top(settings) instanceof LockModeFragment);
        ((TextTextItemView) top(settings).getView().findViewById(R.id.item_lock_mode)).getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.accessory("TAP5").get("lock_mode").getAsInt());

        // Maximum run time: 30 minutes, stored in seconds.
        settings.onBackPressed();
        AppRunner.settle(500);
        tapRow(settings, R.id.items_conatiner, 2);
        Fragment maxTime = top(settings);
        assertTrue(maxTime instanceof MaxTimeFragment);
        com.cydedex.support.widget.timepick.PickerView picker = (com.cydedex.support.widget.timepick.PickerView)
                ((android.view.ViewGroup) maxTime.getView().findViewById(R.id.rl_time)).getChildAt(0);
        // Picker index 29 is 30 minutes, shown through txt_water_max_time_value and stored as 30 ×
        // 60 = 1800 s.
        picker.setSelected(29);
        HomeRows.touch(picker, 10, 10);
        assertTrue(AppRunner.visibleTexts(settings).toString(),
                AppRunner.visibleTexts(settings).contains(settings.getString(R.string.txt_water_max_time_value, 30)));
        maxTime.getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(1500);
        assertEquals(1800, cloud.accessory("TAP5").get("max_run_time").getAsInt());
        assertTrue(top(settings) instanceof IrrigationSettingsFragment);

        // Opened again, it shows the 30 minutes, and saving them unchanged keeps 1800 seconds.
        tapRow(settings, R.id.items_conatiner, 2);
        assertTrue(AppRunner.visibleTexts(settings).contains(settings.getString(R.string.txt_water_max_time_value, 30)));
        top(settings).getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(1500);
        assertEquals(1800, cloud.accessory("TAP5").get("max_run_time").getAsInt());
    }

    /** The photo picker this screen started since last asked, or null. */
    static ShadowActivity.IntentForResult pickerStarted(Activity from) {
        // Takes each started intent in turn and skips any not aimed at PhotoPickerActivity. It
        // returns null once the queue is empty, and skipped intents are gone for later calls.
        ShadowActivity.IntentForResult next;
        do {
            next = shadowOf(from).getNextStartedActivityForResult();
        } while (next != null && !(next.intent.getComponent() != null
                && PhotoPickerActivity.class.getName().equals(next.intent.getComponent().getClassName())));
        return next;
    }

    @Test
    public void aZonePictureFromThePickerIsCutSquareUploadedAndStored() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("watercam@example.com", user -> {
            cloud.bindDevice(user, "HUB6", 1, "Hub");
            cloud.addAccessory("HUB6", "TAP6", 25, "Patio");
        });
        Activity screen = Home.tapRow(home, "Patio");
        shadowOf(screen).clickMenuItem(R.id.option_setting);
        AppRunner.settle(1000);
        Activity settings = AppRunner.follow(screen);
        tapRow(settings, R.id.items_conatiner, 0);
        tapRow(settings, R.id.list_view, 0);
        top(settings).getView().findViewById(R.id.item_image).performClick();
        AppRunner.settle(1500);
        assertTrue(top(settings) instanceof IrrigationImageFragment);

        // The camera tile asks for the camera; refused, nothing opens.
        tapRow(settings, R.id.Image_Grid, 0);
        // This is the camera tile's permission request, and the denial below answers every
        // permission it asked for.
        ShadowActivity.PermissionsRequest ask = shadowOf(settings).getLastRequestedPermission();
        assertTrue(java.util.Arrays.asList(ask.requestedPermissions).contains(android.Manifest.permission.CAMERA));
        int[] answers = new int[ask.requestedPermissions.length];
        java.util.Arrays.fill(answers, PackageManager.PERMISSION_DENIED);
        // Hands the denial straight to the activity, as the system would after its permission
        // dialog.
        settings.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, answers);
        AppRunner.settle(500);
        assertNull(pickerStarted(settings));

        // Allowed in the phone's settings: the picker hands over the gallery's photo, its centre
        // square is saved and uploaded.
        shadowOf(settings.getApplication()).grantPermissions(ask.requestedPermissions);
        tapRow(settings, R.id.Image_Grid, 0);
        ShadowActivity.IntentForResult pick = pickerStarted(settings);
        // Robolectric only records started activities, so the picker is started by hand from the
        // captured intent.
        Activity picker = AppRunner.start(PhotoPickerActivity.class, pick.intent);
        File photo = File.createTempFile("patio", ".jpg");
        // A blank 800 by 600 JPEG, whose centre square is 600 by 600, the size checked on the
        // upload.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The picker's own started activity gets a result carrying the photo's file URI, as a
        // gallery would return.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo)));
        // Whatever the picker returned is then passed back to the settings activity for the
        // original request.
        shadowOf(settings).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.settle(1000);
        // The result leads to the UserInfoUtil page, and its right-hand action confirms the
        // picture.
        assertTrue(top(settings) instanceof UserInfoUtil);
        top(settings).getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(2000);
        assertTrue(top(settings) instanceof ZoneInfoFragment);
        String url = cloud.accessory("TAP6").getAsJsonArray("hole_list").get(0).getAsJsonObject().get("image_url").getAsString();
        // Fetches the uploaded bytes that the zone's image_url points to and decodes them to check
        // the size.
        BufferedImage stored = ImageIO.read(new java.io.ByteArrayInputStream(cloud.appUpload(url)));
        assertEquals(600, stored.getWidth());
        assertEquals(600, stored.getHeight());
    }
}
