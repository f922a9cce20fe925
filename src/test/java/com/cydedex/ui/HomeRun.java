package com.cydedex.ui;

import android.app.Activity;
import android.content.Intent;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.Splash;

import java.util.function.Consumer;

/** Opens the home for an account whose cloud state a test prepares before the app signs in. */
public final class HomeRun {
    private HomeRun() {
    }

    /** The fragment of this type the activity shows, or null. */
    public static <T extends androidx.fragment.app.Fragment> T shown(androidx.fragment.app.FragmentActivity a, Class<T> type) {
        for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Makes the account, lets prepare fill the cloud for its user id, signs in and opens the home. */
    public static MainActivity open(String email, Consumer<String> prepare) {
        return (MainActivity) openShown(email, prepare);
    }

    /** As open, but returns whatever screen shows last (the home may open another at once). */
    public static Activity openShown(String email, Consumer<String> prepare) {
        // The launcher loads the app's hosts before the first request.
        Activity first = AppRunner.start(Splash.class, new Intent());
        while (org.robolectric.Shadows.shadowOf(first).getNextStartedActivity() != null) {
            // the start page it opens is not wanted here
        }
        String userId = AppRunner.cloud().addAccount(email, "secret12");
        if (prepare != null) {
            prepare.accept(userId);
        }
        final int[] result = {-99};
        LoginManager2.loginWithEmailPassword(email, "secret12", (code, json) -> result[0] = code);
        AppRunner.settle(2000);
        if (result[0] != 0) {
            throw new AssertionError("login failed: " + result[0]);
        }
        Activity shown = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        if (shown instanceof IntroduceActivity) {
            shown = AppRunner.tap(shown, R.id.tv_skip);
        }
        AppRunner.settle(1500);
        return shown;
    }
}
