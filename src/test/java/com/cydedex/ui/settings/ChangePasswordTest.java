/*
 * Drives a password change from the Me tab through settings to the reset page. It submits first
 * with a wrong current password and then with the right one. Against the cloud object fetched at
 * the start, it checks that the old token no longer maps to a user and that the token the app now
 * holds maps to the same account. It then checks that a fresh login with the new password
 * succeeds.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.settings.userinfos.ResetPasswordFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

    @Test
    public void theCurrentPasswordIsCheckedThenTheNewOneIsSetAndTheSessionRenewed() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity main = AppRunner.loginAndOpenHome("pw@example.com", "secret12");
        // Read before the change, so the session it names can be looked up at the cloud
        // afterwards.
        String oldToken = LoginManager2.getToken();
        AppRunner.tap(main, R.id.riv_me);
        Activity settings = AppRunner.tap(main, R.id.item_settings);
        // The settings screen stacks its pages in the same activity.
        Activity host = AppRunner.tap(settings, R.id.item_password);
        Fragment page = Pages.find(host, ResetPasswordFragment.class);

        // The first submit uses a current password that differs from secret12, so the page must
        // refuse it with the mismatch toast and stay open.
        Pages.type(page, R.id.edit_current_pwd, "notmine12");
        Pages.type(page, R.id.edit_new_pwd, "fresh9876");
        Pages.type(page, R.id.edit_confirm_pwd, "fresh9876");
        Pages.tap(page, R.id.text_right);
        assertEquals(host.getString(R.string.txt_more_modify_pwd_current_pwd_not_match), ShadowToast.getTextOfLatestToast());

        // Only the current password is retyped; the new and confirm fields still hold fresh9876
        // from the first attempt.
        Pages.type(page, R.id.edit_current_pwd, "secret12");
        Pages.tap(page, R.id.text_right);
        LoginSteps.until(() -> !page.isAdded());
        assertFalse(page.isAdded());
        assertEquals(host.getString(R.string.tip_more_modify_pwd_success), ShadowToast.getTextOfLatestToast());

        // The cloud took the new password: the old session is gone, the app holds the new one.
        String userId = cloud.userIdOf("pw@example.com");
        assertNull(cloud.userIdOfToken(oldToken));
        assertEquals(userId, cloud.userIdOfToken(LoginManager2.getToken()));
        // A one-element array holds the callback's code because the lambda cannot assign a local;
        // -99 means no callback has arrived yet, and the wait below polls until it changes.
        final int[] result = {-99};
        LoginManager2.loginWithEmailPassword("pw@example.com", "fresh9876", (code, json) -> result[0] = code);
        LoginSteps.until(() -> result[0] != -99);
        assertEquals(0, result[0]);
    }
}
