/*
 * Checks the main screen after sign-in: its tabs and their pages, the events dot driven by unread
 * alerts, and the operation codes reported to the cloud. It also checks that an intent extra
 * chooses the starting tab. The last test sets login flags before sign-in. It then checks that a
 * maintenance page opens once and that a forced-upgrade dialog cannot be dismissed. That dialog's
 * button starts a download service, which the test runs by hand, and finally fires an install
 * intent for the downloaded package.
 */
package com.cydedex.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.discovery.DiscoveryFragment;
import com.cydedex.ui.event.HomeEventsFragment;
import com.cydedex.ui.homedevice.HomeDeviceFragment;
import com.cydedex.ui.service.UpgradeService;
import com.cydedex.ui.settings.MeFragment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each tab is a view group whose second child is its dot.
     */
    private static boolean dotShown(Activity a, int tab) {
        return ((ViewGroup) a.findViewById(tab)).getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void tabsSwitchTheirPagesAndTheEventsDotFollowsUnreadAlerts() {
        CloudServer cloud = AppRunner.cloud();
        // The camera and its event are added before sign-in, so the first load already includes an
        // unread alert.
        MainActivity main = HomeRun.open("tabs@example.com", uid -> {
            cloud.bindDevice(uid, "CAM-T1", 0, "Porch");
            cloud.addEvent("CAM-T1", 1);
        });
        List<String> texts = AppRunner.visibleTexts(main);
        assertTrue(texts.containsAll(Arrays.asList("Home", "Events", "Discovery", "Me", "Porch")));
        assertFalse("this brand has no store tab", texts.contains("Store"));
        assertNotNull(HomeRun.shown(main, HomeDeviceFragment.class));
        // The unread event lights the events tab's dot.
        assertTrue(dotShown(main, R.id.riv_event));

        AppRunner.tap(main, R.id.riv_event);
        assertNotNull(HomeRun.shown(main, HomeEventsFragment.class));
        assertTrue(AppRunner.visibleTexts(main).contains("Porch"));

        AppRunner.tap(main, R.id.riv_discovery);
        assertNotNull(HomeRun.shown(main, DiscoveryFragment.class));
        assertFalse(dotShown(main, R.id.riv_discovery));
        assertFalse("a tab of the home shows no Back", AppRunner.visibleTexts(main).contains("Back"));
        AppRunner.tap(main, R.id.riv_me);
        assertNotNull(HomeRun.shown(main, MeFragment.class));
        assertFalse(dotShown(main, R.id.riv_me));
        assertFalse("a tab of the home shows no Back", AppRunner.visibleTexts(main).contains("Back"));
        AppRunner.tap(main, R.id.riv_home);
        assertNotNull(HomeRun.shown(main, HomeDeviceFragment.class));

        // the start (1) and the discovery tab (5) were reported to the cloud
        List<Integer> reports = cloud.opReports(cloud.userIdOf("tabs@example.com"));
        // Reports are looked up by the account's user id. Order and any other codes are not
        // checked.
        assertTrue(reports.toString(), reports.contains(1) && reports.contains(5));
    }

    @Test
    public void aFragmentIndexOpensTheEventsTab() {
        // The first open only creates the account and signs in. The second start, with
        // fragment_index 1, is what the test inspects.
        HomeRun.open("index@example.com", null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment_index", 1);
        MainActivity main = AppRunner.start(MainActivity.class, intent);
        assertNotNull(HomeRun.shown(main, HomeEventsFragment.class));
    }

    @Test
    public void loginFlagsBringTheForcedUpgradeDialogAndTheMaintenancePage() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        // Both flags are set on the login record before sign-in, so the home reacts to them as it
        // opens.
        Activity shown = HomeRun.openShown("flags@example.com", uid -> {
            cloud.setLoginField(uid, "force_upgrade", 1);
            cloud.setLoginField(uid, "srv_maint", "http://127.0.0.1:1/maintenance.html");
        });
        // the maintenance page opens over the home, once
        assertEquals(WebActivity.class, shown.getClass());
        assertEquals("http://127.0.0.1:1/maintenance.html", shown.getIntent().getStringExtra("load_url"));
        // After opening the page the stored key is an empty string, which is why the page opens
        // only once.
        assertEquals("", PreferenceHelper2.getString("key_srv_maint", null));

        // the upgrade dialog can't be dismissed; its button starts the download service
        AlertDialog dialog = null;
        // If several alert dialogs are showing, the last one in the list is kept.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                dialog = (AlertDialog) d;
            }
        }
        assertNotNull(dialog);
        assertFalse(shadowOf(dialog).isCancelable());
        // the new version isn't out yet: the download fails and the button offers another try
        download(dialog);
        assertEquals(shown.getString(R.string.force_upgrade_try_again), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // once it is out, the button downloads its package and then installs it
        byte[] apk = "new package".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        cloud.releaseApp(shown.getPackageName(), "99.0", apk);
        download(dialog);
        assertEquals(shown.getString(R.string.force_upgrade_start_install), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The package is written to the external cache directory, or to the internal cache when
        // that is null, under the name upgrade.apk.
        File saved = new File(shown.getExternalCacheDir() != null ? shown.getExternalCacheDir() : shown.getCacheDir(), "upgrade.apk");
        assertArrayEquals(apk, java.nio.file.Files.readAllBytes(saved.toPath()));
        assertTrue(dialog.isShowing());
        // Start install opens the installer, from the app's context, on the package it can read
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install activity is started from the application context, so its intent is read from
        // the application's shadow.
        Intent install = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The read grant lets the installer open the content URI; the next lines read that URI
        // back and compare it with the released bytes.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = shown.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(apk, in.readAllBytes());
        }
    }

    /** Taps the upgrade dialog's button; the system runs the download service it starts until the button shows the outcome. */
    private static void download(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent service = AppRunner.startedService(UpgradeService.class);
        assertNotNull(service);
        // The intent must carry the force-upgrade flag; false is the default when the extra is
        // absent.
        assertTrue(service.getBooleanExtra("is_force_upgrade_app", false));
        Robolectric.buildService(UpgradeService.class, service).create().startCommand(0, 1);
        com.cydedex.ui.login.LoginSteps.until(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }
}
