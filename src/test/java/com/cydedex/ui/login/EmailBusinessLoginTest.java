package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.BusinessMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;

/**
 * Builds with business login show "Business" on the start page's login chooser; this build's
 * flags hide it, so the test opens the business login from the start page as that button does.
 * The portal is the cloud stand-in, at the address the build setting gives.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailBusinessLoginTest {

    @Test
    public void thePortalsSessionOpensItsPageAndAWrongPasswordIsRefused() {
        CloudServer cloud = AppRunner.cloud();
        String userId = cloud.addAccount("biz@example.com", "secret12");
        LoginSteps.setBuildSetting("key_business_portal", cloud.baseUrl());
        Activity start = LoginSteps.openStartPage();
        start.startActivityForResult(new Intent(start, EmailBusinessLoginActivity.class), 1);
        Activity login = AppRunner.follow(start);
        assertEquals(EmailBusinessLoginActivity.class, login.getClass());

        type(login, R.id.login_edit_email, "biz@example.com");
        type(login, R.id.login_edit_password, "wrong999");
        login.findViewById(R.id.login_btn_submit).performClick();
        LoginSteps.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong Email or Password", ShadowToast.getTextOfLatestToast());

        type(login, R.id.login_edit_password, "secret12");
        Activity home = LoginSteps.tapThrough(login, R.id.login_btn_submit);
        assertEquals(BusinessMainActivity.class, home.getClass());
        assertTrue(login.isFinishing());
        WebView page = home.findViewById(R.id.webview);
        String url = shadowOf(page).getLastLoadedUrl();
        String prefix = cloud.baseUrl() + "/#/mobile/";
        assertTrue(url, url.startsWith(prefix));
        assertEquals(userId, cloud.userIdOfToken(url.substring(prefix.length())));
    }
}
