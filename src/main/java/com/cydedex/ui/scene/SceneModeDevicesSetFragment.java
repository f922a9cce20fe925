/*
 * Edits one scene mode, received as "extra_mode_info". initData loads the mode's devices (behind a
 * loading dialog) and its schedules into two lists, each shown by its own adapter. Rows open
 * editor fragments. Their results arrive as event-bus messages in handleMessage, which updates the
 * lists and, for a device, sends the change to the server. Only custom modes get a Delete menu
 * item. It confirms, removes the mode on the server, and returns the mode with RESULT_OK.
 */
package com.cydedex.ui.scene;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.ScrollableListView;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One scene mode: what each device does in it and when the mode turns on by itself.
 * A device row opens SceneModeDevSwitchFragment, whose edit (event 316) is sent at once with
 * /mode/device_mode_sets. A schedule row or "add" opens ScheduleAddFragment, whose result comes
 * back as events 318 (added), 319 (changed) and 320 (deleted). A custom mode (type other than 0
 * and 1) can be deleted; the deleted mode goes back as "extra_data_mode_info".
 */
public class SceneModeDevicesSetFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set once in onCreate. Its mode_type identifies the mode in every request made here.
     */
    private ModeInfo modeInfo;
    /**
     * Backing list of deviceAdapter. Every change to it is followed by notifyDataSetChanged.
     */
    private final List<PushAlarmItem> devices = new ArrayList<>();
    /**
     * Backing list of scheduleAdapter, updated by initData and by events 318, 319 and 320.
     */
    private final List<ScheduleInfo> schedules = new ArrayList<>();
    private DeviceAdapter deviceAdapter;
    private ScheduleAdapter scheduleAdapter;

    public static SceneModeDevicesSetFragment newInstance(ModeInfo modeInfo) {
        SceneModeDevicesSetFragment fragment = new SceneModeDevicesSetFragment();
        Bundle args = new Bundle();
        args.putParcelable("extra_mode_info", modeInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        modeInfo = (ModeInfo) parcelableFromArguments("extra_mode_info");
        // Types 0 and 1 are built-in modes and get no Delete item.
        setHasOptionsMenu(modeInfo.mode_type != 0 && modeInfo.mode_type != 1);
    }

    @Override
    protected boolean useEventBus() {
        // Turns on delivery of event-bus messages to handleMessage.
        return true;
    }

    @Override
    protected boolean showsToolbar() {
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_scene_mode_devices_set, null);
    }

    @Override
    protected void initViews() {
        ScrollableListView deviceList = (ScrollableListView) findView(R.id.lv_mode_devices);
        deviceAdapter = new DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes devices, the same list the adapter shows.
                startFragment(SceneModeDevSwitchFragment.newInstance(modeInfo, devices.get(position)));
            }
        });
        ScrollableListView scheduleList = (ScrollableListView) findView(R.id.lv_mode_schedules);
        scheduleAdapter = new ScheduleAdapter();
        scheduleList.setAdapter(scheduleAdapter);
        scheduleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Passing an existing schedule opens the editor on it. onClick passes null to add
                // a new one.
                startFragment(ScheduleAddFragment.newInstance(modeInfo.mode_type, schedules.get(position)));
            }
        });
        findView(R.id.item_add_schedule).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitleText(modeInfo.mode_name);
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        DeviceRequests.getPushAlarms(null, modeInfo.mode_type, new ApiCallbacks.ListListener<PushAlarmItem>() {
            @Override
            public void onResult(int result, List<PushAlarmItem> list) {
                // Only the device load shows a loading dialog. The schedule load below runs in
                // parallel without one.
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(result)) {
                    // A success replaces the list. A success with a null list leaves it empty.
                    devices.clear();
                    if (list != null) {
                        devices.addAll(list);
                    }
                    deviceAdapter.notifyDataSetChanged();
                } else {
                    showToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
        LoginManager2.getScheduleList(modeInfo.mode_type, new ApiCallbacks.ListListener<ScheduleInfo>() {
            @Override
            public void onResult(int result, List<ScheduleInfo> list) {
                // A failed schedule load shows no message and leaves the list as it was.
                if (ResultUtils.isSuccess(result) && list != null) {
                    schedules.clear();
                    schedules.addAll(list);
                    scheduleAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.item_add_schedule) {
            startFragment(ScheduleAddFragment.newInstance(modeInfo.mode_type, null));
        }
    }

    @Override
    protected void handleMessage(EventMessage msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 316:
                updateDevice((PushAlarmItem) msg.obj);
                break;
            case 318:
                schedules.add((ScheduleInfo) msg.obj);
                scheduleAdapter.notifyDataSetChanged();
                break;
            case 319: {
                ScheduleInfo changed = (ScheduleInfo) msg.obj;
                for (int i = 0; i < schedules.size(); i++) {
                    // Matches by id. Every entry with that id is replaced.
                    if (schedules.get(i).id == changed.id) {
                        schedules.set(i, changed);
                    }
                }
                scheduleAdapter.notifyDataSetChanged();
                break;
            }
            case 320: {
                // For a delete, the event carries only the schedule id, as an Integer.
                int id = (Integer) msg.obj;
                // Walks backwards so removing an entry doesn't skip the one after it.
                for (int i = schedules.size() - 1; i >= 0; i--) {
                    if (schedules.get(i).id == id) {
                        schedules.remove(i);
                    }
                }
                scheduleAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /** Keeps the edited switches of one device and sends them for this mode. */
    private void updateDevice(PushAlarmItem edited) {
        for (int i = 0; i < devices.size(); i++) {
            // Rows with a null physical_id never match. If nothing matches, the list is unchanged,
            // but the edit is still sent below.
            if (devices.get(i).physical_id != null && devices.get(i).physical_id.equals(edited.physical_id)) {
                devices.set(i, edited);
            }
        }
        // The list changes before the server answers. A failure only shows a toast, and the edit
        // stays on screen.
        deviceAdapter.notifyDataSetChanged();
        JSONArray list = new JSONArray();
        // Only the edited device is sent, as a one-element JSON array.
        list.put(edited.toJsonObj());
        LoginManager2.updateSceneMode(modeInfo.mode_type, null, list.toString(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                if (!ResultUtils.isSuccess(code)) {
                    showToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 13 is the one onOptionsItemSelected checks.
        menu.add(Menu.NONE, 13, 0, getString(R.string.delete)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 13) {
            DialogUtils.showResDialogNoTitle(getActivity(), R.string.txt_scene_mode_delete_confirm, R.string.cancel, R.string.delete,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive (Delete) button deletes. Cancel just closes the
                            // dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteMode();
                            }
                        }
                    });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void deleteMode() {
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        LoginManager2.removeSceneMode(modeInfo.mode_type, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject json) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(code)) {
                    Intent data = new Intent();
                    // The caller gets back the whole ModeInfo this page was opened with, to
                    // identify the removed mode.
                    data.putExtra("extra_data_mode_info", (Parcelable) modeInfo);
                    setResult(Activity.RESULT_OK, data);
                    // The result is set before going back, so the caller receives it.
                    goBack();
                } else {
                    showToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }

    private class DeviceAdapter extends BaseAdapter2<PushAlarmItem> {

        DeviceAdapter() {
            super(getContext(), devices, R.layout.item_scene_mode_device);
        }

        @Override
        public void bindView(ViewHolder holder, PushAlarmItem item, PushAlarmItem before) {
            holder.setText(R.id.tv_device_name, item.device_name);
        }
    }

    private class ScheduleAdapter extends BaseAdapter2<ScheduleInfo> {

        ScheduleAdapter() {
            super(getContext(), schedules, R.layout.item_scene_mode_schedule);
        }

        @Override
        public void bindView(ViewHolder holder, ScheduleInfo info, ScheduleInfo before) {
            holder.setText(R.id.tv_schedule_time, info.start_time);
            holder.setText(R.id.tv_schedule_days, info.getDaysString());
        }
    }
}
