/*
 * Drives the email login from the splash through the start page's login chooser. A wrong password
 * must leave the user logged out with an error toast, and the right one must open MainActivity and
 * store the account's user id. openEmailLogin is package-visible so that the other email tests
 * reuse the same path to the login screen.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    /** Splash → start page → Login → Email: the login screen. */
    static Activity openEmailLogin() {
        Activity start = LoginSteps.openStartPage();
        // The email option stays hidden until btn_login is tapped. The two isShown checks pin that
        // order, so a chooser that shows the option from the start fails here.
        assertFalse(start.findViewById(R.id.login_tv_email).isShown());
        AppRunner.tap(start, R.id.btn_login);
        assertTrue(start.findViewById(R.id.login_tv_email).isShown());
        Activity login = LoginSteps.tapThrough(start, R.id.login_tv_email);
        assertEquals(EmailLoginActivity.class, login.getClass());
        return login;
    }

    @Test
    public void emailLoginOpensTheHomeAndAWrongPasswordShowsTheServersError() {
        CloudServer cloud = AppRunner.cloud();
        cloud.addAccount("ann@example.com", "secret12");
        Activity login = openEmailLogin();

        type(login, R.id.login_edit_email, "ann@example.com");
        type(login, R.id.login_edit_password, "wrong999");
        login.findViewById(R.id.login_btn_submit).performClick();
        LoginSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The expected text is read through login.getString, so the check follows the string
        // resource rather than a copy of its wording.
        assertEquals(login.getString(R.string.errcode_100000003), ShadowToast.getTextOfLatestToast());
        assertFalse(LoginManager2.isLoggedIn());

        type(login, R.id.login_edit_password, "secret12");
        Activity next = LoginSteps.pastGuide(LoginSteps.tapThrough(login, R.id.login_btn_submit));
        assertEquals(MainActivity.class, next.getClass());
        assertTrue(login.isFinishing());
        assertEquals(cloud.userIdOf("ann@example.com"), LoginManager2.getUserId());
    }
}
