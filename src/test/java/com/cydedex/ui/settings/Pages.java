/*
 * find returns the first fragment of a type in the host, type sets an edit field's text, and tap
 * clicks a view and then settles for 500 ms.
 */
package com.cydedex.ui.settings;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;

/** The settings screens stack their pages in one activity: finds a page and works in its views. */
final class Pages {
    private Pages() {
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T find(Activity host, Class<T> type) {
        // The host must be a FragmentActivity or the cast fails; when nothing matches, the
        // AssertionError names both the type and the host.
        for (Fragment f : ((FragmentActivity) host).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on " + host.getClass().getSimpleName());
    }

    static void type(Fragment page, int id, String text) {
        ((EditText) page.requireView().findViewById(id)).setText(text);
    }

    static void tap(Fragment page, int id) {
        page.requireView().findViewById(id).performClick();
        AppRunner.settle(500);
    }
}
