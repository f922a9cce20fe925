/*
 * Checks that a camera marked cloud-capable through support_cvr, with no cloud status set, gets
 * the lead fragment instead of cloud playback, and that the screen shows the cloud-play text.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.cloud.CloudLeadOpenFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudGateTest {

    @Test
    public void cloudPlaybackOfAnUnpaidCameraOpensTheLeadPage() {
        MainActivity home = MediaRun.homeWithCamera("cloud@example.com", "CAMCL01", 0, "Yard");
        AppRunner.cloud().setDeviceField("CAMCL01", "support_cvr", 1);
        // The field is set after the first login, so the home is reopened to read it.
        home = MediaRun.reopenHome();
        Activity play = MediaRun.tapRow(home, "Yard", R.id.ll_play_back);
        assertEquals(CameraPlayActivity.class, play.getClass());
        AppRunner.settle(2000);
        Fragment shown = ((CameraPlayActivity) play).getSupportFragmentManager().getFragments().get(0);
        // no cloud service bought: the lead page instead of cloud playback
        assertTrue(shown instanceof CloudLeadOpenFragment);
        assertTrue(AppRunner.visibleTexts(play).contains(play.getString(R.string.txt_play_cloud)));
    }
}
