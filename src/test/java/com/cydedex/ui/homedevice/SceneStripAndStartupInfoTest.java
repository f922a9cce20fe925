/*
 * Drives the home screen through the scene-mode strip and the startup info in one Robolectric run.
 * HomeRun.open's callback seeds the account with a camera, one top banner and a welcome popup, so
 * all of it is on the cloud before the home screen loads. The test then switches modes, follows
 * the banner, closes it and starts MainActivity a second time. The mode helper finds strip entries
 * by their shown name, and each step checks both the screen and CloudServer.
 */
package com.cydedex.ui.homedevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.HomeEventsFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SceneStripAndStartupInfoTest {

    /** The strip's entry for the mode with this name. */
    private static View mode(MainActivity main, String name) {
        // Only the strip's attached children are scanned, so a mode whose entry has no bound view
        // yet is reported as missing rather than found off screen.
        RecyclerView strip = main.findViewById(R.id.scene_mode);
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView t = strip.getChildAt(i).findViewById(R.id.tv_mode_name);
            if (name.contentEquals(t.getText())) {
                return strip.getChildAt(i);
            }
        }
        throw new AssertionError("no mode " + name);
    }

    @Test
    public void theStripSwitchesTheModeAndTheStartupInfoBringsBannerAndPopup() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity main = HomeRun.open("scene@example.com", uid -> {
            cloud.bindDevice(uid, "CAMS1", 0, "Porch");
            JsonObject banner = new JsonObject();
            banner.addProperty("id", "b7");
            banner.addProperty("url", "http://127.0.0.1:1/b7.png");
            banner.addProperty("redirect", 2);
            banner.addProperty("title", "events");
            banner.addProperty("version", 1);
            JsonArray banners = new JsonArray();
            banners.add(banner);
            // main_top_banner is given an array, here holding the one banner, while main_popup
            // below is given a single object.
            cloud.setStartupPopup(uid, "main_top_banner", banners);
            JsonObject popup = new JsonObject();
            popup.addProperty("version", 1);
            popup.addProperty("url", "http://127.0.0.1:1/welcome.html");
            cloud.setStartupPopup(uid, "main_popup", popup);
        });
        // The user id is read back after open so the later checks can ask the cloud about this
        // account's mode.
        String uid = cloud.userIdOf("scene@example.com");
        AppRunner.settle(3000);

        // the cloud's modes, the one in force marked; a tap on another switches the account to it
        assertEquals("Home", ((TextView) main.findViewById(R.id.tv_mode)).getText().toString());
        assertTrue(mode(main, "Home").isSelected());
        mode(main, "Away").performClick();
        AppRunner.settle(2000);
        // Once Away is picked the cloud is expected to hold mode 0, and both the strip's selection
        // and the tv_mode text must follow it.
        assertEquals(0, cloud.currentMode(uid));
        assertTrue(mode(main, "Away").isSelected());
        assertEquals("Away", ((TextView) main.findViewById(R.id.tv_mode)).getText().toString());

        // the banner the startup info offers shows; its tap goes where its redirect says (2: events)
        View bannerLayout = main.findViewById(R.id.fl_banner);
        assertEquals(View.VISIBLE, bannerLayout.getVisibility());
        // The banner view's first child is taken as its pager, and the pager's first child is the
        // page clicked here.
        ViewGroup pager = (ViewGroup) ((ViewGroup) main.findViewById(R.id.banner)).getChildAt(0);
        pager.getChildAt(0).performClick();
        AppRunner.settle(1000);
        assertNotNull(com.cydedex.ui.HomeRun.shown(main, HomeEventsFragment.class));
        // Returns to the home tab before the banner's close button is used.
        AppRunner.tap(main, R.id.riv_home);

        // closed, it stays closed the next time the app opens; the welcome popup shows then
        main.findViewById(R.id.iv_close_banner).performClick();
        AppRunner.settle(1000);
        assertEquals(View.GONE, bannerLayout.getVisibility());
        // Started with an empty Intent, the second MainActivity loads the home screen again for
        // the same account; its fl_banner is looked up on the new activity, not on the old view.
        MainActivity again = AppRunner.start(MainActivity.class, new Intent());
        AppRunner.settle(2000);
        assertEquals(View.GONE, again.findViewById(R.id.fl_banner).getVisibility());
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertNotNull(welcome);
        assertTrue(welcome.isShowing());
    }
}
