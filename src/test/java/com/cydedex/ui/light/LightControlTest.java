/*
 * Exercises LightControlActivity for a light whose settings list the light feature first. The test
 * opens that feature from the device settings, then turns the light on, drags the brightness bar,
 * switches to colour, applies a breathing theme and turns the light off. It checks the cloud's
 * fields after each step. clickItem is shared with the other light tests.
 */
package com.cydedex.ui.light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.lightcolor.BrightnessBar;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LightControlTest {

    static void clickItem(GridView grid, int position) {
        // The item view is made from the adapter rather than taken from the grid, so the click
        // works even before the grid has laid out children; the position doubles as the id.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
        AppRunner.settle(1500);
    }

    @Test
    public void theLightTurnsOnSetsBrightnessColourAndThemeAndTurnsOff() {
        CloudServer cloud = AppRunner.cloud();
        Activity home = Home.open("light@example.com", user -> {
            cloud.bindDevice(user, "LIGHT1", 15, "Porch light");
            cloud.setDeviceField("LIGHT1", "capacity_setting_item", 1 << 18);
            cloud.setDeviceField("LIGHT1", "white_switch", 1);
            cloud.setDeviceField("LIGHT1", "light_brightness", 128);
        });
        // The device's settings list the light among its features.
        Activity settings = Home.tapRow(home, "Porch light");
        GridView features = settings.findViewById(R.id.items_conatiner);
        clickItem(features, 0);
        Activity light = AppRunner.follow(settings);
        assertEquals(LightControlActivity.class, light.getClass());
        assertTrue(AppRunner.visibleTexts(light).contains("Light switch turn on"));

        // tv_turn_off toggles: this first tap is expected to set light_switch to 1, and the last
        // tap sets it to 2.
        AppRunner.tap(light, R.id.tv_turn_off);
        assertEquals(1, cloud.deviceFields("LIGHT1").get("light_switch").getAsInt());
        // The seeded brightness of 128 shows as 50%, since 128 / 255 ≈ 0.502.
        assertTrue(AppRunner.visibleTexts(light).toString(), AppRunner.visibleTexts(light).contains("Color fragment brightness: 50%"));

        // A quarter along the bar: 64 of 255.
        BrightnessBar bar = light.findViewById(R.id.bb_brightness);
        float r = bar.getHeight() / 2f;
        // x sits a quarter of the way along the span that leaves r free at each end: 0.25 × 255 =
        // 63.75, which the cloud is expected to store as 64 and the screen to show as 25%.
        float x = r + (bar.getWidth() - 2 * r) * 0.25f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, r, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, r, 0));
        AppRunner.settle(1500);
        assertEquals(64, cloud.deviceFields("LIGHT1").get("light_brightness").getAsInt());
        assertTrue(AppRunner.visibleTexts(light).contains("Color fragment brightness: 25%"));

        AppRunner.tap(light, R.id.tv_color);
        // Choosing colour moves white_switch from the seeded 1 to 2.
        assertEquals(2, cloud.deviceFields("LIGHT1").get("white_switch").getAsInt());
        assertTrue(light.findViewById(R.id.tv_color).isSelected());

        // The breathing theme: the breathe switch goes on, the light stays on.
        AppRunner.tap(light, R.id.tv_theme);
        assertTrue(AppRunner.visibleTexts(light).contains("Light breathing"));
        clickItem(light.findViewById(R.id.gv_themes), 0);
        JsonObject d = cloud.deviceFields("LIGHT1");
        assertEquals(49, d.get("theme_id").getAsInt());
        assertEquals(1, d.get("breathe_switch").getAsInt());
        assertEquals(1, d.get("light_switch").getAsInt());

        AppRunner.tap(light, R.id.tv_turn_off);
        assertEquals(2, cloud.deviceFields("LIGHT1").get("light_switch").getAsInt());
        // Back on the page of a light that is off.
        assertEquals(0, ((ViewPager) light.findViewById(R.id.view_pager)).getCurrentItem());
    }
}
