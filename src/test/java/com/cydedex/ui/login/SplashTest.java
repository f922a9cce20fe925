/*
 * Checks where the splash routes by login state. With no stored login it opens StartActivity;
 * after a login it opens the guide, then MainActivity with its HomeDeviceFragment visible; on a
 * later start it goes straight to MainActivity.
 */
package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.homedevice.HomeDeviceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void splashOpensTheStartPageUntilALoginIsStoredThenTheHome() {
        CloudServer cloud = AppRunner.cloud();
        Activity first = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        assertEquals(StartActivity.class, first.getClass());

        cloud.addAccount("splash@example.com", "secret12");
        // The one-element array lets the callback lambda write the result. It stays -99 if the
        // callback never runs, and the check expects code 0 after two seconds of settling.
        final int[] result = {-99};
        LoginManager2.loginWithEmailPassword("splash@example.com", "secret12", (code, json) -> result[0] = code);
        AppRunner.settle(2000);
        assertEquals(0, result[0]);

        // The first start after an update shows the guide once, then the home.
        Activity guide = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        assertEquals(IntroduceActivity.class, guide.getClass());
        Activity home = AppRunner.tap(guide, R.id.tv_skip);
        assertEquals(MainActivity.class, home.getClass());
        assertTrue(((MainActivity) home).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HomeDeviceFragment && f.isVisible()));

        // The guide shows only on the first start after the login, so this third start lands
        // directly on MainActivity.
        Activity again = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        assertEquals(MainActivity.class, again.getClass());
    }
}
