/*
 * Shows a three-way choice of notification cooldown for one device and keeps it in step with the
 * server. On each resume it fetches the device's status and maps the stored alarm_interval onto
 * button 0, 1 or 2, then highlights that button. A tap on a different button sends (position + 1)
 * * 30 as the new alarm_interval, and the highlight moves only once the server reports success.
 * deviceId and alarmType are read from the fragment arguments in onCreate, and both requests use
 * them.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmIntervalFragment extends BaseFragment implements ThreeButtonsView.OnButtonClickListener {

    private String deviceId;
    private int alarmType;
    private ThreeButtonsView buttonsView;
    /**
     * Index of the highlighted button, from 0 to 2. onClick compares each tap against it, so it
     * has to follow what the server last confirmed.
     */
    private int selectedPosition = 0;
    private DeviceItem deviceInfo;
    private Dialog loadingDialog;

    /**
     * Called from every onResume, so the selection is read again from the server each time the
     * screen comes back. Only the first object of the response's data array is parsed.
     */
    public void requestAlarmInterval() {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(getContext());
        loadingDialog = dialog;
        DeviceRequests.getDeviceStatusList(deviceId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject result) {
                dialog.dismiss();
                if (ResultUtils.isSuccess(code)) {
                    try {
                        JSONObject jsonObject = result.getJSONArray("data").getJSONObject(0);
                        deviceInfo = DeviceItem.createFromJson(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (deviceInfo != null) {
                        Log.e("aaa","  "+deviceInfo.alarm_interval);
                        int temppos;
                        // The interval is bucketed onto the three buttons. Below 30 gives 0. From
                        // 30 to 90 gives interval / 30 - 1 with integer division, so 30 gives 0,
                        // 45 gives 0, 60 gives 1 and 90 gives 2. Above 90 gives 2.
                        if(deviceInfo.alarm_interval<30){
                            temppos = 0;
                        }else if(deviceInfo.alarm_interval>=30&&deviceInfo.alarm_interval<=90){
                            temppos = deviceInfo.alarm_interval/30-1;
                        }else {
                            temppos = 2;
                        }
                        Log.e("aaa","设置位置"+temppos);

                        setSelectedPosition(temppos);

                    } else {
                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void bindButtonListener() {
        buttonsView.setOnButtonClickListener(this);
    }

    /**
     * Updates both the stored index and the view. It sends nothing to the device.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        buttonsView.setPosition(selectedPosition);
    }

    @Override
    protected void initController(Bundle bundle) {
        setTitle("Notification Cooldown");
    }

    @Override
    protected void initViews() {
        buttonsView = (ThreeButtonsView) findView(R.id.tbv_motion_detection_setting);
        bindButtonListener();
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devsetting_timeinterval, null);
    }

    @Override
    public void onClick(final int position) {
        // A tap on the button that is already selected sends no request.
        if (selectedPosition != position) {
            final Dialog dialog = DialogUtils.showDefaultLoadingDialog(mContext);
            loadingDialog = dialog;
            // Position 0, 1 or 2 sends 30, 60 or 90, which is the reverse of the bucketing in
            // requestAlarmInterval.
            DeviceRequests.setDeviceOptionWithType(deviceId, alarmType, "alarm_interval", (position + 1) * 30, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int code) {
                    dialog.dismiss();
                    if (ResultUtils.isSuccess(code)) {
                        setSelectedPosition(position);
                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                        // On failure selectedPosition still holds the old index, so this puts the
                        // view back on it after the tap.
                        setSelectedPosition(selectedPosition);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the device id and alarm type that both requests use. The fragment must be given an
        // arguments bundle.
        deviceId = getArguments().getString("extra_device_id");
        alarmType = getArguments().getInt("type");
    }

    @Override
    public void onResume() {
        super.onResume();
        requestAlarmInterval();
    }
}
