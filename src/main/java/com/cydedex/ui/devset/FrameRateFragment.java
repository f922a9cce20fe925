/*
 * Lets the user pick one of three video frame rates, 10, 20 or 25, for a device through a
 * three-button control. initView wires the buttons and then runs initData. initData shows the
 * cached frame_rate at once, fetches the device status to update deviceItem, and shows the rate
 * again. A button press maps its position to a rate and sends it only if it differs from
 * frameRate, the last applied rate. applyFrameRate keeps frameRate and the selected button in
 * step, so a failed request can restore the previous choice.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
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
import com.nine.nson.Nson;

import org.json.JSONObject;

/**
 * fragment for setting frame rate of video
 */

public class FrameRateFragment extends BaseFragment implements ThreeButtonsView.OnButtonClickListener {

    private DeviceItem deviceItem;
    ThreeButtonsView buttonsView;
    private Dialog loadingDialog = null;
    /**
     * Last applied rate, 0 until initData runs; onClick compares against it to skip sending an
     * unchanged rate.
     */
    private int frameRate = 0;

    public static FrameRateFragment newInstance(DeviceItem deviceItem) {
        FrameRateFragment fragment = new FrameRateFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_frame_rate_setting, container, false);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected void onLoadData(Bundle savedInstanceState) {

    }

    private void initButtons() {
        setTitle(R.string.txt_setting_item_frame_rate);
        buttonsView = (ThreeButtonsView) findViewById(R.id.tbv_sound_detection_sensitivity);
        buttonsView.setOnButtonClickListener(this);
    }

    /**
     * The raw value is stored even when it is not one of the three rates. For example, 15 selects
     * the middle button but keeps frameRate at 15, so tapping 20 still sends a request.
     */
    private void applyFrameRate(int ret) {
        frameRate = ret;
        switch (ret) {
            case 25:
                setButtonPosition(2);
                break;
            case 20:
                setButtonPosition(1);
                break;
            case 10:
                setButtonPosition(0);
                break;
            default:
                setButtonPosition(1);
                break;
        }
    }

    private void initData() {
        // The cached value is shown at once, before the status request returns.
        applyFrameRate(deviceItem.frame_rate);
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceRequests.getDeviceStatusList(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int errcode, JSONObject result) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(errcode)) {
                    try {
                        // The status is taken from the first element of the data array and used to
                        // update deviceItem. A parse error is only printed, and the cached
                        // frame_rate is then applied again.
                        final JSONObject dataObj = result.getJSONArray("data").getJSONObject(0);
                        Nson.fromJson(deviceItem, dataObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    applyFrameRate(deviceItem.frame_rate);
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void setFrameRate(final int frameRate) {
        DeviceRequests.setDeviceValue(deviceItem, "frame_rate", frameRate, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int errcode) {
                dismissDialog();
                if (ResultUtils.isSuccess(errcode)) {
                    // Only the three known rates move the buttons; any other accepted value leaves
                    // both the UI and frameRate unchanged.
                    if (frameRate == 10 || frameRate == 20 || frameRate == 25) {
                        applyFrameRate(frameRate);
                    }
                    AppUtil.showShortToastRes(R.string.errcode_100100074);
                } else {
                    // Restore the button of the last applied frame rate
                    applyFrameRate(FrameRateFragment.this.frameRate);
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void setButtonPosition(int position) {
        buttonsView.setPosition(position);
    }

    @Override
    protected void initView() {
        initButtons();
        initData();
    }

    @Override
    public void onClick(int position) {
        // This local hides the field, which is reached below as this.frameRate.
        int frameRate;
        switch (position) {
            case 0:
                frameRate = 10;
                break;
            case 1:
                frameRate = 20;
                break;
            case 2:
                frameRate = 25;
                break;
            default:
                // Any unexpected position falls back to the lowest rate.
                frameRate = 10;
                break;
        }
        if (frameRate != this.frameRate) {
            // The dialog shown here is dismissed in setFrameRate's callback whether the request
            // succeeds or fails.
            loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
            setFrameRate(frameRate);
        }
    }

    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
