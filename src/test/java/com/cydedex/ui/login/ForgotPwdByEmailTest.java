/*
 * Resets an email account's password from the login screen's forgot link. An unknown address is
 * refused with a toast, the known one moves on to the code screen, and the mailed code plus a new
 * password return the user to EmailLoginActivity. Logging in there with the new password must
 * reach MainActivity as the same user id that addAccount returned.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterCodeActivity;
import com.cydedex.ui.login.forgotpwd.ForgotPwdEnterEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPwdByEmailTest {

    @Test
    public void aMailedCodeSetsANewPasswordThatThenLogsIn() {
        CloudServer cloud = AppRunner.cloud();
        String userId = cloud.addAccount("eve@example.com", "oldpass12");
        Activity login = EmailLoginTest.openEmailLogin();
        Activity enterEmail = LoginSteps.tapThrough(login, R.id.login_text_forgetpwd);
        assertEquals(ForgotPwdEnterEmailActivity.class, enterEmail.getClass());

        // An address with no account comes first. The forget_next click is followed by until
        // rather than tapThrough because the refusal opens no screen.
        type(enterEmail, R.id.itv_forget_username, "nobody@example.com");
        enterEmail.findViewById(R.id.forget_next).performClick();
        LoginSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.errcode_100000024), ShadowToast.getTextOfLatestToast());

        type(enterEmail, R.id.itv_forget_username, "eve@example.com");
        Activity enterCode = LoginSteps.tapThrough(enterEmail, R.id.forget_next);
        assertEquals(ForgotPwdEnterCodeActivity.class, enterCode.getClass());
        // If no code arrives within 15 s, codeSentTo yields null and null is typed, so the failure
        // shows up later at the assertion on the screen class.
        type(enterCode, R.id.iet_forget_code, LoginSteps.codeSentTo("eve@example.com"));
        type(enterCode, R.id.iet_forget_new_pwd, "newpass34");
        Activity again = LoginSteps.tapThrough(enterCode, R.id.forget_sumbit);
        assertEquals(EmailLoginActivity.class, again.getClass());

        type(again, R.id.login_edit_email, "eve@example.com");
        type(again, R.id.login_edit_password, "newpass34");
        Activity next = LoginSteps.pastGuide(LoginSteps.tapThrough(again, R.id.login_btn_submit));
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(userId, LoginManager2.getUserId());
    }
}
