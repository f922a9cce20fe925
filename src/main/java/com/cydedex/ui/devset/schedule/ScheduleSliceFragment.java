/*
 * Shows each day's schedule slices from the inherited daySlices list and lets the user clear one
 * day or every day. A day row index is mapped to its position in daySlices through toSliceIndex.
 * Clearing sets that entry to null in place, redraws the row, hides its delete button and sets the
 * modified flag. getChangedSlices hands the edited list back only when that flag is set, and the
 * edit activity uses this to decide between saving and just closing.
 */
package com.cydedex.ui.devset.schedule;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.timeview.TimeSliceItem;
import com.cydedex.support.widget.timeview.TimeSliceView;

import java.util.List;

/**
 * Shows the schedule slices per day and lets them be deleted.
 */
@SuppressLint("ValidFragment")
public class ScheduleSliceFragment extends ScheduleBaseFragment {
    /**
     * Set by either delete action and never reset, so one delete is enough for getChangedSlices to
     * return the list.
     */
    private boolean modified = false;

    public static ScheduleSliceFragment newInstance(int type, DeviceItem deviceItem) {
        ScheduleSliceFragment timelineFragment = new ScheduleSliceFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        bundle.putSerializable("device_item", deviceItem);
        timelineFragment.setArguments(bundle);

        return timelineFragment;
    }

    /**
     * Fills each day row with its slices and sets up the per-day and delete-all buttons.
     */
    @Override
    protected void bindDayViews() {
        for (int i = 0; i < dayContainers.length; ++i) {
            View deleteDayView = getDeleteDayView(i);
            TimeSliceView sliceView = getSliceView(i);

            // Camera slices are set to null on every row, so only the notification slices are
            // given to the view.
            sliceView.setCameraSlices(null);

            if (daySlices != null) {
                List<TimeSliceItem> slices = daySlices.get(toSliceIndex(i));
                sliceView.setNotificationSlices(slices);

                // The delete button appears only for days that have slices. INVISIBLE keeps the
                // row's layout space.
                if (AppUtils.isListEmpty(slices)) {
                    deleteDayView.setVisibility(View.INVISIBLE);
                } else {
                    deleteDayView.setVisibility(View.VISIBLE);
                    // Each call attaches a new listener bound to this row index.
                    deleteDayView.setOnClickListener(new DeleteDayListener(i));
                }
            } else {
                // Without a slice list every row is drawn empty and has no delete button.
                sliceView.setNotificationSlices(null);
                deleteDayView.setVisibility(View.INVISIBLE);
            }
        }

        deleteAllView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                for (int i = 0; i < dayContainers.length; ++i) {
                    View deleteDayView = getDeleteDayView(i);
                    TimeSliceView sliceView = getSliceView(i);

                    // Only days that still hold slices are cleared. A second press, or a press
                    // with no data, changes nothing and leaves modified as it was.
                    if (daySlices != null && !AppUtils.isListEmpty(daySlices.get(toSliceIndex(i)))) {
                        deleteDayView.setVisibility(View.INVISIBLE);
                        // The entry is set to null rather than removed, so the other days keep
                        // their positions in the list.
                        daySlices.set(toSliceIndex(i), null);
                        sliceView.setNotificationSlices(null);
                        sliceView.invalidate();

                        modified = true;
                    }
                }
            }
        });
    }

    /**
     * Event occurs when you delete a day button.
     */
    class DeleteDayListener implements OnClickListener {
        public int dayIndex;

        public DeleteDayListener(int day) {
            dayIndex = day;
        }

        @Override
        public void onClick(View v) {
            TimeSliceView sliceView = getSliceView(dayIndex);
            // The listener is attached only when daySlices is non-null and this day is non-empty,
            // so the list exists here.
            daySlices.set(toSliceIndex(dayIndex), null);
            sliceView.setNotificationSlices(null);
            sliceView.invalidate();
            // The view clicked is the row's delete button, hidden once the day is empty.
            v.setVisibility(View.INVISIBLE);

            modified = true;
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        deleteAllView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        loadSlices();
    }

    /**
     * Returns the delete button of the given day row.
     *
     * @param dayIndex day row index
     * @return the delete button view
     */
    protected View getDeleteDayView(int dayIndex) {
        return dayContainers[dayIndex].findViewById(R.id.delete_day);
    }

    /**
     * Get the current modified time period information.
     *
     * @return Modified to return the current timeline list, the non-modified return null.
     */
    public List<List<TimeSliceItem>> getChangedSlices() {
        // Returns the same list that the delete actions edited in place. For example, after
        // clearing one day it holds null at that day's position.
        return modified ? daySlices : null;
    }


    @Override
    protected void applyReadOnlyState() {
        repeatItem.setEnabled(false);
        enableSwitch.setEnabled(false);
        copyItem.setEnabled(false);
        clearItem.setEnabled(false);
        enableSwitch.setSwitchState(1);
        addItem.setVisibility(View.VISIBLE);
        clearItem.setVisibility(View.VISIBLE);
        hint.setVisibility(View.GONE);
        copyItem.setVisibility(View.GONE);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the menu holds no item with id 2, so this relies on the base
        // class adding it.
        MenuItem done = menu.findItem(2);
        done.setVisible(false);
    }
}
