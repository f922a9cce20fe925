/*
 * Writes two 4096-byte files where the app keeps cached images. It turns off the gyroscope switch
 * on the settings page and the push switch on its own page, then checks both stored flags. Last,
 * it confirms clear cache and expects both files to be gone.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.settings.userinfos.PushSettingFragment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {

    @Test
    public void switchesAreStoredAndClearCacheEmptiesTheCache() throws Exception {
        MainActivity main = AppRunner.loginAndOpenHome("set@example.com", "secret12");
        // The app keeps its caches under the external cache while storage is mounted, else the internal one.
        File root = android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())
                ? main.getExternalCacheDir() : main.getCacheDir();
        File cached = new File(root, "shoai/image/snap.jpg");
        // mkdirs creates the shoai/image folders so that the file can be written.
        cached.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        // and where this Android version puts every cached file: the internal cache root
        File image = new File(com.cydedex.support.util.CacheFileUtil.getImagePathWithExt("http://img/a", "jpg"));
        // The path comes from the app's own cache helper for that address and the jpg extension,
        // so it is where the app would keep that image.
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[4096]);
        }
        AppRunner.tap(main, R.id.riv_me);
        Activity host = AppRunner.tap(main, R.id.item_settings);
        UserSettingFragment settings = Pages.find(host, UserSettingFragment.class);

        // The gyroscope switch sits on this page; push has a page of its own.
        ((TextTextItemView) settings.requireView().findViewById(R.id.item_gyro)).getLoadingSwitchView().performClick();
        // The default of true means the check passes only once false has been written.
        assertFalse(PreferenceHelper2.getBoolean("use_gyroscope", true));
        // Tapping the push row stacks PushSettingFragment in the same host, and find then returns
        // it.
        Pages.tap(settings, R.id.item_msg_push);
        PushSettingFragment push = Pages.find(host, PushSettingFragment.class);
        ((TextTextItemView) push.requireView().findViewById(R.id.item_msg_push_switch)).getLoadingSwitchView().performClick();
        assertFalse(AppSettings.getBoolean("run_after_exit", true));

        assertTrue(cached.exists());
        // settings is still the page under the push page; its clear-cache row opens a confirm
        // dialog, and the dialog's positive button starts the clearing.
        Pages.tap(settings, R.id.item_clear_cache);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing may end later, so the test polls until the first file is gone before checking
        // both.
        LoginSteps.until(() -> !cached.exists());
        assertFalse(cached.exists());
        assertFalse(image.exists());
    }
}
