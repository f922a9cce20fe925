package com.cydedex.ui.devset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.cruise.CruiseAddActivity;
import com.cydedex.cruise.CruiseFavouriteActivity;
import com.cydedex.cruise.CruiseSettingActivity;
import com.cydedex.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class CruiseSettingsTest {

    private static List<String> positions(String id) {
        List<String> names = new ArrayList<>();
        for (com.google.gson.JsonElement p : AppRunner.cloud().presetPositions(id)) {
            names.add(p.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /** Taps the cruise page's row that reads this word. */
    private static void tapRow(Activity cruise, String word) {
        ((View) DevsetRun.withText(cruise.getWindow().getDecorView(), word).getParent()).performClick();
        AppRunner.settle(2000);
    }

    /** Whether the row that reads this word shows the mark of the chosen one. */
    private static boolean marked(Activity cruise, String word) {
        ViewGroup row = (ViewGroup) DevsetRun.withText(cruise.getWindow().getDecorView(), word).getParent();
        return row.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aPositionIsSavedTheFavouriteCruiseChosenAndThePositionRenamedAndDeleted() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity home = DevsetRun.home("cruise@example.com");
        cloud.bindDevice(cloud.userIdOf("cruise@example.com"), "PTZ01", 37, "Dome");
        cloud.setDeviceField("PTZ01", "capacity_setting_item", 1L << 37);
        // the camera reports its cruise state: off, the standard (1) mode and plan
        cloud.setDeviceField("PTZ01", "auto_cruise", 0);
        cloud.setDeviceField("PTZ01", "cruise_mode", 1);
        cloud.setDeviceField("PTZ01", "cruise_plan", 1);
        cloud.addPresetPosition("PTZ01", "Door");
        Activity settings = DevsetRun.openSettings(home, "PTZ01");
        Activity cruise = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertTrue(cruise instanceof CruiseSettingActivity);
        assertTrue(marked(cruise, "Standard cruise") && marked(cruise, "Plan 1"));
        assertFalse(marked(cruise, "Favourite positions cruise") || marked(cruise, "Plan 2"));

        // the other plan is taken, kept by the cloud and marked in its row
        tapRow(cruise, "Plan 2");
        assertEquals(2, cloud.deviceFields("PTZ01").get("cruise_plan").getAsInt());
        assertTrue(marked(cruise, "Plan 2") && !marked(cruise, "Plan 1"));

        // favourite cruise needs two positions: the tip leads to saving one over live video
        tapRow(cruise, "Favourite positions cruise");
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        Activity add = AppRunner.follow(cruise);
        assertTrue(add instanceof CruiseAddActivity);
        View page = DevsetRun.top(add).getView();
        ((EditText) page.findViewById(R.id.mEditName)).setText("Gate");
        page.findViewById(R.id.text_right).performClick();
        AppRunner.settle(2000);
        assertTrue(add.isFinishing());
        assertEquals(java.util.Arrays.asList("Door", "Gate"), positions("PTZ01"));

        // now the favourite cruise is taken and its positions listed
        tapRow(cruise, "Favourite positions cruise");
        assertEquals(2, cloud.deviceFields("PTZ01").get("cruise_mode").getAsInt());
        assertTrue(marked(cruise, "Favourite positions cruise") && !marked(cruise, "Standard cruise"));
        assertEquals(View.VISIBLE, cruise.findViewById(R.id.mItemFavorite).getVisibility());
        Activity favourites = AppRunner.tap(cruise, R.id.mItemFavorite);
        assertTrue(favourites instanceof CruiseFavouriteActivity);
        assertTrue(AppRunner.visibleTexts(favourites).containsAll(java.util.Arrays.asList("Door", "Gate")));

        // a position opens over live video, is renamed, then deleted
        AppRunner.layout(favourites);
        ((ListView) favourites.findViewById(R.id.lv_cruise_positions)).getChildAt(1).performClick();
        AppRunner.settle(1500);
        Activity edit = AppRunner.follow(favourites);
        assertTrue(edit instanceof CruiseAddActivity);
        page = DevsetRun.top(edit).getView();
        assertEquals("Gate", ((EditText) page.findViewById(R.id.mEditName)).getText().toString());
        ((EditText) page.findViewById(R.id.mEditName)).setText("Garden");
        page.findViewById(R.id.text_right).performClick();
        AppRunner.settle(2000);
        assertTrue(edit.isFinishing());
        assertEquals(java.util.Arrays.asList("Door", "Garden"), positions("PTZ01"));

        // back on the list (read anew), the other position is deleted from its edit page
        favourites = AppRunner.tap(cruise, R.id.mItemFavorite);
        assertTrue(AppRunner.visibleTexts(favourites).containsAll(java.util.Arrays.asList("Door", "Garden")));
        AppRunner.layout(favourites);
        ((ListView) favourites.findViewById(R.id.lv_cruise_positions)).getChildAt(0).performClick();
        AppRunner.settle(1500);
        edit = AppRunner.follow(favourites);
        DevsetRun.top(edit).getView().findViewById(R.id.mRlDelete).performClick();
        DevsetRun.answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(edit.isFinishing());
        assertEquals(java.util.Arrays.asList("Garden"), positions("PTZ01"));

        // the camera cruises every day at first; Repeat takes Sunday off its time plan
        cruise.findViewById(R.id.mRl_repeat).performClick();
        android.app.Dialog repeat = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) repeat.findViewById(R.id.mCheckBox0)).setChecked(false);
        repeat.findViewById(R.id.mTvConfirm).performClick();
        AppRunner.settle(1500);

        // the cruise interval is kept in the time plan and shown, with the days, when the page opens again
        cruise.findViewById(R.id.mRl_interval).performClick();
        android.app.Dialog interval = ShadowDialog.getLatestDialog();
        ((android.widget.NumberPicker) interval.findViewById(R.id.mPickerInterval)).setValue(30);
        interval.findViewById(R.id.mTvConfirm).performClick();
        AppRunner.settle(1500);
        Activity again = DevsetRun.tapRow(settings, R.id.items_conatiner, 0);
        assertEquals("30s", ((android.widget.TextView) again.findViewById(R.id.mTv_interval)).getText().toString());
        assertEquals("Mon Tue Wed Thu Fri Sat", ((android.widget.TextView) again.findViewById(R.id.mTv_repeat)).getText().toString().trim());

        // the switch beside "Auto cruise" turns cruising on: the cloud keeps it and the time plan steps aside
        android.widget.TextView word = DevsetRun.withText(again.getWindow().getDecorView(), "Auto cruise");
        again.findViewById(word.getLabelFor()).performClick();
        AppRunner.settle(1500);
        assertEquals(1, cloud.deviceFields("PTZ01").get("auto_cruise").getAsInt());
        assertFalse(AppRunner.visibleTexts(again).contains("Repeat"));
    }
}
