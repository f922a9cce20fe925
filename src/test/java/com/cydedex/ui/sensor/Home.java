package com.cydedex.ui.sensor;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;

import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Test help: a signed-in home whose account already has the devices a test sets up; rows and views by text. */
public final class Home {
    private Home() {
    }

    /** Signs in (the user id goes to setup, which binds devices), then opens the home from the launcher again. */
    public static MainActivity open(String email, Consumer<String> setup) {
        AppRunner.signIn(email, "secret12");
        setup.accept(AppRunner.cloud().userIdOf(email));
        // Screens the first start queued (and left behind) are not this start's.
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        return (MainActivity) AppRunner.openHome();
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
