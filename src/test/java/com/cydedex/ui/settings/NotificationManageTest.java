/*
 * Opens notification management for an account with one bound camera. It checks that the AI
 * filters stay disabled until the cloud reports status 4 for that camera. It also checks that the
 * alert switch is stored locally and that the people filter is saved to the user's cloud config.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationManageTest {

    /**
     * Each row is a TextTextItemView, and the switch inside it takes the clicks and carries the
     * enabled state.
     */
    private static LoadingSwitch switchOf(NotificationManageFragment page, int item) {
        return ((TextTextItemView) page.requireView().findViewById(item)).getLoadingSwitchView();
    }

    private static NotificationManageFragment open(MainActivity main) {
        AppRunner.tap(main, R.id.riv_me);
        Activity settings = AppRunner.tap(main, R.id.item_settings);
        Activity host = AppRunner.tap(settings, R.id.item_notification_manager);
        return Pages.find(host, NotificationManageFragment.class);
    }

    @Test
    public void alertPrefsAreKeptAndAiFiltersOpenOnlyForACloudPlanDevice() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity main = AppRunner.loginAndOpenHome("note@example.com", "secret12");
        String userId = LoginManager2.getUserId();
        cloud.bindDevice(userId, "CAM7", 1, "Porch");

        // Unpaid: the AI filters stay off limits.
        NotificationManageFragment page = open(main);
        // The settle gives the page time to load the camera's plan before the switch is checked.
        AppRunner.settle(1500);
        assertFalse(switchOf(page, R.id.item_ai_people).isEnabled());
        switchOf(page, R.id.item_notification_mgr_vibrate).performClick();
        // One tap on the vibrate switch leaves -3 under notification_alert_action; the -1 default
        // shows the key was written.
        assertEquals(-3, PreferenceHelper2.getInt("notification_alert_action", -1));

        // A subscription in force on the camera opens them; turning people off is saved.
        cloud.setCloudStatus("CAM7", 4);
        // The page is closed and opened anew so that it reads the changed status; the old instance
        // must no longer be added.
        Pages.tap(page, R.id.text_left);
        assertFalse(page.isAdded());
        page = open(main);
        // The lambda below needs an effectively final variable, and page is reassigned, so this
        // copy is used.
        NotificationManageFragment shown = page;
        LoginSteps.until(() -> switchOf(shown, R.id.item_ai_people).isEnabled());
        assertTrue(switchOf(page, R.id.item_ai_people).isEnabled());
        switchOf(page, R.id.item_ai_people).performClick();
        LoginSteps.until(() -> cloud.userConfig(userId).has("ai_notification"));
        // Only the people filter was tapped: it is saved as 0, while animal_motion stays at 1.
        assertEquals(0, cloud.userConfig(userId).getAsJsonObject("ai_notification").get("people_motion").getAsInt());
        assertEquals(1, cloud.userConfig(userId).getAsJsonObject("ai_notification").get("animal_motion").getAsInt());
    }
}
