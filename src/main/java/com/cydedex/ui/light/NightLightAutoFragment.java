/*
 * Reads a device from its arguments. When the view is created for a device whose light_mode isn't
 * 2, it sends a settings JSON with light_mode 2 while a loading dialog shows. On success the local
 * device is updated and handed to the inherited listener. On failure an error toast appears and
 * the device keeps its old mode.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Panel of the automatic night light mode (mode 2: the light follows the surrounding light). Like
 * the timer panel, opening it while the device is in another mode switches the device to this one,
 * and the saved device goes back to the listener.
 */
public class NightLightAutoFragment extends DeviceArgsFragment {

    private DeviceItem deviceItem;

    public static NightLightAutoFragment newInstance(DeviceItem deviceItem) {
        NightLightAutoFragment fragment = new NightLightAutoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the arguments hold no device, in which case nothing is ever sent.
        deviceItem = serializeFromArguments("device_item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_night_light_set_auto, container, false);
        // Opening the panel again for a device already in mode 2 sends nothing.
        if (deviceItem != null && deviceItem.light_mode != 2) {
            saveAutoMode();
        }
        return view;
    }

    private void saveAutoMode() {
        // The body carries only light_mode, so no other light setting is part of this request.
        JSONObject settings = new JSONObject();
        try {
            settings.put("light_mode", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Dialog loadingDialog = DialogUtils.showLoadingDialogRes(getActivity(), R.string.txt_wait_loading);
        DeviceRequests.setLightSettings(deviceItem, settings.toString(), new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int error) {
                // Guarded so a missing or already closed loading dialog is skipped.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if (ResultUtils.isSuccess(error)) {
                    // Set only after success, so a failed request leaves light_mode unchanged and
                    // the next opening of the panel tries again.
                    deviceItem.light_mode = 2;
                    if (listener != null) {
                        listener.onDeviceChanged(deviceItem);
                    }
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                }
            }
        });
    }
}
