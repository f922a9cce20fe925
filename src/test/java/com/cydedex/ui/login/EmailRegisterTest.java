/*
 * Registers a new email account end to end: the credentials screen, the mailed verification code,
 * a name-and-birthday screen and an address screen, ending on MainActivity logged in as the new
 * account. Along the way it checks that submit stays disabled for a password with a character the
 * form rejects, and that a wrong code gives an error toast. At the end it reads the profile the
 * cloud stored to confirm that the later screens' fields reached the server.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class EmailRegisterTest {

    @Test
    public void aMailedCodeThenNameAndAddressRegisterAndLogIn() {
        CloudServer cloud = AppRunner.cloud();
        Activity start = LoginSteps.openStartPage();
        Activity reg = LoginSteps.tapThrough(start, R.id.btn_register);
        assertEquals(EmailRegisterActivity.class, reg.getClass());

        type(reg, R.id.register_edit_email, "cat@example.com");
        // a character the password may not hold shows the error, and a matching confirm keeps submit off
        type(reg, R.id.register_edit_password, "secret12\u00e9");
        type(reg, R.id.register_edit_repassword, "secret12\u00e9");
        ((CheckBox) reg.findViewById(R.id.mCheckBox)).setChecked(true);
        assertFalse(reg.findViewById(R.id.register_submit).isEnabled());
        type(reg, R.id.register_edit_password, "secret12");
        type(reg, R.id.register_edit_repassword, "secret12");
        ((CheckBox) reg.findViewById(R.id.mCheckBox)).setChecked(true);
        assertTrue(reg.findViewById(R.id.register_submit).isEnabled());
        Activity verify = LoginSteps.tapThrough(reg, R.id.register_submit);

        // A code of six zeros is sent first to get the rejection toast. Because until stops as
        // soon as any toast exists, no earlier toast may be left over at this point, or the wait
        // ends at once and the assertion compares the wrong text.
        type(verify, R.id.it_verify_code, "000000");
        verify.findViewById(R.id.verify_submit).performClick();
        LoginSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(verify.getString(R.string.errcode_100000004), ShadowToast.getTextOfLatestToast());
        // codeSentTo returns null if no mail arrives within 15 s, and assertNotNull turns that
        // into a clear failure instead of typing null.
        String code = LoginSteps.codeSentTo("cat@example.com");
        assertNotNull(code);
        type(verify, R.id.it_verify_code, code);
        Activity info = LoginSteps.tapThrough(verify, R.id.verify_submit);

        type(info, R.id.register_edit_first_name, "Cat");
        type(info, R.id.register_edit_last_name, "Lin");
        AppRunner.tap(info, R.id.register_edit_birthday);
        // tapInDialog finds the button by its text in the latest dialog, here the date picker's
        // done button, and accepts whatever date the picker shows.
        LoginSteps.tapInDialog(info.getString(R.string.txt_dialog_date_done));
        Activity address = LoginSteps.tapThrough(info, R.id.register_next);

        type(address, R.id.register_edit_zip_code, "12345");
        Activity next = LoginSteps.pastGuide(LoginSteps.tapThrough(address, R.id.register_submit));
        assertEquals(MainActivity.class, next.getClass());

        String userId = cloud.userIdOf("cat@example.com");
        assertEquals(userId, LoginManager2.getUserId());
        JsonObject profile = cloud.profile(userId);
        assertEquals("Lin", profile.get("lastname").getAsString());
        assertEquals(12345, profile.get("zip_code").getAsInt());
    }
}
