package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.settings.test.LanScanFragment;
import com.cydedex.ui.settings.test.TestSettingFragment;

import com.libcore.PairingDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevSettingsTest {

    @Test
    public void tenTapsOnTheCopyrightOfATestBuildOpenTestSettingsWhoseLanScanListsTheLan() {
        // A test build: its version ends in a five-digit build number.
        Application app = RuntimeEnvironment.getApplication();
        // Writes the version straight into Robolectric's package info for this app, before any
        // screen has been opened to read it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "5.2.12345";
        PairingDevice.powerUp("LANCAM1", 1, "IPC-200", PairingDevice.WIRED);

        MainActivity main = AppRunner.loginAndOpenHome("dev@example.com", "secret12");
        AppRunner.tap(main, R.id.riv_me);
        Activity settings = AppRunner.tap(main, R.id.item_settings);
        Activity host = AppRunner.tap(settings, R.id.item_about);
        AboutFragment about = Pages.find(host, AboutFragment.class);
        // The copyright line carries this year.
        String year = String.valueOf(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        assertTrue(((TextView) about.requireView().findViewById(R.id.tv_copy_right)).getText().toString().contains(year));
        for (int i = 0; i < 10; i++) {
            about.requireView().findViewById(R.id.tv_copy_right).performClick();
        }
        AppRunner.settle(500);
        // Unlike the pages stacked in one settings activity, test settings and the scan page each
        // arrive as a newly started activity, so follow is used here instead of tap.
        Activity testHost = AppRunner.follow(host);
        TestSettingFragment test = Pages.find(testHost, TestSettingFragment.class);
        Pages.tap(test, R.id.item_lan_dev_scan);
        Activity scanHost = AppRunner.follow(testHost);
        LanScanFragment scan = Pages.find(scanHost, LanScanFragment.class);
        // The one-second settle gives the scan time to find LANCAM1 before the list is counted.
        AppRunner.settle(1000);

        ListView list = scan.requireView().findViewById(R.id.list_view);
        // Exactly one row: the single device powered up at the start.
        assertEquals(1, list.getAdapter().getCount());
        TextView id = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_physical_id);
        assertTrue(id.getText().toString().contains("LANCAM1"));
    }
}
