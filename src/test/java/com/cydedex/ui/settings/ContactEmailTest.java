/*
 * Walks from the Me tab through the profile's contact-email row to the code page and asks for a
 * code for a new address. It submits a wrong code first, then the one the sign-in helpers report
 * as sent to that address. It ends by checking the address both in the login state and in the
 * profile the cloud stores.
 */
package com.cydedex.ui.settings;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.settings.userinfos.ContactEmailCodeActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactEmailTest {

    @Test
    public void aCodeMailedToTheNewAddressConfirmsItAsTheContactEmail() {
        MainActivity main = AppRunner.loginAndOpenHome("ce@example.com", "secret12");
        AppRunner.tap(main, R.id.riv_me);
        Activity profile = AppRunner.tap(main, R.id.item_user);
        Activity contact = AppRunner.tap(profile, R.id.item_user_contact_email);
        Activity codePage = AppRunner.tap(contact, R.id.tv_sendcode);
        assertEquals(ContactEmailCodeActivity.class, codePage.getClass());

        type(codePage, R.id.iet_email, "reach.me@example.org");
        AppRunner.tap(codePage, R.id.tv_sendcode);
        // 000000 is typed as a code expected to fail; the wait polls until any toast appears, and
        // that toast is then compared with the error string.
        type(codePage, R.id.iet_code, "000000");
        codePage.findViewById(R.id.lb_submit).performClick();
        LoginSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(codePage.getString(R.string.errcode_100000004), ShadowToast.getTextOfLatestToast());

        // With the right code in place, submit must be enabled, and after the click the page must
        // be finishing.
        type(codePage, R.id.iet_code, LoginSteps.codeSentTo("reach.me@example.org"));
        assertTrue(codePage.findViewById(R.id.lb_submit).isEnabled());
        codePage.findViewById(R.id.lb_submit).performClick();
        LoginSteps.until(codePage::isFinishing);
        assertTrue(codePage.isFinishing());

        assertEquals("reach.me@example.org", LoginManager2.getContactEmail());
        JsonObject stored = AppRunner.cloud().profile(LoginManager2.getUserId());
        assertEquals("reach.me@example.org", stored.get("contact_email").getAsString());
    }
}
