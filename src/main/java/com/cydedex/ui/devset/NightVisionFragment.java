/*
 * Lets the user pick a night-vision mode for one device or for one channel of a hub, and for the
 * auto modes a sensitivity level or a light-off delay. The arguments give a device id, a source
 * type and a channel id. initContent binds the views, and loadDeviceInfo then fetches the device
 * and shows its current values. Each choice is sent with DeviceRequests behind a progress dialog:
 * source type 30 sends a JSON array naming the channel's physical_id through setHubDevice, and any
 * other type sets one named option. Fields and highlights change only after a success result.
 * nightVisionMode and nightLevel then hold the confirmed state that skips repeat requests and
 * routes picker taps.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NightVisionFragment extends BaseFragment implements View.OnClickListener, ThreeButtonsView.OnButtonClickListener {
    /**
     * Device whose status list is fetched and whose options are set for non-hub source types.
     */
    private String deviceId;
    /**
     * Source type from the arguments: 30 selects the hub path keyed by channelId, and 35 or 37
     * switch the labels to the double-light texts.
     */
    private int sourceType;
    private TextView hintText;
    private TextView autoNightVisionText;
    private TextView alwaysOnText;
    private TextView alwaysOffText;
    private TextView sensitivityLabel;
    private TextView modeText;
    private TextView hintBottomText;
    private View autoContainer;

    private Dialog progressDialog;
    /**
     * Last confirmed mode, going by the case labels below: 1 auto, 2 always on, 3 off, 4 new auto,
     * 5 always on dual-light. It is 1 until loadDeviceInfo applies the device value.
     */
    private int nightVisionMode = 1;

    /**
     * Last confirmed sensitivity position. It starts at 0, so tapping position 0 before loading
     * finishes sends nothing.
     */
    private int nightLevel = 0;
    /**
     * Sensitivity picker, always routed to sendNightLevel; autoModeNewButtons is the second
     * picker, routed through onClick(int).
     */
    private ThreeButtonsView autoModeButtons;
    private ThreeButtonsView autoModeNewButtons;
    private int lightOffPosition = 0;
    private DeviceItem deviceItem;

    /**
     * Channel whose passive_device entry supplies the physical_id and the current values on the
     * hub path.
     */
    private int channelId;

    /**
     * Does nothing when position equals nightLevel. The hub path passes -1 for the mode so that
     * buildNightVisionParams omits nightvision and sends night_level only. On success
     * applyNightLevel stores the position and moves the picker.
     */
    private void sendNightLevel(final int position) {

        if (nightLevel != position) {
            progressDialog = DialogUtils.showDefaultLoadingDialog(context);

            // type 30: the channel is a sub-device listed in passive_device
            if (sourceType == 30) {
                DeviceRequests.setHubDevice(deviceItem, buildNightVisionParams(-1, position), new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        progressDialog.dismiss();

                        if (ResultUtils.isSuccess(resultCode)) {
                            applyNightLevel(position);
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                        }
                    }
                });
            } else {
                DeviceRequests.setDeviceOptionWithType(deviceId, sourceType, "night_level", position, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int result) {
                        progressDialog.dismiss();

                        if (ResultUtils.isSuccess(result)) {
                            Logger.info("succeed to operate==========position=" + position);
                            applyNightLevel(position);
                            AppUtil.showShortToastRes(R.string.errcode_100100074);
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                        }
                    }
                });
            }
        }
    }

    /**
     * Maps the delay picker position to seconds: 0→10, 1→30, 2→60, anything else→30, so position 2
     * sends light_off_after 60. Unlike sendNightLevel it sends even when the delay has not
     * changed. On success it calls applyNightVisionMode with the current mode; lightOffPosition is
     * not changed here.
     */
    private void sendLightOffAfter(final int position) {

        int val = 10;
        if (position == 0) {
            val = 10;
        } else if (position == 1) {
            val = 30;
        } else if (position == 2) {
            val = 60;
        } else {
            val = 30;
        }

        progressDialog = DialogUtils.showDefaultLoadingDialog(context);

        if (sourceType == 30) {
            DeviceRequests.setHubDevice(deviceItem, buildLightOffParams(val), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    progressDialog.dismiss();

                    if (ResultUtils.isSuccess(resultCode)) {
                        applyNightVisionMode(nightVisionMode);
                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                    }
                }
            });
        } else {
            DeviceRequests.setDeviceOptionWithType(deviceId, sourceType, "light_off_after", val, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    progressDialog.dismiss();

                    if (ResultUtils.isSuccess(result)) {
                        Logger.info("succeed to operate==========nightvision=" + position);

                        applyNightVisionMode(nightVisionMode);

                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });
        }
    }

    /**
     * Keys match those onCreate reads; channelId is only used on the type 30 hub path.
     */
    public static NightVisionFragment newInstance(String deviceId, int source, int channelId) {

        NightVisionFragment instance = new NightVisionFragment();
        Bundle bundle = new Bundle();
        bundle.putString("extra_device_id", deviceId);
        bundle.putInt("type", source);
        bundle.putInt("EXTRA_CHANNEL_ID", channelId);
        instance.setArguments(bundle);
        return instance;
    }

    /**
     * Resets all three label colours, records mode as current, then highlights it and shows its
     * panels. For device_type 35 or 37, mode 1 highlights the Off label and shows the sensitivity
     * picker, matching onClick(View), where Off sends 1 and Auto sends 4; other devices highlight
     * Auto for mode 1. An unknown mode leaves every label plain but is still stored.
     */
    private void applyNightVisionMode(int mode) {
        resetButtonColors();

        this.nightVisionMode = mode;

        switch (mode) {

            case 3: //off
                autoContainer.setVisibility(View.GONE);
                alwaysOffText.setTextColor(Color.WHITE);
                alwaysOffText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;

            case 2: //on
                autoContainer.setVisibility(View.GONE);
                alwaysOnText.setTextColor(Color.WHITE);
                alwaysOnText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                break;
            case 1: //auto
                if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                    autoModeNewButtons.setVisibility(View.GONE);
                    autoModeButtons.setVisibility(View.VISIBLE);
                    autoContainer.setVisibility(View.VISIBLE);
                    alwaysOffText.setTextColor(Color.WHITE);
                    alwaysOffText.setBackgroundColor(getResources().getColor(R.color.color_accent));

                    String featureList = deviceItem.feature_list;
                    // Sensitivity controls are hidden only when feature_list contains
                    // no-nv-sensitivity; an empty or null list keeps them.
                    if (TextUtils.isEmpty(featureList) || !featureList.contains("no-nv-sensitivity")) {
                        findViewById(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                        hintText.setText(R.string.tips_txt_night_vision_auto);
                        hintBottomText.setText(R.string.tips_txt_night_vision_auto_light_strength_desc);
                    } else {
                        findViewById(R.id.ll_sensitivity).setVisibility(View.GONE);
                        hintText.setVisibility(View.GONE);
                    }
                } else {
                    autoContainer.setVisibility(View.VISIBLE);
                    autoNightVisionText.setTextColor(Color.WHITE);
                    autoNightVisionText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                }

                // Service builds replace the label with a fixed string chosen by the locale.
                if (AppConfig.isServiceBuild()) {
                    if (AppUtils.isChinese()) {
                        sensitivityLabel.setText("灵敏度");
                    } else {
                        sensitivityLabel.setText("Sensitivity:");
                    }
                }
                break;
            case 4: //new auto
                autoModeNewButtons.setVisibility(View.VISIBLE);
                autoModeButtons.setVisibility(View.GONE);
                autoContainer.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_sensitivity).setVisibility(View.VISIBLE);
                autoNightVisionText.setTextColor(Color.WHITE);
                autoNightVisionText.setBackgroundColor(getResources().getColor(R.color.color_accent));
                hintText.setText(R.string.tips_txt_night_vision_auto_dl);
                hintText.setVisibility(View.VISIBLE);
                hintBottomText.setText(R.string.tips_txt_night_vision_auto_light_strength_desc_dl);

                if (AppConfig.isServiceBuild()) {
                    if (AppUtils.isChinese()) {
                        modeText.setText("夜视模式");
                    }
                    if (AppUtils.isChinese()) {
                        sensitivityLabel.setText("时长");
                    } else {
                        sensitivityLabel.setText("Spotlight time");
                    }
                }
                break;
            case 5: //always on dual-light
                hintText.setText(R.string.tips_txt_night_vision_awayson_dl);
                hintText.setVisibility(View.VISIBLE);
                autoContainer.setVisibility(View.VISIBLE);

                // INVISIBLE, unlike GONE, hides the sensitivity row but keeps its space in the
                // layout.
                findViewById(R.id.ll_sensitivity).setVisibility(View.INVISIBLE);

                alwaysOnText.setTextColor(Color.WHITE);
                alwaysOnText.setBackgroundColor(getResources().getColor(R.color.color_accent));
        }
    }

    /**
     * Builds a one-element JSON array for setHubDevice. physical_id starts as the device's own and
     * is replaced by the first passive_device entry whose channel_id equals channelId. A -1
     * argument leaves its key out, so (3, -1) gives
     * [{"physical_id":…,"channel_id":…,"nightvision":3}]. Any exception, including one from a null
     * passive_device list, is printed and "[]" is returned, because the object is added last.
     */
    private String buildNightVisionParams(int nightVision, int nightLevel) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jo = new JSONObject();
            String physicalId = deviceItem.physical_id;

            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channelId) {
                    physicalId = item.physical_id;
                    break;
                }
            }
            jo.put("physical_id", physicalId);
            jo.put("channel_id", channelId);

            if (nightVision != -1) {
                jo.put("nightvision", nightVision);
            }
            if (nightLevel != -1) {
                jo.put("night_level", nightLevel);
            }
            jsonArray.put(jo);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Same physical_id lookup and fallback as buildNightVisionParams, but it carries only
     * light_off_after; -1 omits it.
     */
    private String buildLightOffParams(int timeVal) {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jo = new JSONObject();
            String physicalId = deviceItem.physical_id;

            for (AccessItem item : deviceItem.passive_device) {
                if (item.channel_id == channelId) {
                    physicalId = item.physical_id;
                    break;
                }
            }
            jo.put("physical_id", physicalId);
            jo.put("channel_id", channelId);

            if (timeVal != -1) {
                jo.put("light_off_after", timeVal);
            }
            jsonArray.put(jo);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Has no equality check of its own; onClick(View) makes it before calling. On success
     * applyNightVisionMode records the value as the current mode. On failure the previous
     * highlight stays and the message from ResultUtils is shown.
     */
    public void sendNightVisionMode(final int value) {

        progressDialog = DialogUtils.showDefaultLoadingDialog(context);

        if (sourceType == 30) {

            DeviceRequests.setHubDevice(deviceItem, buildNightVisionParams(value, -1), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    progressDialog.dismiss();

                    if (ResultUtils.isSuccess(resultCode)) {
                        applyNightVisionMode(value);
                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                    }
                }
            });

        } else {
            DeviceRequests.setDeviceOptionWithType(deviceId, sourceType, "nightvision", value, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    progressDialog.dismiss();

                    if (ResultUtils.isSuccess(result)) {
                        Logger.info("succeed to operate==========nightvision=" + value);

                        applyNightVisionMode(value);

                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });
        }
    }

    @Override
    protected void onSetupView(Bundle savedInstanceState) {
        setTitle(R.string.txt_setting_item_night_vision);
    }

    /**
     * Rebuilds deviceItem from the first element of the response's data array. A JSON error, such
     * as an empty array, leaves deviceItem unchanged: on the first load it stays null and ends in
     * the error toast. Hub channels take nightvision and night_level from the matching
     * passive_device entry; when no entry matches, nothing is applied and no message appears.
     * Other types use the device's own fields, plus the light-off delay for source type 35 or
     * device type 37.
     */
    public void loadDeviceInfo() {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());

        DeviceRequests.getDeviceStatusList(deviceId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject jData) {
                progressDialog.dismiss();
                if (ResultUtils.isSuccess(resultCode)) {
                    try {
                        JSONObject jDevice = jData.getJSONArray("data").getJSONObject(0);
                        deviceItem = DeviceItem.createFromJson(jDevice);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (deviceItem != null) {

                        if (sourceType == 30) {
                            if (deviceItem.passive_device != null) {
                                for (AccessItem item : deviceItem.passive_device) {
                                    if (item.channel_id == channelId) {
                                        applyNightVisionMode(item.nightvision);
                                        applyNightLevel(item.night_level);
                                        break;
                                    }
                                }
                            } else {
                                AppUtil.showShortToastRes(R.string.errcode_100100107);
                            }
                        } else {

                            applyNightVisionMode(deviceItem.nightvision);
                            applyNightLevel(deviceItem.night_level);

                            if (sourceType == 35 || deviceItem.device_type == 37) {
                                applyLightOffAfter(deviceItem.light_off_after);
                            }
                        }
                    } else {
                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                    }
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_100100107);
                }
            }
        });
    }

    /**
     * The Auto, On and Off labels go to onClick(View). The sensitivity picker always sends a
     * level, while the second picker goes through onClick(int), which chooses what to send by the
     * current mode.
     */
    public void setListeners() {
        autoNightVisionText.setOnClickListener(this);
        alwaysOnText.setOnClickListener(this);
        alwaysOffText.setOnClickListener(this);

        autoModeButtons.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                sendNightLevel(position);
            }
        });

        autoModeNewButtons.setOnButtonClickListener(this);
    }

    public void resetButtonColors() {
        autoNightVisionText.setBackgroundColor(Color.WHITE);
        alwaysOnText.setBackgroundColor(Color.WHITE);
        alwaysOffText.setBackgroundColor(Color.WHITE);

        autoNightVisionText.setTextColor(Color.BLACK);
        alwaysOnText.setTextColor(Color.BLACK);
        alwaysOffText.setTextColor(Color.BLACK);
    }

    @Override
    protected void initContent() {
        autoNightVisionText = (TextView) findViewById(R.id.tv_night_vision_auto);
        alwaysOnText = (TextView) findViewById(R.id.tv_night_vision_on);
        alwaysOffText = (TextView) findViewById(R.id.tv_night_vision_off);

        sensitivityLabel = (TextView) findViewById(R.id.mTv_tip);

        autoContainer = findViewById(R.id.ll_auto_container);

        autoModeButtons = (ThreeButtonsView) findViewById(R.id.tbv_night_vision_auto_mode);
        autoModeNewButtons = (ThreeButtonsView) findViewById(R.id.tbv_night_vision_auto_mode_new);

        hintText = (TextView) findViewById(R.id.tv_hint);
        hintBottomText = (TextView) findViewById(R.id.tv_hint_bottom);
        modeText = (TextView) findViewById(R.id.tv_mode);

        // Double-light source types get their own label texts and show the mode heading; other
        // types hide the heading.
        if (sourceType == 35 || sourceType == 37) {
            autoNightVisionText.setText(R.string.txt_night_vision_auto_double_light);
            alwaysOnText.setText(R.string.txt_night_vision_always_on_double_light);
            alwaysOffText.setText(R.string.txt_night_vision_always_off_double_light);

            modeText.setVisibility(View.VISIBLE);
        } else {
            modeText.setVisibility(View.GONE);
        }

        // Listeners are attached before the fetch, so taps can arrive while deviceItem is still
        // null.
        setListeners();

        loadDeviceInfo();
    }

    /**
     * Uses the level directly as the picker position.
     */
    public void applyNightLevel(int level) {

        nightLevel = level;
        autoModeButtons.setPosition(nightLevel);
    }

    /**
     * Inverse of the mapping in sendLightOffAfter: 10→0, 30→1, 60→2. Any other delay, for example
     * 20, shows position 0.
     */
    public void applyLightOffAfter(int value) {
        int position = 0;

        if (value == 10) {
            position = 0;
        } else if (value == 30) {
            position = 1;
        } else if (value == 60) {
            position = 2;
        }

        lightOffPosition = position;

        autoModeNewButtons.setPosition(lightOffPosition);
    }


    @Override
    public void onClick(View v) {
        // Mode choices depend on device_type, so taps are ignored until a status load has produced
        // deviceItem.
        if (deviceItem == null) {
            return;
        }
        switch (v.getId()) {
            default:
                break;
            case R.id.tv_night_vision_auto:
                // Dual-light devices (type 35 or 37) send 4 for Auto, 5 for On and 1 for Off;
                // other devices send 1, 2 and 3. Each request is skipped when that mode is already
                // current.
                if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                    if (nightVisionMode != 4) {
                        sendNightVisionMode(4);
                    }
                } else {
                    if (nightVisionMode != 1) {
                        sendNightVisionMode(1);
                    }
                }
                break;
            case R.id.tv_night_vision_on:

                if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                    if (nightVisionMode != 5) {
                        sendNightVisionMode(5);
                    }
                } else {
                    if (nightVisionMode != 2) {
                        sendNightVisionMode(2);
                    }
                }
                break;
            case R.id.tv_night_vision_off:

                if (deviceItem.device_type == 35 || deviceItem.device_type == 37) {
                    if (nightVisionMode != 1) {
                        sendNightVisionMode(1);
                    }
                } else {
                    if (nightVisionMode != 3) {
                        sendNightVisionMode(3);
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys match newInstance; a fragment created without arguments fails here.
        deviceId = getArguments().getString("extra_device_id");
        sourceType = getArguments().getInt("type");
        channelId = getArguments().getInt("EXTRA_CHANNEL_ID");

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
        return layoutInflater.inflate(R.layout.fragment_set_night_vision, null);
    }

    /**
     * Taps on the second picker: mode 2 sends the position as a night level, and mode 4 sends it
     * as a light-off delay. Mode 1 sends a night level only for source type 35 or device type 37.
     * Modes 3 and 5, and mode 1 on other devices, send nothing.
     */
    @Override
    public void onClick(int position) {

        if (nightVisionMode == 2) { //on
            sendNightLevel(position);
        } else if (nightVisionMode == 4) { //new auto
            sendLightOffAfter(position);
        } else if (nightVisionMode == 1 && (sourceType == 35 || deviceItem.device_type == 37)) { //auto
            sendNightLevel(position);
        }
    }
}
