/*
 * Collects the start time and weekdays for a new irrigation schedule and passes them on to
 * IrrigationNameFragment. initViews seeds a 12-hour picker from the current clock and keeps
 * startTime as a local 24-hour "H:M" string; utcStartTime is derived from it on every change.
 * onClick keeps repeatDays in step with the selected weekday views. On the right button it reads
 * per-hole run times from the shared HoleCache.holes list and stops if no day is chosen or
 * ScheduleConflictChecker reports an overlap; otherwise it builds a JSON of run times. The
 * conflict check uses the local start time, while the next fragment receives the UTC one.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleConflictChecker;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.support.widget.timepick.MultiTimeView;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class IrrigationScheduleTimeFragment extends TitleBarFragment implements View.OnClickListener
{
    /**
     * Sunday comes first; index i is the bit position for that day in repeatDays.
     */
    private static final int[]          dayIds          = { R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed,
            R.id.tv_date_thu, R.id.tv_date_fri, R.id.tv_date_sat };
    private DeviceItem                  deviceItem;
    private AccessItem                  accessItem;
    /**
     * Parallel to dayIds and filled in initViews.
     */
    private TextView[]                  dayViews        = new TextView[dayIds.length];
    private RelativeLayout              timePickerContainer;
    private TextTextItemView            startTimeItem;
    private int                         recorderId;
    private ArrayList<HoleItem>         holeItems;
    /**
     * Weekday bit mask; 0 means no day is chosen and blocks the right button.
     */
    private int                         repeatDays      = 0;
    /**
     * Local 24-hour time without zero padding, e.g. 9:05 is stored as "9:5".
     */
    private String                      startTime       = "0:0";
    private String                      utcStartTime    = "0:0";

    @Override
    protected void onLeftClick() {goBack();}

    @Override
    protected void onRightClick()
    {
        // Only hole ids 0, 1 and 2 feed the conflict check; holes with other ids still go into the
        // JSON below, and a repeated id keeps the last value seen.
        int duration1 = 0, duration2 = 0, duration3 = 0;
        for(HoleItem holeItem : holeItems) {
            switch (holeItem.hole_id){
                case 0:
                    duration1 = holeItem.run_time_setting;
                    break;
                case 1:
                    duration2 = holeItem.run_time_setting;
                    break;
                case 2:
                    duration3 = holeItem.run_time_setting;
                    break;
            }
        }
        if(0 == repeatDays){
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_day),Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked against the schedules held by ScheduleManager, using the local startTime rather
        // than utcStartTime.
        boolean isConflict	= ScheduleConflictChecker.hasConflict(ScheduleManager.getSchedules(), repeatDays, startTime, duration1, duration2, duration3);
        if(isConflict){
            // The dialog only informs; the user must change the time or days and tap again.
            DialogUtils.showConfirmDialog(hostActivity,
                    String.format(getString(R.string.txt_schedule_conflict)),
                    String.format(getString(R.string.txt_confirm)));
            return;
        }

        JSONObject jsonObj = new JSONObject();
        try {
            for (HoleItem holeItem : holeItems){
                String key =  "hole_" + holeItem.hole_id;
                int runtime = holeItem.run_time_setting;
                // Holes with zero or negative run time are left out of the JSON, and each kept
                // value is multiplied by 60, so a setting of 5 on hole 0 becomes "hole_0": 300.
                if(runtime>0){
                    jsonObj.put(key, runtime*60);
                }
            }
        }
        catch(Exception e)
        {
        }

        // recorderId is passed through unchanged and is -1 when the argument was absent.
        startFragment(IrrigationNameFragment.newInstance(deviceItem, accessItem, recorderId, utcStartTime, jsonObj.toString(),repeatDays));
    }

    @Override
    protected void initViews()
    {
        startTimeItem           = (TextTextItemView) findView(R.id.item_start_time);
        timePickerContainer     = (RelativeLayout) findView(R.id.time_picker_contaner);
        View itemRepeatDays     = findView(R.id.ll_repeat_day);
        MultiTimeView multiTimeView = new MultiTimeView(getContext(), timePickerContainer);
        setTitle(R.string.irrigation_schedule_edit_type_add);
        setRightText(R.string.next);


        //默认选中的时间
        Calendar calendar       = Calendar.getInstance();
        int currentHour         = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute       = calendar.get(Calendar.MINUTE);
        // Splits into the picker's 12-hour hour plus section: 15:40 gives hour 3 and section 1,
        // 0:10 gives hour 0 and section 0, and 12:00 gives hour 0 and section 1.
        int mStartSection       = currentHour >= 12 ? 1:0;
        int mStartHour          = currentHour >= 12 ? currentHour - 12:currentHour;
        multiTimeView.setDefaultValue_hour(mStartHour);
        multiTimeView.setDefaultValue_min(currentMinute);
        multiTimeView.setDefaultValue_section(mStartSection);
        // Seeds the field to match the picker defaults, so Next works even if the picker is never
        // touched.
        startTime	            = currentHour + ":" + currentMinute;
        startTimeItem.getValueView().setText(DateUtil.toAmPmTime(startTime));


        // The offset includes daylight saving at the current instant. Only the time wraps, e.g.
        // local 1:00 at UTC+3 gives 22:00; repeatDays keeps local days.
        utcStartTime       = DateUtil.toUtcTimeString(startTime);



        //时间拾取器的监听
        multiTimeView.setSelectListener(new MultiTimeView.OnSelectListener() {
            @Override
            public void onDatePicked(int hour, int minute,int section) {
                // Reverses the split above: hour 3 with section 1 gives 15.
                if(section == 1) hour += 12;
                startTime           = hour + ":" + minute;
                utcStartTime   = DateUtil.toUtcTimeString(startTime);
                startTimeItem.getValueView().setText(DateUtil.toAmPmTime(startTime));
            }
        });

        for (int index = 0; index < dayIds.length; index++)
        {
            dayViews[index]     = (TextView) itemRepeatDays.findViewById(dayIds[index]);
            // repeatDays is still 0 here, so every day starts unselected.
            dayViews[index].setSelected(AppUtils.isBitSet(repeatDays, index));
            dayViews[index].setOnClickListener(this);
        }
        // startTimeItem shares onClick; since no day id matches it, the mask is rebuilt without
        // change.
        startTimeItem.setOnClickListener(this);
    }

    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.fragment_irrigation_schedule_edit_time, null);
    }

    protected void onPrepare(Bundle savedInstanceState){}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        deviceItem              = (DeviceItem) serializeFromArguments("device_item");
        accessItem              = (AccessItem) serializeFromArguments("access_item");
        recorderId              = intFromArguments("extra_recorder_id", -1);
        // Same list reference as HoleCache.holes, so run times set on it before Next is tapped are
        // seen here. It must be non-null by the time onRightClick iterates it.
        holeItems	            = HoleCache.holes;
    }

    @Override
    public void onClick(View v)
    {
        // The mask is rebuilt from scratch after the toggle, from the selected state of all seven
        // views.
        repeatDays          = 0;
        for (int i = 0; i < dayIds.length; i++)
        {
            if (dayIds[i] == v.getId())
            {
                dayViews[i].setSelected(!dayViews[i].isSelected());
                break;
            }
        }

        for(int i = 0; i < dayIds.length; i++)
        {
            if (dayViews[i].isSelected())
            {
                repeatDays = (int) AppUtils.setBitValue(repeatDays, 1, i);
            }
            else
            {
                repeatDays = (int) AppUtils.setBitValue(repeatDays, 0, i);
            }
        }
    }

}
