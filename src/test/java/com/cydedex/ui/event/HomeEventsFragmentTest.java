/*
 * Checks that the events tab lists the cloud events of the account's camera and that the edit page
 * deletes the chosen event on the cloud. Setup binds one camera named Porch and adds two events,
 * keeping their ids. The test finds Edit on the fragment's toolbar by its label, follows into
 * AlarmEditActivity, picks list position 1, deletes it and confirms the dialog. Afterwards the
 * cloud should hold only the older event, and the edit page should still be open.
 */
package com.cydedex.ui.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.sensor.Home;

import com.google.gson.JsonObject;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class HomeEventsFragmentTest {

    @Test
    public void theEventsTabListsTheCloudsEventsAndEditDeletesTheChosenOne() {
        CloudServer cloud = AppRunner.cloud();
        // An array, because a lambda can only capture effectively final locals; the callback fills
        // both slots and the last assertion reads them.
        String[] ids = new String[2];
        MainActivity main = HomeRun.open("events@example.com", uid -> {
            cloud.bindDevice(uid, "CAM-E1", 0, "Porch");
            JsonObject older = new JsonObject();
            older.addProperty("type", 1);
            // Dates this event 60000 ms, one minute, before now so the event added next counts as
            // the newer one.
            older.addProperty("create_time", System.currentTimeMillis() - 60000);
            ids[0] = cloud.addEvent("CAM-E1", older);
            ids[1] = cloud.addEvent("CAM-E1", 1);
        });
        AppRunner.tap(main, R.id.riv_event);
        HomeEventsFragment events = HomeRun.shown(main, HomeEventsFragment.class);
        assertNotNull(events);
        // Both seeded events must have reached the fragment's list.
        assertEquals(2, events.getAlarmList().size());
        assertTrue(AppRunner.visibleTexts(main).contains("Porch"));

        // Edit, on the tab's toolbar, opens the selection page with the listed events
        View editItem = Home.find(events.getToolbar(), main.getString(R.string.alarm_edit));
        // Passing the visible texts as the message makes a failed lookup report what the screen
        // showed.
        assertNotNull(AppRunner.visibleTexts(main).toString(), editItem);
        editItem.performClick();
        AppRunner.settle(1000);
        Activity edit = AppRunner.follow(main);
        assertEquals(AlarmEditActivity.class, edit.getClass());
        ListView list = ((PullToRefreshListView) edit.findViewById(R.id.list_fragment)).getRefreshableView();
        // list positions run one ahead of the events: position 1 is the newest; choose it and delete it
        list.performItemClick(list.getChildAt(Math.min(1, list.getChildCount() - 1)), 1, 1);
        edit.findViewById(R.id.events_del_viewgroup).performClick();
        // The latest dialog is the confirmation the delete tap opened, and its positive button
        // confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(1500);

        // Only ids[0] remains, so position 1 held the newer event, ids[1].
        assertEquals(Collections.singletonList(ids[0]), cloud.eventIds("CAM-E1"));
        // Deleting does not close the edit page.
        assertFalse(edit.isFinishing());
    }
}
