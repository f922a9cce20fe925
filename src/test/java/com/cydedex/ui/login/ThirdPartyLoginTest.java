/*
 * Drives the third-party login flows from the start page under Robolectric: each test opens the
 * start page through a helper that first asserts the third-party container is visible, then taps
 * one entry and checks which screen it hands off to. The Facebook test stops at the SDK's activity
 * launch. The Google test also delivers a signed-in account as the sign-in result, then follows
 * the app through account creation to the home, checking the cloud server's records along the way.
 */
package com.cydedex.ui.login;

import static com.cydedex.ui.login.LoginSteps.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.cloud.CloudServer;

/**
 * The start page shows the third-party entries (the manifest's build setting); the social screen
 * registers its Facebook callback whichever entry opened it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    /**
     * Both tests start here, so a hidden third-party container fails them before any entry is
     * tapped.
     */
    private static Activity openStartPage() {
        Activity start = LoginSteps.openStartPage();
        assertEquals(View.VISIBLE, start.findViewById(R.id.third_loging_container).getVisibility());
        return start;
    }

    @Test
    public void facebookHandsTheLoginToTheSdksScreen() {
        Activity social = LoginSteps.tapThrough(openStartPage(), R.id.third_login_facebook);
        assertEquals(ThirdPartyLoginActivity.class, social.getClass());
        social.findViewById(R.id.login_btn_submit).performClick();
        // Robolectric records started activities instead of running them, so the next started
        // intent names the SDK screen without any Facebook code running.
        assertEquals(FacebookActivity.class.getName(), shadowOf(social).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aFirstGoogleSignInCreatesTheAccountAtTheCloudAndOpensTheHome() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        Activity social = LoginSteps.tapThrough(openStartPage(), R.id.third_login_google);
        assertEquals(ThirdPartyLoginActivity.class, social.getClass());

        social.findViewById(R.id.login_btn_submit).performClick();
        Intent signIn = shadowOf(social).getNextStartedActivity();
        assertEquals(SignInHubActivity.class.getName(), signIn.getComponent().getClassName());
        // The SDK's sign-in screen answers with the chosen account, in the extras its parser reads.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(new JSONObject().put("id", "g-4711")
                .put("email", "gail@example.com").put("givenName", "Gail").put("obfuscatedIdentifier", "o-4711")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("grantedScopes", new JSONArray().put("email").put("profile")).toString());
        // receiveResult hands this intent to the social screen's onActivityResult as if the hub
        // screen had finished with RESULT_OK. The account's expirationTime is the current time in
        // seconds (milliseconds divided by 1000) plus 3600, one hour ahead of now.
        shadowOf(social).receiveResult(signIn, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));

        // The cloud made the account on first use; it has no e-mail login yet, so one is created.
        Activity create = LoginSteps.waitForNext(social);
        assertEquals(CreateAccountForThirdLoginActivity.class, create.getClass());
        // The cloud keys this social login by "social:2:" followed by the Google id, so the lookup
        // finds the user the sign-in created. Its nick name must equal the account's givenName.
        String userId = cloud.userIdOf("social:2:g-4711");
        assertEquals("Gail", cloud.profile(userId).get("nick_name").getAsString());
        type(create, R.id.register_edit_email, "gail@example.com");
        type(create, R.id.register_edit_password, "secret12");
        // Submitting the form is followed past the guide, and the screen reached must be
        // MainActivity.
        Activity home = LoginSteps.pastGuide(LoginSteps.tapThrough(create, R.id.register_submit));
        assertEquals(MainActivity.class, home.getClass());
        assertEquals(userId, LoginManager2.getUserId());
        // The e-mail lookup returns the same id as the social key, so the e-mail login was
        // attached to the user the Google sign-in created rather than to a new one.
        assertEquals(userId, cloud.userIdOf("gail@example.com"));
    }
}
