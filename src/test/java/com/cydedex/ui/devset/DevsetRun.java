package com.cydedex.ui.devset;

import android.app.Activity;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;

/** Reaches a device's settings the way a user does: home, device management, the device. */
public final class DevsetRun {
    private DevsetRun() {
    }

    /**
     * Signs in through the app's own login and opens the home from the launcher. The launcher runs
     * once before the login, as on a first start, so that the host list is loaded.
     */
    static MainActivity home(String email) {
        return AppRunner.loginAndOpenHome(email, "secret12");
    }

    /** Opens the settings of this device from the home's device management list. */
    static Activity openSettings(MainActivity home, String physicalId) {
        Activity mgr = AppRunner.tap(home, R.id.container_dev_mgr);
        ListView list = (ListView) mgr.findViewById(R.id.lv_devices);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.cydedex.data.device.DeviceItem
                    && physicalId.equals(((com.cydedex.data.device.DeviceItem) item).physical_id)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppRunner.settle(1500);
                return AppRunner.follow(mgr);
            }
        }
        throw new AssertionError("no device " + physicalId + " in the list");
    }

    /** The fragment on top of this screen's fragment stack. */
    static androidx.fragment.app.Fragment top(Activity screen) {
        java.util.List<androidx.fragment.app.Fragment> list = ((androidx.fragment.app.FragmentActivity) screen)
                .getSupportFragmentManager().getFragments();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Taps the view with this id on the top fragment, settles and follows any screen it opens. */
    static Activity tapIn(Activity screen, int id) {
        android.view.View v = top(screen).getView().findViewById(id);
        if (v == null) {
            throw new AssertionError("no view " + screen.getResources().getResourceEntryName(id) + " on " + top(screen));
        }
        v.performClick();
        AppRunner.settle(1500);
        return AppRunner.follow(screen);
    }

    /** Presses a button of the dialog now showing (DialogInterface.BUTTON_POSITIVE, ...). */
    static void answerDialog(int which) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (d instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        AppRunner.settle(1500);
    }

    /** Hands the result the finished screen set back to the screen that started it for a result. */
    static void returnResult(Activity from, Activity finished) {
        org.robolectric.shadows.ShadowActivity f = org.robolectric.Shadows.shadowOf(finished);
        org.robolectric.shadows.ShadowActivity.IntentForResult started;
        do {
            started = org.robolectric.Shadows.shadowOf(from).getNextStartedActivityForResult();
        } while (started != null && !finished.getClass().getName().equals(started.intent.getComponent().getClassName()));
        org.robolectric.Shadows.shadowOf(from).receiveResult(started != null ? started.intent : finished.getIntent(),
                f.getResultCode(), f.getResultIntent());
        AppRunner.settle(1000);
    }

    /** The switches of the settings' switch row, by slot label, laid out as on a phone screen. */
    static java.util.Map<String, com.cydedex.support.widget.LoadingSwitch> switchRow(Activity settings) {
        android.widget.GridView grid = (android.widget.GridView) top(settings).getView().findViewById(R.id.switch_conatiner);
        AppRunner.layout(settings);
        java.util.Map<String, com.cydedex.support.widget.LoadingSwitch> out = new java.util.LinkedHashMap<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            com.cydedex.support.widget.itemview.TextTextItemView row = find(grid.getChildAt(i),
                    com.cydedex.support.widget.itemview.TextTextItemView.class);
            out.put(row.getKeyView().getText().toString(), row.getLoadingSwitchView());
        }
        return out;
    }

    /** The first view of this type in the tree under v, or null. */
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The switch of the grid row that shows this label. */
    static com.cydedex.support.widget.LoadingSwitch switchOf(Activity screen, int gridId, String label) {
        AppRunner.layout(screen);
        android.view.ViewGroup grid = (android.view.ViewGroup) screen.findViewById(gridId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            android.view.View row = grid.getChildAt(i);
            if (withText(row, label) != null) {
                return find(row, com.cydedex.support.widget.LoadingSwitch.class);
            }
        }
        throw new AssertionError("no switch " + label + " in " + AppRunner.visibleTexts(screen));
    }

    /** Taps row i of the list or grid with this id (on the top fragment or the screen) and follows what it opens. */
    static Activity tapRow(Activity screen, int listId, int i) {
        AppRunner.layout(screen);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) screen.findViewById(listId);
        list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
        AppRunner.settle(1500);
        return AppRunner.follow(screen);
    }

    /** Taps the row of the list or grid with this id that reads this word and follows what it opens. */
    public static Activity tapRow(Activity screen, int listId, String word) {
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) screen.findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (withText(list.getAdapter().getView(i, null, list), word) != null) {
                return tapRow(screen, listId, i);
            }
        }
        throw new AssertionError("no row reads " + word);
    }

    /** The first shown text view under v with this text, or null. */
    static android.widget.TextView withText(android.view.View v, String text) {
        return (android.widget.TextView) com.cydedex.ui.sensor.Home.find(v, text);
    }
}
