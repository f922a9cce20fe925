/*
 * Lets the user turn a thermostat's schedule learning on or off with two tappable rows, each
 * showing a check icon when chosen. onCreate takes the DeviceItem from the arguments, and
 * initViews starts the selection from its schedule_learning value. Taps only change
 * selectedLearning and the icons. The save button sends the value when it differs from the stored
 * one; on success the value is written into the device and persisted through DeviceManager, an
 * event is posted and the page closes.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

/**
 * 功能说明：日程学习功能设置界面
 */

public class ScheduleLearningFragment extends BaseFragment implements View.OnClickListener {

    private TextView toolbarTitle, saveButton;
    private RelativeLayout scheduleOnLayout, scheduleOffLayout;
    private ImageView scheduleOnIcon, scheduleOffIcon;

    private DeviceItem deviceItem;

    /**
     * 1 means learning on and 0 means off, the same values stored in schedule_learning.
     */
    private int selectedLearning = 0;

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle("Schedule Learning");
    }

    @Override
    protected void initViews() {

        toolbarTitle = (TextView) findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Schedule Learning");
        scheduleOnLayout = (RelativeLayout) findView(R.id.rl_schedule_on);
        scheduleOffLayout = (RelativeLayout) findView(R.id.rl_schedule_off);
        scheduleOnIcon = (ImageView) findView(R.id.img_schedule_on);
        scheduleOffIcon = (ImageView) findView(R.id.img_schedule_off);
        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);
        scheduleOnLayout.setOnClickListener(this);
        scheduleOffLayout.setOnClickListener(this);

        // With no device in the arguments, the page starts with learning on.
        if (deviceItem!=null) {
            selectedLearning = deviceItem.schedule_learning;
        }else{
            selectedLearning = 1;   //default open scheduled learning
        }
        updateIcons(selectedLearning);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_schedule_on:
                selectedLearning = 1;
                updateIcons(selectedLearning);
                break;
            case R.id.rl_schedule_off:
                selectedLearning = 0;
                updateIcons(selectedLearning);
                break;
            case R.id.text_save:
                // Saving an unchanged value does nothing: no request and no message are sent, and
                // the page stays open.
                if (deviceItem.schedule_learning  != selectedLearning) {
                    saveLearning(selectedLearning);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Shows the check icon of the chosen row. INVISIBLE keeps the other icon's space in the
     * layout, and a value other than 0 or 1 hides both icons.
     */
    private void updateIcons(int learning) {
        scheduleOnIcon.setVisibility(learning==1 ? View.VISIBLE : View.INVISIBLE);
        scheduleOffIcon.setVisibility(learning==0 ? View.VISIBLE : View.INVISIBLE);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem)serializeFromArguments("device_item");
    }


    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_schedule_learning, container, false);
    }

    /**
     * Shown only if setScheduleLearning returns true, and dismissed in the callback whether the
     * request succeeded or not.
     */
    Dialog loadingDialog = null;
    private void saveLearning(int value) {
        if (DeviceRequests.setScheduleLearning(deviceItem.physical_id, deviceItem.device_type,value, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultValue) {

                if (loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }

                // Only a successful result updates and persists schedule_learning. A failure is
                // just logged, and the page stays open with the new choice still shown.
                if (ResultUtils.isSuccess(resultValue)){
                    Log.d("andy", "---result-ok-" + resultValue);
                    deviceItem.schedule_learning = value;
                    saveDevice(deviceItem);
                }else{
                    Log.d("andy", "---result--fail-" + resultValue);
                }

            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }

    }

    /**
     * After a successful write it posts an EventMessage with code 8 carrying the device and closes
     * the page; otherwise it shows a toast.
     */
    private void saveDevice(DeviceItem deviceItem) {
        DeviceManager.getInstance().updateDevice(deviceItem, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultValue) {
                if (ResultUtils.isSuccess(resultValue)) {
                    Log.d("andy", "---write-datebase-success-" + resultValue);
                    EventBus.post(new EventMessage(8, deviceItem));
                    goBack();
                } else {
                    AppUtil.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

}
