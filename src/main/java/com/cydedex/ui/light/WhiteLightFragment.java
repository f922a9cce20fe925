/*
 * Brightness screen for a white light: a bar and a percentage label show the host device's
 * light_brightness, scaled from 0–255 to 0–1. The value chosen at the end of a drag is sent back
 * on the 0–255 scale. The label follows every bar change, only the final change sends a request,
 * and the stored brightness changes only when that request succeeds.
 */
package com.cydedex.ui.light;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.lightcolor.BrightnessBar;

public class WhiteLightFragment extends BaseFragment implements BrightnessBar.OnBrightnessChangedListener {

    private View rootView;
    private TextView brightnessText;
    private BrightnessBar brightnessBar;
    private Dialog loadingDialog;

    @Override
    protected void initViews() {
    }

    @Override
    protected void initData(Bundle bundle) {

    }

    /**
     * Must run before updateBrightnessUi, which uses both views.
     */
    private void findLightViews() {
        brightnessText = (TextView) rootView.findViewById(R.id.tv_brightness);
        brightnessBar = (BrightnessBar) rootView.findViewById(R.id.bb_brightness);

        bindBrightnessListener();
    }

    private void bindBrightnessListener() {
        brightnessBar.setOnBrightnessChangedListener(this);
    }

    /**
     * Scales the device value to 0.01–1 for the bar, for example 128 gives about 0.502 and a label
     * of 50. Values above 255 are capped at 1, and 0 is raised to 0.01 so the bar never sits at
     * zero.
     */
    private void updateBrightnessUi() {
        DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDevice();
        float brightness = deviceItem.light_brightness / 255f;
        if(brightness > 1f) {
            brightness = 1f;
        } else if(brightness < 0.01) {
            brightness = 0.01f;
        }

        brightnessBar.setBrightness(brightness);
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness, "" + (int) (brightness * 100))));
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_white_light, container, false);

        findLightViews();
        updateBrightnessUi();

        return rootView;
    }

    /**
     * Updates the label on every move, for example 0.736 shows 73; the request goes out only when
     * end is true.
     */
    @Override
    public void onBrightnessChanged(float brightness, boolean end) {
        Logger.errorTagged("aaa", "------------------------     " + brightness);

        int brightnessPercentage = (int) (brightness * 100);
        brightnessText.setText(String.format("%s%%", getString(R.string.text_color_fragment_brightness, "" + brightnessPercentage)));

        if(!end) {
            return;
        }

        final DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDevice();

        // Rescales to 0–255 and rounds half up, for example 0.5 gives 127.5 and sends 128; the
        // same rounded value is stored on success.
        final float v = brightness * 255f;
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        DeviceRequests.setDeviceOption(deviceItem.physical_id, "light_brightness", (int)(v + 0.5), new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int error) {
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if(ResultUtils.isSuccess(error)) {
                    deviceItem.light_brightness = (int) (v + 0.5);
                }
            }
        });
    }
}
