/*
 * Logs in by email for an account the cloud has marked as signed in on another device, and expects
 * the app to show the forced-offline dialog instead of entering the home. Confirming the dialog's
 * positive button must carry the login through to MainActivity with that account's user id stored.
 * The login screen is reached through EmailLoginTest.openEmailLogin, and each wait uses
 * LoginSteps, which polls the main looper for up to 15 s.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class EmailLoginForcedOfflineTest {

    @Test
    public void aSignInElsewhereShowsTheForcedOfflineDialogAndLoginAgainGetsIn() {
        CloudServer cloud = AppRunner.cloud();
        cloud.addAccount("bob@example.com", "secret12");
        // signInElsewhere runs before the submit so that the cloud's reply to this login already
        // carries the other-device case the dialog is expected for.
        cloud.signInElsewhere("bob@example.com");
        Activity login = EmailLoginTest.openEmailLogin();
        type(login, R.id.login_edit_email, "bob@example.com");
        type(login, R.id.login_edit_password, "secret12");
        login.findViewById(R.id.login_btn_submit).performClick();
        // until gives up silently after 15 s, so if no dialog ever appears the failure surfaces on
        // the next lines, where dialog is null.
        LoginSteps.until(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(login.getString(R.string.title_dlg_force_offline),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // waitForNext replaces tapThrough because the click went to the dialog's button, not to a
        // view of login. It still watches login for the next started screen, and pastGuide skips
        // the guide that can show once after a login.
        Activity next = LoginSteps.pastGuide(LoginSteps.waitForNext(login));
        assertEquals(MainActivity.class, next.getClass());
        assertEquals(cloud.userIdOf("bob@example.com"), LoginManager2.getUserId());
    }
}
