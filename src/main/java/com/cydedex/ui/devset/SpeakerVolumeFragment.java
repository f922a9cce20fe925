/*
 * Reads the stored volume from the DeviceItem argument, puts it on a 0 to 100 slider, and keeps
 * the number label in step with every move. On release at a new value, the slider is disabled
 * while the request runs. Success writes the value into the item, updates DeviceManager and posts
 * event 8 with the item. Failure restores both slider and label from the stored volume and shows
 * the error.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;

import org.json.JSONObject;

/**
 * The device's speaker volume (device_volume, 0 to 100). One request is sent when the slider is
 * let go; a refused change puts the slider back.
 */
public class SpeakerVolumeFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    private DeviceItem deviceItem;
    private SeekBar volumeBar;
    private TextView volumeText;

    public static SpeakerVolumeFragment newInstance(DeviceItem item) {
        SpeakerVolumeFragment fragment = new SpeakerVolumeFragment();
        Bundle args = new Bundle();
        args.putSerializable("device_item", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_speaker_volume, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.dev_setting_volume_upper);
        volumeBar = (SeekBar) findView(R.id.sb_volume);
        volumeText = (TextView) findView(R.id.tv_volume_value);
        volumeBar.setMax(100);
        // Set before the listener is attached, so this first value is not reported to
        // onProgressChanged.
        showVolume(deviceItem.device_volume);
        volumeBar.setOnSeekBarChangeListener(this);
    }

    private void showVolume(int volume) {
        volumeBar.setProgress(volume);
        volumeText.setText(String.valueOf(volume));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs for changes made in code, such as showVolume putting the slider back after a
        // refusal.
        volumeText.setText(String.valueOf(progress));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        final int volume = seekBar.getProgress();
        // Releasing at the stored value sends nothing. For example, with 40 stored, dragging to 60
        // and back to 40 makes no request.
        if (volume == deviceItem.device_volume) {
            return;
        }
        // Disabled until the reply arrives, so a second request cannot start while one is in
        // flight.
        volumeBar.setEnabled(false);
        DeviceRequests.setDeviceVolume(deviceItem, volume, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // A reply after the fragment is gone is dropped entirely. The item and
                // DeviceManager then keep the old value, even when the device accepted the new
                // one.
                if (!isActive()) {
                    return;
                }
                volumeBar.setEnabled(true);
                if (ResultUtils.isSuccess(code)) {
                    // The stored value changes only on success, so it stays the baseline for both
                    // the no-change check and the reset after a failure.
                    deviceItem.device_volume = volume;
                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                    EventBus.post(new EventMessage(8, deviceItem));
                } else {
                    showVolume(deviceItem.device_volume);
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }
}
