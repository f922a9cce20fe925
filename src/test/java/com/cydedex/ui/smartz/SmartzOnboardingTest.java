/*
 * Runs the brand's onboarding after sign-up. signedUp registers an address and enters its mailed
 * code to reach account activation. The test then fills in personal details and an address,
 * submits them, and picks a role and a home type. It checks the profile the cloud stores at two
 * points, and the texts the brand's home shows.
 */
package com.cydedex.ui.smartz;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.login.EmailRegisterActivitySmartz;
import com.cydedex.ui.login.LoginSteps;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmartzOnboardingTest {

    /**
     * The brand's sign-up up to the verified code (VerifyEmailActivity), which opens
     * ActivateAccountActivity.
     */
    static Activity signedUp(String email) {
        // The cloud is fetched first and its result left unused, before the start page opens.
        AppRunner.cloud();
        Activity start = LoginSteps.openStartPage();
        // The brand's register screen is started from the start page for a result, with request
        // code 2, and follow returns it.
        start.startActivityForResult(new Intent(start, EmailRegisterActivitySmartz.class), 2);
        Activity reg = AppRunner.follow(start);
        type(reg, R.id.register_edit_email, email);
        type(reg, R.id.register_edit_password, "secret12");
        type(reg, R.id.register_edit_repassword, "secret12");
        ((CheckBox) reg.findViewById(R.id.mCheckBox)).setChecked(true);
        // The terms box is ticked directly with setChecked before submit; tapThrough returns the
        // screen that submit leads to.
        Activity verify = LoginSteps.tapThrough(reg, R.id.register_submit);
        assertEquals(VerifyEmailActivity.class, verify.getClass());
        ViewGroup codeView = verify.findViewById(R.id.mCodeView);
        ((EditText) codeView.getChildAt(1)).setText(LoginSteps.codeSentTo(email));
        // The code is typed into the second child of mCodeView, and that alone moves things on: no
        // button is tapped before the wait for the next activity.
        Activity activate = LoginSteps.waitForNext(verify);
        assertEquals(ActivateAccountActivity.class, activate.getClass());
        return activate;
    }

    @Test
    public void profileRoleAndHomeTypeAreStoredAndTheBrandHomeGreets() {
        Activity activate = signedUp("onboard@example.com");
        Activity personal = AppRunner.tap(activate, R.id.next);
        assertEquals(PersonalInfoActivity.class, personal.getClass());

        type(personal, R.id.register_edit_first_name, "Ada");
        type(personal, R.id.register_edit_last_name, "Byron");
        ((RadioButton) personal.findViewById(R.id.radio_btn_female)).setChecked(true);
        personal.findViewById(R.id.register_edit_birthday).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.dp_date)).updateDate(1990, 2, 7);
        // DatePicker months count from zero, so updateDate(1990, 2, 7) is 7 March 1990, shown as
        // 03/07/1990 and stored below as 1990-03-07.
        picker.findViewById(R.id.tv_date_done).performClick();
        assertEquals("03/07/1990", ((EditText) personal.findViewById(R.id.register_edit_birthday)).getText().toString());
        Activity address = AppRunner.tap(personal, R.id.register_next);
        assertEquals(AddressActivity.class, address.getClass());
        type(address, R.id.register_edit_city, "Leeds");
        type(address, R.id.register_edit_zip_code, "LS1");
        Activity submit = AppRunner.tap(address, R.id.register_next);
        assertEquals(SubmitProfileActivity.class, submit.getClass());
        // Submitting the profile sends it to the cloud, so the stored fields are read only once
        // the role screen is up.
        Activity role = LoginSteps.tapThrough(submit, R.id.next);
        assertEquals(ChooseRoleActivity.class, role.getClass());
        String userId = AppRunner.cloud().userIdOf("onboard@example.com");
        JsonObject profile = AppRunner.cloud().profile(userId);
        assertEquals("Ada", profile.get("firstname").getAsString());
        assertEquals("1990-03-07", profile.get("birthday").getAsString());
        // The female radio button is stored as gender 2.
        assertEquals(2, profile.get("gender").getAsInt());
        // The city is kept under location_level2.
        assertEquals("Leeds", profile.get("location_level2").getAsString());

        // homeowner of a house: both go to the cloud, and the brand's home opens
        assertEquals(role.getString(R.string.txt_activityg_homeowner), ((TextView) role.findViewById(R.id.block_1)).getText().toString());
        // block_1 carries the homeowner text checked above; block_0 on the next screen is taken as
        // a house, as the check of own_home_type below requires.
        Activity homeType = AppRunner.tap(role, R.id.block_1);
        assertEquals(HomeTypeActivity.class, homeType.getClass());
        Activity home = AppRunner.tap(homeType, R.id.block_0);
        assertEquals(SmartzHomeActivity.class, home.getClass());
        // The settle lets both choices reach the cloud before the profile is read again.
        AppRunner.settle(1500);
        profile = AppRunner.cloud().profile(userId);
        assertEquals(role.getString(R.string.txt_activityg_homeowner), profile.get("user_role").getAsString());
        assertEquals(role.getString(R.string.txt_activitygg_house), profile.get("own_home_type").getAsString());
        // The three texts are the home's add-new-devices entry, its no-new-alert line and its
        // title.
        assertTrue(AppRunner.visibleTexts(home).contains(home.getString(R.string.txt_fragmenta_add_new_devices)));
        assertTrue(AppRunner.visibleTexts(home).contains(home.getString(R.string.txt_fragmenta_no_new_alert)));
        assertTrue(AppRunner.visibleTexts(home).contains(home.getString(R.string.txt_fragmenta_title0)));
    }
}
