/*
 * Covers the Integrations page's voice-assistant links. The first test installs a package under
 * the Alexa app's name so that linking opens that app. It turns the cloud's consent answer into
 * the app's own deep link, lets AuthCydedexActivity finish the link, then returns to the Alexa
 * page and unlinks. The second test leaves the app uninstalled and feeds a forged answer, and the
 * third checks the Google Home button; linking state is read from CloudServer by user id.
 */
package com.cydedex.ui.intergration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AlexaLinkTest {

    /**
     * Reaches Integrations from the Me tab; the activity returned is what AppRunner.tap gives for
     * the item_intergration row.
     */
    private static Activity integrations(MainActivity home) {
        home.findViewById(R.id.riv_me).performClick();
        AppRunner.settle(1000);
        return AppRunner.tap(home, R.id.item_intergration);
    }

    @Test
    public void linkThroughTheAlexaAppAndUnlink() {
        MainActivity home = AppRunner.loginAndOpenHome("alexa@example.com", "secret12");
        String userId = AppRunner.cloud().userIdOf("alexa@example.com");
        PackageInfo alexaApp = new PackageInfo();
        alexaApp.packageName = "com.amazon.dee.app";
        // With this package in the shadow package manager the Alexa app counts as present; the
        // second test leaves it out and gets the web page instead.
        shadowOf(home.getPackageManager()).installPackage(alexaApp);

        // Me → Integrations → Alexa: not linked yet
        Activity integ = integrations(home);
        integ.findViewById(R.id.mRl_Alexa).performClick();
        AppRunner.settle(300);
        Intent open = shadowOf(integ).getNextStartedActivity();
        assertEquals(AlexaLinkActivity.class.getName(), open.getComponent().getClassName());
        // The started intent is only recorded, so the page is built from it through a controller,
        // which is kept for the pause and restart steps below.
        ActivityController<AlexaLinkActivity> c = Robolectric.buildActivity(AlexaLinkActivity.class, open).setup();
        AlexaLinkActivity alexa = c.get();
        AppRunner.settle(1500);
        assertTrue(AppRunner.visibleTexts(alexa).contains(alexa.getString(R.string.txt_interation_alexa_link)));
        assertEquals(View.VISIBLE, alexa.findViewById(R.id.mView_unlink).getVisibility());

        // Link: the Alexa app opens on the linking page; it answers through the app's link
        alexa.findViewById(R.id.btn_link).performClick();
        AppRunner.settle(1500);
        Intent page = shadowOf(alexa).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        String answer = AppRunner.cloud().alexaConsent(page.getDataString());
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse(answer)).addCategory(Intent.CATEGORY_BROWSABLE);
        // Resolving the deep link through the package manager checks that the manifest routes the
        // cloud's answer to AuthCydedexActivity, rather than only starting that activity by name.
        ResolveInfo target = alexa.getPackageManager().resolveActivity(deepLink, 0);
        assertNotNull(target);
        assertEquals(AuthCydedexActivity.class.getName(), target.activityInfo.name);
        // The Alexa page is paused and stopped while the auth screen runs, as it would be behind
        // another activity, so its restart below tests how it picks up the new state on return.
        c.pause().stop();
        Activity auth = AppRunner.start(AuthCydedexActivity.class, deepLink);
        assertTrue(AppRunner.cloud().alexaLinked(userId));
        auth.findViewById(R.id.btn_done).performClick();
        assertTrue(auth.isFinishing());

        // back on the Alexa page: linked, and the button unlinks
        c.restart().start().resume();
        AppRunner.settle(1500);
        assertEquals(View.VISIBLE, alexa.findViewById(R.id.mView_linked).getVisibility());
        assertTrue(AppRunner.visibleTexts(alexa).contains(alexa.getString(R.string.txt_interation_alexa_unlink)));
        // The same btn_link button now carries the unlink label and is expected to undo the link
        // on the cloud.
        alexa.findViewById(R.id.btn_link).performClick();
        AppRunner.settle(1500);
        assertFalse(AppRunner.cloud().alexaLinked(userId));
        assertEquals(View.VISIBLE, alexa.findViewById(R.id.mView_unlink).getVisibility());
        assertTrue(AppRunner.visibleTexts(alexa).contains(alexa.getString(R.string.txt_interation_alexa_link)));
    }

    @Test
    public void withoutTheAlexaAppTheWebPageOpensAndAStaleAnswerLinksNothing() {
        MainActivity home = AppRunner.loginAndOpenHome("alexaweb@example.com", "secret12");
        AlexaLinkActivity alexa = AppRunner.start(AlexaLinkActivity.class, new Intent());
        alexa.findViewById(R.id.btn_link).performClick();
        AppRunner.settle(1500);
        Intent page = shadowOf(alexa).getNextStartedActivity();
        // Without the Alexa package installed, the link opens an amazon.com web page instead of
        // the app.
        assertTrue(page.getDataString().startsWith("https://www.amazon.com/"));
        // an answer whose state the cloud never handed out is refused
        AppRunner.start(AuthCydedexActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("cydedex://alexa/cydedex?code=1234&state=forged")));
        assertFalse(AppRunner.cloud().alexaLinked(AppRunner.cloud().userIdOf("alexaweb@example.com")));
    }

    @Test
    public void googleHomeOpensTheGoogleHomeAppLink() {
        MainActivity home = AppRunner.loginAndOpenHome("google@example.com", "secret12");
        Activity integ = integrations(home);
        Activity google = AppRunner.tap(integ, R.id.mRl_Google);
        assertEquals(GoogleHomeActivity.class, google.getClass());
        google.findViewById(R.id.btn_link).performClick();
        Intent link = shadowOf(google).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The check looks only for home-app in the link's data string, not at the whole address.
        assertTrue(link.getDataString().contains("home-app"));
    }
}
