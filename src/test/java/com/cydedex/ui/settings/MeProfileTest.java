/*
 * Checks the account line in the Me header. It then edits nickname, gender and description from
 * the profile page in turn, each through edit. Finally it compares the profile the cloud stores,
 * and the header's name, with what was entered.
 */
package com.cydedex.ui.settings;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.sensor.Home;
import com.cydedex.ui.settings.userinfos.UserInfoActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeProfileTest {

    /** Opens an edit page from the profile, lets it change something and waits until it closes. */
    private static void edit(Activity profile, int row, java.util.function.Consumer<Activity> change) {
        // The change must end with the step that saves, since the page has to be finishing once
        // the wait returns.
        Activity page = AppRunner.tap(profile, row);
        change.accept(page);
        LoginSteps.until(page::isFinishing);
        assertTrue(page.isFinishing());
    }

    @Test
    public void theHeaderShowsTheAccountAndNicknameGenderAndDescriptionAreSaved() {
        MainActivity main = AppRunner.loginAndOpenHome("me@example.com", "secret12");
        AppRunner.tap(main, R.id.riv_me);
        assertEquals("me@example.com", ((TextView) main.findViewById(R.id.tv_account_info)).getText().toString());

        Activity profile = AppRunner.tap(main, R.id.item_user);
        assertEquals(UserInfoActivity.class, profile.getClass());
        edit(profile, R.id.item_user_nickname, page -> {
            type(page, R.id.nicename_username, "Meg");
            // The nickname page's save control is found by its visible save text rather than by an
            // id.
            Home.find(page.getWindow().getDecorView(), page.getString(R.string.save)).performClick();
        });
        // A tap on the female row alone is expected to save and close the page; no separate save
        // is clicked.
        edit(profile, R.id.item_user_gender, page -> page.findViewById(R.id.rl_account_gender_female).performClick());
        edit(profile, R.id.item_user_description, page -> {
            type(page, R.id.description_username, "Night owl");
            page.findViewById(R.id.text_right).performClick();
        });

        JsonObject stored = AppRunner.cloud().profile(LoginManager2.getUserId());
        assertEquals("Meg", stored.get("nick_name").getAsString());
        // The female choice is stored as the number 2.
        assertEquals(2, stored.get("gender").getAsInt());
        assertEquals("Night owl", stored.get("about").getAsString());
        // The Me header follows the nickname as soon as it is saved.
        assertEquals("Meg", ((TextView) main.findViewById(R.id.tv_user_name)).getText().toString());
    }
}
