/*
 * Shows a seven-day selector and, below it, the thermostat schedules of the chosen day for the
 * device passed in the arguments. loadSchedules fetches every schedule, groupSchedulesByDay files
 * each one under the weekdays its repeat_day marks, and showDay copies one day's list into
 * daySchedules, the list the adapter displays. The add row and row taps open the editor activity
 * with request code 100. temperatureType records whether that was an add (1) or an edit (2), so
 * onActivityResult can merge the result. A swipe delete removes only the current day from a
 * schedule: the server is told, then the same change is made locally and the lists are regrouped.
 */
package com.cydedex.thermostat.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.ScheduleListResponse;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.CircularView;
import com.cydedex.support.widget.recycle.RecycleViewDivider;
import com.cydedex.support.widget.recycle.RecyclerTouchListener;
import com.cydedex.ui.activity.StandardActivity3;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ScheduleFragment extends BaseFragment implements View.OnClickListener {

    private ScheduleAdapter adapter;
    private RecyclerView recyclerView;
    private CircularView weekSelector;
    /**
     * Seven labels starting with Sunday, so index 0 is Sunday as in selectToday; the array length
     * also sets how many day lists are built.
     */
    private String[] weekDayLabels = new String[]{"S", "M", "T", "W", "T","F","S"};
    private RecyclerTouchListener swipeTouchListener;
    private DeviceItem deviceItem;
    private Dialog loadingDialog;
    /**
     * The same list object handed to the adapter; it is cleared and refilled, never replaced, so
     * the adapter keeps seeing it.
     */
    private List<ScheduleListResponse.ScheduleItem> daySchedules = new ArrayList<>();
    /**
     * Every schedule of the device; groupSchedulesByDay reads from it and updateLocalSchedule
     * edits its items.
     */
    private List<ScheduleListResponse.ScheduleItem> allSchedules = new ArrayList<>();
    /**
     * One sorted list per weekday index, empty until the first load finishes.
     */
    private List<List<ScheduleListResponse.ScheduleItem>> schedulesByDay = new ArrayList<>();
    /**
     * 1 when the editor was opened to add, 2 when opened to edit; set before openScheduleEditor
     * and read again in onActivityResult.
     */
    private int temperatureType = 1;
    private int currentDay;
    /**
     * Index into daySchedules of the last tapped row, used both to send that item to the editor
     * and to apply the edit result.
     */
    private int selectedPosition = 0;

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_temperature_schedule, null);
        return view;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initView() {
        setTitle(R.string.txt_thermostat_schedule);
        weekSelector = (CircularView) findViewById(R.id.CV);
        weekSelector.setData(weekDayLabels);
        // currentDay must be set before loadSchedules, because the load ends by showing that day.
        selectToday();
        weekSelector.setOnCircularClick(new CircularClickListener());
        recyclerView = (RecyclerView) findViewById(R.id.Rcv);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        RecyclerView.LayoutManager layout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layout);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new RecycleViewDivider(getActivity(), LinearLayoutManager.HORIZONTAL, 1, getActivity().getResources().getColor(R.color.divider_line)));
        adapter = new ScheduleAdapter(getActivity(), daySchedules);
        // deviceItem was read in onCreate, which runs before initView.
        adapter.setDeviceItem(deviceItem);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        swipeTouchListener = new RecyclerTouchListener(getActivity(), recyclerView);
        swipeTouchListener.isFoot(true);
        // Row taps open the editor for that row; swiping reveals the delete option, handled by
        // DeleteOptionListener.
        swipeTouchListener
                .setClickable(new RowClickListener())
                .setSwipeOptionViews(R.id.delete)
                .setSwipeable(R.id.llb, R.id.rowBG, new DeleteOptionListener());
        recyclerView.addOnItemTouchListener(swipeTouchListener);
        // Loaded last, since the response handler refreshes the adapter created above.
        loadSchedules();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) return;
        // 100 is the request code openScheduleEditor uses.
        if (requestCode == 100){
            if (temperatureType == 1 ){
                // After an add, the returned items are appended to the full list and regrouped
                // without a new fetch.
                ScheduleListResponse response = (ScheduleListResponse)data.getSerializableExtra("data");
                allSchedules.addAll(response.getData());
                groupSchedulesByDay(allSchedules);
            }else if(temperatureType == 2){
                int type = data.getIntExtra("type",1);
                // After an edit, type 1 triggers a full reload; any other type is applied locally
                // by removing the current day from the edited schedule.
                if (type == 1){
                    loadSchedules();
                }else {
                    updateLocalSchedule(daySchedules.get(selectedPosition));
                }
            }
        }
    }

    private class CircularClickListener implements CircularView.CircularClick{

        @Override
        public void click(int selected) {
            // Switching days only changes which grouped list is shown; nothing is fetched.
            currentDay = selected;
            weekSelector.setSelect(selected);
            showDay(currentDay);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the add button is handled; the adapter forwards its clicks here.
        if (view.getId() == R.id.btn_add){
            temperatureType = 1;
            openScheduleEditor();
        }
    }

    private class DeleteOptionListener implements RecyclerTouchListener.OnSwipeOptionsClickListener {

        @Override
        public void onSwipeOptionClicked(int viewID, final int position) {
            DialogUtils.showTextDialog(context,
                    context.getString(R.string.txt_thermostat_delete),
                    getString(R.string.cancel),
                    getString(R.string.txt_thermostat_comfirm),
                    false, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the confirm button deletes; cancel does nothing.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deleteSchedule(position);
                            }
                        }
                    });
        }
    }

    private class RowClickListener implements RecyclerTouchListener.OnRowClickListener {

        @Override
        public void onRowClicked(int position) {
            // position indexes daySchedules, so the editor receives the item shown in that row.
            selectedPosition = position;
            temperatureType = 2;
            openScheduleEditor();
        }

        @Override
        public void onIndependentViewClicked(int independentViewID, int position) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before initView, which passes it to the adapter and every request.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    private void selectToday(){
        Calendar calendar = Calendar.getInstance();
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so on a Wednesday (4) currentDay is 3,
        // matching label index 3.
        currentDay = dayOfWeek - 1;
        weekSelector.setSelect(currentDay);
    }

    private void openScheduleEditor(){
        Intent intent = new Intent(context, StandardActivity3.class);
        intent.putExtra("extra_fragment", TemperatureScheduleFragment.class);
        intent.putExtra("device_item", deviceItem);
        intent.putExtra("Temperature_type",temperatureType);
        intent.putExtra("Temperature_crruent_day",currentDay);
        // An add sends no item; an edit sends the selected row's item.
        intent.putExtra("extra_schedule_item",temperatureType == 1 ? (Serializable) null : (Serializable) daySchedules.get(selectedPosition));
        startActivityForResult(intent,100);
    }

    private void loadSchedules() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        HashMap<String, Object> body = new HashMap<>();
        body.put("physical_id", deviceItem.physical_id);
        body.put("dev_type", 19);
        body.put("is_learning_schedule", deviceItem.schedule_learning);
        body.put("work_mode", deviceItem.work_mode);

        DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.schedulesGetV2, body, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject payload) {
                // The dialog is closed before the result is checked, so it also goes away on
                // failure.
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(resultCode)) {
                    ScheduleListResponse response = new com.google.gson.Gson().fromJson(payload.toString(), ScheduleListResponse.class);
                    allSchedules.clear();
                    // The list from the response replaces the old one and is regrouped.
                    allSchedules = response.getData();
                    groupSchedulesByDay(allSchedules);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    private void groupSchedulesByDay(List<ScheduleListResponse.ScheduleItem> schedules) {
        schedulesByDay.clear();
        // Each weekday index collects the items whose repeat_day AppUtils.isBitSet reports as set
        // for that day, so one item object can sit in several day lists.
        for (int day = 0; day < weekDayLabels.length; day++) {
            List<ScheduleListResponse.ScheduleItem> daySpecificSchedules = new ArrayList<>();
            ScheduleListResponse.ScheduleItem dayItem;
            for (ScheduleListResponse.ScheduleItem item : schedules) {
                if (AppUtils.isBitSet(item.getRepeat_day(), day)){
                    dayItem = item;
                    // dayItem is the same object as item, so showTime is written onto the shared
                    // item: the start time passed through minutesToHhmmPadded and
                    // toLocalTimeString, later formatted by the adapter with toAmPmTime.
                    dayItem.setShowTime(DateUtil.toLocalTimeString(DateUtil.minutesToHhmmPadded(item.getStart_time())));
                    daySpecificSchedules.add(dayItem);
                }
            }
            // Sorted by ScheduleItem's own Comparable ordering.
            Collections.sort(daySpecificSchedules);
            schedulesByDay.add(daySpecificSchedules);
        }
        showDay(currentDay);
    }

    private void showDay(int currentDay){
        daySchedules.clear();
        // Before the first load there are no day lists, so the shown list is only cleared.
        if (schedulesByDay.size() > currentDay){
            daySchedules.addAll(schedulesByDay.get(currentDay));
            adapter.notifyDataSetChanged();
        }
    }

    // Builds the JSON array that removes the current day from the schedule's repeat days
    private String buildUpdateBody(int pos) {
        // Fields are written as plain text: op_type, schedule_id and the repeat_day with the
        // current day's bit removed by AppUtils.clearBit.
        StringBuffer body = new StringBuffer();
        ScheduleListResponse.ScheduleItem item = daySchedules.get(pos);
        String opType = "2";
        body.append("\"op_type\":").append(opType).append(",");
        body.append("\"schedule_id\":").append(item.getSchedule_id()).append(",");
        int newRepeat = AppUtils.clearBit(item.getRepeat_day(),currentDay);
        body.append("\"repeat_day\":").append(newRepeat);
        // Braces go on first and brackets second, giving the shape
        // [{"op_type":2,"schedule_id":...,"repeat_day":...}].
        body.insert(0, "{").append("}").insert(0, "[").append("]");
        return body.toString();
    }

    private void deleteSchedule(final int pos) {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        HashMap<String, Object> body = new HashMap<>();
        body.put("physical_id", deviceItem.physical_id);
        body.put("dev_type", 19);
        body.put("is_learning_schedule", deviceItem.schedule_learning);
        body.put("work_mode", deviceItem.work_mode);
        // The one-element array is sent as a string under list, not as a nested object.
        body.put("list", buildUpdateBody(pos));

        DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.schedulesSetV2, body, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject payload) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(resultCode)) {
                    ScheduleListResponse.ScheduleItem item = daySchedules.get(pos);
                    // On success the local copy gets the same change the server got, instead of a
                    // refetch.
                    updateLocalSchedule(item);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    private void updateLocalSchedule(ScheduleListResponse.ScheduleItem _item) {
        for (ScheduleListResponse.ScheduleItem item : allSchedules) {
            // Matched by schedule_id with equals; only the first match is changed.
            if (item.getSchedule_id().equals(_item.getSchedule_id())) {
                int newRepeat = AppUtils.clearBit(item.getRepeat_day(),currentDay);
                item.setRepeat_day(newRepeat);
                break;
            }
        }
        // Regrouping drops the item from the current day's list but keeps it under its other days.
        groupSchedulesByDay(allSchedules);
    }
}
