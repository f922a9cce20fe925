package com.cydedex.ui.sensor.irrigation;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.MultiTimeView;

/**
 * Edits a start time and a weekday mask. Bit 0 is Sunday through bit 6 for Saturday, so Monday
 * plus Wednesday is 10.
 */
public class EditTimeFragment extends TitleBarFragment implements View.OnClickListener {
    private static final int[] dayViewIds = new int[]{
            R.id.tv_date_sun,
            R.id.tv_date_mon,
            R.id.tv_date_tue,
            R.id.tv_date_wed,
            R.id.tv_date_thu,
            R.id.tv_date_fri,
            R.id.tv_date_sat};
    private TextView[] dayViews = new TextView[dayViewIds.length];
    private TextTextItemView startTimeItem;
    private RelativeLayout timePickerContainer;
    private int repeatDays = 0;

    String startTime = "0:0";

    @Override
    protected void onLeftClick() {
        finish();
    }

    @Override
    protected void onRightClick() {

        // A mask of 0 means no day is chosen, so the screen stays open.
        if (repeatDays == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_day), Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent();
        setResult(Activity.RESULT_OK, intent);
        intent.putExtra("start_time", startTime);
        intent.putExtra("repeater_days", repeatDays);
        finish();
    }

    /*
    * 格式化时间(11:11)
    * */
    public String formatTime(int minute, int second) {
        // The first argument carries the hour in 24-hour form. 13 and 5 give "01:05", 12 and 30
        // give "12:30", and 0 and 0 give "00:00".
        if (minute >= 12) {
            if (minute > 12) {
                minute -= 12;
            }
            return (minute < 10 ? ("0" + minute) : minute) + ":" + (second < 10 ? ("0" + second) : second);
        } else {
            if (minute == 0) {
                minute = 0;
            }
            return (minute < 10 ? ("0" + minute) : minute) + ":" + (second < 10 ? ("0" + second) : second);
        }
    }

    /*
    * 格式化时间段
    * */
    public String formatPeriod(int period) {
        // 0 means morning and any other value means afternoon.
        if (period == 0) {
            return AppUtil.getStringRes(R.string.am);
        }
        return AppUtil.getStringRes(R.string.pm);
    }

    @Override
    protected void initData(Bundle bundle) {
        repeatDays = 0;
        for (int i = 0; i < dayViewIds.length; i++) {
            //位运算判断每位的值,该位为1则选中
            if ((repeatDays & (1 << i)) != 0) {
                dayViews[i].setSelected(true);
            }
        }
        for (int i = 0; i < dayViewIds.length; i++) {
            if (dayViews[i].isSelected()) {
                repeatDays = (int) AppUtils.setBitValue(repeatDays, 1, i);
            } else {
                repeatDays = (int) AppUtils.setBitValue(repeatDays, 0, i);
            }
        }
    }

    @Override
    protected void initView() {
        startTimeItem = (TextTextItemView) findView(R.id.item_start_time);
        timePickerContainer = (RelativeLayout) findView(R.id.time_picker_contaner);
        View daysContainer = findView(R.id.ll_repeat_day);
        MultiTimeView timePicker = new MultiTimeView(getContext(), timePickerContainer);

        setTitle(R.string.edit);
        startTimeItem.getValueView().setText(DateUtil.toAmPmTime(startTime));
        setRightText(R.string.save);
        String times[] = startTime.split(":");
        int hour = Integer.parseInt(times[0]);
        int minute = Integer.parseInt(times[1]);
        // Splits the "H:m" text into the picker's 12-hour fields. "14:30" gives hour 2, minute 30
        // and section 1.
        timePicker.setDefaultValue_hour(hour >= 12 ? hour - 12 : hour);
        timePicker.setDefaultValue_min(minute);
        timePicker.setDefaultValue_section(hour >= 12 ? 1 : 0);

        timePicker.setSelectListener(new MultiTimeView.OnSelectListener() {
            @Override
            public void onDatePicked(int hour, int minute, int period) {
                // Period 1 is afternoon. startTime is stored unpadded, so two and five past in the
                // afternoon becomes "14:5".
                if (period == 1) {
                    hour += 12;
                }
                startTime = hour + ":" + minute;
                startTimeItem.getValueView().setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hour, minute), formatPeriod(period)));
            }
        });

        for (int i = 0; i < dayViewIds.length; i++) {
            dayViews[i] = (TextView) daysContainer.findViewById(dayViewIds[i]);
            dayViews[i].setSelected(AppUtils.isBitSet(repeatDays, i));
            dayViews[i].setOnClickListener(this);
        }
        startTimeItem.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The mask is rebuilt from every day view's selected state. A click on the start time item
        // just recomputes it unchanged.
        repeatDays = 0;
        for (int i = 0; i < dayViewIds.length; i++) {
            if (dayViewIds[i] == v.getId()) {
                dayViews[i].setSelected(!dayViews[i].isSelected());
                break;
            }
        }

        for (int i = 0; i < dayViewIds.length; i++) {
            if (dayViews[i].isSelected()) {
                repeatDays = (int) AppUtils.setBitValue(repeatDays, 1, i);
            } else {
                repeatDays = (int) AppUtils.setBitValue(repeatDays, 0, i);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTime = stringFromArguments("start_time");
        // Missing arguments leave the mask at 0, meaning no day selected.
        repeatDays = intFromArguments("repeat_day", 0);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.fragment_irrigation_schedule_edit_time1, null);
    }
}
