package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.smartz.VerifyEmailActivity;
import com.cydedex.ui.smartz.ActivateAccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/**
 * The direct-login builds open this sign-up from the start page's register button; this build's
 * flags take the other branch, so the test opens it from the start page as that button does.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailRegisterSmartzTest {

    @Test
    public void theMailedCodeActivatesTheAccountAndItLogsIn() {
        CloudServer cloud = AppRunner.cloud();
        Activity start = LoginSteps.openStartPage();
        start.startActivityForResult(new Intent(start, EmailRegisterActivitySmartz.class), 2);
        Activity reg = AppRunner.follow(start);
        // the policy box ticked before the fields are filled counts
        ((CheckBox) reg.findViewById(R.id.mCheckBox)).setChecked(true);
        type(reg, R.id.register_edit_email, "dee@example.com");
        // a character the password may not hold shows the error, and a matching confirm keeps submit off
        type(reg, R.id.register_edit_password, "secret12\u00e9");
        type(reg, R.id.register_edit_repassword, "secret12\u00e9");
        assertFalse(reg.findViewById(R.id.register_submit).isEnabled());
        type(reg, R.id.register_edit_password, "secret12");
        type(reg, R.id.register_edit_repassword, "secret12");
        assertTrue(reg.findViewById(R.id.register_submit).isEnabled());
        Activity verify = LoginSteps.tapThrough(reg, R.id.register_submit);
        assertEquals(VerifyEmailActivity.class, verify.getClass());
        assertTrue(AppRunner.visibleTexts(verify).contains("dee@example.com"));

        String code = LoginSteps.codeSentTo("dee@example.com");
        assertNotNull(code);
        ViewGroup codeView = verify.findViewById(R.id.mCodeView);
        ((EditText) codeView.getChildAt(1)).setText(code);
        Activity next = LoginSteps.waitForNext(verify);
        assertEquals(ActivateAccountActivity.class, next.getClass());
        LoginSteps.until(LoginManager2::isLoggedIn);
        assertEquals(cloud.userIdOf("dee@example.com"), LoginManager2.getUserId());
    }
}
