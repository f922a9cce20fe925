/*
 * Shows and edits a device's motion and human detection settings, plus its alarm clip duration and
 * alarm interval. initView looks up the views, wires the listeners, then sends two status requests
 * through DeviceRequests.getDeviceStatusList. One response fills the detection switches and
 * sensitivity buttons, and the other maps alarm seconds onto button positions. Each user change
 * goes out through DeviceSettingApi. Toggling a switch shows a wait dialog; the result callback
 * dismisses it, shows a toast and recomputes which setting blocks are visible from both switch
 * states. setViewsVisible depends on initView having looked up the layout views first.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.FourButtonsView;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.ThreeButtonsView;

import org.json.JSONException;
import org.json.JSONObject;

public class LowPowerSettingFragment extends BaseFragment {

    /**
     * Read from the arguments in onCreate; it is the key for every request and is also handed to
     * LowPowerPlanListActivity.
     */
    private String deviceId;
    private ThreeButtonsView motionSensitivityView;
    private ThreeButtonsView humanSensitivityView;
    /**
     * Setting blocks whose visibility is set only by setViewsVisible; layoutD is the one block
     * that also depends on the human switch.
     */
    private View layoutA;
    private View layoutB;
    private View layoutC;
    private View layoutD;
    private View layoutE;
    private View layoutNewBlock;

    /**
     * Holds at most one loading dialog: showWaitDialog dismisses any current one before creating
     * another, and dismissWaitDialog nulls the field so repeated calls do nothing.
     */
    private Dialog waitDialog;

    /**
     * Stores the id under "extra_device_id", the key onCreate reads back, so the fragment must be
     * built here for onCreate to find it.
     */
    public static LowPowerSettingFragment newInstance(String deviceId) {
        Bundle data = new Bundle();
        data.putString("extra_device_id", deviceId);
        LowPowerSettingFragment fragment = new LowPowerSettingFragment();
        fragment.setArguments(data);
        return fragment;
    }

    /**
     * Reads the first element of the response's "data" array without checking resultCode. The
     * catch stops at the first failing read: views set before it keep their new values and the
     * later ones stay unchanged.
     */
    private void applyDetectionState(int resultCode, JSONObject result) {
        try {
            JSONObject mJson = (JSONObject) result.getJSONArray("data").get(0);
            int motion_detection = mJson.getInt("motion_detection"); // 移动侦测
            int motion_sensitivity = mJson.getInt("motion_sensitivity"); // 灵敏度
            motionSwitch.setState(motion_detection);

            // Kept so that a failed sensitivity change can put the motion button back on the value
            // last loaded from the device.
            midMotionSensitivity = motion_sensitivity;
            motionSensitivityView.setPosition(motion_sensitivity);

            int human_detection = mJson.getInt("human_detection"); // 人形侦测
            int human_sensitivity = mJson.getInt("human_sensitivity"); // 灵敏度
            humanSwitch.setState(human_detection);
            humanSensitivityView.setPosition(human_sensitivity);

            Log.e("aaa", "aaa  " + (motion_detection == 1) + "   " + (human_detection == 1));
            // Example: motion_detection 1 and human_detection 0 shows every block except layoutD,
            // while motion_detection 0 hides all of them.
            setViewsVisible(motion_detection == 1, human_detection == 1);
        } catch (Exception e) {
        }
    }

    /**
     * Passes deviceId under the same extra key this fragment receives it with.
     */
    private void openLowPowerPlanList(View view) {
        Intent mIntent = new Intent(getContext(), LowPowerPlanListActivity.class);
        mIntent.putExtra("extra_device_id", deviceId);
        startActivity(mIntent);
    }

    /**
     * The callback passes -1 on failure. Example: the device reported 1, the user taps 2, the
     * result is -1, and the button returns to 1. midMotionSensitivity is only set in
     * applyDetectionState, so a rollback always returns to the loaded value and not to the last
     * successful change.
     */
    private void updateMotionSensitivity(int sensitivity) {
        if (-1 != sensitivity) {
            motionSensitivityView.setPosition(sensitivity);
        } else {
            motionSensitivityView.setPosition(midMotionSensitivity);
        }
    }

    /**
     * Stays 0 until applyDetectionState reads the device's motion sensitivity.
     */
    private int midMotionSensitivity = 0;

    /**
     * Sends the tapped button position as the sensitivity value, the same scale
     * applyDetectionState passes to setPosition.
     */
    private void setMotionSensitivity(int position) {
        DeviceSettingApi.getInstance().setMotionSensitivity(deviceId, position, result -> updateMotionSensitivity(result));
    }

    /**
     * 人形侦测灵敏度
     */
    private void updateHumanSensitivity(int position) {
        // On -1 nothing is reset, so the button keeps the position the user tapped; unlike the
        // motion control, there is no stored value to roll back to.
        if (-1 != position) {
            humanSensitivityView.setPosition(position);
        }
    }

    private void setHumanSensitivity(int position) {
        DeviceSettingApi.getInstance().setHumanSensitivity(deviceId, position, result -> updateHumanSensitivity(result));
    }

    /**
     * Dismisses the dialog before the isActive check, so it closes even when the fragment is no
     * longer active. The toast is chosen by resultCode first and then by the requested state: on
     * or off.
     */
    private void onMotionSwitchResult(int state, int resultCode, JSONObject result) {
        dismissWaitDialog();
        if (!isActive()) {
            return;
        }
        if (!ResultUtils.isSuccess(resultCode)) {
            Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_failed), Toast.LENGTH_SHORT).show();
        } else {
            if (state == 1) {
                Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_success_detect), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), getResources().getText(R.string.txt_lowpower_tip_off_detect), Toast.LENGTH_SHORT).show();
            }
        }

        Log.e("aaa", "aaa  " + (motionSwitch.getSwitchState() == 1) + "   " + (humanSwitch.getSwitchState() != 0));
        // Visibility is recomputed from the states the switch widgets hold after the call returns,
        // not from the requested state.
        setViewsVisible(motionSwitch.getSwitchState() == 1, humanSwitch.getSwitchState() != 0);
    }

    /**
     * state is the value the switch reports; it is captured for the callback so that the success
     * toast can tell on from off.
     */
    private void onMotionSwitchChanged(View view, final int state) {
        showWaitDialog();
        DeviceSettingApi.getInstance().setMotionDetection(deviceId, state,
                (resultCode, result) -> onMotionSwitchResult(state, resultCode, result));
    }

    /**
     * Follows the motion handler, but shows one success text whatever the state, and reads the
     * motion switch as on for any nonzero value.
     */
    private void onHumanSwitchResult(int resultCode, JSONObject result) {
        dismissWaitDialog();
        if (!isActive()) {
            return;
        }
        Toast.makeText(getContext(), ResultUtils.isSuccess(resultCode) ? getResources().getText(R
                .string.txt_lowpower_tip_success) : getResources().getText(R.string.txt_lowpower_tip_failed),
                Toast.LENGTH_SHORT).show();

        if (ResultUtils.isSuccess(resultCode)) {
        }
        Log.e("aaa", "bbb  " + (motionSwitch.getSwitchState() != 0) + "   " + (humanSwitch.getSwitchState() == 1));
        setViewsVisible(motionSwitch.getSwitchState() != 0, humanSwitch.getSwitchState() == 1);
    }

    private void onHumanSwitchChanged(View view, final int state) {
        showWaitDialog();
        DeviceSettingApi.getInstance().setHumanDetection(deviceId, state,
                (resultCode, result) -> onHumanSwitchResult(resultCode, result));
    }

    /**
     * Maps seconds to button positions. Duration 10, 20 or 30 gives 0, 1 or 2. Interval 0, 120,
     * 300 or 600 gives 0 to 3, so 300 gives position 2. Any other value falls back to position 0.
     * The two views are looked up in initView just after this request is sent.
     */
    private void applyAlarmSettings(int resultCode, JSONObject result) {
        try {
            JSONObject mJson = (JSONObject) result.getJSONArray("data").get(0);
            int alarmDuration = mJson.getInt("alarm_duration"); // 报警单次时长
            int alarmInterval = mJson.getInt("alarm_interval"); // 报警间隔
            if (alarmDuration == 10) {
                recordTimeView.setPosition(0);
            } else if (alarmDuration == 20) {
                recordTimeView.setPosition(1);
            } else if (alarmDuration == 30) {
                recordTimeView.setPosition(2);
            } else {
                recordTimeView.setPosition(0);
            }

            if (alarmInterval == 0) {
                recordIntervalView.setPosition(0);
            } else if (alarmInterval == 120) {
                recordIntervalView.setPosition(1);
            } else if (alarmInterval == 300) {
                recordIntervalView.setPosition(2);
            } else if (alarmInterval == 600) {
                recordIntervalView.setPosition(3);
            } else {
                recordIntervalView.setPosition(0);
            }
        } catch (JSONException ignore) {}
    }

    public void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    /**
     * Sends the status request whose response applyDetectionState reads into the switches, the
     * sensitivity buttons and block visibility.
     */
    public void requestDetectionState() {
        DeviceRequests.getDeviceStatusList(deviceId, (resultCode, result) -> applyDetectionState(resultCode, result));
    }

    /* 侦测类型开关 */
    private LoadingSwitch motionSwitch;
    /* 人形侦测开关 */
    private LoadingSwitch humanSwitch;
    /* 报警间隔 */
    private FourButtonsView recordIntervalView;
    /* 报警单次时长 */
    private ThreeButtonsView recordTimeView;


    /**
     * Needs the layoutE, sensitivity and switch views already looked up; initView calls it right
     * after assigning them.
     */
    public void initListeners() {
        findViewById(R.id.mContentE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLowPowerPlanList(view);
            }
        });
        motionSensitivityView.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                setMotionSensitivity(position);
            }
        });

        humanSensitivityView.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                setHumanSensitivity(position);
            }
        });

        motionSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int state) {
                onMotionSwitchChanged(view, state);
            }
        });

        humanSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View view, int state) {
                onHumanSwitchChanged(view, state);
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Inflates with a null parent, so any layout params on the root of
        // fragment_lowpower_setting are not applied from a container.
        return inflater.inflate(R.layout.fragment_lowpower_setting, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments is only set when the fragment comes from newInstance.
        deviceId = getArguments().getString("extra_device_id");
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any pending wait dialog, whose callback might otherwise never close it.
        dismissWaitDialog();
    }

    @Override
    protected void initData(Bundle bundle) {
        // English locales get a literal title through setTitle; others load the string resource
        // through setTitleText.
        if (AppUtils.isEnglish()){
            setTitle("Motion Detection Settings");
        }else {
            setTitleText(getResources().getString(R.string.txt_lowpower_title_setting));
        }

    }

    @Override
    protected void initView() {


        // The views are looked up before initListeners and requestDetectionState, so listeners and
        // the detection callback have targets.
        layoutA = findViewById(R.id.mContentA);
        layoutB = findViewById(R.id.mContentB);
        layoutC = findViewById(R.id.mContentC);
        layoutD = findViewById(R.id.mContentD);
        layoutE = findViewById(R.id.mContentE);
        layoutNewBlock = findViewById(R.id.ll_new_block);
        motionSensitivityView = (ThreeButtonsView) findViewById(R.id.tbv_motion);
        humanSensitivityView = (ThreeButtonsView) findViewById(R.id.tbv_human);
        motionSwitch = (LoadingSwitch) findViewById(R.id.mSwitchMotion);
        humanSwitch = (LoadingSwitch) findViewById(R.id.mSwitchShape);
        initListeners();
        requestDetectionState();

        DeviceItem device = DeviceManager.getInstance().getDevice(deviceId);
        // 录像时间 和 录像间隔
        DeviceRequests.getDeviceStatusList(deviceId, (resultCode, result) -> applyAlarmSettings(resultCode, result));

        int alarm_duration = device.alarm_duration;
        recordIntervalView = (FourButtonsView) findViewById(R.id.tbv_record_interval);
        recordTimeView = (ThreeButtonsView) findViewById(R.id.tbv_record_time);

        recordIntervalView.setOnButtonClickListener(new FourButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                // Inverse of the mapping in applyAlarmSettings: position 3 sends 600 seconds. Any
                // other position sends 0.
                int recordInterval = 0;
                switch (position) {
                    case 0:
                        recordInterval = 0;
                        break;
                    case 1:
                        recordInterval = 120;
                        break;
                    case 2:
                        recordInterval = 300;
                        break;
                    case 3:
                        recordInterval = 600;
                        break;
                }
                DeviceSettingApi.getInstance().setAlarmInterval(deviceId, recordInterval, new DeviceSettingApi.SettingCallback() {
                    @Override
                    public void onResult(int result) {
                        // Skips the toast once the fragment is inactive; a negative result counts
                        // as failure and anything else as success.
                        if (!isActive()) {
                            return;
                        }
                        if (result < 0) {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), getResources().getString(R.string.txt_lowpower_tip_failed),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), getResources().getString(R.string.txt_lowpower_tip_success),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

        recordTimeView.setOnButtonClickListener(new ThreeButtonsView.OnButtonClickListener() {
            @Override
            public void onClick(int position) {
                Log.e("aaa","选择地址AAA   "+ position );
                Log.e("aaa",position+"");
                // Duration in seconds is (position + 1) * 10, so position 0 sends 10 and position
                // 2 sends 30, matching the read mapping.
                DeviceSettingApi.getInstance().setAlarmDuration(deviceId, (position + 1) * 10, new DeviceSettingApi.SettingCallback() {
                    @Override
                    public void onResult(int result) {
                        if (!isActive()) {
                            return;
                        }
                        if (result < 0) {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), getResources().getString(R.string.txt_lowpower_tip_failed),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(LowPowerSettingFragment.this.getContext(), getResources().getString(R.string.txt_lowpower_tip_success),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides the options menu item with id 5 while this fragment is shown; setHasOptionsMenu(true)
     * in onCreate makes this callback run.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            MenuItem item = menu.findItem(5);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

    /**
     * Replaces any open dialog rather than stacking a second one; the switch result handlers close
     * it.
     */
    public void showWaitDialog() {
        dismissWaitDialog();
        waitDialog = DialogUtils.showLoadingDialogRes(getContext(), R.string.txt_wait_loading);
    }

    /**
     * With mainSwitch off, every block is gone regardless of shapeSwitch; with it on, all blocks
     * show and only layoutD follows shapeSwitch.
     */
    public void setViewsVisible(boolean mainSwitch, boolean shapeSwitch) {
        if (mainSwitch) {
            layoutA.setVisibility(View.VISIBLE);
            layoutB.setVisibility(View.VISIBLE);
            layoutC.setVisibility(View.VISIBLE);
            layoutE.setVisibility(View.VISIBLE);
            layoutNewBlock.setVisibility(View.VISIBLE);
            if (shapeSwitch) {
                layoutD.setVisibility(View.VISIBLE);
            } else {
                layoutD.setVisibility(View.GONE);
            }
        } else {
            layoutA.setVisibility(View.GONE);
            layoutB.setVisibility(View.GONE);
            layoutC.setVisibility(View.GONE);
            layoutD.setVisibility(View.GONE);
            layoutE.setVisibility(View.GONE);
            layoutNewBlock.setVisibility(View.GONE);
        }
    }
}
