/*
 * Handles the last step of adding a watering schedule. It asks the user for a name and sends that
 * name to the server as a new schedule, together with the start time, repeat days and schedule tag
 * passed in through the arguments. newInstance packs those values into the argument bundle,
 * onCreate unpacks them into fields, and the submit button's click handler checks the name and
 * makes the request. On success the fragment sets result code 5 and finishes, so the caller can
 * react to it; on failure it only shows a toast and stays open.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.api.DeviceRequests;
import com.cydedex.support.util.AppUtil;

import org.json.JSONObject;

public class IrrigationNameFragment
        extends BaseFragment
        implements View.OnClickListener
{
    private Button submitButton;
    private EditText nameEdit;
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private String startTime;
    private int repeatDays;
    /**
     * Result code passed to setResult after a successful add, so the receiving screen sees 5 as
     * the result code.
     */
    private int resultCode = 5;
    private String scheduleTag;

    /**
     * onCreate reads repeatDays from "extra_repeater_days", which is filled here from the
     * repeatEveryDays parameter; the repeatDays parameter is stored under "extra_recorder_id" and
     * is not read back in onCreate.
     */
    public static IrrigationNameFragment newInstance(DeviceItem item, AccessItem item1, int repeatDays, String startTime, String s, int repeatEveryDays)
    {
        IrrigationNameFragment fragment = new IrrigationNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("access_item", item1);
        bundle.putInt("extra_recorder_id", repeatDays);
        bundle.putString("extra_start_time", startTime);
        bundle.putInt("extra_repeater_days", repeatEveryDays);
        // Kept in the arguments so each instance has its own tag.
        bundle.putString("extra_schedule_tag", s);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initViews()
    {
        setTitle(R.string.txt_schedule_add_schedule);
        this.submitButton = (Button)findView(R.id.mBt_submit);
        this.nameEdit = (EditText)findView(R.id.mEt_rename);

        this.submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Trimming means a name made only of spaces counts as empty, so it is rejected with a
        // toast and no request is sent.
        String name = this.nameEdit.getText().toString().trim();

        if(name.isEmpty() == true) {
            Toast.makeText(this.getContext(), this.getResources().getString(R.string.txt_schedule_no_name),
                    Toast.LENGTH_SHORT).show();
        } else {
            // deviceItem and accessItem come from the arguments in onCreate; the request
            // identifies the hub and the accessory by their physical ids.
            DeviceRequests.addWaterSchedule(
                this.deviceItem.physical_id,
                this.accessItem.physical_id,
                name,
                this.startTime,
                this.repeatDays,
                this.scheduleTag,
                new HttpCallbacks.HttpResultListener() {

                    @Override
                    public void onHttpResult(int paramInt, JSONObject paramJSONObject) {
                        // Only the integer result code decides success; the JSON body is not read.
                        if (ResultUtils.isSuccess(paramInt)) {
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                            Intent paramView = new Intent();
                            // The empty Intent carries no data back, so only the code 5 tells the
                            // caller that a schedule was added.
                            IrrigationNameFragment.this.setResult(resultCode, paramView);
                            IrrigationNameFragment.this.finish();
                        } else {
                            AppUtil.showShortToastRes(R.string.errcode_100100107);
                        }

                    }
                });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.deviceItem = (DeviceItem) serializeFromArguments("device_item");
        this.accessItem = (AccessItem) serializeFromArguments("access_item");
        this.startTime = stringFromArguments("extra_start_time");
        // Falls back to 0 when the key is missing from the arguments.
        this.repeatDays = intFromArguments("extra_repeater_days", 0);
        this.scheduleTag = stringFromArguments("extra_schedule_tag");
    }

    @Override
    protected View createView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup) {
        // Inflated with no parent, so layout params from a container are not applied to the root
        // view.
        return paramLayoutInflater.inflate(R.layout.fragment_irrigation_name_setting, null);
    }

    @Override
    protected void initData(Bundle paramBundle) {
    }
}
