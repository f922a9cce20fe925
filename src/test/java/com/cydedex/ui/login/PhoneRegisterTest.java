/*
 * Registers a phone account. The number-and-password screen sends a code by text, the code unlocks
 * a name, birthday and gender screen, then an address screen follows, and the flow ends on
 * MainActivity. The final checks read the cloud's stored profile for the first name, gender and
 * city to confirm that each screen's input reached it.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PhoneRegisterTest {

    @Test
    public void aCodeByTextThenNameBirthdayAndAddressRegisterAndLogIn() {
        CloudServer cloud = AppRunner.cloud();
        Activity start = LoginSteps.openStartPage();
        Activity reg = LoginSteps.tapThrough(start, R.id.register_tv_phone);
        assertEquals(PhoneRegisterActivity.class, reg.getClass());

        type(reg, R.id.ce_phone_num, "5559876543");
        type(reg, R.id.pe_pwd, "secret12");
        AppRunner.tap(reg, R.id.btn_verify_code);
        // The code is looked up under the number prefixed with +1-, although only the ten digits
        // were typed; userIdOf later finds the account by the same form.
        String code = LoginSteps.codeSentTo("+1-5559876543");
        assertNotNull(code);
        type(reg, R.id.ce_verify_code, code);
        Activity info = LoginSteps.tapThrough(reg, R.id.btn_submit);

        type(info, R.id.register_edit_first_name, "Pat");
        type(info, R.id.register_edit_last_name, "Lee");
        AppRunner.tap(info, R.id.register_edit_birthday);
        LoginSteps.tapInDialog(info.getString(R.string.txt_dialog_date_done));
        AppRunner.tap(info, R.id.radio_btn_female);
        Activity address = LoginSteps.tapThrough(info, R.id.register_next);

        type(address, R.id.register_edit_city, "Springfield");
        Activity next = LoginSteps.pastGuide(LoginSteps.tapThrough(address, R.id.register_submit));
        assertEquals(MainActivity.class, next.getClass());

        String userId = cloud.userIdOf("+1-5559876543");
        assertEquals(userId, LoginManager2.getUserId());
        JsonObject profile = cloud.profile(userId);
        assertEquals("Pat", profile.get("firstname").getAsString());
        // Choosing radio_btn_female is expected to reach the profile as gender 2.
        assertEquals(2, profile.get("gender").getAsInt());
        assertEquals("Springfield", profile.get("location_level2").getAsString());
    }
}
