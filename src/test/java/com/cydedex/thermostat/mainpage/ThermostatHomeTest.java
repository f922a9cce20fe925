/*
 * Signs in to an account that owns one thermostat, opens that thermostat's home page, and checks
 * the page against values seeded beforehand. The shared setup fills the test cloud with the
 * device's stored fields and gives the client its live temperature and humidity. The test then
 * drives the set point, the mode list and the fan dialog in order, since each step starts from the
 * state the previous one left. After each tap it waits for the write, then asserts both the cloud
 * field and what the page shows.
 */
package com.cydedex.thermostat.mainpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;
import com.cydedex.support.widget.timepick.PickerView;
import com.cydedex.thermostat.HomeRows;
import com.cydedex.ui.MainActivity;
import com.google.gson.JsonObject;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ThermostatHomeTest {

    /**
     * Everything is seeded before signIn, so the app reads these fields when it first loads. The
     * account always uses the same password, and the opened row is always "Den thermostat",
     * whatever id is passed.
     */
    private static Activity openHome(CloudServer cloud, String email, String id) {
        HomeRows.accountWith(email, "secret12", id, 19, "Den thermostat");
        cloud.setDeviceField(id, "location_zipcode", "94103");
        cloud.setDeviceField(id, "nick_name", "Den");
        cloud.setDeviceField(id, "work_mode", 1);
        cloud.setDeviceField(id, "cool_temp", 76);
        cloud.setDeviceField(id, "heat_temp", 66);
        // Live readings go to the client side rather than the cloud. The value 70.6 is later
        // expected to appear as "71", so the page rounds it.
        ClientCore.setDeviceState(id, "current_temp", 70.6);
        ClientCore.setDeviceState(id, "current_hum", 38);
        MainActivity main = HomeRows.signIn(email, "secret12");
        return HomeRows.open(main, "Den thermostat");
    }

    @Test
    public void homeShowsTheLiveReadingsAndChangesSetPointModeAndFan() {
        CloudServer cloud = AppRunner.cloud();
        Activity home = openHome(cloud, "home@example.com", "TH0002");
        assertEquals(ThermostatHomeActivity.class, home.getClass());
        List<String> texts = AppRunner.visibleTexts(home);
        // With 70.6 as the reading, truncation would show "70", so this assertion pins rounding.
        assertTrue(texts.toString(), texts.contains("71"));
        assertTrue(texts.contains(home.getString(R.string.txt_thermostat_temp_humi, 71, 38)));
        // The label comes from the seeded work_mode 1.
        assertTrue(texts.contains(home.getString(R.string.txt_thermostat_mode_cool)));
        assertTrue(texts.contains("Den"));
        // the page's buttons carry their words
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList(home.getString(R.string.txt_thermostat_fan_title),
                home.getString(R.string.txt_thermostat_schedule), home.getString(R.string.txt_setting_item_thermostat_usage_data))));

        // Cool mode: the cool set point goes down one degree.
        DoubleCtrlView setPoints = home.findViewById(R.id.mDoubleCtrl);
        // In cool mode the right half of the double control holds the cool set point, so minus
        // takes the seeded 76 down to 75.
        setPoints.getRightView().getMinusBtn().performClick();
        // This gives the asynchronous write time to reach the cloud before the next assertions
        // read it.
        AppRunner.settle(3000);
        assertEquals(75, cloud.deviceFields("TH0002").get("cool_temp").getAsInt());
        assertEquals("75", setPoints.getRightView().getTempNum().getText().toString());

        // Mode list: off, auto, cool, heat.
        AppRunner.tap(home, R.id.mIv_button);
        Dialog modes = ShadowDialog.getLatestDialog();
        ListView list = modes.findViewById(R.id.mLv);
        // Row index 3 of the list (off, auto, cool, heat) is heat, yet the stored code checked
        // below is 2. The list position and the work_mode value therefore differ.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 0);
        AppRunner.settle(6000);
        assertEquals(2, cloud.deviceFields("TH0002").get("work_mode").getAsInt());
        assertTrue(AppRunner.visibleTexts(home).contains(home.getString(R.string.txt_thermostat_mode_heat)));

        // Fan for two hours (the fourth choice), then stopped.
        AppRunner.tap(home, R.id.mIv_fan);
        Dialog fan = ShadowDialog.getLatestDialog();
        ((PickerView) find(fan.getWindow().getDecorView(), PickerView.class)).setSelected(3);
        // Confirming starts the fan for the picker's fourth choice, which is two hours.
        fan.findViewById(R.id.mTv_confirm).performClick();
        AppRunner.settle(6000);
        View countdown = home.findViewById(R.id.mTv_time);
        assertEquals(View.VISIBLE, countdown.getVisibility());
        // The timer has already run for a few seconds during the settle, so the two hours show as
        // 1 hour 59 and some minutes.
        assertTrue(((android.widget.TextView) countdown).getText().toString()
                .startsWith("1" + home.getString(R.string.txt_thermostat_fan_hour) + "59"));

        AppRunner.tap(home, R.id.mIv_fan);
        // The reopened fan dialog now offers a stop button, looked up by its id as named in the
        // layout. Pressing it is expected to hide the countdown.
        ShadowDialog.getLatestDialog().findViewById(R.id.mTv_confrim).performClick();
        AppRunner.settle(6000);
        assertEquals(View.GONE, countdown.getVisibility());
    }

    /**
     * Searches depth-first, pre-order, and returns the first view of the type, starting with v
     * itself. It returns null when no view in the tree matches. The result is typed as View, so
     * callers must cast it.
     */
    private static View find(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
