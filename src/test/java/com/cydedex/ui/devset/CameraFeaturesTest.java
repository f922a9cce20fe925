/*
 * Opens the settings of a bound camera whose item grid offers sound detection and night vision.
 * For each, it changes the setting and checks the value the simulated cloud stored. It then leaves
 * the page and reopens it to check that the page shows the stored value. The accent helper reads
 * the app's accent colour and the background helper reads the colour of a view's ColorDrawable
 * background; a match between them marks the selected night-vision choice.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/** Camera features opened from the settings' item grid: night vision and sound detection. */
@RunWith(RobolectricTestRunner.class)
public class CameraFeaturesTest {

    /** Items 14 (sound detection) and 15 (night vision): grid rows 0 and 1. */
    private static final long ITEMS = (1L << 14) | (1L << 15);

    private static int accent(Activity a) {
        return a.getResources().getColor(R.color.color_accent);
    }

    /**
     * The cast holds only for a view whose background is a ColorDrawable; any other background
     * throws ClassCastException.
     */
    private static int background(View v) {
        return ((android.graphics.drawable.ColorDrawable) v.getBackground()).getColor();
    }

    @Test
    public void nightVisionModeIsStoredAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("night@example.com");
        cloud.bindDevice(cloud.userIdOf("night@example.com"), "CAMN01", 3, "Yard");
        cloud.setDeviceField("CAMN01", "capacity_setting_item", ITEMS);
        // The stored mode starts at 1, and tapping On must change it to 2.
        cloud.setDeviceField("CAMN01", "nightvision", 1);

        Activity settings = DevsetRun.openSettings(home, "CAMN01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 1);
        assertTrue(DevsetRun.top(settings) instanceof NightVisionFragment);
        DevsetRun.withText(DevsetRun.top(settings).getView(), "On").performClick();
        AppRunner.settle(1500);
        assertEquals(2, cloud.deviceFields("CAMN01").get("nightvision").getAsInt());

        // Back and a 1 s settle leave the page, and tapping row 1 again opens it anew; the On
        // choice must then carry the accent background.
        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 1);
        View on = DevsetRun.top(settings).getView().findViewById(R.id.tv_night_vision_on);
        assertEquals(accent(settings), background(on));
    }

    @Test
    public void soundDetectionSwitchAndSensitivityAreStoredAndShownOnReopening() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("sound@example.com");
        cloud.bindDevice(cloud.userIdOf("sound@example.com"), "CAMD01", 3, "Nursery");
        cloud.setDeviceField("CAMD01", "capacity_setting_item", ITEMS);

        Activity settings = DevsetRun.openSettings(home, "CAMD01");
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(DevsetRun.top(settings) instanceof SoundDetectionFragment);
        View page = DevsetRun.top(settings).getView();
        TextTextItemView item = (TextTextItemView) page.findViewById(R.id.item_sound_detection_switch);
        // Off as stored: the sensitivity is hidden until detection is switched on.
        assertEquals(0, item.getLoadingSwitchView().getSwitchState());
        assertEquals(View.GONE, page.findViewById(R.id.ll_container).getVisibility());
        // Turning the switch on stores sound_detection 1 before a sensitivity is picked.
        item.getLoadingSwitchView().performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.deviceFields("CAMD01").get("sound_detection").getAsInt());
        // High stores sound_sensitivity 2 and, after reopening, is the selected child at index 2
        // of the option group.
        DevsetRun.withText(page.findViewById(R.id.tbv_sound_detection_sensitivity), "High").performClick();
        AppRunner.settle(1500);
        assertEquals(2, cloud.deviceFields("CAMD01").get("sound_sensitivity").getAsInt());

        settings.onBackPressed();
        AppRunner.settle(1000);
        DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        View again = DevsetRun.top(settings).getView();
        // After reopening, the switch reads 1 and the sensitivity container is visible, matching
        // the stored sound_detection.
        assertEquals(1, ((TextTextItemView) again.findViewById(R.id.item_sound_detection_switch)).getLoadingSwitchView().getSwitchState());
        assertEquals(View.VISIBLE, again.findViewById(R.id.ll_container).getVisibility());
        assertTrue(((ViewGroup) again.findViewById(R.id.tbv_sound_detection_sensitivity)).getChildAt(2).isSelected());
    }
}
