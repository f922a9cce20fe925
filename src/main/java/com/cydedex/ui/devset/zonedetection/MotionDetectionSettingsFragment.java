/*
 * Shows a device's motion sensitivity as one of three levels (0, 1 or 2) and lets the user change
 * it. onCreate reads the device id, type and channel from the arguments, and bindViews wires the
 * three-button control and the detection-area row. Each onResume fetches the device status and
 * applies its level through setSensitivity, which keeps the field, the button position and the tip
 * text together. A button tap sends the new level and, on success, stores it; on failure it moves
 * the buttons back to the stored level. The detection-area row opens ZoneDecPlayActivity with the
 * last fetched device.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ThreeButtonsView;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 动态检测灵敏度设置
 */
public class MotionDetectionSettingsFragment extends BaseFragment implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener {

    private TextView tipText;
    private ThreeButtonsView sensitivityButtons;
    private TextTextItemView detectionAreaItem;

    /**
     * Stores the arguments under the same keys that onCreate reads back, so the fragment must be
     * created through this method.
     */
    public static MotionDetectionSettingsFragment newInstance(String deviceId, int devType, int channelId) {
        MotionDetectionSettingsFragment fragment = new MotionDetectionSettingsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", devType);
        bundle.putInt("EXTRA_CHANNEL_ID", channelId);
        fragment.setArguments(bundle);
        return fragment;
    }

    private String deviceId;
    private int deviceType;
    private Dialog loadingDialog;
    private int channelId;
    /**
     * Holds the last level confirmed by a fetch or a successful save; onClick compares taps
     * against it and restores it after a failed save.
     */
    private int sensitivity = 0;    // 灵敏度
    private DeviceItem device;

    /**
     * Only levels 0, 1 and 2 have a tip; any other value leaves the current text unchanged.
     */
    private void updateTipText(int sensitivity) {
        switch (sensitivity) {
            case 0:
                tipText.setText("Only detect large movements, less notifications.");
                break;
            case 1:
                tipText.setText("All activity means motion detection is more easily triggered..");
                break;
            case 2:
                tipText.setText("Detect all movements, more notifications.");
                break;
        }
    }

    /**
     * Uses the first entry of the response's "data" array as this device. If parsing throws,
     * device keeps any earlier value, which is null on the first load, and a null device gives an
     * error toast instead of a level.
     */
    public void fetchDeviceSettings() {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(getContext());
        loadingDialog = dialog;
        DeviceRequests.getDeviceStatusList(deviceId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject result) {
                dialog.dismiss();
                if (ResultUtils.isSuccess(resultCode)) {
                    try {
                        JSONObject object = result.getJSONArray("data").getJSONObject(0);
                        device = DeviceItem.createFromJson(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (null != device){
                        setSensitivity(device.motion_sensitivity);
                    }else {
                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    public void bindListeners() {
        sensitivityButtons.setOnButtonClickListener(this);
        detectionAreaItem.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_motion_detection_settings, null);
        return view;
    }

    @Override
    protected void initEngine(Bundle bundle) {
        setTitle(R.string.txt_setting_item_zone_detection_setting);
    }

    /**
     * Called both after a fetch and after a save result, so all three views always change
     * together.
     */
    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
        this.sensitivityButtons.setPosition(sensitivity);
        updateTipText(sensitivity);
    }

    @Override
    protected void bindViews() {
        sensitivityButtons = (ThreeButtonsView) findView(R.id.tbv_motion_detection_setting);
        detectionAreaItem = (TextTextItemView) findView(R.id.item_detection_area);
        // For this brand the tip stays blank until a level is known.
        tipText = (TextView) findView(R.id.item_tip);
        if (AppConfig.isSggBrand()) {
            tipText.setText(" ");
        }
        bindListeners();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the Bundle set by newInstance; getArguments() is dereferenced without a check.
        deviceId = getArguments().getString("extra_device_id");
        deviceType = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching here re-reads the level every time the page returns to the foreground, for
        // example after leaving the zone play screen.
        fetchDeviceSettings();
    }

    /**
     * The tapped button's index is sent as the level. For example, with a stored level of 1,
     * tapping index 2 sends 2; success stores 2, while failure calls setSensitivity(1) and the
     * control snaps back. Tapping the current level sends nothing.
     */
    @Override
    public void onClick(int index) {
        Logger.error("mSensitivity=" + sensitivity);
        if (sensitivity == index) {
            return;
        }
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        loadingDialog = dialog;
        // The value goes out as the "motion_sensitivity" option along with the device type read
        // from the arguments.
        DeviceRequests.setDeviceOptionWithType(deviceId, deviceType, "motion_sensitivity", index, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultCode) {
                dialog.dismiss();
                if (ResultUtils.isSuccess(resultCode)) {
                    setSensitivity(index);
                    AppUtil.showShortToastRes(R.string.errcode_100100074);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                    // The field is written only on success, so at this point it still holds the
                    // previous level.
                    setSensitivity(sensitivity);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.item_detection_area:
                // Passes whatever device the last fetch produced; the play activity receives it as
                // the "device_item" extra.
                ZoneDecPlayActivity.launch(getContext(),device);
                break;
        }
    }
}
