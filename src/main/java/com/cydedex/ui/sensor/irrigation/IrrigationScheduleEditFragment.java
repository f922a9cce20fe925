/*
 * Edits or deletes one saved irrigation schedule, passed in as an argument with its device and
 * access items. The holes come from HoleManager into the holes list shown by HoleAdapter; tapping
 * a hole opens a minute picker that writes run_time_setting on that HoleItem. A positive value is
 * a new run time, -1 means "don't set", and any other value keeps the schedule's own minutes for
 * that hole. The time row opens EditTimeFragment, and its result fills pendingStartTime and
 * pendingRepeatDays, which override the schedule's values once set. Saving validates the name, the
 * minutes and the days, checks for conflicts with the other cached schedules, converts the time to
 * UTC and sends per-hole seconds as JSON. The submit button deletes the schedule after a
 * confirmation.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.Irrigation.ScheduleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScheduleConflictChecker;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.photo.MinuteSelectDialog;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Edit or delete a water system schedule.
 */
public class IrrigationScheduleEditFragment extends TitleBarFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    private ListView holeListView;
    private Button submitButton;
    private EditText nameEditText;
    private RelativeLayout timeRow;
    private TextView timeInfoView;
    private TextView repeatInfoView;
    
    /**
     * Reads the holes list directly, so any change to holes must be followed by
     * notifyDataSetChanged.
     */
    private HoleAdapter holeAdapter = new HoleAdapter();
    /**
     * Starts empty and is filled only when HoleManager.loadHoles delivers data to onLoaded.
     */
    private ArrayList<HoleItem> holes = new ArrayList<>();

    /**
     * An empty string means no new start time was picked; the schedule's own time is used instead.
     */
    String pendingStartTime = "";
    /**
     * -1 means no new repeat days were picked; the schedule's repeat_day is used instead.
     */
    int pendingRepeatDays = -1;
    
    private IrrigationSchedule editingSchedule;
    private String[] weekDayNames;

    /**
     * getItem and getItemId return placeholders; click handling uses the list position as an index
     * into holes.
     */
    private class HoleAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return holes.size();
        }

        @Override
        public Object getItem(int position)
        {
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycles the row view when one is offered, so every field below must be set on each
            // call.
            convertView = convertView == null ? LayoutInflater.from(getContext()).inflate(R.layout.item_irrigation_add_pipe, null) : convertView;
            TextView nameView = (TextView) convertView.findViewById(R.id.tv_pipe_name);
            TextView infoView = (TextView) convertView.findViewById(R.id.mTv_info);
            nameView.setText(holes.get(position).getHoleName());

            // Three display cases. A positive run_time_setting shows itself, for example 10 shows
            // 10 minutes. A value of 0 falls back to the schedule's minutes, for example 15 shows
            // 15 minutes, or "not set" if the schedule has none. A negative value shows "not set"
            // even when the schedule has minutes.
            int runTime = holes.get(position).run_time_setting;
            int defaultMinutes = editingSchedule.getHoleMinById(holes.get(position).hole_id);
            
            if (runTime > 0)
            {
                infoView.setText(String.format(getResources().getString(R.string.txt_schedule_mins), runTime));
                infoView.setTextColor(getResources().getColor(R.color.color_accent));
            }
            else if (defaultMinutes > 0)
            {
                if (runTime < 0)
                {
                    infoView.setText(R.string.txt_schedule_notset);
                    infoView.setTextColor(getResources().getColor(R.color.text_color_gray));
                }
                else
                {
                    infoView.setText(String.format(getResources().getString(R.string.txt_schedule_mins), defaultMinutes));
                    infoView.setTextColor(getResources().getColor(R.color.color_accent));
                }
            }
            else
            {
                infoView.setText(R.string.txt_schedule_notset);
                infoView.setTextColor(getResources().getColor(R.color.text_color_gray));
            }

            return convertView;
        }
    }

    /** Format day bitmask to readable string. */
    private String formatRepeatDays(int days)
    {
        String result = "";
        for (int i = 0; i < 7; i++)
        {
            if ((days & (1 << i)) != 0)
            {
                result += weekDayNames[i] + ", ";
            }
        }
        // Strips the separator left after the last day name.
        if (result.endsWith(", "))
        {
            result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * Cleared after a minute is picked; it is not cleared on cancel.
     */
    private MinuteSelectDialog runTimeDialog;

    /**
     * index is a list position and is used directly as an index into holes.
     */
    private void showRunTimeDialog(final int index)
    {
        runTimeDialog = new MinuteSelectDialog(getContext());
        runTimeDialog.setTitle(getString(R.string.txt_water_time_dlg_title, holes.get(index).getHoleName()));
        runTimeDialog.setConfirmText(getString(R.string.txt_confirm));
        runTimeDialog.setCancelText(getString(R.string.txt_schedule_dontset));
        runTimeDialog.setMinSelectListener(new MinuteSelectDialog.MinSelectListener()
        {
            @Override
            public void onMinSelect(int run_time_setting)
            {
                // Writes onto the shared HoleItem that both getView and onRightClick read.
                holes.get(index).run_time_setting = run_time_setting;
                runTimeDialog = null;
            	holeAdapter.notifyDataSetChanged();
            }
        });

        runTimeDialog.setCancelListener(new MinuteSelectDialog.CancelListener()
        {
            @Override
            public void cancel()
            {
                // -1 marks an explicit "don't set", unlike 0, which falls back to the schedule;
                // onRightClick turns -1 into 0, so the hole is left out of the request.
                holes.get(index).run_time_setting = -1;
                holeAdapter.notifyDataSetChanged();
            }
        });
        runTimeDialog.setInterval(0);
        runTimeDialog.show();
    }

    @Override
    protected void onLeftClick()
    {
        finish();
    }

    @Override
    protected void onRightClick()
    {
        String scheduleName = nameEditText.getText().toString().trim();
        if (scheduleName.isEmpty())
        {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_name), Toast.LENGTH_SHORT).show();
        	return;
        }

        // Only hole ids 0, 1 and 2 are read; holes with any other id are ignored by the loop and
        // the JSON.
        int hole1Min = 0;
        int hole2Min = 0;
        int hole3Min = 0;
        
        // Each case keeps a positive setting, turns -1 into 0, and otherwise uses the schedule's
        // minutes. For example, a setting of 0 with a schedule value of 20 gives 20, and -1 gives
        // 0.
        for (HoleItem item : holes)
        {
            switch (item.hole_id)
            {
                case 0:
                    hole1Min = item.run_time_setting;
                    int hole1_predef = editingSchedule.getHoleMinById(0);
                    if (hole1Min > 0)
                    {
                        hole1Min = hole1Min;
                    }
                    else if (hole1Min == -1)
                    {
                        hole1Min = 0;
                    }
                    else
                    {
                        hole1Min = hole1_predef;
                    }
                    break;
                case 1:
                    hole2Min = item.run_time_setting;
                    int hole2_predef = editingSchedule.getHoleMinById(1);
                    if (hole2Min > 0)
                    {
                        hole2Min = hole2Min;
                    }
                    else if (hole2Min == -1)
                    {
                        hole2Min = 0;
                    }
                    else
                    {
                        hole2Min = hole2_predef;
                    }
                    break;
                case 2:
                    hole3Min = item.run_time_setting;
                    int hole3_predef = editingSchedule.getHoleMinById(2);
                    if (hole3Min > 0)
                    {
                        hole3Min = hole3Min;
                    }
                    else if (hole3Min == -1)
                    {
                        hole3Min = 0;
                    }
                    else
                    {
                        hole3Min = hole3_predef;
                    }
                    break;
                default:
                    break;
            }
        }
        // Pending values from the time editor take priority over the schedule's stored time and
        // days.
        String schedule_time = pendingStartTime.isEmpty() ? editingSchedule.getFormatTime() : pendingStartTime;
        int repeat_day = pendingRepeatDays == -1 ? editingSchedule.repeat_day : pendingRepeatDays;

        // At least one of the three holes must run for 1 minute or more.
        if (hole1Min < 1 && hole2Min < 1 && hole3Min < 1)
        {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_time), Toast.LENGTH_SHORT).show();
            return;
        }
        // 0 has no day bits set, so a schedule with no repeat day is rejected.
        if (repeat_day == 0)
        {
            Toast.makeText(getContext(), getResources().getString(R.string.txt_schedule_no_day), Toast.LENGTH_SHORT).show();
            return;
        }

        // 应用层冲突检查：排除自身后检查是否有冲突的排程
        ArrayList<IrrigationSchedule> otherSchedules = new ArrayList<>();
        for (IrrigationSchedule s : ScheduleManager.getSchedules())
        {
            if (s.schedule_id != editingSchedule.schedule_id)
            {
                otherSchedules.add(s);
            }
        }
        // Any conflict shows a dialog and aborts the save before anything is sent.
        if (ScheduleConflictChecker.hasConflict(otherSchedules, repeat_day, schedule_time, hole1Min, hole2Min, hole3Min))
        {
            DialogUtils.showConfirmDialog(context, String.format(getString(R.string.txt_schedule_conflict)), String.format(getString(R.string.txt_confirm)));
            return;
        }

        // Convert local time to GMT for the server API
        // schedule_time must be "H:M" with numeric parts, or parseInt throws. Example: 7:30 at
        // UTC+8 gives 7-8 = -1, which wraps to 23, so the result is "23:30".
        final String gmtTime = DateUtil.toUtcTimeString(schedule_time);

        // Keys are "hole_<id>", and values are seconds, so 15 minutes on hole 1 becomes "hole_1":
        // 900. Holes with 0 minutes are left out of the object.
        JSONObject jsonObject = new JSONObject();
        try
        {
            for (HoleItem h : holes)
            {
                String key = "hole_" + h.hole_id;
                switch (h.hole_id)
                {
                    case 0: if (hole1Min > 0) jsonObject.put(key, hole1Min * 60); break;
                    case 1: if (hole2Min > 0) jsonObject.put(key, hole2Min * 60); break;
                    case 2: if (hole3Min > 0) jsonObject.put(key, hole3Min * 60); break;
                }
            }
        }
        catch (Exception ignored){}

        // Sent with the existing schedule_id, together with the UTC time built above.
        DeviceRequests.addScheduleEntry(editingSchedule.schedule_id,
                gmtTime, repeat_day, jsonObject.toString(), scheduleName, new HttpCallbacks.HttpResultListener()
                {
                    @Override
                    public void onHttpResult(int result, JSONObject data)
                    {
                        // Both branches leave the screen: success posts event code 308 and goes
                        // back, and failure shows an error toast and finishes.
                        if (ResultUtils.isSuccess(result))
                        {
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                            EventBus.post(new EventMessage(308));
                            goBack();
                        }
                        else
                        {
                            AppUtil.showShortToastRes(R.string.errcode_100100107);
                            finish();
                        }
                    }
                });
    }

    @Override
    protected void initView()
    {
        // Sunday comes first, so each index matches the bit position used in formatRepeatDays.
        weekDayNames = new String[]{getString(R.string.sun), getString(R.string.mon), getString(R.string.tue), getString(R.string.wed), getString(R.string.thu), getString(R.string.fri), getString(R.string.sat)};
    	setRightText(R.string.save);
        setTitle(R.string.edit);
        holeListView = (ListView) findView(R.id.list_view);
        timeRow = (RelativeLayout) findView(R.id.mRL);
        nameEditText = (EditText) findView(R.id.mEt_name);
        timeInfoView = (TextView) findView(R.id.tv_time_info);
        repeatInfoView = (TextView) findView(R.id.tv_repeater_info);

        // Shows the schedule's stored values until a result from the time editor replaces them.
        timeInfoView.setText(editingSchedule.getSectionTime());
        repeatInfoView.setText(formatRepeatDays(editingSchedule.repeat_day));
        nameEditText.setText(editingSchedule.schedule_name.isEmpty() ? "" : editingSchedule.schedule_name);

        holeListView.setOnItemClickListener(this);
        timeRow.setOnClickListener(this);
        submitButton = (Button) findView(R.id.mBt_submit);
        submitButton.setOnClickListener(this);

        holeListView.setAdapter(holeAdapter);

        // Holes arrive asynchronously and onCached is ignored, so the list stays empty until
        // onLoaded. Null data leaves the current holes untouched and shows a failure toast.
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id, new HoleManager.HoleListener() {
        	@Override
            public void onCached(ArrayList<HoleItem> data) {}

        	@Override
            public void onLoaded(ArrayList<HoleItem> data) {
        		if (data != null) {
        			holes.clear();
        			holes.addAll(data);
        			holeAdapter.notifyDataSetChanged();
        		} else {
        			AppUtil.showShortToastRes(R.string.tip_operation_failed);
        		}
        	}
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result that carries an Intent is applied, whatever its requestCode or resultCode.
        if (data != null)
        {
            pendingStartTime = data.getStringExtra("start_time");
            // A missing "repeater_days" extra yields -1, which keeps the schedule's own days.
            pendingRepeatDays = data.getIntExtra("repeater_days", -1);
            timeInfoView.setText(DateUtil.toAmPmTime(pendingStartTime));
            repeatInfoView.setText(formatRepeatDays(pendingRepeatDays == -1 ? editingSchedule.repeat_day : pendingRepeatDays));
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.mBt_submit:
                // The dialog is created with true for cancelable, so it can be dismissed without
                // choosing either button.
                DialogUtils.showResDialogNoTitleCancelable(getContext(), R.string.txt_sehedule_delete, R.string.cancel, R.string.txt_confirm, true, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            dialog.dismiss();
                            // Event code 17 with the schedule id is posted before the delete
                            // request is sent, so listeners receive it whatever the server
                            // answers.
                            EventBus.post(new EventMessage(17, editingSchedule.schedule_id));
                            DeviceRequests.deleteSchedule(editingSchedule.schedule_id, new HttpCallbacks.HttpResultListener()
                            {
                                @Override
                                public void onHttpResult(int result, JSONObject data)
                                {
                                    if (ResultUtils.isSuccess(result))
                                    {
                                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                                        // The cached schedule is removed only after the server
                                        // confirms the delete; a failure keeps it and stays on the
                                        // screen.
                                        ScheduleManager.removeSchedule(editingSchedule.schedule_id);
                                        goBack();
                                    }
                                    else
                                    {
                                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                                    }
                                }
                            });
                        }
                        else
                        {
                            dialog.dismiss();
                        }
                    }
                });
                break;
            case R.id.mRL:
            	// Opens EditTimeFragment inside StandardActivity with request code 1, passing the
            	// effective start time and days, using the pending values when they are set.
            	Intent intent = new Intent(getContext(), StandardActivity.class);
            	intent.putExtra("extra_fragment", EditTimeFragment.class);
            	intent.putExtra("device_item", deviceItem);
                intent.putExtra("access_item", accessItem);
                intent.putExtra("extra_schedule_item", editingSchedule);
                if (pendingStartTime.isEmpty())
	            {
	                intent.putExtra("start_time", editingSchedule.getFormatTime());
	            }
	        	else
	        	{
              	intent.putExtra("start_time", pendingStartTime);
	        	}
	        	if (pendingRepeatDays == -1)
            {
                intent.putExtra("repeat_day", editingSchedule.repeat_day);
            }
            else
            {
                intent.putExtra("repeat_day", pendingRepeatDays);
            }
            startActivityForResult(intent, 1);
            // The pending values stay until a result delivered to onActivityResult replaces
            // them.
            break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The position indexes holes directly, so a tap edits the hole shown in that row.
        showRunTimeDialog(position);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container)
    {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
        // editingSchedule must be set here, because initView, getView and onRightClick all
        // dereference it.
        editingSchedule = (IrrigationSchedule) serializeFromArguments("extra_schedule_item");
        return inflater.inflate(R.layout.fragment_irrigation_schedule_edit_pipe, null);
    }

    @Override
    protected void restoreState(Bundle bundle)
    {
    }
}
