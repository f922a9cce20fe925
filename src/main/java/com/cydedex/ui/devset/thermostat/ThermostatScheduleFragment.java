/*
 * Shows a thermostat's schedule as time points for a cool or heat mode, with a switch that turns
 * the device's schedule on or off. loadData requests the thermostat history and, on success,
 * redraws the points from the list ScheduleManager gives for the current mode. The cool and heat
 * buttons change that mode and redraw. The switch sends "schedule_on" to the device; only after a
 * successful reply does it update deviceItem, show or hide the points and rebuild the menu, whose
 * add and edit entries appear only while the schedule is on.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timeview.TimePointView;

import java.util.List;

@SuppressLint("ValidFragment")
public class ThermostatScheduleFragment extends BaseFragment implements View.OnClickListener {

    private TextView coolButton;
    private TextView heatButton;

    /**
     * Starts at -1, which is neither mode, so the first setMode(0) from initViews passes the
     * change check, selects cool and loads its points.
     */
    private int mode = -1;

    private DeviceItem deviceItem;

    private TextTextItemView scheduleItemView;
    private TextView scheduleLabel;
    private LoadingSwitch scheduleSwitch;

    private TimePointView timePointView;

    /**
     * Set by the schedule listener to the switch being changed; the request callback reads this
     * field to clear its loading state or cancel it.
     */
    private LoadingSwitch currentSwitch = null;

    public static ThermostatScheduleFragment newInstance(DeviceItem item) {
        ThermostatScheduleFragment fragment = new ThermostatScheduleFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    // mode 0 = cool, 1 = heat
    private void setMode(int mode) {
        // A call with the mode already shown does nothing, so tapping the selected button again
        // does not reload: with mode 0, setMode(0) returns at once, while setMode(1) selects heat,
        // deselects cool and redraws.
        if (mode != this.mode) {
            this.mode = mode;
            coolButton.setSelected(mode == 0);
            heatButton.setSelected(mode == 1);

            refreshTimePoints();
        }
    }

    private void setTimePointVisible(boolean show) {
        if (timePointView != null)
            timePointView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void refreshTimePoints() {
        // A null list leaves the view with the points it already had; otherwise the points are
        // colored blue for mode 0 and golden rod for any other mode, and are converted together
        // with the mode before being set.
        List<Integer> points = ScheduleManager.getInstance().getScheduleList(mode);
        if (points != null) {
            ThermostatScheduleUtils.printPointList(points);
            timePointView.setPointColor(mode == 0 ? R.color.blue : R.color.golden_rod);
            timePointView.setData(ThermostatScheduleUtils.toSchedulePoints(points, mode));
        }
    }

    @Override
    protected boolean isLoadingEnabled() {
        return true;
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // The dialog is dismissed in the callback whatever the result; on failure the message for
        // the error code is toasted and the points are not redrawn.
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);

        DeviceRequests.getThermostatHistory(deviceItem.physical_id, new DeviceRequests.ThermostatHistoryCallback() {
            @Override public void onResult(int err) {
                dialog.dismiss();
                if (ResultUtils.isSuccess(err)) {
                    refreshTimePoints();
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(err));
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_setting_item_thermostat_schedule);

        scheduleItemView = (TextTextItemView) findView(R.id.item_schedule);
        scheduleLabel = scheduleItemView.getKeyView();
        scheduleSwitch = scheduleItemView.getLoadingSwitchView();
        scheduleLabel.setText(R.string.txt_setting_item_thermostat_schedule);
        scheduleItemView.setOnCheckedChangedListener(scheduleListener);

        coolButton = (TextView) findView(R.id.tv_thermostat_schedule_cool);
        heatButton = (TextView) findView(R.id.tv_thermostat_schedule_heat);
        coolButton.setOnClickListener(this);
        heatButton.setOnClickListener(this);

        // Scrollable but not editable here; a tapped point is passed to
        // ThermostatScheduleAddFragment instead.
        timePointView = (TimePointView) findView(R.id.time_point_view);
        timePointView.setScrollEnable(true);
        timePointView.setEditable(false);
        timePointView.setOnItemClickListener(new TimePointView.OnPointItemClickListener() {
            @Override
            public void onClickItem(ThermoSchedulePoint point) {
                startFragment(ThermostatScheduleAddFragment.newInstance(deviceItem, point));
            }
        });

        // The switch state and the points' visibility both come from the schedule_on passed in;
        // the points show only when it is 1.
        scheduleSwitch.setState(deviceItem.schedule_on);
        setMode(0);
        setTimePointVisible(deviceItem.schedule_on == 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_thermostat_schedule_cool:
                setMode(0);
                break;
            case R.id.tv_thermostat_schedule_heat:
                setMode(1);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the add button and id 2 the edit button; onOptionsItemSelected and
        // onPrepareOptionsMenu find them by those ids.
        MenuItem item = menu.add(0, 1, 0, "");
        item.setIcon(R.drawable.icon_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, R.string.edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy and releases the ScheduleManager singleton that
        // refreshTimePoints and onMessage read the lists from.
        ScheduleManager.release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Add passes a null point, unlike a tap on an existing one; edit passes the mode now
        // shown.
        if (item.getItemId() == 1) {
            startFragment(ThermostatScheduleAddFragment.newInstance(deviceItem, null));
            return true;
        } else if (item.getItemId() == 2) {
            startFragment(ThermostatScheduleEditFragment.newInstance(deviceItem, mode));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Rerun after each successful switch change through supportInvalidateOptionsMenu, so both
        // entries hide when schedule_on becomes 0 and return at 1.
        menu.findItem(1).setVisible(deviceItem.schedule_on == 1);
        menu.findItem(2).setVisible(deviceItem.schedule_on == 1);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_schedule, null);
    }

    @Override
    protected void onMessage(EventMessage message) {
        // Reloads the current mode's list into the view; unlike refreshTimePoints it leaves the
        // point color as it is.
        if (message.what == 313) {
            List<Integer> points = ScheduleManager.getInstance().getScheduleList(mode);
            timePointView.setData(ThermostatScheduleUtils.toSchedulePoints(points, mode));
        }
    }

    private LoadingSwitch.OnCheckedChangedListener scheduleListener = new LoadingSwitch.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(final View view, final int value) {
            String item = null;
            switch (view.getId()) {
                case R.id.item_schedule:
                    item = "schedule_on";
                    currentSwitch = scheduleSwitch;
                    break;
            }

            currentSwitch.setLoading(true);
            if (!TextUtils.isEmpty(item)) {
                final String savedKey = item;
                DeviceRequests.setDeviceValue(deviceItem, item, value, new ApiCallbacks.ResultCallback() {
                    @Override public void onResult(int errCode) {
                        currentSwitch.setLoading(false);
                        if (ResultUtils.isSuccess(errCode)) {
                            // deviceItem changes only after the device accepts the value, so the
                            // menu, the points and the copy sent to DeviceManager.updateDevice all
                            // follow a confirmed state; getActivity is checked because the reply
                            // may arrive after the fragment is detached.
                            if (view.getId() == R.id.item_schedule) deviceItem.schedule_on = value;
                            if (getActivity() != null) getActivity().supportInvalidateOptionsMenu();
                            setTimePointVisible(deviceItem.schedule_on == 1);
                            DeviceManager.getInstance().updateDevice(deviceItem, null);
                        } else {
                            // On failure deviceItem keeps its old schedule_on, the switch's
                            // cancel() is called and a failure toast is shown.
                            currentSwitch.cancel();
                            AppUtil.showShortToastRes(R.string.operate_failed);
                        }
                    }
                });
            }
        }
    };

}
