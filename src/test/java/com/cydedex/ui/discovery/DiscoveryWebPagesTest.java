/*
 * Checks that links from the discovery tab's web content open in a separate WebActivity. Before
 * the home opens, the cloud gets a startup promotion for the account. The test then taps the
 * discovery tab and clicks the picture in the popup. It checks that the new page loaded the offer
 * address, that the popup closed and that a stored preference flag turned false. It then takes the
 * visible child fragment of DiscoveryFragment and has that fragment's web view client handle a
 * plan link carrying the session token, expecting a second WebActivity to load it.
 */
package com.cydedex.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.WebActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DiscoveryWebPagesTest {

    /** What the address serves (the web view here loads nothing itself). */
    private static String served(String url) throws Exception {
        // Opening the URL with the JDK's own stream means the address must really resolve on the
        // running CloudServer; try-with-resources closes the stream even when the read throws.
        try (InputStream in = new URL(url).openStream()) {
            // readAllBytes reads to the end of the stream, and the body is decoded as UTF-8 so its
            // markup can be searched with contains.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static WebView web(Activity page) {
        // Each WebActivity here holds its page in the web_client view; findViewById gives null if
        // a layout has no such view.
        return page.findViewById(R.id.web_client);
    }

    @Test
    public void thePromotionAndTheCloudPagesLinksOpenInTheirOwnPage() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        String offer = cloud.baseUrl() + "/application/discovery/spring-offer.html";
        // The callback gets the new account's user id and registers a promotion_page popup of
        // version 1, whose picture is promos/spring.jpg and whose link is the offer page.
        MainActivity main = HomeRun.open("promo@example.com", uid -> {
            JsonObject promo = new JsonObject();
            promo.addProperty("version", 1);
            promo.addProperty("url", "promos/spring.jpg");
            promo.addProperty("link", offer);
            cloud.setStartupPopup(uid, "promotion_page", promo);
        });
        AppRunner.tap(main, R.id.riv_discovery);

        // the cloud's promotion shows over the tab; its picture opens the offer in a page of its own
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(R.id.sdv_activity).performClick();
        // Lets the click's effects run before the page it started is followed.
        AppRunner.settle(1000);
        Activity page = AppRunner.follow(main);
        assertEquals(WebActivity.class, page.getClass());
        assertEquals(offer, shadowOf(web(page)).getLastLoadedUrl());
        assertTrue(served(offer).contains("<h1>spring-offer</h1>"));
        assertFalse(popup.isShowing());
        // The default of true makes this pass only if key_promotion_page was stored as false, so
        // the click must have recorded the promotion as handled.
        assertFalse(PreferenceHelper2.getBoolean("key_promotion_page", true));

        // a link in the tab's cloud page opens in a page of its own, with the session
        WebView tab = null;
        // Only a visible child of the discovery fragment is taken, and the last visible one wins;
        // if none is visible, tab stays null and shadowOf(tab) fails.
        for (androidx.fragment.app.Fragment f : HomeRun.shown(main, DiscoveryFragment.class).getChildFragmentManager().getFragments()) {
            if (f.isVisible()) {
                tab = f.requireView().findViewById(R.id.web_client);
            }
        }
        // The token from LoginManager2 goes in as a query parameter, and the served page naming
        // the signed-in account shows the server read the session from it.
        String plan = cloud.baseUrl() + "/application/cloud/plan.html?token=" + LoginManager2.getToken();
        // Calling shouldOverrideUrlLoading directly plays the part of a link click; true means the
        // tab's own view declines the load and the app handles it, here by starting a page.
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, plan));
        page = AppRunner.follow(main);
        assertEquals(WebActivity.class, page.getClass());
        assertEquals(plan, shadowOf(web(page)).getLastLoadedUrl());
        assertTrue(served(plan).contains("Signed in as promo@example.com"));
    }
}
