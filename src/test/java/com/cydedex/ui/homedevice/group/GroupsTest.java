/*
 * Walks a device group through its whole life from the device management page: creation on
 * GroupAddFragment, the detail view, editing on GroupMembersFragment with a rename, and deletion.
 * Three cameras are bound to the account, and the helpers find list rows by their shown name, tap
 * them and name the group. After each step the test reads the group back from CloudServer and
 * compares its name and sorted member ids with what is shown. The tall qualifier gives the lists
 * room to lay out their rows.
 */
package com.cydedex.ui.homedevice.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.homedevice.DeviceManagementFragment;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class GroupsTest {

    /** The row of the list with this name (the list must show it). */
    private static View row(ListView list, String name) {
        // Only rows the ListView has laid out are children, so the search covers what is on
        // screen; rows without a tv_device_name view are passed over.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.tv_device_name);
            if (t != null && name.contentEquals(t.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void tapRow(ListView list, String name) {
        View row = row(list, name);
        // The click goes through performItemClick with the row's adapter position, so the list's
        // item click listener runs as it would on a tap; the id argument is 0.
        list.performItemClick(row, list.getPositionForView(row), 0);
        AppRunner.settle(1500);
    }

    /** Names the group on the name page the name row opens, and saves it. */
    private static void rename(FragmentActivity page, String name) {
        page.findViewById(R.id.item_group_name).performClick();
        AppRunner.settle(800);
        GroupNameFragment naming = HomeRun.shown(page, GroupNameFragment.class);
        assertNotNull(naming);
        ((InputEditTextView) naming.getView().findViewById(R.id.item_group_name)).getEditText().setText(name);
        naming.getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(800);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(1500);
    }

    private static List<String> members(JsonObject group) {
        List<String> ids = new ArrayList<>();
        group.getAsJsonArray("members").forEach(m -> ids.add(m.getAsString()));
        // Sorting in natural order makes the comparison independent of the order the cloud stores
        // members in; for example CAMG2, CAMG1 comes back as CAMG1, CAMG2.
        ids.sort(null);
        return ids;
    }

    @Test
    public void aGroupIsMadeShownEditedAndDeletedFromTheDeviceManagement() {
        CloudServer cloud = AppRunner.cloud();
        MainActivity main = HomeRun.open("groups@example.com", uid -> {
            for (String[] d : new String[][]{{"CAMG1", "Porch"}, {"CAMG2", "Yard"}, {"CAMG3", "Garage"}}) {
                cloud.setDeviceField(d[0], "is_new", 1);
                cloud.bindDevice(uid, d[0], 0, d[1]);
            }
        });
        String uid = cloud.userIdOf("groups@example.com");
        FragmentActivity page = (FragmentActivity) AppRunner.tap(main, R.id.container_dev_mgr);
        ListView devices = page.findViewById(R.id.lv_devices);

        // create: a name and two cameras
        page.findViewById(R.id.btn_add_group).performClick();
        AppRunner.settle(1500);
        GroupAddFragment add = HomeRun.shown(page, GroupAddFragment.class);
        rename(page, "Outside");
        ListView choices = add.getView().findViewById(R.id.list_view);
        row(choices, "Porch").findViewById(R.id.item_rll).performClick();
        row(choices, "Yard").findViewById(R.id.item_rll).performClick();
        // Two picks, Porch and Yard, so the counter is expected to read txt_added_device formatted
        // with 2.
        assertEquals(page.getString(R.string.txt_added_device, 2),
                ((TextView) add.getView().findViewById(R.id.tv_count_added_devs)).getText().toString());
        add.getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(2000);
        assertEquals(1, cloud.groups(uid).size());
        JsonObject group = cloud.groups(uid).get(0);
        assertEquals("Outside", group.get("gname").getAsString());
        assertEquals(Arrays.asList("CAMG1", "CAMG2"), members(group));

        // detail: the management list shows the group first; it opens with its members
        assertEquals("Outside", ((TextView) devices.getChildAt(0).findViewById(R.id.tv_device_name)).getText().toString());
        tapRow(devices, "Outside");
        GroupDetailFragment detail = HomeRun.shown(page, GroupDetailFragment.class);
        assertNotNull(detail);
        List<String> texts = AppRunner.visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Porch", "Yard")));
        assertTrue(texts.toString(), !texts.contains("Garage"));

        // edit: swap Yard for Garage and rename
        page.findViewById(R.id.item_edit_group).performClick();
        AppRunner.settle(1500);
        GroupMembersFragment edit = HomeRun.shown(page, GroupMembersFragment.class);
        assertNotNull(edit);
        ListView editChoices = edit.getView().findViewById(R.id.list_view);
        // The same row tap works both ways: Yard is a member and leaves, Garage is not and joins,
        // giving CAMG1 and CAMG3.
        row(editChoices, "Yard").findViewById(R.id.item_rll).performClick();
        row(editChoices, "Garage").findViewById(R.id.item_rll).performClick();
        rename(page, "Outdoors");
        edit.getView().findViewById(R.id.text_right).performClick();
        AppRunner.settle(2500);
        group = cloud.groups(uid).get(0);
        assertEquals("Outdoors", group.get("gname").getAsString());
        assertEquals(Arrays.asList("CAMG1", "CAMG3"), members(group));
        // Saving the edit must return to the very same GroupDetailFragment instance, which then
        // shows the new members.
        assertEquals(detail, HomeRun.shown(page, GroupDetailFragment.class));
        texts = AppRunner.visibleTexts(page);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Porch", "Garage")));
        assertTrue(texts.toString(), !texts.contains("Yard"));

        // delete, after the confirmation
        page.findViewById(R.id.item_delete_group).performClick();
        confirm();
        assertTrue(cloud.groups(uid).isEmpty());
        // Deleting leaves the page on DeviceManagementFragment, with the group's row gone from
        // what is visible.
        assertNotNull(HomeRun.shown(page, DeviceManagementFragment.class));
        assertTrue(!AppRunner.visibleTexts(page).contains("Outdoors"));
    }
}
