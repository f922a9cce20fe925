/*
 * A store listing is put in place before launch, then the app starts from Splash, signs in and
 * settles on the home; the test checks that the update notice is shown, that its count and time
 * settings were written, and that tapping it starts a view intent on the store's details page for
 * the app's own package.
 */
package com.cydedex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.login.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.store.StoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

    @Test
    public void aNewerVersionInTheStoreShowsTheNoticeWhichOpensTheStorePage() throws Exception {
        // Lists version 6.1.0 for the app's package before the Splash starts, so the check made
        // during startup already sees it.
        StoreStandIn.list(com.cydedex.AppConfig.getAppPackage(), "6.1.0");
        AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        MainActivity home = AppRunner.loginAndOpenHome("update@example.com", "secret12");
        // Two seconds on the app's clock give the version check time to answer and show the
        // notice.
        AppRunner.settle(2000);

        View notice = home.findViewById(R.id.rl_notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals(1, AppSettings.getInt("key_last_update_count", 0));
        // The default passed is 0, so a value above it proves the time was actually written.
        assertTrue(AppSettings.getLong("key_last_update_time", 0) > 0);

        notice.performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the end of the link is checked, with the package read from the running activity.
        assertTrue(store.getData().toString().endsWith("details?id=" + home.getPackageName()));
    }
}
