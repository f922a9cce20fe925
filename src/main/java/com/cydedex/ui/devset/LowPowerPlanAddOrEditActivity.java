/*
 * Lets the user create or change one low-power plan: a start time, an end time and a set of repeat
 * weekdays. One TimePicker feeds both times. editingTarget is switched by tapping the start or end
 * item, and it decides whether each picker change writes startTime or endTime; updateTimeText then
 * redraws that item. Weekday taps rebuild repeatMask from the selected state of the seven day
 * views, and in edit mode (mode 1) all fields are first filled from the plan cached under
 * scheduleId. submit is reached through the toolbar's right action: it validates the values, asks
 * DeviceSettingApi for the full plan-list string and sends it with DeviceRequests.setScheduleList,
 * closing the screen on success.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.data.schedule.LowPowerPlan;
import com.cydedex.library.base.BaseToolbarActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONObject;

public class LowPowerPlanAddOrEditActivity extends BaseToolbarActivity
        implements View.OnClickListener{

    /**
     * Hour at index 0 and minute at index 1; -1 marks a time the user has not set yet, which
     * submit rejects.
     */
    private int[] startTime = {-1,-1};
    private int[] endTime = {-1,-1};
    /**
     * 1 means edit an existing plan; any other value, including the default 2 used when the extra
     * is absent, means add.
     */
    private int mode;
    private String deviceId,scheduleId;
    private TimePicker timePicker;
    private Dialog loadingDialog;
    /**
     * 0 sends picker changes to startTime, any other value to endTime; it changes only when the
     * user taps one of the two time items.
     */
    private int editingTarget=0;
    private TextTextItemView startTimeItem,endTimeItem;
    private TextView startTimeText, endTimeText;
    private int  selectedDayCount;
    /**
     * Index i of this array matches bit i of repeatMask, from Sunday at bit 0 to Saturday at bit
     * 6.
     */
    private final static int DAY_VIEW_IDS[] = new int[]{R.id.tv_date_sun, R.id.tv_date_mon,
            R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu, R.id.tv_date_fri,
            R.id.tv_date_sat};

    private TextView[] dayViews = new TextView[DAY_VIEW_IDS.length];
    /**
     * Bit i set means the weekday of DAY_VIEW_IDS[i] repeats; 0 means no day is chosen, which
     * submit rejects.
     */
    private int repeatMask = 0;
    private int isPlanChanged = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_mode_schedule_add_lowpower);
        initTitleBar();

        //取数据
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("extra_device_id");
        mode = intent.getIntExtra("mode",2);
        scheduleId = intent.getStringExtra("scheduleId");

        if (mode == 1) {
            //编辑
            Log.e("aaa","start  "
                    +intent.getStringExtra("startTime")+"  stop "+intent.getStringExtra("stopTime"));
            setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan_edit));
        } else {
            //添加
            setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan_add));
        }
        Log.e("aaa","mode  "+mode);

        //初始化时间item
        startTimeItem = (TextTextItemView)findViewById(R.id.item_start_time);
        startTimeItem.setOnClickListener(this);
        startTimeText = startTimeItem.getValueView();
        endTimeItem = (TextTextItemView)findViewById(R.id.item_end_time);
        endTimeItem.setOnClickListener(this);
        endTimeText = endTimeItem.getValueView();

        //底部的添加按钮是隐藏的
        findViewById(R.id.button_add).setVisibility(View.GONE);

        //初始化刻度盘，date天数按钮
        timePicker = (TimePicker)findViewById(R.id.time_picker);
        timePicker.setOnTimeChangedListener((tp, hourOfDay, minute) -> updateTimeText(tp, hourOfDay,minute));
        View weekDayView = findViewById(R.id.ll_repeat_day);
        for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
            dayViews[i] = weekDayView.findViewById(DAY_VIEW_IDS[i]);
            // repeatMask is still 0 here, so every day starts unselected; the edit branch below
            // overwrites the selection from the cached plan.
            dayViews[i].setSelected(AppUtils.isBitSet(repeatMask, i));//设置初始状态
            dayViews[i].setOnClickListener(this);
        }

        //编辑时取本地缓存，更新上面的所有数据
        if (mode == 1) {
            // The plan is read from DeviceSettingApi's cache by scheduleId, not from the
            // startTime/stopTime extras. Both stored times must be "H:M" strings because each half
            // goes through Integer.parseInt, e.g. "7:05" gives hour 7 and minute 5.
            LowPowerPlan plan = DeviceSettingApi.getInstance().getPlan(scheduleId);
            //开始时间
            String[] split = plan.getStartTime().split(":");
            startTime[0] = Integer.parseInt(split[0]);
            startTime[1] = Integer.parseInt(split[1]);

            //结束时间
            split = plan.getEndTime().split(":");
            endTime[0] = Integer.parseInt(split[0]);
            endTime[1] = Integer.parseInt(split[1]);
            //重复日期
            repeatMask = plan.getRepeatMask();

            //设置控件显示
            //刻度盘
            timePicker.setHour(startTime[0]);
            // Only the start time is put on the picker, which fits editingTarget's initial 0: the
            // first picker change edits the start time.
            timePicker.setMinute(startTime[1]);
            //时间item
            startTimeText.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(startTime[0], startTime[1]), getAmPmLabel(startTime[0])));
            endTimeText.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(endTime[0], endTime[1]), getAmPmLabel(endTime[0])));
            //日期
            for (int i = 0; i < DAY_VIEW_IDS.length; i++) {
                dayViews[i] = weekDayView.findViewById(DAY_VIEW_IDS[i]);
                dayViews[i].setSelected(AppUtils.isBitSet(plan.getRepeatMask(), i));
            }
        }

    }
    /**
     * Time Picker更改监听器
     */
    private void updateTimeText(TimePicker tp, int hourOfDay, int minute) {
        // Hour and minute are written together, so once a time has been touched neither half stays
        // at -1. The accent color marks which item the picker is editing.
        if (editingTarget==0){
            startTime[0] = hourOfDay;
            startTime[1] = minute;
            startTimeText.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(startTime[0], startTime[1]), getAmPmLabel(startTime[0])));
            startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
        }else {
            endTime[0] = hourOfDay;
            endTime[1] = minute;
            endTimeText.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(endTime[0], endTime[1]), getAmPmLabel(endTime[0])));
            startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
            endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
        }

    }

    /**
     * 提交计划（添加或编辑）
     */

    public void submit(){
        //判断时间的合理性
        if (startTime[0] < 0 || endTime[0] < 0 || repeatMask == 0 || !(startTime[0] <= endTime[0])) {
            // Rejects the plan when either time is unset, no weekday is chosen, or the start hour
            // is after the end hour; a plan cannot cross midnight, so 22:00 to 06:00 is refused.
            Toast.makeText(this,getResources().
                    getString(R.string.txt_lowpower_tip_time_error),Toast.LENGTH_SHORT).show();
            return;
        }
        // With equal hours the minutes decide: 08:10 to 08:40 passes and 08:40 to 08:10 is
        // refused. Equal start and end, such as 08:30 to 08:30, is accepted.
        if (startTime[0] == endTime[0] && !(startTime[1] <= endTime[1])){
            Toast.makeText(this,getResources().
                    getString(R.string.txt_lowpower_tip_time_error),Toast.LENGTH_SHORT).show();
            return;
        }
        //整合数据
        String startStr = startTime[0]+":"+startTime[1];
        String endStr = endTime[0]+":"+endTime[1];

        // Kept in a field so that the request callback can dismiss it whether the request succeeds
        // or fails.
        loadingDialog = DialogUtils.showLoadingDialogRes(this, R.string.txt_wait_loading);

        //提交
        if(mode == 1){
            //编辑
            String list = DeviceSettingApi.getInstance().updatePlan(scheduleId,startStr, endStr, repeatMask);

            // Sends the complete list string built by updatePlan. The screen closes once it is
            // saved; a failure is shown and the screen stays open.
            DeviceRequests.setScheduleList(deviceId, list, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                    Log.e("aaa", "修改成功   " + jsonObject);
                    loadingDialog.dismiss();
                    if (ResultUtils.isSuccess(i)) {
                        finish();
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(i));
                    }
                }
            });
        }else {
            //添加
            String list = DeviceSettingApi.getInstance().addPlan(startStr, endStr, repeatMask);
            Log.e("aaa","添加后的list "+list);
            // Same flow as the edit branch: the string returned by addPlan is sent through
            // setScheduleList as the device's schedule list, and the screen closes only on
            // success.
            DeviceRequests.setScheduleList(deviceId, list, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int i, JSONObject jsonObject) {
                    loadingDialog.dismiss();
                    if (ResultUtils.isSuccess(i)) {
                        finish();
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(i));
                    }
                }
            });
        }


    }
    /**
     * 格式化时间：如 07:56
     */
    public String formatTime(int hour, int minute) {
        // Converts a 24-hour value to zero-padded 12-hour text without the AM/PM suffix: 13:05
        // gives "01:05" and 12:30 stays "12:30". Hours below 12 keep their value, so 0:15 gives
        // "00:15"; the suffix comes from getAmPmLabel.
        if (hour >= 12) {
            if (hour > 12) {
                hour -= 12;
            }
            return (hour < 10 ? "0" + hour : hour) + ":"
                    + (minute < 10 ? "0" + minute : minute);
        }
        if (hour == 0) {
            hour = 0;
        }
        return (hour < 10 ? "0" + hour : hour) + ":"
                + (minute < 10 ? "0" + minute : minute);
    }

    /**
     * 获取上午/下午标识
     */
    public String getAmPmLabel(int hour) {
        // Hours 12 to 23 get the pm string and 0 to 11 the am string, the same split formatTime
        // uses.
        if (hour >= 12) {
            return AppUtil.getStringRes(R.string.pm);
        } else {
            return AppUtil.getStringRes(R.string.am);
        }

    }

    @Override
    protected void showLeaveConfirm() {
        // Only the positive button leaves the screen; any other button keeps the user here with
        // the unsaved values.
        DialogUtils.showResDialogNoTitle(this,
                R.string.diag_txt_leave_title, R.string.cancel, R.string.diag_txt_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            finish();
                        }
                    }
                });
    }

    /**
     * 提交计划
     */
    @Override
    protected void onRightAction() {
        // The bottom add button is hidden in onCreate, so this toolbar action is the path to
        // submit.
        submit();
    }


    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {

    }

    /**
     * 控件点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_add:
                //添加
            {
                submit();
            }

                break;
            case R.id.item_start_time://起始时间item的点击事件
                //把刻度盘定位到起始时间
            {
                // Only changes where later picker changes go and which item is highlighted; the
                // picker keeps its current value until the user turns it.
                editingTarget = 0;
                startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
                endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));

            }
                break;
            case R.id.item_end_time://终止时间item的点击事件
                //把刻度盘定位到终止时间
            {
                editingTarget = 1;
                startTimeItem.getValueView().setTextColor(getResources().getColor(R.color.text_color_black));
                endTimeItem.getValueView().setTextColor(getResources().getColor(R.color.color_accent));
            }

                break;
            default:{
                //7个日期按钮的点击事件

                selectedDayCount = 0;
                // The mask is rebuilt from every day view's selected state rather than by flipping
                // one bit, so it stays equal to what is shown; e.g. Sunday and Tuesday selected
                // sets bits 0 and 2.
                repeatMask = 0;

                for (int i=0; i<DAY_VIEW_IDS.length; i++) {
                    // Only the view whose id matches the click is toggled; a click from any other
                    // view still falls through to the rebuild below.
                    if (DAY_VIEW_IDS[i] == v.getId()) {
                        dayViews[i].setSelected(!dayViews[i].isSelected());
                        break;
                    }
                }

                //根据选中状态重新计算重复日期
                for (int i=0; i<DAY_VIEW_IDS.length; i++) {
                    if (dayViews[i].isSelected()) {
                        repeatMask = (int) AppUtils.setBitValue(repeatMask, 1, i);
                        selectedDayCount++;
                    } else {
                        repeatMask = (int) AppUtils.setBitValue(repeatMask, 0, i);
                    }
                }

            }
            break;
        }
    }
}
