/*
 * Shows and changes how long a motion-triggered recording lasts for the device passed in the
 * fragment arguments. onCreate restores the DeviceItem, and initContent binds the views and then
 * picks the starting mode from the device's if_cvr flag and its alarm_record_duration. A tap on
 * the four-position picker becomes 15, 30, 60 or 90 seconds, and that value is sent through
 * DeviceManager behind a loading dialog only when it differs from recordDuration. Taps on the
 * Unlimited and Custom labels only switch the highlighted label, the picker panel and the tip
 * text.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.FourButtonsView;

public class MotionClipLengthFragment extends BaseFragment implements FourButtonsView.OnButtonClickListener, View.OnClickListener {

    private LinearLayout lengthContainer;

    private Dialog progressDialog = null;
    private TextView unlimitedText;
    private TextView customText;
    private TextView tipsText;

    private FourButtonsView lengthButtons;

    /**
     * Duration in seconds last known to be stored on the device; it starts at 15 until initData
     * copies the device value. It changes only after a successful save, so a failed save can be
     * retried with the same choice.
     */
    private int recordDuration = 15;
    private DeviceItem deviceItem;

    /**
     * Inverse of the mapping in onClick(int): 15→0, 30→1, 60→2, 90→3. Any other stored value, for
     * example 45, falls to position 0, so the picker then shows 15.
     */
    private int selectDurationButton(int duration) {
        int position = 0;
        switch (duration) {
            case 15:
                position = 0;
                break;
            case 30:
                position = 1;
                break;
            case 60:
                position = 2;
                break;
            case 90:
                position = 3;
                break;
            default:
                position = 0;
                break;
        }
        lengthButtons.setPosition(position);
        return position;
    }

    /**
     * Stores the device under "device_item", the key onCreate reads back.
     */
    public static MotionClipLengthFragment newInstance(DeviceItem item) {
        MotionClipLengthFragment instance = new MotionClipLengthFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Must run before initData or applyModeViews, because both use the views found here.
     */
    private void setupClipLengthViews() {
        setTitle(R.string.txt_setting_item_new_motion_clip_length);

        lengthButtons = (FourButtonsView) findViewById(R.id.tbv_sound_detection_sensitivity);
        lengthButtons.setOnButtonClickListener(this);

        unlimitedText = (TextView) findViewById(R.id.tv_unlimited);
        unlimitedText.setOnClickListener(this);
        customText = (TextView) findViewById(R.id.tv_custom);
        customText.setOnClickListener(this);

        tipsText = (TextView) findViewById(R.id.tv_tips);

        lengthContainer = (LinearLayout) findViewById(R.id.ll_len);
    }

    /**
     * Mode 1 is never chosen here: if_cvr 0 opens in mode 0, and any other value opens in Custom
     * with the picker set from recordDuration.
     */
    private void initData() {
        recordDuration = deviceItem.alarm_record_duration;
        if (deviceItem.if_cvr == 0) { // no cloud
            applyModeViews(0);
        } else {
            //custom
            applyModeViews(2);
            selectDurationButton(recordDuration);
        }
    }

    /**
     * Mode 0 is Unlimited without cloud (grey highlight), 1 is Unlimited with cloud (accent
     * highlight), 2 is Custom (accent highlight, picker shown). Colours are reset first so only
     * one label stays highlighted; an unknown mode only resets them.
     */
    private void applyModeViews(int mode) {
        resetModeColors();
        switch (mode) {
            case 0:
                // unlimited
                unlimitedText.setBackgroundColor(getColor(R.color.gray));
                unlimitedText.setTextColor(Color.WHITE);
                lengthContainer.setVisibility(View.GONE);
                tipsText.setText(R.string.txt_motion_clip_len_unlimited_tips_cloudless);
                break;

            case 1:
                unlimitedText.setBackgroundColor(getColor(R.color.color_accent));
                unlimitedText.setTextColor(Color.WHITE);
                lengthContainer.setVisibility(View.GONE);
                tipsText.setText(R.string.txt_motion_clip_len_unlimited_tips);
                break;

            case 2:
                customText.setBackgroundColor(getColor(R.color.color_accent));
                customText.setTextColor(Color.WHITE);
                lengthContainer.setVisibility(View.VISIBLE);
                tipsText.setText(R.string.txt_motion_clip_len_custom_tips);
                // Only mode 2 makes tipsText visible; modes 0 and 1 keep its current visibility.
                tipsText.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    private void resetModeColors() {
        unlimitedText.setBackgroundColor(Color.WHITE);
        customText.setBackgroundColor(Color.WHITE);

        unlimitedText.setTextColor(Color.BLACK);
        customText.setTextColor(Color.BLACK);
    }

    /**
     * The null check lets this run even when no progressDialog was shown. recordDuration is
     * updated only when ResultUtils reports success.
     */
    public void setAlarmRecordDuration(final int duration) {
        DeviceManager.getInstance().modifyDeviceAttr(deviceItem, "alarm_record_duration", duration, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (ResultUtils.isSuccess(result)) {
                    recordDuration = duration;
                    AppUtil.showCenteredToast("successful ");
                } else {
                    AppUtil.showCenteredToast("fail");
                }
            }
        });
    }


    @Override
    protected void onSetupView(Bundle savedInstanceState) {
    }

    @Override
    protected void initContent() {
        setupClipLengthViews();
        initData();
    }

    @Override
    public void onClick(int position) {
        Logger.info("position:" + position);
        int duration = 15;

        switch (position) {
            case 0:
                duration = 15;
                break;
            case 1:
                duration = 30;
                break;
            case 2:
                duration = 60;
                break;
            case 3:
                duration = 90;
                break;
            default:
                duration = 15;
                break;
        }

        // Skips the request when the tapped length already matches, e.g. tapping 30 while
        // recordDuration is 30.
        if (duration != recordDuration) {
            progressDialog = DialogUtils.showDefaultLoadingDialog(context);
            setAlarmRecordDuration(duration);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData and both click handlers read deviceItem without a null check.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // Hides the menu entry with id 5 when the menu contains it.
            MenuItem item = menu.findItem(5);
            if (null != item) {
                item.setVisible(false);
            }
        }
    }

    @Override
    protected View createContentView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.fragment_new_motion_clip_length, viewGroup, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_custom:
                // Custom is only switched to for devices with cloud; without it the tap is
                // ignored.
                if (deviceItem.if_cvr == 0) { // no cloud
                    return;
                } else {
                    applyModeViews(2);
                }
                break;
            case R.id.tv_unlimited:
                // Only if_cvr 1 gets the cloud look here, while initData treats any non-zero value
                // as cloud.
                if (deviceItem.if_cvr == 1) {
                    applyModeViews(1);
                } else {
                    applyModeViews(0);
                }
                break;

        }
    }
}
