/*
 * Opens the hidden test mode from the start page. Ten taps on the logo bring up a password dialog;
 * a wrong password shows a toast and opens nothing, and the accepted one opens TestModeActivity.
 * The test then flips that screen's switch and checks that the key_is_mode_debug setting turns
 * true, and that the next dialog arrives with the password already filled in.
 */
package com.cydedex.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.settings.test.TestModeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestModeTest {

    /** Taps the logo ten times and answers the password dialog; returns its field. */
    private static EditText tapLogoAndAnswer(Activity start, String password) {
        // Exactly ten clicks are sent back to back with no settling between them, and the dialog
        // is expected to be open after the last one.
        for (int i = 0; i < 10; i++) {
            start.findViewById(R.id.iv_smart_home_life).performClick();
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = firstEditText(dialog.getWindow().getDecorView());
        // A null password leaves the field as the dialog filled it, which is how the last step
        // reads the prefilled text.
        if (password != null) {
            field.setText(password);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(500);
        return field;
    }

    /**
     * Searches the dialog's view tree depth-first for the first EditText and returns null if there
     * is none.
     */
    private static EditText firstEditText(android.view.View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((android.view.ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void tenLogoTapsAndThePasswordOpenTestModeWhoseSwitchSetsTheDebugHosts() {
        AppRunner.cloud();
        Activity start = LoginSteps.openStartPage();
        tapLogoAndAnswer(start, "wrong");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        // No started activity after the wrong password shows that the refusal kept the user on the
        // start page.
        assertEquals(null, org.robolectric.Shadows.shadowOf(start).peekNextStartedActivity());

        tapLogoAndAnswer(start, "cydedex123");
        Activity testMode = AppRunner.follow(start);
        assertEquals(TestModeActivity.class, testMode.getClass());
        assertFalse(AppSettings.getBoolean("key_is_mode_debug", false));
        ((TextTextItemView) testMode.findViewById(R.id.item_testmode)).getLoadingSwitchView().performClick();
        assertTrue(AppSettings.getBoolean("key_is_mode_debug", false));

        // Once test mode has been opened, the dialog comes filled in.
        assertEquals("cydedex123", tapLogoAndAnswer(start, null).getText().toString());
    }
}
