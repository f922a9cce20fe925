/*
 * Sound detection settings: an on/off switch plus a three-button sensitivity choice. onCreate
 * reads the device id and type from the arguments. initViews finds the views, turns the switch on
 * provisionally, binds listeners and loads the device status. The status response is parsed into
 * deviceItem, and then the switch state and sensitivity are shown; the sensitivity container is
 * visible only while detection equals 1. Switch changes and sensitivity taps send the
 * "sound_detection" or "sound_sensitivity" option through setDeviceOptionWithType, and the UI
 * changes only after the server reports success.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 声音检测设置界面
 */
public class SoundDetectionFragment extends BaseFragment implements LoadingSwitch.OnSwitchListener,
        ThreeButtonsView.OnButtonClickListener {

    private String deviceId;
    private int type;

    private TextTextItemView itemView;
    private LoadingSwitch loadingSwitch;
    private View containerView;
    private ThreeButtonsView sensitivityButtons;

    private DeviceItem deviceItem;
    /**
     * Last confirmed switch value and sensitivity position; onClick compares against sensitivity
     * to avoid resending the current level.
     */
    private int switchState;
    private int sensitivity;
    /**
     * Shared by the load and the sensitivity request; each callback dismisses whatever dialog the
     * field holds.
     */
    private Dialog loadingDialog;

    /**
     * 构造函数
     */
    public SoundDetectionFragment() {
    }

    /**
     * 获取fragment实例
     *
     * @param deviceId
     *            设备id
     *
     * @return fragment实例
     */
    public static SoundDetectionFragment newInstance(String deviceId, int device_type) {
        final SoundDetectionFragment soundDetectionFragment = new SoundDetectionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", device_type);
        soundDetectionFragment.setArguments(bundle);
        return soundDetectionFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceId = getArguments().getString("extra_device_id");
        type = getArguments().getInt("type");
    }

    /**
     * 设置声音动检测情况
     *
     * @param statue
     */
    private void setDetection(final int statue) {
        // The switch shows its loading state until the request callback runs.
        loadingSwitch.setLoading(true);
        DeviceRequests.setDeviceOptionWithType(deviceId, type, "sound_detection", statue, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                loadingSwitch.setLoading(false);
                if (ResultUtils.isSuccess(result)) {
                    // On success, the confirmed state is stored and the sensitivity container is
                    // shown or hidden to match.
                    updateSwitchUi(statue);
                    AppUtil.showShortToastRes(R.string.errcode_100100074);
                }
                else {
                    // On failure, switchState is left unchanged and the server's error message is
                    // shown.
                    loadingSwitch.cancel();
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                }
            }
        });
    }

    /**
     * UI的更新
     *
     * @param sound_detection
     */
    private void updateSwitchUi(int sound_detection) {
        switchState = sound_detection;
        // Any value other than 1 counts as off and hides the sensitivity container.
        if (switchState == 1) {
            containerView.setVisibility(View.VISIBLE);
            loadingSwitch.setState(1);
        }
        else {
            loadingSwitch.setState(0);
            containerView.setVisibility(View.GONE);
        }
    }

    /**
     * 更新检测的灵敏度UI
     *
     * @param sound_sensitivity
     */
    private void updateSensitivityUi(int sound_sensitivity) {
        sensitivity = sound_sensitivity;
        // The stored value is used directly as the button position, and onClick sends the position
        // back, so both use the same scale.
        sensitivityButtons.setPosition(sensitivity);
    }

    /**
     * 获取设备信息
     */
    public void loadDeviceInfo() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());

        DeviceRequests.getDeviceStatusList(deviceId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonData) {
                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(result)) {
                    try {
                        JSONArray jsonArray = jsonData.getJSONArray("data");
                        // Only the first element of "data" is read; a JSONException leaves
                        // deviceItem null, which leads to the error toast below.
                        deviceItem = DeviceItem.createFromJson(jsonArray.getJSONObject(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (deviceItem != null) {
                        updateSwitchUi(deviceItem.sound_detection);
                        updateSensitivityUi(deviceItem.sound_sensitivity);
                    } else {
                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitleRes(R.string.txt_setting_item_sound_detection);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        final View rootView = inflater.inflate(R.layout.fragment_set_sound_detection, null);
        return rootView;
    }

    /**
     * 绑定监听事件
     */
    public void bindListeners() {
        loadingSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, final int state) {
                // State 1 enables detection, and any other state disables it.
                if (state == 1) {
                    setDetection(1);
                }
                else {
                    setDetection(0);
                }
            }
        });

        sensitivityButtons.setOnButtonClickListener(this);
    }

    @Override
    protected void initViews() {
        itemView = (TextTextItemView) findView(R.id.item_sound_detection_switch);
        loadingSwitch = itemView.getLoadingSwitchView();
        containerView = findView(R.id.ll_container);
        sensitivityButtons = (ThreeButtonsView) findView(R.id.tbv_sound_detection_sensitivity);
        // The switch starts on before loading; the real state replaces it once the load succeeds.
        loadingSwitch.setState(1);
        bindListeners();
        loadDeviceInfo();
    }

    @Override
    public void onClick(final int position) {
        // Example: with sensitivity 2, tapping button 2 sends nothing, while tapping 0 sends 0
        // and, on success, sets sensitivity to 0.
        if (sensitivity != position) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
            DeviceRequests.setDeviceOptionWithType(deviceId, type, "sound_sensitivity", position, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    loadingDialog.dismiss();
                    if (ResultUtils.isSuccess(result)) {
                        updateSensitivityUi(position);
                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    }
                    else {
                        // On failure, sensitivity and the selected button stay unchanged.
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });

        }
    }

    @Override
    public void onSwitchClick(View v, final int state) {
        // Sends the opposite of the state passed in: state 1 calls setDetection(0), and any other
        // state calls setDetection(1).
        if (state == 1) {
            setDetection(0);
        }
        else {
            setDetection(1);
        }
    }

}
