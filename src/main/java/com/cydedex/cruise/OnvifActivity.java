/*
 * Loads the device status once when the screen opens and sets the switch and the password field
 * from the first data entry. Flipping the switch and saving the password each send their own
 * request. The switch request's reply decides what is shown: success shows the new state through
 * showSwitch, and failure cancels the switch and toasts the error. Saving keeps the button in its
 * loading state until the reply comes back.
 */
package com.cydedex.cruise;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import org.json.JSONObject;

/**
 * ONVIF access of a camera ("extra_device_id"): the on/off switch (onvif_switch) and the password
 * ONVIF clients log in with (onvif_passwd), both read from the device status and written with
 * device_modify. The password row shows only while ONVIF is on.
 */
public class OnvifActivity extends BaseActivity implements View.OnClickListener {

    private String deviceId;
    private TextTextItemView switchItem;
    private View passwordBlock;
    private EditText passwordEdit;
    private LoadingBtn saveButton;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_onvif);
        setTitle(R.string.txt_dev_setting_onvif);
        deviceId = getIntent().getStringExtra("extra_device_id");

        switchItem = (TextTextItemView) findViewById(R.id.item_onvif_switch);
        passwordBlock = findViewById(R.id.ll_onvif_password);
        passwordEdit = (EditText) findViewById(R.id.et_onvif_password);
        saveButton = (LoadingBtn) findViewById(R.id.btn_onvif_save);
        saveButton.setOnClickListener(this);
        switchItem.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, final int state) {
                // The state is sent as the switch delivered it; the switch and the password block
                // change only after the server accepts it.
                DeviceRequests.setOnvifSwitch(deviceId, state, new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject response) {
                        if (ResultUtils.isSuccess(code)) {
                            showSwitch(state);
                        } else {
                            switchItem.getLoadingSwitchView().cancel();
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                        }
                    }
                });
            }
        });
        loadSettings();
    }

    private void loadSettings() {
        DeviceRequests.getDeviceStatusList(deviceId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // The reply can arrive after the screen has closed, and the views are then not
                // touched.
                if (isFinishing()) {
                    return;
                }
                JSONObject data = null;
                if (ResultUtils.isSuccess(code) && response != null && response.optJSONArray("data") != null) {
                    // Only the first object of the data array is read.
                    data = response.optJSONArray("data").optJSONObject(0);
                }
                if (data == null) {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    // With no readable status, the switch shows off and the password row is
                    // hidden.
                    showSwitch(0);
                    return;
                }
                showSwitch(data.optInt("onvif_switch", 0));
                // A missing onvif_passwd leaves the field empty.
                passwordEdit.setText(data.optString("onvif_passwd", ""));
            }
        });
    }

    private void showSwitch(int state) {
        switchItem.setSwitchState(state);
        // Only state 1 shows the password row; 0 or any other value hides it.
        passwordBlock.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() != R.id.btn_onvif_save) {
            return;
        }
        // Spaces around the password are dropped before sending, so "  abc " goes out as "abc" and
        // an all-space entry counts as empty.
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            AppUtil.showShortToastRes(R.string.txt_onvif_password_empty);
            return;
        }
        // Loading starts only after the empty check, so a rejected entry never shows it.
        saveButton.startLoading();
        DeviceRequests.setOnvifPassword(deviceId, password, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject response) {
                // Stopped first so the button leaves its loading state on either outcome.
                saveButton.stopLoading();
                if (ResultUtils.isSuccess(code)) {
                    AppUtil.showShortToastRes(R.string.tip_success);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                }
            }
        });
    }
}
