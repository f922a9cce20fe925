/*
 * Checks which cloud-recording page a camera row's playback button opens: two cameras are set up
 * on the cloud server, the app is relaunched from Splash so the home loads that state, and shown
 * reads the fragment placed in the play screen's content container. The first test covers a camera
 * with no service and one whose payment failed, each page's button linking to that camera's plans.
 * The second test changes a camera's status after the home has cached it, and the play screen
 * still ends up on the reopen page.
 */
package com.cydedex.ui.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.MediaRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudLeadPagesTest {

    /**
     * The cast fails if the tap opened some other screen; if the container holds no fragment this
     * returns null and the callers' getClass throws.
     */
    private static Fragment shown(Activity play) {
        return ((CameraPlayActivity) play).getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    @Test
    public void playbackOfACameraWithoutCloudOpensTheLeadPageAndAnExpiredOneTheReopenPage() {
        // support_cvr 1 with if_cvr 0 on CAMCL01 is the state the later comment calls never
        // subscribed.
        MainActivity home = MediaRun.homeWithCamera("cloudlead@example.com", "CAMCL01", 0, "Porch");
        AppRunner.cloud().setDeviceField("CAMCL01", "support_cvr", 1);
        AppRunner.cloud().setDeviceField("CAMCL01", "if_cvr", 0);
        // CAMCL02 is bound straight on the server with the account's user id, after the home
        // loaded, so it only appears once the home is relaunched.
        AppRunner.cloud().bindDevice(AppRunner.cloud().userIdOf("cloudlead@example.com"), "CAMCL02", 0, "Garage");
        AppRunner.cloud().setDeviceField("CAMCL02", "is_new", 1);
        AppRunner.cloud().setDeviceField("CAMCL02", "device_capacity_func", 7);
        AppRunner.cloud().setDeviceField("CAMCL02", "support_cvr", 1);
        AppRunner.cloud().setDeviceField("CAMCL02", "if_cvr", 0);
        AppRunner.cloud().setCloudStatus("CAMCL02", 6);
        // the home reloads its list and the account's cloud entries when it comes back
        home = (MainActivity) AppRunner.follow(AppRunner.start(com.cydedex.ui.login.Splash.class, new Intent()));

        // never subscribed: the playback button opens the lead page, whose button opens the plans
        Activity play = MediaRun.tapRow(home, "Porch", R.id.ll_play_back);
        assertEquals(CloudLeadOpenFragment.class, shown(play).getClass());
        assertTrue(AppRunner.visibleTexts(play).contains(play.getString(R.string.txt_cloud_lead_open_content_4)));
        play.findViewById(R.id.mBt_submit).performClick();
        Intent web = shadowOf(play).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // The plans link ends with the tapped camera's id, so each camera's page points at its own
        // plans.
        assertTrue(web.getStringExtra("load_url").endsWith("physical_id=CAMCL01"));
        // Opening the plans page leaves if_cvr at 0 on the server; the tap alone subscribes
        // nothing.
        assertEquals(0, AppRunner.cloud().deviceFields("CAMCL01").get("if_cvr").getAsInt());

        // a camera whose service payment failed (status 6) gets the reopen page
        Activity reopen = MediaRun.tapRow(home, "Garage", R.id.ll_play_back);
        assertEquals(CloudReopenFragment.class, shown(reopen).getClass());
        reopen.findViewById(R.id.mBt_submit).performClick();
        web = shadowOf(reopen).getNextStartedActivity();
        // Same link check for the second camera, proving the reopen page passes its own id.
        assertTrue(web.getStringExtra("load_url").endsWith("physical_id=CAMCL02"));
    }

    @Test
    public void aServiceStartedSinceTheHomeLoadedTurnsTheLeadPageIntoTheReopenPage() {
        MainActivity home = MediaRun.homeWithCamera("cloudlate@example.com", "CAMCL03", 0, "Yard");
        AppRunner.cloud().setDeviceField("CAMCL03", "support_cvr", 1);
        AppRunner.cloud().setDeviceField("CAMCL03", "if_cvr", 0);
        // Relaunching before the status change makes the home cache the no-service state that the
        // next lines contradict.
        home = (MainActivity) AppRunner.follow(AppRunner.start(com.cydedex.ui.login.Splash.class, new Intent()));
        // the home cached "never subscribed"; the camera's own entry now says it records (7)
        AppRunner.cloud().setCloudStatus("CAMCL03", 7);
        Activity play = MediaRun.tapRow(home, "Yard", R.id.ll_play_back);
        // The extra wait lets the play screen fetch the camera's current entry and replace the
        // lead page it first chose.
        AppRunner.settle(1500);
        assertEquals(CloudReopenFragment.class, shown(play).getClass());
    }
}
