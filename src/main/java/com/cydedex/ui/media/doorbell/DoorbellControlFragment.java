/*
 * Builds its views in code: a centred number above a slider from 0 to 100. The volume comes from
 * the DeviceItem in the arguments. The number follows every slider change, and on release only a
 * value that differs from device_volume is sent. A confirmed change is saved into the item and
 * DeviceManager; a refused one shows the error and restores the old value.
 */
package com.cydedex.ui.media.doorbell;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.ScreenUtil;

import org.json.JSONObject;

/**
 * The doorbell's voice setting: the volume of its speaker (0 to 100). The slider's value is sent
 * when it is let go; a refused change puts the slider back to the device's volume.
 */
public class DoorbellControlFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    private DeviceItem deviceItem;
    private SeekBar volumeBar;
    private TextView valueText;

    public static DoorbellControlFragment newInstance(DeviceItem deviceItem) {
        DoorbellControlFragment fragment = new DoorbellControlFragment();
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        fragment.setArguments(arg);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews reads this item without a null check, so the arguments must carry it.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        // 16 dp is turned into pixels for this screen's density and used on all four sides.
        int padding = ScreenUtil.dp2px(inflater.getContext(), 16);
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        valueText = new TextView(inflater.getContext());
        valueText.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.addView(valueText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        volumeBar = new SeekBar(inflater.getContext());
        volumeBar.setMax(100);
        layout.addView(volumeBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_setting_item_voice);
        // The starting value is set before the listener is attached, so this setProgress starts no
        // callback.
        showVolume(deviceItem.device_volume);
        volumeBar.setOnSeekBarChangeListener(this);
    }

    private void showVolume(int volume) {
        volumeBar.setProgress(volume);
        valueText.setText(String.valueOf(volume));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser is ignored, so the number also follows setProgress calls made by showVolume
        // after a failure.
        valueText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Letting go at the starting value sends nothing: with a volume of 40, dragging to 70 and
        // back to 40 makes no request.
        if (seekBar.getProgress() != deviceItem.device_volume) {
            setVolume(seekBar.getProgress());
        }
    }

    private void setVolume(final int volume) {
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
        DeviceRequests.setDeviceVolume(deviceItem, volume, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int errcode, JSONObject result) {
                // The dialog is closed before the isActive check, so it goes away even when the
                // screen has been left.
                loadingDialog.dismiss();
                if (!isActive()) {
                    return;
                }
                if (ResultUtils.isSuccess(errcode)) {
                    // device_volume changes only on success. If a move from 40 to 70 fails, it
                    // stays 40 and showVolume puts the slider back to 40.
                    deviceItem.device_volume = volume;
                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(errcode));
                    showVolume(deviceItem.device_volume);
                }
            }
        });
    }
}
