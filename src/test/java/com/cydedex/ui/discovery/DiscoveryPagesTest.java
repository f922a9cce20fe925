/*
 * Opens the home screen, switches to the discovery tab, and checks that its three child pages are
 * browser fragments. The one WebView on screen is found by walking the visible view tree, and its
 * URL must carry the login token. The test then calls the page's JavaScript bridge payment method
 * directly. With no store available, it expects the billing-not-ready toast and no success
 * callback loaded into the page.
 */
package com.cydedex.ui.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.fragment.BrowserFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class DiscoveryPagesTest {

    /**
     * This depth-first search returns the first WebView that is both visible and shown, or null if
     * there is none. A hidden branch is skipped whole, so only the page on screen among the three
     * is found.
     */
    private static WebView shownWebView(View v) {
        if (v.getVisibility() != View.VISIBLE || !v.isShown()) {
            return null;
        }
        if (v instanceof WebView) {
            return (WebView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = shownWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    @Test
    public void theDiscoveryTabShowsTheCloudPageWithItsBridgeAndPaymentStopsAtBilling() {
        MainActivity main = HomeRun.open("discover@example.com", null);
        AppRunner.tap(main, R.id.riv_discovery);
        DiscoveryFragment discovery = HomeRun.shown(main, DiscoveryFragment.class);
        assertNotNull(discovery);
        // three browser pages: cloud service, public live, activities
        assertEquals(3, discovery.getChildFragmentManager().getFragments().size());
        for (androidx.fragment.app.Fragment page : discovery.getChildFragmentManager().getFragments()) {
            assertTrue(page instanceof BrowserFragment);
        }

        WebView web = shownWebView(main.getWindow().getDecorView());
        assertNotNull(web);
        String url = shadowOf(web).getLastLoadedUrl();
        // The login token is passed to the cloud page as its token query parameter.
        assertTrue(url, url.contains("/application/cloud/index.html?token=" + LoginManager2.getToken()));

        // the page's bridge: a purchase asked for by the page runs to the billing library, which
        // has no store here, so nothing is bought and the page gets no success callback
        BrowserFragment.NativeApiBridge bridge = (BrowserFragment.NativeApiBridge) shadowOf(web).getJavascriptInterface("NativeAPI");
        assertNotNull(bridge);
        // The last argument, "paid", is the text that the check below looks for as paid(true) in
        // the page's loaded URL.
        bridge.do_payment("0", "order1", "sku.month", "acc1", "prof1", 0, "tok", "", "paid");
        // The settle lets the payment call reach the billing library before the toast is read.
        AppRunner.settle(1000);
        assertEquals("bBillingClient not Ready", ShadowToast.getTextOfLatestToast());
        assertTrue(!shadowOf(web).getLastLoadedUrl().contains("paid(true)"));
    }
}
