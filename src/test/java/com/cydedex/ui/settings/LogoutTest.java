/*
 * Logs out from the Me tab, confirms the dialog and expects the start activity next. The old token
 * must no longer resolve at the cloud, the stored login info must read empty, and the login helper
 * must report no session.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.login.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsTheSessionClearsTheStoredLoginAndTheNextStartShowsTheStartPage() {
        MainActivity main = AppRunner.loginAndOpenHome("bye@example.com", "secret12");
        String token = LoginManager2.getToken();
        AppRunner.tap(main, R.id.riv_me);
        AppRunner.tap(main, R.id.item_logout);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity start = LoginSteps.waitForNext(main);

        assertEquals(StartActivity.class, start.getClass());
        assertNull(AppRunner.cloud().userIdOfToken(token));
        // With an empty default, this holds whether the key was removed or set to an empty string.
        assertEquals("", AppSettings.getString("mLoginInfo", ""));
        assertFalse(LoginManager2.isLoggedIn());
        // Opens the start page once more, after the stored login has been cleared.
        LoginSteps.openStartPage();
    }
}
