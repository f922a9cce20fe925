package com.cydedex.ui.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.helper.LoginManager2;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.guide.IntroduceActivity;
import com.cydedex.ui.login.Splash;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Test help: a signed-in home whose account already has the devices a test sets up; rows and views by text. */
public final class Home {
    private Home() {
    }

    /** Signs in (the user id goes to setup, which binds devices), then opens the home from the launcher again. */
    public static MainActivity open(String email, Consumer<String> setup) {
        // The launcher runs once first: the app's hosts are read on that start.
        AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        String user = AppRunner.cloud().addAccount(email, "secret12");
        final int[] result = {-99};
        LoginManager2.loginWithEmailPassword(email, "secret12", (code, json) -> result[0] = code);
        AppRunner.settle(2000);
        if (result[0] != 0) {
            throw new AssertionError("login failed: " + result[0]);
        }
        setup.accept(user);
        // Screens the first start queued (and left behind) are not this start's.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        Activity shown = AppRunner.follow(AppRunner.start(Splash.class, new Intent()));
        if (shown instanceof IntroduceActivity) {
            shown = AppRunner.tap(shown, R.id.tv_skip);
        }
        return (MainActivity) shown;
    }

    /** Taps the home list row showing this device name and follows the screen it opens. */
    public static Activity tapRow(Activity home, String name) {
        View v = find(home.getWindow().getDecorView(), name);
        // The home list may be laid out too short to show every row: the row is then taken from
        // the list's own adapter, as the list would show it when scrolled.
        ListView list = home.findViewById(R.id.dev_list);
        for (int i = 0; v == null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            row.measure(0, 0);
            row.layout(0, 0, row.getMeasuredWidth(), row.getMeasuredHeight());
            v = find(row, name);
        }
        // The row's own click target (R.id.ll) is found from the row that shows the name.
        while (v != null && v.findViewById(R.id.ll) == null) {
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        }
        v = v == null ? null : v.findViewById(R.id.ll);
        if (v == null) {
            throw new AssertionError("no row " + name + " in " + AppRunner.visibleTexts(home));
        }
        v.performClick();
        AppRunner.settle(1500);
        return AppRunner.follow(home);
    }

    /** The first shown view whose text is this text, or null. */
    public static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()).trim())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    static String dump(View v) {
        String s = v.getClass().getSimpleName() + (v.getVisibility() == View.VISIBLE ? "" : "(hidden)");
        if (v instanceof TextView) s += "'" + ((TextView) v).getText() + "'";
        if (v instanceof ViewGroup) { s += "["; for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += dump(((ViewGroup) v).getChildAt(i)) + ","; s += "]"; }
        return s;
    }

    public static View find(Dialog d, String text) {
        return find(d.getWindow().getDecorView(), text);
    }
}
