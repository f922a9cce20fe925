/*
 * Shows a full-screen alert for a pushed emergency alarm. It vibrates and loops an alarm sound
 * until the fragment is destroyed, shows what raised the alarm, and lets the user view camera
 * video or clear the emergency state. onLoadData reads the urgent time and the pushed alarm from
 * the arguments, starts the alarm and builds an AlarmItem from the push. It then loads the device
 * list, keeps the video-capable devices and the device that raised the alarm, and passes the
 * result to bindAlarm. Back presses are consumed and swipe-back is disabled, so the screen closes
 * only through finish. That happens either after a successful release request or on event 213, and
 * both paths reset the stored urgent time to 0.
 */
package com.cydedex.ui.devset;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.PushAlarmInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.play.CameraPlayLauncher;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Emergency fragment
 */
public class EmergencyFragment extends BaseFragment implements View.OnClickListener {

    private ImageView emergencyIcon;
    private TextView descView;
    private TextView targetView;
    private TextView timeView;
    private View dividerLine;
    private TextView viewVideoButton;
    private LoadingBtn releaseButton;
    private ProgressBar iconLoading;
    private long urgentTime;
    private PushAlarmInfo alarmInfo;
    private AlarmItem alarmItem;
    /**
     * Device whose physical_id matches the alarm's dev_id. It stays null if no device matches, and
     * bindAlarm then leaves the description and target text unset.
     */
    private DeviceItem targetDevice;
    private DeviceManager deviceManager;
    /**
     * Devices offered for video: capability 0 must be valid, and the device must be owned or not
     * have shared video turned off. It stays null until a non-empty device list arrives.
     */
    private List<DeviceItem> devices;
    /**
     * Both fields are held so stopAlarm can cancel the vibration and release the player; each is
     * null when nothing is running.
     */
    private Vibrator vibrator = null;
    private MediaPlayer alarmPlayer = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logLocation();
        setTitleBarVisibility(View.GONE);

        StandardActivity activity = (StandardActivity) getActivity();
        // The cast requires the host activity to be a StandardActivity. Turning off swipe-back,
        // together with onBackPressed returning true, keeps the user on this screen until it
        // finishes itself.
        activity.setSwipeBackEnable(false);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_emergency, null);
    }


    @Override
    public void onDestroy() {
        Logger.logLocation();
        super.onDestroy();
        // Stopping here covers every way the screen closes, including both finish paths.
        stopAlarm();
    }

    @Override
    protected void onLoadData(final Bundle savedInstanceState) {
        Logger.logLocation();
        urgentTime = longFromArguments("extra_urgent_time", 0L);
        // alarmInfo must be present; its fields are read right after startAlarm.
        alarmInfo = (PushAlarmInfo) serializeFromArguments("extra_alarm_info");

        // The alarm starts before the device list is requested, so sound and vibration begin even
        // if the list never arrives.
        startAlarm();

        alarmItem = new AlarmItem();
        alarmItem.type = alarmInfo.alarm_type;
        // The push time is multiplied by 1000 before it is formatted as milliseconds; for example,
        // 5 becomes 5000.
        alarmItem.create_time = alarmInfo.create_time * 1000;
        alarmItem.from_id = alarmInfo.dev_id;
        deviceManager = DeviceManager.getInstance();
        deviceManager.getDeviceList(new DeviceManager.DeviceListCallback2() {
            @Override
            public void onResult(List<DeviceItem> deviceList) {
                // A null or empty list leaves devices untouched and skips bindAlarm, so the icon's
                // loading spinner stays visible.
                if (deviceList != null && deviceList.size() > 0) {
                    // The list is reused and cleared rather than appended to, so a repeated
                    // callback does not duplicate entries.
                    if (devices == null) {
                        devices = new ArrayList<>();
                    } else {
                        devices.clear();
                    }
                    for (DeviceItem deviceItem : deviceList) {
                        if (deviceItem.isFuncCapacityValid(0) && (deviceItem.isOwned() || !deviceItem.isSharedVideoOff())) {
                            devices.add(deviceItem);
                        }
                        // The target is picked even if it failed the video filter above; if
                        // several devices match, the last one wins.
                        if (deviceItem.physical_id.equals(alarmItem.from_id)) {
                            targetDevice = deviceItem;
                        }
                    }
                    bindAlarm(alarmItem);
                }
            }
        });
    }

    @Override
    protected boolean useEventBus() {
        // Returning true lets onEvent receive messages.
        return true;
    }


    @Override
    protected void initView() {
        emergencyIcon = (ImageView) findViewById(R.id.emergency_icon);
        descView = (TextView) findViewById(R.id.emergency_desc);
        targetView = (TextView) findViewById(R.id.emergency_target);
        timeView = (TextView) findViewById(R.id.emergency_time_and_home);
        dividerLine = findViewById(R.id.emergency_divider_line);
        viewVideoButton = (TextView) findViewById(R.id.emergency_view_video);
        releaseButton = (LoadingBtn) findViewById(R.id.release_emergency_state);
        iconLoading = (ProgressBar) findViewById(R.id.emergency_icon_loading);
        viewVideoButton.setOnClickListener(this);
        releaseButton.setOnClickListener(this);
    }


    @Override
    public boolean onBackPressed() {
        // Returning true consumes every back press, so back never dismisses this screen.
        return true;
    }

    @Override
    protected void onEvent(EventMessage event) {
        switch (event.what) {
            // Event 213 resets the stored urgent time to 0 and closes the screen, just as a
            // successful release does.
            case 213: {
                PreferenceHelper2.putLong("key_urgent_time", 0L);
                finish();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        Logger.logLocation();
        switch (v.getId()) {
            case R.id.emergency_view_video: {
                // With several devices a list screen opens; with one device playback starts
                // directly with zeros for the remaining arguments; with none nothing happens.
                if (devices != null && devices.size() > 0) {
                    if (devices.size() > 1) {
                        startFragment(VideoDeviceListFragment.class);
                    } else if (devices.get(0) != null) {
                        CameraPlayLauncher.startPlay(context, devices.get(0), 0, 0, 0L);
                    }
                }
                break;
            }
            case R.id.release_emergency_state: {
                releaseEmergency();
                break;
            }
        }
    }

    /**
     * Cancel emergency state
     */
    private void releaseEmergency() {
        Logger.logLocation();
        // The local urgent time is reset and the screen closed only after the server clears the
        // flag. On failure the alarm keeps running and a toast is shown.
        LoginManager2.clearUrgentFlag(new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int errcode, JSONObject result) {
                if (ResultUtils.isSuccess(errcode)) {
                    PreferenceHelper2.putLong("key_urgent_time", 0L);
                    finish();
                } else {
                    AppUtil.showShortToastRes(R.string.emergency_clear_urgent_failure);
                }
            }
        });
    }

    /***
     * Set water level icon
     * @param water water level
     */
    private void setWaterLevelIcon(int water) {
        // -1 shows the overflow image and 1 to 5 show the matching level. Any other value, 0
        // included, leaves the current image in place.
        switch (water) {
            case -1:
                emergencyIcon.setImageResource(R.drawable.icon_emer_water_overflow);
                break;
            case 1:
                emergencyIcon.setImageResource(R.drawable.icon_emer_water_level_1);
                break;
            case 2:
                emergencyIcon.setImageResource(R.drawable.icon_emer_water_level_2);
                break;
            case 3:
                emergencyIcon.setImageResource(R.drawable.icon_emer_water_level_3);
                break;
            case 4:
                emergencyIcon.setImageResource(R.drawable.icon_emer_water_level_4);
                break;
            case 5:
                emergencyIcon.setImageResource(R.drawable.icon_emer_water_level_5);
                break;
        }
    }

    /**
     * Bind alarm info
     * @param alarmItem alarm
     */
    private void bindAlarm(AlarmItem alarmItem) {
        // The description and accessory name need the target device; the time, the video button
        // and the icon are set either way.
        if (targetDevice != null) {
            descView.setText(alarmItem.getDescribe(targetDevice));
            targetView.setText(alarmItem.getAccessoryName(targetDevice));
        }
        // The pattern gives a 12-hour time with seconds and an AM/PM marker.
        String time = DateUtil.formatMillisGmt("hh:mm:ss a", alarmItem.create_time);
        timeView.setText(time);
        // The video button and its divider appear only when at least one device passed the filter
        // in onLoadData.
        if (devices != null && devices.size() > 0) {
            dividerLine.setVisibility(View.VISIBLE);
            viewVideoButton.setVisibility(View.VISIBLE);
        } else {
            dividerLine.setVisibility(View.GONE);
            viewVideoButton.setVisibility(View.GONE);
        }
        // Each listed type code picks an icon; a type not listed keeps the layout's current image.
        switch (alarmItem.type) {
            case 28:
                setWaterLevelIcon(alarmItem.water_level);
                break;
            case 17:
                emergencyIcon.setImageResource(R.drawable.icon_emer_smoke);
                break;
            case 26:
                emergencyIcon.setImageResource(R.drawable.icon_emer_pir);
                break;
            case 24:
                emergencyIcon.setImageResource(R.drawable.icon_emer_sound_light);
                break;
            case 27:
                emergencyIcon.setImageResource(R.drawable.icon_emer_remoter);
                break;
            case 19:
                emergencyIcon.setImageResource(R.drawable.icon_emer_emergency_button);
                break;
            case 12:
                emergencyIcon.setImageResource(R.drawable.icon_emer_door_opened);
                break;
            case 18:
                emergencyIcon.setImageResource(R.drawable.icon_emer_gas);
                break;
            case 13:
                emergencyIcon.setImageResource(R.drawable.icon_emer_door_closed);
                break;
        }
        // The spinner is swapped for the icon only after binding, so it shows until the device
        // list has loaded.
        emergencyIcon.setVisibility(View.VISIBLE);
        iconLoading.setVisibility(View.INVISIBLE);
    }

    public boolean startAlarm() {
        vibrator = (Vibrator) context.getSystemService(context.VIBRATOR_SERVICE);
        // Repeat index 0 makes the pattern loop until stopAlarm cancels it.
        vibrator.vibrate(CallingController.VIBRATE_PATTERN,0);
        try {
            alarmPlayer = MediaPlayer.create(getContext(), R.raw.sound_alarm);
            alarmPlayer.setLooping(true); // Set looping
            alarmPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            // False means the sound could not start; vibration has already begun and stopAlarm
            // still cancels it.
            return false;
        }
        return true;
    }

    public void stopAlarm() {

        // Each resource is released once and then nulled, so a repeated call does nothing.
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }

        if (alarmPlayer != null) {
            alarmPlayer.stop();
            alarmPlayer.release();
            alarmPlayer = null;
        }
    }

}
