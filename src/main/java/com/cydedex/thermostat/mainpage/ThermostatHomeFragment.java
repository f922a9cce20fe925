/*
 * Shows one thermostat device and lets the user change its work mode, set-points and fan timer.
 * The DeviceItem comes from the fragment arguments in onCreate, and initView reads it, so onCreate
 * must run first. A DeviceAccSetEngine is sent an op_type 1 query every 5 seconds. Each reply
 * containing "common get ok" is cached in PreferenceHelper2 under the device's physical_id plus a
 * key, and refreshFromCache parses it with Gson, writes changed values back through DeviceManager
 * and redraws. Slider and mode choices go out through DeviceRequests behind a loading dialog. The
 * fan's remaining seconds drive a CountDownTimer whose ticks reach the views through a Handler,
 * with the seconds carried in the message's what value.
 */
package com.cydedex.thermostat.mainpage;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.thermostat.ThermostatResult;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;
import com.cydedex.thermostat.schedule.ScheduleFragment;
import com.cydedex.thermostat.schedule.TemperatureScheduleActivity;
import com.cydedex.thermostat.usage.TemperatureUsageDataActivity;
import com.cydedex.ui.photo.FanTimeDialog;
import com.cydedex.ui.photo.ModeSelectDialog;
import com.cydedex.ui.photo.StopConfirmDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页控制界面
 */

public class ThermostatHomeFragment extends BaseFragment implements View.OnClickListener {
    private ImageView modeButton;           //底下的模式切换按钮
    private ImageView fanButton;            //底下的风扇按钮
    private ImageView scheduleButton;       //底下的日程按钮
    private ImageView usageButton;          //底下的用量按钮
    private DoubleCtrlView doubleCtrlView;  //double滑动控件
    private TextView modeText;
    private TextView masterRoomText;
    private TextView subInfoText;
    private ImageView fanRotationView;
    private Animation fanRotationAnimation;
    private TextView temperatureText;
    private TextView countdownText;
    /**
     * Set by refreshFromCache when the device reports 65500 or more remaining fan seconds; when
     * true, the fan button opens the stop dialog instead of the duration picker.
     */
    boolean fanAlwaysOn = false;

    /**
     * Shared by every path; refreshTemperatures replaces it with the DeviceManager copy looked up
     * by physical_id, so later reads see values saved elsewhere.
     */
    private DeviceItem deviceItem;              //deviceItem
    /**
     * Built in initEngine for this device's physical_id and released in onDestroy.
     */
    private DeviceAccSetEngine accSetEngine;    //engine

    // 状态轮询定时器
    private CountDownTimer pollTimer;

    //ControlView
    private int celsiusCoolTemp;
    /**
     * Celsius-side set-points, used only when temp_show_type is not 0; refreshTemperatures fills
     * them from the Fahrenheit values, and sendTemperature converts them back before sending.
     */
    private int celsiusHeatTemp;
    private int celsiusAutoCoolLow;
    private int celsiusAutoHeatHigh;

    /**
     * Fahrenheit-side set-points, used when temp_show_type is 0; the slider listener writes them
     * and sendTemperature sends them unchanged.
     */
    private int coolTemp;//制冷模式的温度
    private int heatTemp;//制热模式的温度
    private int autoCoolTemp;//自动模式的低温
    private int autoHeatTemp;//自动模式的高温
    /**
     * Copied from deviceItem.work_mode by refreshMode: 0 auto, 1 cool, 2 heat, 3 off.
     */
    private int workMode;//工作模式
    /**
     * Auto-mode pair in the form "low-high", split on "-" into autoCoolTemp and autoHeatTemp.
     */
    private String autoTempString;

    // 风扇剩余时间和状态
    private int fanRemainTime = -1; // 风扇剩余时间（秒）
    /**
     * Non-null only while a timed fan run is being counted down; onClick uses this to pick between
     * the stop dialog and the duration picker.
     */
    private CountDownTimer countdownTimer; // 倒计时定时器

    /**
     * While it is showing, the Handler rewrites its message with the remaining time or the
     * always-on text.
     */
    StopConfirmDialog fanDialog;      //停止风扇dialog

    /**
     * Last second count the Handler received.
     */
    int remainSeconds = 0;

    private FanTimeDialog durationDialog;     //风扇时长选择dialog

    /**
     * Only one at a time; showLoading returns early while it is showing, and hideLoading clears it
     * so the next call builds a new one.
     */
    protected Dialog loadingDialog;      //loading

    @Override
    protected void handleEvent(EventMessage msg) {
        // Event 8 is handled twice: first the payload, if it is a DeviceItem, replaces the field;
        // then the switch reloads the DeviceManager copy by that item's physical_id, so the final
        // item is the manager's.
        super.handleEvent(msg);

        // Event 8 may carry a newer DeviceItem, which replaces the current one before the
        // temperatures and name are redrawn. Other payloads are ignored here.
        if (msg.what == 8) {
            if (msg.obj instanceof DeviceItem) {
                deviceItem = (DeviceItem) msg.obj;
                refreshTemperatures();
                // Any exception while setting the name is swallowed so the rest of the event still
                // runs.
                try {
                    if (!TextUtils.isEmpty(getDisplayName())) {
                        masterRoomText.setText(getDisplayName());
                    }
                } catch (Exception e) {
                }
            }
        }

        // Event 404 only redraws the set-points.
        switch (msg.what) {
            case 8:
                deviceItem = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
                refreshTemperatures();
                try {
                    if (!TextUtils.isEmpty(getDisplayName())) {
                        masterRoomText.setText(getDisplayName());
                    }
                } catch (Exception e) {
                }
                break;
            case 404:
                refreshTemperatures();
                break;
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with no parent; BaseFragment is left to attach the returned view.
        View rootView = inflater.inflate(R.layout.fragment_thermostat_home1, null);
        return rootView;
    }
    @Override
    protected void initView() {
        modeButton = (ImageView) findView(R.id.mIv_button);
        fanButton = (ImageView) findView(R.id.mIv_fan);
        scheduleButton = (ImageView) findView(R.id.mIv_schedule);
        usageButton = (ImageView) findView(R.id.mIv_usage);
        doubleCtrlView = (DoubleCtrlView) findView(R.id.mDoubleCtrl);
        // With locking on, refreshFromCache skips polled updates while getLockStatus reports true.
        doubleCtrlView.setCanLocked(true);
        modeText = (TextView) findView(R.id.mTv_mode);
        subInfoText = (TextView) findView(R.id.mTv_subinfo);
        fanRotationView = (ImageView) findView(R.id.mIv_fan_rotation);
        temperatureText = (TextView) findView(R.id.mTv_Temperature);
        // Type 0 shows current_temp as stored; any other type converts it from Fahrenheit first,
        // and the int cast truncates, so a converted 22.8 shows as 22.
        int temperature = (int) (deviceItem.temp_show_type == 0 ? deviceItem.current_temp
                : AppUtils.fahrenheitToCelsius(deviceItem.current_temp));
        temperatureText.setText(temperature + "");
        masterRoomText = (TextView) findView(R.id.mTv_masterroom);
        countdownText = (TextView) findView(R.id.mTv_time);

        if (!TextUtils.isEmpty(getDisplayName())) {
            masterRoomText.setText(getDisplayName());
        }

        modeButton.setOnClickListener(this);
        fanButton.setOnClickListener(this);
        scheduleButton.setOnClickListener(this);
        usageButton.setOnClickListener(this);

        // Which values are kept depends on the mode: auto keeps both ends, cool keeps only low,
        // heat keeps only high, and off keeps nothing but still calls sendTemperature.
        doubleCtrlView.setOnTemperSelectListener(new DoubleCtrlView.onTempSelectListener() {
            @Override
            public void onTimeReturn(int high, int low) {
                // Type 0 writes the Fahrenheit fields; otherwise the Celsius fields, which
                // sendTemperature converts before sending.
                if (deviceItem.temp_show_type == 0) {
                    if (workMode == 0) {  //自动模式
                        autoCoolTemp = low;//自动模式的低温
                        autoHeatTemp = high;//自动模式的高温
                    } else if (workMode == 1) {  //制冷模式
                        coolTemp = low;
                    } else if (workMode == 2) {  //制热模式
                        heatTemp = high;
                    }
                } else {
                    if (workMode == 0) {  //自动模式
                        celsiusAutoCoolLow = low;//自动模式的低温
                        celsiusAutoHeatHigh = high;//自动模式的高温
                    } else if (workMode == 1) {  //制冷模式
                        celsiusCoolTemp = low;
                    } else if (workMode == 2) {  //制热模式
                        celsiusHeatTemp = high;
                    }
                }
                sendTemperature();
            }
        });
        // refreshMode sets workMode, which the slider listener needs. The engine is created last,
        // after every view refreshFromCache touches has been found.
        refreshMode();
        refreshTemperatures();
        initEngine();
    }

    //初始化引擎
    private void initEngine() {
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);

        accSetEngine.setResponseListener(new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(int responseCode, boolean b, String s) {
                Logger.errorTagged("AAA", "JNI返回  ----   " + responseCode + "  --  " + b + "  --  " + s);
                // Replies that arrive after the fragment stops being active are dropped before any
                // view is touched.
                if (!isActive()) return;

                if (TextUtils.isEmpty(s)) {
                    return;
                }

                // Get and set replies are told apart by substring; only get replies carry state
                // and are cached, and set replies are ignored.
                if (s.contains("common get ok")) {  //get
                    // 缓存结果
                    PreferenceHelper2.putString(deviceItem.physical_id + KEY_THERMOSTAT_HOME_INFO, s);
                    refreshFromCache();
                } else if (s.contains("common set ok")) {   //set

                }
            }
        });

        // 启动轮询定时器
        startPolling();
    }

    // 启动轮询
    private void startPolling() {
        // A CountDownTimer of Integer.MAX_VALUE milliseconds, about 24.8 days, acts as a repeating
        // 5-second timer; onDestroy cancels it.
        pollTimer = new CountDownTimer(Integer.MAX_VALUE, 5000) {  //循环时间5s
            @Override
            public void onTick(long millisUntilFinished) {
                // op_type 1 with no other field is the status query; sendFanMode sends the same
                // op_type with a fan_mode added.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("op_type", 1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                accSetEngine.sendCommand(jsonObject.toString());
            }

            @Override
            public void onFinish() {
                // 不需要处理
            }
        }.start();
    }

    //发送风扇模式请求
    private void sendFanMode(int sendmode) {
        // fan_mode carries seconds from durationToSeconds, for example 3600 for the one-hour
        // choice or 65535 for always on.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 1);
            jsonObject.put("fan_mode", sendmode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.sendCommand(jsonObject.toString());
    }

    //展示loading
    public void showLoading() {
        // The showing check runs on the calling thread, while the dialog itself is created on the
        // UI thread.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
                loadingDialog.setCancelable(false);
            }
        });
    }

    //展示关闭风扇的Dialog
    public void showFanDialog() {
        // A new dialog is built on each tap; confirming sends op_type 3 through sendFanOff.
        fanDialog = new StopConfirmDialog(getContext());
        fanDialog.setConfirmListener(new StopConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                sendFanOff();
            }
        });
        fanDialog.show();
    }

    //取消时长
    private void cancelCountdown() {
        // The field is reset to null so onClick sees no countdown and offers the duration picker
        // next time.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    //请求风扇off
    private void sendFanOff() {
        // op_type 3 with no other field is the fan-off command; the changed state shows up through
        // a later poll.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("op_type", 3);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        accSetEngine.sendCommand(jsonObject.toString());
    }

    //启动风扇旋转动画
    public void startFanAnimation() {
        // An attached animation means the fan is already spinning, so repeated calls from each
        // poll don't restart it.
        if (fanRotationView.getAnimation() != null) {
            return;
        }

        if (fanRotationAnimation == null) {
            // Rotating from 360 to 0 degrees about the view's center turns it counter-clockwise,
            // one turn every 2000 ms, repeating forever at constant speed because of the linear
            // interpolator.
            fanRotationAnimation = new RotateAnimation(
                    360,
                    0,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            fanRotationAnimation.setDuration(2000);
            fanRotationAnimation.setRepeatCount(Animation.INFINITE);
            LinearInterpolator lin = new LinearInterpolator();
            fanRotationAnimation.setInterpolator(lin);
            fanRotationAnimation.setFillAfter(true);
        }

        if (fanRotationView.getAnimation() == null) {
            fanRotationView.startAnimation(fanRotationAnimation);
        }
    }

    //关闭风扇动画
    public void stopFanAnimation() {
        // The cached animation is dropped, so the next startFanAnimation builds a fresh one.
        if (fanRotationView.getAnimation() != null) {
            fanRotationView.clearAnimation();
            fanRotationAnimation.cancel(); // 取消动画
            fanRotationAnimation = null;
        }
    }

    /**
     * Holds the seconds from the last duration-picker choice, as passed to sendFanMode.
     */
    private int selectedDuration = 0;  // 保存当前选中的时长值(秒)

    /**
     * The item is stored as a Serializable under "device_item", the same key onCreate reads it
     * back with.
     */
    public static ThermostatHomeFragment newInstance(DeviceItem deviceItem) {
        ThermostatHomeFragment fragment = new ThermostatHomeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);

        return fragment;
    }

    // 设备状态缓存的key
    private static final String KEY_THERMOSTAT_HOME_INFO = "key_thermostat_home_info";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later method depends on this item being set here.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        // 缓存设备工作模式
        PreferenceHelper2.putInt("key_thermostat_mode", deviceItem.work_mode);

        // 读取各模式下设置的温度
        autoTempString = deviceItem.auto_temp;

        // The float set-points are truncated to whole degrees by the int cast.
        heatTemp = (int) deviceItem.heat_temp;
        coolTemp = (int) deviceItem.cool_temp;
        // 自动模式温度格式为 "低温-高温"
        if (!TextUtils.isEmpty(autoTempString)) {
            // Both sides of the "low-high" string must parse as integers; for example, "68-75"
            // gives 68 and 75.
            autoCoolTemp = Integer.parseInt(autoTempString.split("-")[0]);  //自动模式的低温
            autoHeatTemp = Integer.parseInt(autoTempString.split("-")[1]);  //自动模式的高温
        }
    }

    @Override
    public void onDestroy() {
        // The engine is destroyed and both timers are cancelled, so no reply or tick reaches the
        // views after destruction.
        super.onDestroy();
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }
    }

    @Override
    protected boolean isRefreshable() {
        return true;
    }

    @Override
    protected void initData(Bundle bundle) {
    }

    private void showModeDialog() {
        ModeSelectDialog modeSelectDialog = new ModeSelectDialog(getContext());
        modeSelectDialog.setModeSelectListener(new ModeSelectDialog.ModeSelectListener() {
            @Override
            public void onModeSelect(int index) {
                // 列表位置转换为工作模式：0-自动 1-制冷 2-制热 3-关闭
                int mode;
                // List rows are in a different order from the mode codes: row 0 sends 3 (off), row
                // 1 sends 0 (auto), row 2 sends 1 (cool), row 3 sends 2 (heat), and any other row
                // sends 0. Tapping the first row therefore turns the device off.
                switch (index) {
                    case 0: mode = 3; break;
                    case 1: mode = 0; break;
                    case 2: mode = 1; break;
                    case 3: mode = 2; break;
                    default: mode = 0;
                }
                // Despite its name, setFanMode sends this work mode through
                // DeviceRequests.setWorkMode.
                setFanMode(mode);
            }
        });
        modeSelectDialog.show();
    }

    private void showDurationDialog() {
        durationDialog = new FanTimeDialog(getContext());
        // The picker index goes through durationToSeconds. For example, index 8 sends 65535, which
        // later polls read as always on because it is at least 65500.
        durationDialog.setDefaultValue(0);
        durationDialog.setListener(new FanTimeDialog.OnMinSelectListener() {
            @Override
            public void onMinSelect(int index) {
                selectedDuration = durationToSeconds(index);
                sendFanMode(selectedDuration);
            }
        });
        durationDialog.show();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mIv_button:
                showModeDialog();
                break;
            case R.id.mIv_fan:
                // While the fan is always on, or a countdown is running, the button offers to stop
                // it; only an idle fan gets the duration picker.
                if (fanAlwaysOn) {
                    //需要停止风扇
                    showFanDialog();
                } else {
                    //倒计时开启时
                    if (countdownTimer == null) {
                        showDurationDialog();
                    } else {
                        showFanDialog();  //停止
                    }
                }
                break;
            case R.id.mIv_schedule:
                // The schedule screen gets both the fragment class to host and the current device
                // item.
                Intent scheduleIntent = new Intent(getActivity(), TemperatureScheduleActivity.class);
                scheduleIntent.putExtra("extra_fragment", ScheduleFragment.class);
                scheduleIntent.putExtra("device_item", deviceItem);
                activity.startActivity(scheduleIntent);
                break;
            case R.id.mIv_usage:
                Intent intent = new Intent(getActivity(), TemperatureUsageDataActivity.class);
                intent.putExtra("device_item", deviceItem);
                activity.startActivity(intent);
                break;
        }
    }

    /**
     * 刷新工作模式按钮、模式文字和滑动控件的可用状态
     */
    public void refreshMode() {
        // The slider halves are enabled per mode: auto enables both, cool only the right one, heat
        // only the left one, and off neither. Any other code leaves the views as they were.
        workMode = deviceItem.work_mode;
        switch (workMode) {
            case 0:  //自动模式
                doubleCtrlView.mLeftView.setEnable(true);
                doubleCtrlView.mRightView.setEnable(true);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_auto);
                modeText.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_auto));
                break;
            case 1:  //制冷模式
                doubleCtrlView.mLeftView.setEnable(false);
                doubleCtrlView.mRightView.setEnable(true);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_cool);
                modeText.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_cool));
                break;
            case 2:  //制热模式
                doubleCtrlView.mLeftView.setEnable(true);
                doubleCtrlView.mRightView.setEnable(false);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_hot);
                modeText.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_heat));
                break;
            case 3:  //关闭
                doubleCtrlView.mLeftView.setEnable(false);
                doubleCtrlView.mRightView.setEnable(false);
                modeButton.setImageResource(R.drawable.icon_thermostat_tab_switch);
                modeText.setText(AppUtil.getStringRes(R.string.txt_thermostat_mode_off));
                break;
        }
        doubleCtrlView.EnableAll();
    }

    /**
     * 从缓存的设备状态刷新界面
     */
    public void refreshFromCache() {
        // Polled values are not applied while the slider reports a lock, so a value being dragged
        // is not overwritten.
        if (doubleCtrlView.getLockStatus()) {
            return;
        }
        // The cache holds the last "common get ok" reply, stored by the engine listener under
        // physical_id plus the key.
        String cache = PreferenceHelper2.getString(deviceItem.physical_id + KEY_THERMOSTAT_HOME_INFO, "");
        if (TextUtils.isEmpty(cache)) {
            return;
        }

        // 显示当前的温度和湿度
        try {
            Gson gson = new Gson();
            ThermostatResult result = gson.fromJson(cache, ThermostatResult.class);

            // With a null result or an empty info list the display block is skipped; the later
            // reads of element 0 then throw, and the outer catch ends the refresh.
            if (result == null || result.getInfo().size() == 0) {
            } else {
                float currentTemp = result.getInfo().get(0).getCurrent_temp();
                int humidity = result.getInfo().get(0).getCurrent_hum();

                // Adding 0.5 before the cast rounds to the nearest degree for positive values:
                // 72.5 becomes 73 and 72.4 becomes 72.
                int temp = (int) (currentTemp + 0.5);

                // The device is saved only when the rounded reading differs from the stored one.
                if ((int)deviceItem.current_temp != temp) {
                    deviceItem.current_temp = temp;
                    // 保存设备信息
                    DeviceManager.getInstance().updateDevice(deviceItem, null);
                }

                // Type 0 shows the reading as received; type 1 shows it converted to Celsius; any
                // other type leaves both texts as they were.
                if (deviceItem.temp_show_type == 0) {
                    temperatureText.setText(String.valueOf(temp));
                    subInfoText.setText(String.format(AppUtil.getStringRes(R.string.txt_thermostat_temp_humi), temp, humidity));

                } else if (deviceItem.temp_show_type == 1) {
                    temperatureText.setText(String.valueOf(AppUtils.fahrenheitToCelsiusInt(temp)));
                    subInfoText.setText(String.format(AppUtil.getStringRes(R.string.txt_thermostat_temp_humi), AppUtils.fahrenheitToCelsiusInt(temp), humidity));
                }
            }

            // 设置当前显示的工作模式
            int workMode = result.getInfo().get(0).getWork_mode();

            // 当前实际运行的工作模式
            int curWorkMode = result.getInfo().get(0).getCurrWork_mode();
            // The reported mode is stored, cached and saved before refreshMode, which reads
            // workMode from deviceItem.
            deviceItem.work_mode = workMode;
            PreferenceHelper2.putInt("key_thermostat_mode", workMode);
            DeviceManager.getInstance().updateDevice(deviceItem, null);
            refreshMode();
            refreshTemperatures();

            //工作模式，是否允许改点
            if (workMode == 3) {
                // Off mode disables the schedule button; every other mode enables it.
                scheduleButton.setEnabled(false);
            } else {
                scheduleButton.setEnabled(true);
            }

            //发送当前工作模式
            EventBus.post(new EventMessage(406, curWorkMode));

            // 更新温度显示
            float coolTemp = result.getInfo().get(0).getCool_temp();    //制冷设置的温度
            float heatTemp = result.getInfo().get(0).getHeat_temp();    //制热设置的温度
            // Both set-points are rounded the same way, so 68.4 and 75.6 become 68 and 76.
            int coolTemp_int = (int) (coolTemp + 0.5);
            int heatTemp_int = (int) (heatTemp + 0.5);

            // Only the set-point for the reported mode is stored; in auto both are joined as
            // "cool-heat", so the example above gives "68-76". Off mode stores nothing.
            switch (workMode) {
                case 1:
                    deviceItem.cool_temp = coolTemp_int;
                    break;
                case 2:
                    deviceItem.heat_temp = heatTemp_int;
                    break;
                case 0:
                    deviceItem.auto_temp = coolTemp_int + "-" + heatTemp_int;
                    break;
            }
            // 保存设备信息
            try {
                DeviceManager.getInstance().updateDevice(deviceItem, null);
                refreshTemperatures();
            } catch (Exception e) {
            }

            // 更新风扇状态并启动动画（如果风扇在工作）
            fanRemainTime = result.getInfo().get(0).getFan_remain_time();
            // Any remaining time of 65500 seconds or more means the fan runs with no end.
            // durationToSeconds returns 65535 for the permanent choice, so any running countdown
            // is cancelled and hidden, and only the dialog text and the spinning fan are updated.
            if (fanRemainTime >= 65500) {
                //风扇持续工作
                fanAlwaysOn = true;
                cancelCountdown();
                countdownText.setVisibility(View.GONE);

                // 更新handler
                Message message = handler.obtainMessage(fanRemainTime);
                handler.sendMessage(message);
                startFanAnimation();
            } else {
                fanAlwaysOn = false;
                // Each poll with time left restarts the countdown from the reported value, so
                // local drift is corrected every 5 seconds.
                if (fanRemainTime > 0) {
                    // 启动倒计时
                    startCountdown();
                    startFanAnimation();
                } else {
                    // 停止倒计时和动画
                    stopFanAnimation();
                    countdownText.setVisibility(View.GONE);
                    cancelCountdown();
                }
            }
        } catch (Exception e) {
        }
    }

    public void setFanMode(int workMode) {
        // Only the loading dialog changes here; the mode shown on screen changes when a later poll
        // reply reports it, since refreshMode runs only from initView and refreshFromCache.
        showLoading();

        DeviceItem deviceItem = this.deviceItem;
        DeviceRequests.setWorkMode(deviceItem.physical_id, deviceItem.device_type, workMode, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                hideLoading();
                ResultUtils.isSuccess(result);
            }
        });
    }

    public void hideLoading() {
        // The dismiss and reset run on the UI thread, so the next showLoading builds a new dialog.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            });
        }
    }

    /**
     * 刷新温度（上下限）的显示
     */
    public void refreshTemperatures() {
        // The device is reloaded first so set-points written by refreshFromCache or
        // sendTemperature are used. If the lookup returns null the method stops before touching
        // the slider.
        deviceItem = DeviceManager.getInstance().getDevice(deviceItem.physical_id);
        if (deviceItem == null) return;

        // 处理温度滚轮显示的问题
        if (deviceItem.temp_show_type == 0) {
            coolTemp = (int) deviceItem.cool_temp;   //制冷设置的温度
            heatTemp = (int) deviceItem.heat_temp;   //制热设置的温度
            if (!TextUtils.isEmpty(deviceItem.auto_temp)) {
                autoCoolTemp = Integer.parseInt(deviceItem.auto_temp.split("-")[0]);  //自动模式的低温
                autoHeatTemp = Integer.parseInt(deviceItem.auto_temp.split("-")[1]);  //自动模式的高温
            }

        } else {//转换成的是摄氏温度
            //制冷、制热
            Integer[] coolTempRangeF = AppUtils.adjustTemperatureRangeC((int) deviceItem.cool_temp, (int) deviceItem.heat_temp);
            celsiusCoolTemp = coolTempRangeF[0];
            celsiusHeatTemp = coolTempRangeF[1];

            //自动模式
            if (!TextUtils.isEmpty(deviceItem.auto_temp)) {
                Integer[] autoTempRangeF = AppUtils.adjustTemperatureRangeC(Integer.parseInt(deviceItem.auto_temp.split("-")[0]), Integer.parseInt(deviceItem.auto_temp.split("-")[1]));
                celsiusAutoCoolLow = autoTempRangeF[0];
                celsiusAutoHeatHigh = autoTempRangeF[1];
            }
        }

        // The slider shows both values in auto, only the cool value in cool, only the heat value
        // in heat, and Unable on both sides otherwise.
        switch (deviceItem.work_mode) {
            case 0:
                if (deviceItem.temp_show_type == 0) {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    doubleCtrlView.setFristTemp(autoCoolTemp, autoHeatTemp);
                } else {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    doubleCtrlView.setFristTemp(celsiusAutoCoolLow, celsiusAutoHeatHigh);
                }
                break;
            case 1:
                if (deviceItem.temp_show_type == 0) {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    doubleCtrlView.setFristTemp(coolTemp, doubleCtrlView.Unable);
                } else {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    doubleCtrlView.setFristTemp(celsiusCoolTemp, doubleCtrlView.Unable);
                }
                break;
            case 2:
                if (deviceItem.temp_show_type == 0) {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    doubleCtrlView.setFristTemp(doubleCtrlView.Unable, heatTemp);
                } else {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    doubleCtrlView.setFristTemp(doubleCtrlView.Unable, celsiusHeatTemp);
                }
                break;
            default:
                // Off mode and any unknown mode disable the schedule button.
                scheduleButton.setEnabled(false);
                if (deviceItem.temp_show_type == 0) {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Fahrenheit);
                    doubleCtrlView.setFristTemp(doubleCtrlView.Unable, doubleCtrlView.Unable);
                } else {
                    doubleCtrlView.setUnitMode(DoubleCtrlView.Unit.Celsius);
                    doubleCtrlView.setFristTemp(doubleCtrlView.Unable, doubleCtrlView.Unable);
                }
                break;
        }

        doubleCtrlView.EnableAll();
    }

    public void sendTemperature() {
        if (deviceItem.temp_show_type == 0) {   //华氏度
            // The mode and values are copied into locals before the request, so the callback saves
            // what was sent even if the fields change meanwhile.
            int curWorkMode = workMode;
            int curCoolTemp, curHeatTemp;  //最终更新的值

            // Auto sends its own low and high pair; cool and heat both send the separate coolTemp
            // and heatTemp, and the device uses the one for its mode.
            if (workMode == 0) {  
                curCoolTemp = autoCoolTemp;   //自动模式的低温
                curHeatTemp = autoHeatTemp;   //自动模式的高温
            } else {
                curCoolTemp = coolTemp;
                curHeatTemp = heatTemp;
            }

            showLoading();
            DeviceItem deviceItem = this.deviceItem;
            DeviceRequests.setTemperature(deviceItem.physical_id, deviceItem.device_type, curWorkMode, curCoolTemp, curHeatTemp, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    hideLoading();
                    if (ResultUtils.isSuccess(result)) {

                        // On success only the set-point for the mode that was sent is written into
                        // the item and saved. A failed result leaves the item unchanged.
                        switch (curWorkMode) {
                            case 1:
                                ThermostatHomeFragment.this.deviceItem.cool_temp = curCoolTemp;
                                DeviceManager.getInstance().updateDevice(ThermostatHomeFragment.this.deviceItem, null);
                                DeviceManager.getInstance().getDevice(ThermostatHomeFragment.this.deviceItem.physical_id);
                                break;
                            case 2:
                                ThermostatHomeFragment.this.deviceItem.heat_temp = curHeatTemp;
                                DeviceManager.getInstance().updateDevice(ThermostatHomeFragment.this.deviceItem, null);
                                DeviceManager.getInstance().getDevice(ThermostatHomeFragment.this.deviceItem.physical_id);
                                break;
                            case 0:
                                ThermostatHomeFragment.this.deviceItem.auto_temp = curCoolTemp + "-" + curHeatTemp;
                                DeviceManager.getInstance().updateDevice(ThermostatHomeFragment.this.deviceItem, null);
                                DeviceManager.getInstance().getDevice(ThermostatHomeFragment.this.deviceItem.physical_id);
                                break;
                        }
                    }
                }
            });
        } else {  //摄氏度
            int curWorkMode = workMode;
            int curMode_posF = 0;  //最终mode对应的位置
            int curMode_neagF = 0;

            // In auto the auto pair is used; otherwise the separate cool and heat values are used.
            // Both are converted together so the pair stays ordered.
            if (workMode == 0) {  //自动
                curMode_posF = celsiusAutoHeatHigh;
                curMode_neagF = celsiusAutoCoolLow;
            } else {
                curMode_posF = celsiusHeatTemp;
                curMode_neagF = celsiusCoolTemp;
            }

            // The Celsius pair goes in as (cool, heat) and comes back in Fahrenheit with the same
            // order, so index 0 is cool and index 1 is heat.
            Integer[] curTenperF = AppUtils.adjustTemperatureRangeF(curMode_neagF, curMode_posF);
            final Integer[] curTenper = curTenperF;  //curTenper是单位为华氏度的制冷、制热温度

            showLoading();
            DeviceItem deviceItem = this.deviceItem;
            DeviceRequests.setTemperature(deviceItem.physical_id, deviceItem.device_type, curWorkMode, curTenper[0], curTenper[1], new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    hideLoading();
                    if (ResultUtils.isSuccess(result)) {
                        switch (curWorkMode) {
                            //heat、cool、auto
                            //只需要设置这三个模式下的温度，其余模式不管
                            case 1:

                                // The saved set-point is the Fahrenheit value that was sent, so
                                // deviceItem always holds Fahrenheit set-points and
                                // refreshTemperatures converts them again for display.
                                ThermostatHomeFragment.this.deviceItem.cool_temp = curTenper[0];  //赋值给cool_temp
                                DeviceManager.getInstance().updateDevice(ThermostatHomeFragment.this.deviceItem, null);
                                DeviceManager.getInstance().getDevice(ThermostatHomeFragment.this.deviceItem.physical_id);
                                break;
                            case 2:
                                ThermostatHomeFragment.this.deviceItem.heat_temp = curTenper[1];
                                DeviceManager.getInstance().updateDevice(ThermostatHomeFragment.this.deviceItem, null);
                                DeviceManager.getInstance().getDevice(ThermostatHomeFragment.this.deviceItem.physical_id);
                                break;
                            case 0:
                                ThermostatHomeFragment.this.deviceItem.auto_temp = String.valueOf(curTenper[0]) + "-" + String.valueOf(curTenper[1]);
                                DeviceManager.getInstance().updateDevice(ThermostatHomeFragment.this.deviceItem, null);
                                DeviceManager.getInstance().getDevice(ThermostatHomeFragment.this.deviceItem.physical_id);
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * 房间显示名称
     */
    public String getDisplayName() {
        // Without an item the name is empty, and initView and handleEvent then leave the text as
        // it is.
        DeviceItem deviceItem = this.deviceItem;
        if (deviceItem == null) {
            return "";
        }
        // An item with an empty priority_did uses its own nick_name. Otherwise the device found
        // under this item's device_name supplies the name, falling back to the item's own
        // nick_name when none is found.
        if (TextUtils.isEmpty(deviceItem.priority_did)) {
            return this.deviceItem.nick_name;
        }
        DeviceItem item = DeviceManager.getInstance().getDevice(this.deviceItem.device_name);
        if (item == null) {
            return this.deviceItem.nick_name;
        }
        return item.nick_name;
    }

    /**
     * Picker indexes 1 to 7 map to 15 minutes through 12 hours in seconds, so index 4 gives 7200.
     * Index 8 gives 65535, read as always on, and any other index gives 0.
     */
    public int durationToSeconds(int duration) {
        switch (duration) {
            case 1: return 15 * 60;     // 15分钟
            case 2: return 30 * 60;     // 30分钟
            case 3: return 60 * 60;     // 1小时
            case 4: return 2 * 60 * 60; // 2小时
            case 5: return 4 * 60 * 60; // 4小时
            case 6: return 8 * 60 * 60; // 8小时
            case 7: return 12 * 60 * 60;// 12小时
            case 8: return 65535; // 永久开启
            default: return 0;
        }
    }

    // 倒计时处理
    private void startCountdown() {
        // Any running countdown is cancelled first, so each poll with time left replaces the timer
        // rather than adding one.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        if (countdownText.getVisibility() != View.VISIBLE) {
            countdownText.setVisibility(View.VISIBLE);
        }
        // The reported time is shown at once, before the first tick.
        countdownText.setText(DateUtil.formatDuration(fanRemainTime));

        // The 1000L literal makes the multiplication use long arithmetic; 900 seconds gives a
        // 900000 ms timer that ticks each second.
        countdownTimer = new CountDownTimer(fanRemainTime * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The field is decremented once per tick, and the new value is posted as the
                // message's what value.
                fanRemainTime--;

                // 使用Handler切换到主线程更新UI
                Message message = handler.obtainMessage(fanRemainTime);
                handler.sendMessage(message);
            }

            @Override
            public void onFinish() {
                // 使用Handler切换到主线程更新UI
                Message message = handler.obtainMessage(0);
                handler.sendMessage(message);
            }
        }.start();
    }

    // Handler处理UI更新
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            remainSeconds = msg.what;

            // 65500 or more only changes the stop dialog's text; any other nonzero value shows the
            // formatted time on screen and in the open dialog; 0 ends the fan display.
            if (remainSeconds >= 65500) {
                //风扇 always on
                if (fanDialog != null && fanDialog.isShowing()) {
                    fanDialog.setMessage(AppUtil.getStringRes(R.string.txt_thermostat_fan_aways_on));
                }
            } else if (remainSeconds != 0) {
                Logger.errorTagged("AAA", "Handler  收到时间  --------------------  " + remainSeconds);

                if (countdownText.getVisibility() != View.VISIBLE) {
                    countdownText.setVisibility(View.VISIBLE);
                }
                String timeText = DateUtil.formatDuration(remainSeconds);
                countdownText.setText(timeText);

                // 如果Dialog正在显示，更新它
                if (fanDialog != null && fanDialog.isShowing()) {
                    fanDialog.setMessage(timeText);
                }
            } else {
                stopFanAnimation();
                countdownText.setVisibility(View.GONE);
            }
        }
    };
}
