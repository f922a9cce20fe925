/*
 * Drives the irrigation screen end to end against the in-process cloud. It seeds a hub with one
 * tap and one watering record, then opens the tap's history tab and checks the record is grouped
 * and shown. It then clears the history from the options menu and checks that both the screen and
 * the cloud are empty.
 */
package com.cydedex.ui.sensor.irrigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshExpandableListView;
import com.cydedex.ui.sensor.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class IrrigationHistoryTest {

    @Test
    public void theHistoryTabListsWateringsAndTheMenuClearsThem() {
        CloudServer cloud = AppRunner.cloud();
        // Seconds since the epoch, so now - 3600 puts the seeded record's time one hour back.
        long now = System.currentTimeMillis() / 1000;
        Activity home = Home.open("history@example.com", user -> {
            cloud.bindDevice(user, "HUB4", 1, "Hub");
            cloud.addAccessory("HUB4", "TAP4", 25, "Lawn");
            cloud.addWaterHistory("TAP4", 0, now - 3600, 754, null);
        });
        Activity screen = Home.tapRow(home, "Lawn");
        AppRunner.tap(screen, R.id.riv_history);
        ExpandableListView list = ((PullToRefreshExpandableListView) screen.findViewById(R.id.list_fragment)).getRefreshableView();
        // The single record yields one group, and the group has to be expanded before its child
        // row can be built.
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        AppRunner.settle(500);
        View child = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        // 754 seconds is 12 minutes 34 seconds, so the child's text must contain 12:34.
        assertTrue(String.valueOf(((android.widget.TextView) child).getText()).contains("12:34"));

        shadowOf(screen).clickMenuItem(R.id.option_history);
        AppRunner.settle(500);
        android.app.Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirmation may be the androidx or the framework AlertDialog, and each needs its
        // own cast to reach the positive button.
        if (confirm instanceof AlertDialog) {
            ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        AppRunner.settle(1500);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.no_data).getVisibility());
        assertEquals(0, cloud.waterHistory("TAP4").size());
    }
}
