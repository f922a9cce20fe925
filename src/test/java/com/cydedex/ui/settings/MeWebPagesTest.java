/*
 * Opens each web-backed entry of the Me tab and checks the screen class, its title and the address
 * its web view loaded, which must carry the current session token. Opening live chat and the
 * notice page must also clear the unread markers set beforehand.
 */
package com.cydedex.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MeWebPagesTest {

    /** Taps the Me tab's entry and returns the page screen it opens and the address its web view loaded. */
    private static String open(MainActivity main, int entry, Class<?> screen, int title) {
        // tap returns the activity the entry starts; the web view's last loaded address is read
        // through Robolectric's shadow, and only that address is returned.
        Activity page = AppRunner.tap(main, entry);
        assertEquals(screen, page.getClass());
        // The visible texts are passed as the message, so a failure shows what the page did
        // display.
        assertTrue(AppRunner.visibleTexts(page).toString(), AppRunner.visibleTexts(page).contains(page.getString(title)));
        WebView web = page.findViewById(R.id.web_client);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void theMeTabsEntriesOpenTheirPagesWithTheSession() {
        MainActivity main = HomeRun.open("me-pages@example.com", null);
        // Both unread markers are set before the Me tab opens, so the later reads show whether the
        // pages reset them.
        PreferenceHelper2.putBoolean("has_unread_message", true);
        PreferenceHelper2.getInstance().putInt("key_unread_msg_number", 2);
        AppRunner.tap(main, R.id.riv_me);
        String token = LoginManager2.getToken();

        String chat = open(main, R.id.item_custom_service, WebActivity.class, R.string.title_live_chat);
        assertTrue(chat, chat.contains("/application/user/support/index.html?token=" + token));
        // The default of true means only a written false can pass.
        assertFalse(PreferenceHelper2.getBoolean("has_unread_message", true));

        String notice = open(main, R.id.mIv_msg, WebActivity.class, R.string.txt_public_msg);
        assertTrue(notice, notice.contains("/application/user/notification.html?token=" + token));
        // The -1 default likewise shows that the count was written back as 0, down from 2.
        assertEquals(0, PreferenceHelper2.getInstance().getInt("key_unread_msg_number", -1));

        String vouchers = open(main, R.id.item_vouchers, StandardActivity.class, R.string.txt_vouchers);
        assertTrue(vouchers, vouchers.contains("/application/cloud/cards.html?token=" + token));
        String pay = open(main, R.id.item_pay_mana, StandardActivity.class, R.string.txt_pay_mana);
        assertTrue(pay, pay.contains("/application/user/paymentmanagement.html?token=" + token));
        String help = open(main, R.id.item_help, StandardActivity.class, R.string.txt_help_and_support);
        // The help address is only checked for its version parameter, not for the token.
        assertTrue(help, help.contains("/app/support?version="));
    }
}
