/*
 * Drives a pan-tilt camera's live screen from a signed-in home. The device's pan and tilt are
 * first set away from zero, then the live row is tapped and the test waits until the fragment
 * plays. The control bar's second page is shown, and its Reset and Favourites buttons are pressed
 * in that order. Each press is checked against the device state that ClientCore reports or against
 * the cloud's saved presets.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.cruise.CruisePreviewDialog;
import com.cydedex.ui.MainActivity;
import com.libcore.ClientCore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PtzLiveTest {

    @Test
    public void aPtzCameraTurnsHomeAndSavesItsViewAsAPreset() throws Exception {
        MainActivity home = MediaRun.homeWithCamera("ptz@example.com", "PTZCAM01", 37, "Hall");
        // the head was turned away from home
        ClientCore.setDeviceField("PTZCAM01", "ptz_pan", 30);
        ClientCore.setDeviceField("PTZCAM01", "ptz_tilt", -12);
        Activity play = MediaRun.tapRow(home, "Hall", R.id.ll_play_live);
        AppRunner.settle(1500);
        // The live screen is expected to hold its cruise live fragment at index 0. The cast fails
        // if any other fragment comes first.
        CameraLiveCruiseFragment live = (CameraLiveCruiseFragment) ((CameraPlayActivity) play).getSupportFragmentManager().getFragments().get(0);
        com.cydedex.ui.login.LoginSteps.until(live::isPlaying);
        assertTrue(live.isPlaying());
        assertEquals(View.GONE, play.findViewById(R.id.status_view).getVisibility());

        // reset: the head turns back home
        // on the bar's second page, swiped to
        View bar = play.findViewById(R.id.camera_media_view_port);
        ((androidx.viewpager.widget.ViewPager) MediaRun.field(bar, "viewPager")).setCurrentItem(1);
        // The screen is laid out after the page switch so that the second page's views exist
        // before Home.find searches the bar for Reset.
        AppRunner.layout(play);
        com.cydedex.ui.sensor.Home.find(bar, "Reset").performClick();
        AppRunner.settle(1000);
        assertEquals(play.getString(R.string.txt_dialog_cruise_reset), ShadowToast.getTextOfLatestToast());
        JSONObject device = ClientCore.deviceState("PTZCAM01");
        // Reset is checked on the device itself: pan (set to 30) and tilt (set to -12) must both
        // read back 0.
        assertEquals(0, device.getInt("ptz_pan"));
        assertEquals(0, device.getInt("ptz_tilt"));

        // favourite: the view is saved as a preset position and previewed for a moment
        com.cydedex.ui.sensor.Home.find(bar, "Favourites").performClick();
        AppRunner.settle(1500);
        assertTrue(ShadowDialog.getLatestDialog() instanceof CruisePreviewDialog);
        // After the 1500 ms settle the preview dialog has been shown and closed again. It is still
        // the latest dialog, but it is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, AppRunner.cloud().presetPositions("PTZCAM01").size());
    }
}
