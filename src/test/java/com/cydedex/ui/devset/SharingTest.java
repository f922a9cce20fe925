/*
 * Robolectric tests that drive the device-sharing screens against the in-process CloudServer and
 * check the cloud's share records after each UI step. The first test follows the owner's side: the
 * settings share item opens the share manager, then the share screen (an unknown address, then a
 * friend), the friend's permission page, and the edit screen that removes the friend. After each
 * child screen, DevsetRun.returnResult passes that screen's result back to the manager before the
 * manager's list is checked. The second test takes the borrower's side of a device another account
 * shared, and removes the share from its settings.
 */
package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.shared.AuthorMgrActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.shared.ShareMgrEditActivity;
import com.cydedex.ui.devset.shared.SharedDeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/** Sharing a device from its settings, and a device someone shared with me. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    @Test
    public void shareSetAPermissionAndRemoveTheSharee() {
        CloudServer cloud = AppRunner.cloud();
        cloud.addAccount("friend@example.com", "secret12");
        MainActivity home = DevsetRun.home("owner@example.com");
        cloud.bindDevice(cloud.userIdOf("owner@example.com"), "CAMS01", 3, "Living room");
        // With only bit 0 set in the item mask, the settings list has a single item row, so row 0
        // tapped below is the share item.
        cloud.setDeviceField("CAMS01", "capacity_setting_item", 1);

        // The share item of the settings opens the share manager, empty at first.
        Activity settings = DevsetRun.openSettings(home, "CAMS01");
        Activity mgr = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertEquals(ShareMgrActivity.class, mgr.getClass());
        // tv_empty is visible while the device has no sharee.
        assertEquals(android.view.View.VISIBLE, mgr.findViewById(R.id.tv_empty).getVisibility());

        // Share: tick the device, give the friend's e-mail; the list then shows the friend.
        Activity share = DevsetRun.tapIn(mgr, R.id.btn_share);
        assertEquals(ShareDeviceActivity.class, share.getClass());
        // The device is ticked already; an address without an account is refused with the server's error.
        ((EditText) share.findViewById(R.id.et_share_email)).setText("nobody@example.com");
        // This address has no account, so the cloud must store no share, and the toast must carry
        // the text ResultUtils gives for error code 100000024.
        DevsetRun.tapIn(share, R.id.btn_share);
        assertNull(cloud.sharePermission("CAMS01", "nobody@example.com"));
        assertEquals(com.cydedex.config.ResultUtils.getErrorMessage(100000024), ShadowToast.getTextOfLatestToast());
        ((EditText) share.findViewById(R.id.et_share_email)).setText("friend@example.com");
        DevsetRun.tapIn(share, R.id.btn_share);
        // Field "rb" is already 1 right after sharing; the permission step below checks that it
        // stays 1.
        assertEquals(1, cloud.sharePermission("CAMS01", "friend@example.com").get("rb").getAsInt());
        assertTrue(share.isFinishing());
        // The share screen has finished; handing its result to the manager lets the manager reload
        // its list before the friend's address is looked for.
        DevsetRun.returnResult(mgr, share);
        assertTrue(AppRunner.visibleTexts(mgr).contains("friend@example.com"));

        // A permission: the sharee's page switches playback on.
        Activity perms = DevsetRun.tapRow(mgr, R.id.lv_sharing, 0);
        assertEquals(AuthorMgrActivity.class, perms.getClass());
        // switchOf finds the playback switch by its label text, and the settle lets the cloud
        // request and its reply complete before "pb" is read.
        DevsetRun.switchOf(perms, R.id.items_conatiner, perms.getString(R.string.txt_setting_item_playback)).performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.sharePermission("CAMS01", "friend@example.com").get("pb").getAsInt());
        // live video, given with the share, stays on
        assertEquals(1, cloud.sharePermission("CAMS01", "friend@example.com").get("rb").getAsInt());
        perms.onBackPressed();
        DevsetRun.returnResult(mgr, perms);

        // Remove: edit, tick the friend, save; the share is gone and the list is empty.
        shadowOf(mgr).clickMenuItem(1);
        AppRunner.settle(1500);
        // follow returns the activity that the manager started from menu item 1, which must be the
        // edit screen.
        Activity edit = AppRunner.follow(mgr);
        assertEquals(ShareMgrEditActivity.class, edit.getClass());
        DevsetRun.tapRow(edit, R.id.lv_sharing, 0);
        // Row 0 is the only sharee, and text_right saves the edit, which removes that share from
        // the cloud.
        AppRunner.tap(edit, R.id.text_right);
        assertNull(cloud.sharePermission("CAMS01", "friend@example.com"));
        DevsetRun.returnResult(mgr, edit);
        // Once the edit result reaches the manager, its list is empty again and tv_empty shows.
        assertEquals(android.view.View.VISIBLE, mgr.findViewById(R.id.tv_empty).getVisibility());
    }

    @Test
    public void aDeviceSharedWithMeShowsItsOwnerAndCanBeRemoved() {
        CloudServer cloud = AppRunner.cloud();
        // addAccount returns the new account's user id, which is used both to bind the device and
        // to check later that ownership did not move.
        String owner = cloud.addAccount("lender@example.com", "secret12");
        cloud.bindDevice(owner, "CAMS02", 3, "Shop");
        MainActivity home = DevsetRun.home("borrower@example.com");
        cloud.shareDevice("CAMS02", "borrower@example.com");

        Activity shared = DevsetRun.openSettings(home, "CAMS02");
        // A device shared with this user opens SharedDeviceFragment rather than the owner's
        // settings.
        assertTrue(DevsetRun.top(shared) instanceof SharedDeviceFragment);
        java.util.List<String> texts = AppRunner.visibleTexts(shared);
        assertTrue(texts.toString(), texts.contains("Shop"));
        // The owner's address is only part of a longer text, so a substring match is used.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("lender@example.com")));

        // Menu item 5 followed by the dialog's positive button removes only the share: the lender
        // still owns the device, and the app goes back to MainActivity.
        shadowOf(shared).clickMenuItem(5);
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(cloud.sharePermission("CAMS02", "borrower@example.com"));
        assertEquals(owner, cloud.ownerOf("CAMS02"));
        assertEquals(MainActivity.class.getName(), shadowOf(shared).getNextStartedActivity().getComponent().getClassName());
    }
}
