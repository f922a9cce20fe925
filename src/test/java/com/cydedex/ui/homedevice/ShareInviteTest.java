/*
 * Checks that a device shared with the signed-in account reaches it as an invite dialog on the
 * next pull-to-refresh of the home list, and that the dialog's two buttons decide the share. The
 * owner account and its two cameras are set up first, and the guest signs in with a camera of its
 * own. Each share is made on the cloud before answer pulls and taps.
 */
package com.cydedex.ui.homedevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class ShareInviteTest {

    /** The invite that a pull brings for a device newly shared with the account; the button taps. */
    private static void answer(MainActivity main, int button) {
        // answer pulls only after the caller has shared the device, so the invite is expected to
        // arrive with this pull.
        HomeDeviceFragmentTest.pullDown(main);
        AppRunner.settle(3000);
        AlertDialog invite = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(invite);
        assertTrue(invite.isShowing());
        invite.getButton(button).performClick();
        AppRunner.settle(2500);
        // The invite must close after either button, before the caller checks the cloud and the
        // list.
        assertFalse(invite.isShowing());
    }

    @Test
    public void aNewlySharedDeviceBringsAnInviteThatIsAcceptedOrDeclined() {
        CloudServer cloud = AppRunner.cloud();
        String owner = cloud.addAccount("owner@example.com", "secret12");
        cloud.bindDevice(owner, "CAMI1", 0, "Shop");
        cloud.bindDevice(owner, "CAMI2", 0, "Barn");
        MainActivity main = HomeRun.open("guest@example.com", uid -> cloud.bindDevice(uid, "CAMI0", 0, "Porch"));
        assertTrue(AppRunner.visibleTexts(main).contains("Porch"));

        // accepted: the share stays and the device stays on the list
        cloud.shareDevice("CAMI1", "guest@example.com");
        answer(main, DialogInterface.BUTTON_POSITIVE);
        assertNotNull(cloud.sharePermission("CAMI1", "guest@example.com"));
        assertTrue(AppRunner.visibleTexts(main).contains("Shop"));

        // declined: the share is gone and so is the device
        cloud.shareDevice("CAMI2", "guest@example.com");
        answer(main, DialogInterface.BUTTON_NEGATIVE);
        assertNull(cloud.sharePermission("CAMI2", "guest@example.com"));
        assertFalse(AppRunner.visibleTexts(main).contains("Barn"));
        // Declining is also expected to show the toast with the R.string.errcode_100100074 text.
        assertEquals(main.getString(R.string.errcode_100100074), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
