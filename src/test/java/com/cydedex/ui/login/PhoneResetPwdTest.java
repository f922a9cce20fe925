/*
 * Resets a phone account's password from the phone login screen. The number and new password are
 * entered, a texted code is requested and typed, and submit must close the reset screen with a
 * success toast. The same login screen, still open underneath, then takes the new password through
 * to MainActivity as the original user.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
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
public class PhoneResetPwdTest {

    @Test
    public void aTextedCodeSetsANewPasswordThatThenLogsIn() {
        CloudServer cloud = AppRunner.cloud();
        String userId = cloud.addPhoneAccount("1", "5550001111", "oldpass12");
        Activity start = LoginSteps.openStartPage();
        AppRunner.tap(start, R.id.btn_login);
        Activity login = LoginSteps.tapThrough(start, R.id.login_tv_phone);
        Activity reset = LoginSteps.tapThrough(login, R.id.tv_forgetpwd);
        assertEquals(PhoneResetPwdActivity.class, reset.getClass());

        type(reset, R.id.ce_phone_num, "5550001111");
        type(reset, R.id.pe_pwd, "newpass34");
        // Verify-code is expected to be enabled once a number and password are typed. A disabled
        // button would make the tap do nothing, and the code wait would time out.
        assertTrue(reset.findViewById(R.id.btn_verify_code).isEnabled());
        AppRunner.tap(reset, R.id.btn_verify_code);
        type(reset, R.id.ce_verify_code, LoginSteps.codeSentTo("+1-5550001111"));
        reset.findViewById(R.id.btn_submit).performClick();
        // Success opens no new screen, so the test waits for the reset screen to finish instead of
        // using tapThrough.
        LoginSteps.until(reset::isFinishing);
        assertTrue(reset.isFinishing());
        assertEquals(reset.getString(R.string.tip_start_reset_pwd_success), ShadowToast.getTextOfLatestToast());

        type(login, R.id.ce_phone_num, "5550001111");
        type(login, R.id.ce_pwd, "newpass34");
        Activity next = LoginSteps.pastGuide(LoginSteps.tapThrough(login, R.id.btn_submit));
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(userId, LoginManager2.getUserId());
    }
}
