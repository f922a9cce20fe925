/*
 * Shows a device's week schedule of one type as seven rows, Monday to Sunday, each drawing its
 * slices in a TimeSliceView. Slices come either from setSlicesAndLimit, which skips the request,
 * or from DeviceRequests.getScheduleList, whose plain and repeat lists
 * ScheduleSlices.buildWeekSlices merges into daySlices, indexed Sunday first. bindDayViews turns
 * daySlices into the rows, the on/off switch, the day count and the enabled state of copy and
 * clear; it runs after every load, save and editor result. Changes go two ways: saveSlices sends a
 * whole week through setScheduleWithList, and ScheduleEditActivity hands an edited week back in
 * onActivityResult. When sharingInfo is set, both requests carry that sharee's user id.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleSlices;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The weekly schedule of one kind ("type", the server's schedule flag) of a device, or of one
 * sharee of it: a row per day, Monday first, with its time slices. The owner adds slices, removes
 * them on the delete page, copies Monday to every day or switches the schedule off (clears it).
 */
@SuppressLint("ValidFragment")
public class ScheduleBaseFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Request codes for openEditor; onActivityResult redraws after REQUEST_ADD even without a
     * result, so a switch turned on and then cancelled returns to the saved state.
     */
    private static final int REQUEST_ADD = 1;
    private static final int REQUEST_DELETE = 2;
    private static final int MENU_EDIT = 2;
    /**
     * Row labels in display order, Monday first; row i's slices sit at daySlices index
     * toSliceIndex(i).
     */
    private static final int[] DAY_NAMES = {
            R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday,
            R.string.friday, R.string.saturday, R.string.sunday
    };

    /**
     * Schedule kind from the arguments, -1 when missing; sent unchanged with every request and to
     * the editor.
     */
    protected int type;
    protected DeviceItem deviceItem;
    /**
     * Set by the host when the schedule belongs to a sharee; null means the owner's own schedule.
     */
    protected SharingInfo sharingInfo;

    /** Slices per weekday, Sunday = 0; a day without slices is null. */
    protected List<List<TimeSliceItem>> daySlices;
    /**
     * The repeat schedules from the last load, handed to the editor as "schedule_limit".
     */
    protected List<ScheduleData> limitSchedules;
    /**
     * True once setSlicesAndLimit has run; loadSlices then binds those slices instead of asking
     * the server.
     */
    private boolean slicesGiven;

    /**
     * One inflated day row per weekday, Monday at 0, filled in initViews.
     */
    protected View[] dayContainers = new View[7];
    protected View deleteAllView;
    protected TextTextItemView repeatItem;
    protected TextTextItemView enableSwitch;
    protected TextTextItemView copyItem;
    protected TextTextItemView clearItem;
    protected View addItem;
    protected TextView hint;

    public static ScheduleBaseFragment newInstance(int type, DeviceItem deviceItem) {
        ScheduleBaseFragment fragment = new ScheduleBaseFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setSharingInfo(SharingInfo sharingInfo) {
        this.sharingInfo = sharingInfo;
    }

    public SharingInfo getSharingInfo() {
        return sharingInfo;
    }

    /**
     * Shows these slices instead of loading them.
     */
    public void setSlicesAndLimit(List<List<TimeSliceItem>> slices, List<ScheduleData> limits) {
        // Takes effect only if called before initData, where loadSlices checks slicesGiven.
        daySlices = slices;
        limitSchedules = limits;
        slicesGiven = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        type = intFromArguments("type", -1);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Without this, onCreateOptionsMenu is not called and the edit item is never added.
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_schedule_week, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_devset_schedule);
        LinearLayout daysLayout = (LinearLayout) findView(R.id.ll_schedule_days);
        for (int i = 0; i < dayContainers.length; i++) {
            View row = LayoutInflater.from(getContext()).inflate(R.layout.item_schedule_day, daysLayout, false);
            ((TextView) row.findViewById(R.id.tv_day)).setText(DAY_NAMES[i]);
            // INVISIBLE rather than GONE keeps the delete marker's space in each row while hiding
            // it on this page.
            row.findViewById(R.id.delete_day).setVisibility(View.INVISIBLE);
            daysLayout.addView(row);
            dayContainers[i] = row;
        }
        deleteAllView = findView(R.id.tv_delete_all);
        deleteAllView.setVisibility(View.GONE);
        repeatItem = (TextTextItemView) findView(R.id.item_schedule_repeat);
        enableSwitch = (TextTextItemView) findView(R.id.item_schedule_switch);
        copyItem = (TextTextItemView) findView(R.id.item_schedule_copy);
        clearItem = (TextTextItemView) findView(R.id.item_schedule_clear);
        addItem = findView(R.id.item_schedule_add);
        hint = (TextView) findView(R.id.tv_schedule_hint);

        copyItem.setOnClickListener(this);
        clearItem.setOnClickListener(this);
        addItem.setOnClickListener(this);
        // Turning the switch on saves nothing and only opens the add page; turning it off saves a
        // null week, which clears the schedule.
        enableSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int state) {
                if (state == 1) {
                    openEditor(true);
                } else {
                    saveSlices(null);
                }
            }
        });
        // Runs after all listeners are set, so for a shared device the disabled and hidden states
        // win over the setup above.
        applyReadOnlyState();
    }

    /**
     * A device shared with this user shows its schedule but cannot change it.
     */
    protected void applyReadOnlyState() {
        // For an owned device everything stays usable; the edit menu item and the copy and clear
        // rows also check ownership in their own places.
        if (deviceItem.isOwned()) {
            return;
        }
        enableSwitch.setEnabled(false);
        copyItem.setVisibility(View.GONE);
        clearItem.setVisibility(View.GONE);
        addItem.setVisibility(View.GONE);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadSlices();
    }

    protected void loadSlices() {
        if (slicesGiven) {
            bindDayViews();
            return;
        }
        // null asks for the owner's schedule, a sharee's user_id for that sharee's.
        String userId = sharingInfo != null ? sharingInfo.user_id : null;
        DeviceRequests.getScheduleList(deviceItem, userId, type, new DeviceRequests.ScheduleListCallback() {
            @Override
            public void onDevicesLoaded(int error, List<ScheduleData> schedules, List<ScheduleData> repeatSchedules) {
                if (!isActive()) {
                    return;
                }
                if (!ResultUtils.isSuccess(error)) {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                    return;
                }
                // Repeat schedules are kept apart as the limit and also merged with the plain
                // ones, so both kinds appear in the rows.
                limitSchedules = repeatSchedules;
                List<ScheduleData> all = new ArrayList<>();
                // Either list may be null; a null one adds nothing.
                if (schedules != null) all.addAll(schedules);
                if (repeatSchedules != null) all.addAll(repeatSchedules);
                daySlices = ScheduleSlices.buildWeekSlices(getContext(), all);
                bindDayViews();
            }
        });
    }

    /**
     * Fills the day rows from daySlices.
     */
    protected void bindDayViews() {
        int days = 0;
        for (int i = 0; i < dayContainers.length; i++) {
            // daySlices is null before a load or after the schedule is switched off, and every row
            // is then drawn empty.
            List<TimeSliceItem> slices = daySlices != null ? daySlices.get(toSliceIndex(i)) : null;
            // The camera layer is cleared; only the notification layer carries the slices.
            getSliceView(i).setCameraSlices(null);
            getSliceView(i).setNotificationSlices(slices);
            getSliceView(i).invalidate();
            // Example: slices on Monday and Wednesday only give days = 2, so the switch shows on
            // and the repeat row shows a count of 2.
            if (!AppUtils.isListEmpty(slices)) {
                days++;
            }
        }
        enableSwitch.setSwitchState(days > 0 ? 1 : 0);
        repeatItem.setValueText(getString(R.string.txt_schedule_days_count, days));
        boolean owned = deviceItem.isOwned();
        // Copy needs Monday's slices and clear needs at least one day with slices; neither is
        // enabled for a device the user does not own.
        copyItem.setEnabled(owned && daySlices != null && !AppUtils.isListEmpty(daySlices.get(toSliceIndex(0))));
        clearItem.setEnabled(owned && days > 0);
    }

    /**
     * Row index (0 = Monday) to the index of daySlices (0 = Sunday).
     */
    protected int toSliceIndex(int rowIndex) {
        // Example: row 0 (Monday) maps to 1, row 5 (Saturday) to 6, and row 6 (Sunday) wraps to 0.
        return (rowIndex + 1) % 7;
    }

    protected TimeSliceView getSliceView(int rowIndex) {
        return (TimeSliceView) dayContainers[rowIndex].findViewById(R.id.slice_view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Always added here; onPrepareOptionsMenu hides it for devices the user does not own.
        menu.add(Menu.NONE, MENU_EDIT, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem item = menu.findItem(MENU_EDIT);
        if (item != null) {
            item.setVisible(deviceItem.isOwned());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_EDIT) {
            // The menu's edit opens the delete page, the same as the clear row.
            openEditor(false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Listeners are set only on these three views, which are matched by identity.
        if (v == addItem) {
            openEditor(true);
        } else if (v == clearItem) {
            openEditor(false);
        } else if (v == copyItem) {
            copyFirstDay();
        }
    }

    /**
     * Opens the add page (true) or the delete page (false) on the current slices.
     */
    private void openEditor(boolean add) {
        // "edit_isedit" is true for the add page; the current slices and limit go along as
        // Serializable extras, and the request code tells onActivityResult which page returned.
        Intent intent = new Intent(getActivity(), ScheduleEditActivity.class);
        intent.putExtra("extra_device_id", deviceItem.physical_id);
        intent.putExtra("schedule_type", type);
        intent.putExtra("edit_isedit", add);
        intent.putExtra("schedule_data", (Serializable) daySlices);
        intent.putExtra("schedule_limit", (Serializable) limitSchedules);
        if (sharingInfo != null) {
            intent.putExtra("share_info", sharingInfo);
        }
        startActivityForResult(intent, add ? REQUEST_ADD : REQUEST_DELETE);
    }

    /**
     * Gives every day Monday's slices.
     */
    private void copyFirstDay() {
        // copyItem is enabled only when Monday has slices (see bindDayViews), which is when this
        // runs.
        List<TimeSliceItem> monday = daySlices.get(toSliceIndex(0));
        List<List<TimeSliceItem>> week = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            // Each day gets new TimeSliceItem objects with Monday's start, end and color, so no
            // item is shared between days; all seven lists are equal, so their order does not
            // matter.
            List<TimeSliceItem> day = new ArrayList<>();
            for (TimeSliceItem item : monday) {
                TimeSliceItem copy = new TimeSliceItem(item.start, item.end);
                copy.color = item.color;
                day.add(copy);
            }
            week.add(day);
        }
        saveSlices(week);
    }

    /**
     * Sends a whole week and, on success, adopts it as daySlices, where null clears the schedule.
     * bindDayViews runs either way, so after a failure the switch and rows go back to the last
     * saved state.
     */
    private void saveSlices(final List<List<TimeSliceItem>> slices) {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(getContext());
        String list = ScheduleSlices.mergeToJson(getContext(), slices);
        String userId = sharingInfo != null ? sharingInfo.user_id : null;
        DeviceRequests.setScheduleWithList(deviceItem, userId, type, list, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                // Dismissed before the isActive check so the dialog closes even when the fragment
                // is gone.
                dialog.dismiss();
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(result)) {
                    daySlices = slices;
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
                bindDayViews();
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any OK result that carries "result" replaces daySlices, whichever page returned it.
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("result")) {
            daySlices = (List<List<TimeSliceItem>>) data.getSerializableExtra("result");
            bindDayViews();
        } else if (requestCode == REQUEST_ADD) {
            bindDayViews();
        }
    }
}
