/*
 * Checks that the guide pages are shown once per app version. A first Splash run is followed, then
 * an account is created and logged in. A second Splash run should lead to IntroduceActivity, whose
 * three-page pager shows the start button only on the last page. Tapping it opens MainActivity and
 * stores the version code, after which a third Splash run goes straight to the home.
 */
package com.cydedex.ui.guide;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.AppRunner;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {

    @Test
    public void theGuidePagesEndInAStartButtonThatOpensTheHomeOncePerVersion() {
        // The first Splash run is followed before any login.
        AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        AppRunner.cloud().addAccount("guide@example.com", "secret12");
        // The empty callback ignores the login answer, and settle gives the login time to
        // complete.
        LoginManager2.loginWithEmailPassword("guide@example.com", "secret12", (code, json) -> { });
        AppRunner.settle(2000);

        Activity guide = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        assertEquals(IntroduceActivity.class, guide.getClass());
        ViewPager pager = guide.findViewById(R.id.vp_introduce);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.btn_start).getVisibility());
        pager.setCurrentItem(1);
        AppRunner.settle(300);
        assertEquals(View.INVISIBLE, guide.findViewById(R.id.btn_start).getVisibility());
        pager.setCurrentItem(2);
        AppRunner.settle(300);
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_start).getVisibility());

        Activity home = AppRunner.tap(guide, R.id.btn_start);
        assertEquals(MainActivity.class, home.getClass());
        // The default of 0 makes this fail if the version code was never stored.
        assertEquals(CydedexApp.getVersionCode(), AppSettings.getInt("key_show_app_guide_by_version_code", 0));
        assertEquals(MainActivity.class, AppRunner.follow(AppRunner.start(Splash.class, new Intent())).getClass());
    }
}
