package com.cydedex.ui;

import android.app.Activity;

import com.cydedex.AppRunner;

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
        String userId = AppRunner.cloud().addAccount(email, "secret12");
        if (prepare != null) {
            prepare.accept(userId);
        }
        AppRunner.signIn(email, "secret12");
        Activity shown = AppRunner.openHome();
        AppRunner.settle(1500);
        return shown;
    }
}
