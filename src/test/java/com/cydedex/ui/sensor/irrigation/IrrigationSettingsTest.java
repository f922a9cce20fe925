package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrrigationSettingsTest {

    static Fragment top(Activity screen) {
        List<Fragment> list = ((FragmentActivity) screen).getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }

    /** Taps row i of the list or grid with this id on the top fragment, laid out at a phone's size. */
    static void tapRow(Activity screen, int id, int i) {
        View root = screen.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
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
        top(settings).getView().findViewById(R.id.item_image).performClick();
        AppRunner.settle(1500);
        assertTrue(top(settings) instanceof IrrigationImageFragment);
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
        picker.setSelected(29);
        HomeRows.touch(picker, 10, 10);
        assertTrue(AppRunner.visibleTexts(settings).toString(),
                AppRunner.visibleTexts(settings).contains(settings.getString(R.string.txt_water_max_time_value, 30)));
        maxTime.getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(1500);
        assertEquals(1800, cloud.accessory("TAP5").get("max_run_time").getAsInt());
        assertTrue(top(settings) instanceof IrrigationSettingsFragment);
    }
}
