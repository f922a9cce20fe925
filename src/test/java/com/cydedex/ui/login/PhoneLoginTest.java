/*
 * Logs in with a phone number and password through the start page's phone option, and checks that
 * MainActivity opens with the account's user id and stored phone number.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {

    @Test
    public void phoneAndPasswordOpenTheHome() {
        CloudServer cloud = AppRunner.cloud();
        String userId = cloud.addPhoneAccount("1", "5551234567", "secret12");
        Activity start = LoginSteps.openStartPage();
        AppRunner.tap(start, R.id.btn_login);
        Activity login = LoginSteps.tapThrough(start, R.id.login_tv_phone);
        assertEquals(PhoneLoginActivity.class, login.getClass());

        // The number is typed with spaces, but the last assertion expects LoginManager2 to hold
        // the plain ten digits, so the spaces must be gone by the time the login is stored.
        type(login, R.id.ce_phone_num, "555 123 4567");
        type(login, R.id.ce_pwd, "secret12");
        Activity next = LoginSteps.pastGuide(LoginSteps.tapThrough(login, R.id.btn_submit));
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(userId, LoginManager2.getUserId());
        assertEquals("5551234567", LoginManager2.getPhoneNumber());
    }
}
