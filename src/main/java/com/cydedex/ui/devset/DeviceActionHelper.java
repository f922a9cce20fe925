/*
 * Carries out the options on the device settings screen for one DeviceItem. applyDeviceSetting
 * turns a switch code into a single remote attribute change through DeviceManager. It shows a
 * loading dialog and normalizes the requested state, and only when the server reports success does
 * it write the new value into the DeviceItem and ask a DeviceSettingFragment to redraw the switch
 * identified by tag. openDeviceFeature maps an operation code to that feature's screen, either
 * starting an Activity with the device id or DeviceItem as extras, or pushing a fragment through
 * the calling BaseFragment. Both methods first send a detail request for an offline device of type
 * 36, and the empty listener discards its response.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.cruise.AlarmIntervalFragment;
import com.cydedex.cruise.CruiseSettingActivity;
import com.cydedex.cruise.OnvifActivity;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devadd.view.AddedDeviceFragment;
import com.cydedex.ui.devset.bluetooth.BluetoothPivotFragment;
import com.cydedex.ui.devset.bluetooth.BluetoothSettingFragment;
import com.cydedex.ui.devset.schedule.ScheduleActivity;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.devset.zonedetection.MotionDetectionSettingsFragment;
import com.cydedex.ui.devset.zonedetection.PowerManagementFragment;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.light.LightControlActivity;
import com.cydedex.ui.light.LightNightVisionScheduleActivity;
import com.cydedex.ui.light.LightScheduleActivity;
import com.cydedex.ui.sensor.humid.HumidActivity;
import com.cydedex.ui.sensor.temperature.TemperatureActivity;

import org.json.JSONObject;

/**
 * static method for options in dev settings
 *
 */
public class DeviceActionHelper {

    /** guards against sending a second mute request while one is pending */
    private static boolean mMuteRequesting = false;

    /**
     * tag names the switch row to refresh; settingtType picks the attribute (0 light_switch, 1
     * mute, 2 imageflip, 3 chime, 4 nightvision, 5 microwave_switch, 6 device_pilot); state is the
     * requested switch position. The DeviceItem is changed only inside success callbacks, so a
     * failed request leaves it as it was, and codes outside 0 to 6 do nothing.
     */
    public static void applyDeviceSetting(final BaseFragment fragment, final Context ctx, final int tag, final int settingtType,
            final DeviceItem device, final int state) {
        // Offline type-36 devices get a detail request first. Its listener is empty, so nothing
        // here waits for or uses the result, and the switch below still runs.
        if (device.device_type == 36 && !device.isOnline()) {
            DeviceRequests.getDeviceDetail(device.physical_id, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int code, JSONObject json) {

                }
            });
        }
        switch (settingtType) {
        case 0: {
            // Type 36 skips the offline check and may proceed while offline; for other offline
            // devices the break leaves the switch right after the toast.
            if (!device.isOnline() && device.device_type != 36) {
                AppUtil.showShortToastRes(R.string.device_is_offline);
                break;
            }
            // Only types 15 and 16 send a light_switch change; any other type gets no dialog, no
            // request and no toast.
            if (device.type() == 15 || device.type() == 16) {
                final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
                // Any nonzero state becomes 1, e.g. state 2 sends 1 and state 0 sends 0.
                final int newState = state == 0 ? 0 : 1;
                ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int code) {
                        dialog.dismiss();
                        if (ResultUtils.isSuccess(code)) {
                            device.light_switch = newState;
                            // The redraw happens only when the caller is a DeviceSettingFragment;
                            // other callers still get the DeviceItem updated.
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                            }
                            // Light switch and pilot changes (cases 0 and 6) also post event 8
                            // with the device, so other listeners see the new value.
                            EventBus.post(new EventMessage(8, device));
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                        }
                    }
                };
                // The dialog shown above is dismissed only in the callback, so it stays up until
                // DeviceManager reports a result.
                DeviceManager.getInstance().modifyDeviceAttr(device, "light_switch", newState, callback);
            }
        }
            break;
        case 1: {
            // Returns at once, with no dialog, while an earlier mute request is pending. The flag
            // is static, so this holds across all devices and callers, and it clears only when
            // that request's callback runs.
            if (mMuteRequesting)
                return;
            mMuteRequesting = true;
            final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
            // Unlike the other cases, negative states map to 0 here: state 2 gives 1, state -1
            // gives 0.
            final int newValue = state > 0 ? 1 : 0;
            // Turning mute on asks for permission 16 when it is missing, but the request below is
            // still sent at once, without waiting for the user's answer.
            if(newValue == 1 && !PermissionUtil.hasPermission(ctx, 16)){
                PermissionUtil.requestPermission(fragment, 16, 0);
            }
            ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int code) {
                    dialog.dismiss();
                    // A failed mute request shows no error toast; the flag is cleared below on
                    // success and failure alike.
                    if (ResultUtils.isSuccess(code)) {
                        device.mute = newValue;
                        if (fragment instanceof DeviceSettingFragment) {
                            ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                        }
                    }
                    mMuteRequesting = false;
                }
            };
            DeviceManager.getInstance().setMute(device, newValue, callback);
        }
            break;
        case 2: {
            final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
            // Flip uses 3 as its on value: state 0 sends 0, and any other state, e.g. 1, sends 3.
            final int newState = state == 0 ? 0 : 3;
            ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int code) {
                    dialog.dismiss();
                    if (ResultUtils.isSuccess(code)) {
                        device.imageflip = newState;
                        if (fragment instanceof DeviceSettingFragment) {
                            ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                        }
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                }
            };
            DeviceManager.getInstance().modifyDeviceAttr(device, "imageflip", newState, callback);
        }
            break;

        case 3: {
            final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
            // Same 0/1 rule as case 0, e.g. state 5 sends 1.
            final int newState = state == 0 ? 0 : 1;
            ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int code) {
                    dialog.dismiss();
                    if (ResultUtils.isSuccess(code)) {
                        device.chime = newState;
                        if (fragment instanceof DeviceSettingFragment) {
                            ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                        }
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                }
            };

            DeviceManager.getInstance().modifyDeviceAttr(device, "chime", newState, callback);
        }
            break;
        case 4: {
            final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
            // Ignores state and toggles from the stored value: nightvision 1 sends 3, and any
            // other stored value, e.g. 3 or 0, sends 1.
            final int newState = device.nightvision == 1 ? 3 : 1;
            ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int code) {
                    dialog.dismiss();
                    if (ResultUtils.isSuccess(code)) {
                        device.nightvision = newState;
                        if (fragment instanceof DeviceSettingFragment) {
                            ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                        }
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                }
            };

            DeviceManager.getInstance().modifyDeviceAttr(device, "nightvision", newState, callback);
        }
            break;
        case 5:
            // A microwave_switch of -1 skips the request entirely, with no dialog or toast.
            if (device.microwave_switch != -1) {
                final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
                final int newState = state == 0 ? 0 : 1;
                ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                    @Override
                    public void onResult(int code) {
                        dialog.dismiss();
                        if (ResultUtils.isSuccess(code)) {
                            // Success goes through setDetect rather than writing microwave_switch
                            // directly.
                            device.setDetect(newState);
                            if (fragment instanceof DeviceSettingFragment) {
                                ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                            }
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                        }
                    }
                };
                DeviceManager.getInstance().modifyDeviceAttr(device, "microwave_switch", newState, callback);
            }
            break;
        case 6:
            // This case has no braces, so dialog, newState and callback are declared in the scope
            // of the whole switch; the braces on the earlier cases keep their same-named variables
            // apart.
            final Dialog dialog = DialogUtils.showLoadingDialogRes(ctx, R.string.txt_wait_loading);
            final int newState = state == 0 ? 0 : 1;
            ApiCallbacks.ResultCallback callback = new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int code) {
                    dialog.dismiss();
                    if (ResultUtils.isSuccess(code)) {
                        device.device_pilot = newState;
                        if (fragment instanceof DeviceSettingFragment) {
                            ((DeviceSettingFragment) fragment).updateSwitchState(tag);
                        }
                        EventBus.post(new EventMessage(8, device));
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                }
            };
            DeviceManager.getInstance().modifyDeviceAttr(device, "device_pilot", newState, callback);
            break;
        }
    }

    /**
     * operation picks the feature screen; baseItem goes either as a serializable extra or into a
     * fragment factory. Codes without a case, such as 25 or anything above 38, match nothing and
     * do nothing.
     */
    public static void openDeviceFeature(final BaseFragment fragment, final Context ctx, final int operation, final DeviceItem baseItem) {
        // Same rule as in applyDeviceSetting: offline type-36 devices trigger a detail request
        // whose result is ignored, and the switch still runs.
        if (baseItem.device_type == 36 && !baseItem.isOnline()) {
            DeviceRequests.getDeviceDetail(baseItem.physical_id, new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int code, JSONObject json) {

                }
            });
        }
        switch (operation) {
            case 0: {
                // Sharing management gets only the device id, not the whole DeviceItem.
                Intent intent = new Intent(ctx, ShareMgrActivity.class);
                intent.putExtra("extra_device_id", baseItem.physical_id);
                ctx.startActivity(intent);
            }
            break;
            case 1: {
                Intent accessIntent = new Intent(ctx, StandardActivity2.class);
                // The fragment class itself is passed under "extra_fragment", together with the
                // device; the same pattern with StandardActivity is used below for channel
                // selection and the alarm interval.
                accessIntent.putExtra("extra_fragment", com.cydedex.settings.device.ConnectedAccessoriesFragment.class);
                accessIntent.putExtra("device_item", baseItem);
                ctx.startActivity(accessIntent);
            }
                break;
            case 2:
                fragment.startFragment(com.cydedex.ui.devset.preset.PresetManagerFragment.newInstance(baseItem));
                break;
            case 3:
                fragment.startFragment(com.cydedex.ui.devset.MotionTrackingFragment.newInstance(baseItem.physical_id));
                break;
            case 4: {
                Intent intent = new Intent(ctx, RepeaterSignalStrengthActivity.class);
                intent.putExtra("device_item", baseItem);
                // Started through the fragment rather than through ctx, unlike the other activity
                // launches here.
                fragment.startActivity(intent);
            }
            break;
            case 5:
                fragment.startFragment(com.cydedex.ui.light.NightLightSetFragment.newInstance(baseItem));
                break;
            case 6:
                fragment.startFragment(com.cydedex.ui.devset.ircut.IrCutFragment.newInstance(baseItem));
                break;
            case 7:
                fragment.startFragment(com.cydedex.ui.devset.DoorChimeSettingFragment.newInstance(baseItem));
                break;
            case 8:
                fragment.startFragment(com.cydedex.ui.devset.RepeaterFragment.newInstance(baseItem));
                break;
            case 9:
                // physical_id and intent are declared here in the scope of the whole switch and
                // reused by cases 18 and 22; wrapping this case in braces would break them.
                String physical_id = baseItem.physical_id;
                // A type-8 device with a bound lamp opens the schedule for the bound device's id
                // instead of its own.
                if (baseItem.type() == 8) {
                    if (baseItem.hasBindDLampDevice()) {
                        physical_id = baseItem.getBindDeviceId();
                    }
                }
                Intent intent = new Intent(ctx, LightScheduleActivity.class);
                intent.putExtra("extra_device_id", physical_id);
                ctx.startActivity(intent);
                break;
            case 10:
                Intent scheduleIntent = new Intent(ctx, ScheduleActivity.class);
                scheduleIntent.putExtra("extra_device_id", baseItem.physical_id);
                scheduleIntent.putExtra("schedule_type", 8);
                ctx.startActivity(scheduleIntent);
                break;
            case 11:
                fragment.startFragment(com.cydedex.ui.media.doorbell.DoorbellControlFragment.newInstance(baseItem));
                break;
            case 12:
                // Type-1 devices open ChannelSelectFragment first. extra_fragment_type differs per
                // feature: 1 for zone and motion detection, 2 for sound, 0 for night vision, 3 for
                // speaker volume, 4 for frame rate.
                if (baseItem.type() == 1) {
                    Intent zoneIntent = new Intent(ctx, StandardActivity.class);
                    zoneIntent.putExtra("extra_fragment", ChannelSelectFragment.class);
                    zoneIntent.putExtra("device_item", baseItem);
                    zoneIntent.putExtra("extra_fragment_type", 1);
                    ctx.startActivity(zoneIntent);
                } else {
                    ZoneDecPlayActivity.launch(ctx, baseItem);
                }
                break;
            case 13:
                if (baseItem.type() == 1) {
                    Intent motionIntent = new Intent(ctx, StandardActivity.class);
                    motionIntent.putExtra("extra_fragment", ChannelSelectFragment.class);
                    motionIntent.putExtra("device_item", baseItem);
                    motionIntent.putExtra("extra_fragment_type", 1);
                    ctx.startActivity(motionIntent);
                } else {
                    // Passes the id, the raw device_type and the channel; sound detection below
                    // passes type() instead.
                    fragment.startFragment(MotionDetectionSettingsFragment.newInstance(baseItem.physical_id, baseItem.device_type, baseItem.channel_id));
                }
                break;
            case 14:
                if (baseItem.type() == 1) {
                    Intent soundIntent = new Intent(ctx, StandardActivity.class);
                    soundIntent.putExtra("extra_fragment", ChannelSelectFragment.class);
                    soundIntent.putExtra("device_item", baseItem);
                    soundIntent.putExtra("extra_fragment_type", 2);
                    ctx.startActivity(soundIntent);
                } else {
                    fragment.startFragment(com.cydedex.ui.devset.SoundDetectionFragment.newInstance(baseItem.physical_id, baseItem.type()));
                }
                break;
            case 15:
                if (baseItem.type() == 1) {
                    Intent nightVisionIntent = new Intent(ctx, StandardActivity.class);
                    nightVisionIntent.putExtra("extra_fragment", ChannelSelectFragment.class);
                    nightVisionIntent.putExtra("device_item", baseItem);
                    nightVisionIntent.putExtra("extra_fragment_type", 0);
                    ctx.startActivity(nightVisionIntent);
                } else {
                    // Type 36 with capacity "56" gets NightVisionFragment2. Type 31 is addressed
                    // through its hub id and hub type. Every other device uses its own id and
                    // type; all three paths pass the channel id.
                    if (baseItem.type() == 36 && baseItem.device_capacities.contains("56")) {
                        fragment.startFragment(com.cydedex.ui.devset.NightVisionFragment2.newInstance(baseItem.physical_id, baseItem.type(), baseItem.channel_id));
                    } else if(baseItem.type() == 31) {
                        fragment.startFragment(com.cydedex.ui.devset.NightVisionFragment.newInstance(baseItem.hub_id, baseItem.hub_type, baseItem.channel_id));
                    } else {
                        fragment.startFragment(com.cydedex.ui.devset.NightVisionFragment.newInstance(baseItem.physical_id, baseItem.type(), baseItem.channel_id));
                    }
                }
                break;
            case 16:
                WebNavigator.openPackageUrl(ctx, baseItem.physical_id);
                break;
            case 17: {
                if (baseItem.type() == 36) {
                    // Type 36 opens SD card management only when the queried setting comes back as
                    // 1; any other number leaves the screen unchanged with no message.
                    DeviceSettingApi.getInstance().queryDeviceSetting(baseItem.physical_id, new DeviceSettingApi.SettingCallback() {
                        @Override
                        public void onResult(int number) {
                            if(number == 1){
                                fragment.startFragment(com.cydedex.ui.devset.SdCardManageFragment.newInstance(baseItem));
                            }
                        }
                    });
                } else {
                    fragment.startFragment(com.cydedex.ui.devset.SdCardManageFragment.newInstance(baseItem));
                }
            }
            break;
            case 18: {
                // Assigns the physical_id declared in case 9. Case 9's own assignment does not run
                // on this path, so the value must be set here before use.
                physical_id = baseItem.physical_id;
                if (baseItem.type() == 8) {
                    DeviceItem dev = baseItem.getBindDevice();
                    // A type-8 device needs a bound device of type 6, or the method returns
                    // silently; otherwise the bound device's id opens light control.
                    if (dev == null || dev.type() != 6) {
                        return;
                    }
                    physical_id = dev.physical_id;
                }
                intent = new Intent(ctx, LightControlActivity.class);
                intent.putExtra("extra_device_id", physical_id);
                ctx.startActivity(intent);
            }
            break;
            case 19: {
                Intent temperatureIntent = new Intent(ctx, TemperatureActivity.class);
                temperatureIntent.putExtra("extra_device_id", baseItem.physical_id);
                ctx.startActivity(temperatureIntent);
            }
            break;
            case 20: {
                Intent humidIntent = new Intent(ctx, HumidActivity.class);
                humidIntent.putExtra("extra_device_id", baseItem.physical_id);
                ctx.startActivity(humidIntent);
            }
            break;
            case 21: {
                // Type 7 gets the Bluetooth pivot screen; every other type gets the general
                // Bluetooth setting screen.
                if (baseItem.type() == 7) {
                    fragment.startFragment(BluetoothPivotFragment.newInstance(baseItem));
                } else {
                    fragment.startFragment(BluetoothSettingFragment.newInstance(baseItem));
                }
            }
            break;
            case 22: {
                physical_id = baseItem.physical_id;
                if (baseItem.type() == 8) {
                    // Same bound-device rule as case 18, leading here to the light night vision
                    // schedule.
                    DeviceItem dev = baseItem.getBindDevice();
                    if (dev == null || dev.type() != 6) {
                        return;
                    }
                    physical_id = dev.physical_id;
                }
                intent = new Intent(ctx, LightNightVisionScheduleActivity.class);
                intent.putExtra("extra_device_id", physical_id);
                ctx.startActivity(intent);
            }
            break;
            case 23: {
                // Same offline rule as applyDeviceSetting's case 0: type 36 passes while offline,
                // and other offline devices get a toast and stop.
                if (!baseItem.isOnline() && baseItem.device_type != 36) {
                    AppUtil.showShortToastRes(R.string.device_is_offline);
                    break;
                }
                if (baseItem.type() == 1) {
                    Intent modeIntent = new Intent(ctx, StandardActivity.class);
                    modeIntent.putExtra("extra_fragment", ChannelSelectFragment.class);
                    modeIntent.putExtra("device_item", baseItem);
                    modeIntent.putExtra("extra_fragment_type", 3);
                    ctx.startActivity(modeIntent);
                } else {
                    fragment.startFragment(SpeakerVolumeFragment.newInstance(baseItem));
                }
            }
            break;
            case 24: {
                if (!baseItem.isOnline() && baseItem.device_type != 36) {
                    AppUtil.showShortToastRes(R.string.device_is_offline);
                    break;
                }
                if (baseItem.type() == 1) {
                    Intent rateIntent = new Intent(ctx, StandardActivity.class);
                    rateIntent.putExtra("extra_fragment", ChannelSelectFragment.class);
                    rateIntent.putExtra("device_item", baseItem);
                    rateIntent.putExtra("extra_fragment_type", 4);
                    ctx.startActivity(rateIntent);
                } else {
                    fragment.startFragment(FrameRateFragment.newInstance(baseItem));
                }
            }
            break;
            case 26:
                fragment.startFragment(com.cydedex.ui.devset.thermostat.ThermostatScheduleFragment.newInstance(baseItem));
                break;
            case 27:
                fragment.startFragment(com.cydedex.ui.devset.thermostat.ThermostatZSmartFragment.newInstance(baseItem));
                break;
            case 28:
                fragment.startFragment(com.cydedex.ui.devset.thermostat.ThermostatTemperatureProtectFragment.newInstance(baseItem));
                break;
            case 29:
                fragment.startFragment(com.cydedex.ui.devset.thermostat.ThermostatUsageDataFragment.newUsageDataInstance(baseItem));
                break;
            case 30:
                fragment.startFragment(com.cydedex.ui.devset.thermostat.ThermostatBackLightFragment.newInstance(baseItem));
                break;
            case 31:
                Intent lockIntent = new Intent(ctx, StandardActivity2.class);
                lockIntent.putExtra("extra_fragment", AddedDeviceFragment.class);
                lockIntent.putExtra("device_item", baseItem);
                ctx.startActivity(lockIntent);
                break;
            case 32:
                fragment.startFragment(PowerManagementFragment.newInstance(baseItem));
                break;
            case 33:
                fragment.startFragment(MotionClipLengthFragment.newInstance(baseItem));
                break;
            case 34:
                // Opens low power settings as an Activity keyed by device id; case 35 pushes the
                // fragment form, also with only the id.
                Intent batteryFragment = new Intent(ctx, LowPowerSettingActivity.class);
                batteryFragment.putExtra("extra_device_id", baseItem.physical_id);
                ctx.startActivity(batteryFragment);
                break;
            case 35:
                fragment.startFragment(LowPowerSettingFragment.newInstance(baseItem.physical_id));
                break;
            case 36 :{
                // Cases 36 to 38 send the id, the raw device_type under "type" and the channel
                // under "EXTRA_CHANNEL_ID"; receivers must read that upper-case key exactly, since
                // it differs from the other keys used here.
                Intent alarmIntent = new Intent(ctx, StandardActivity.class);
                alarmIntent.putExtra("extra_fragment", AlarmIntervalFragment.class);
                alarmIntent.putExtra("extra_device_id", baseItem.physical_id);
                alarmIntent.putExtra("type", baseItem.device_type);
                alarmIntent.putExtra("EXTRA_CHANNEL_ID",baseItem.channel_id);
                ctx.startActivity(alarmIntent);
            }break;
            case 37 :{
                Intent cruiseIntent = new Intent(ctx, CruiseSettingActivity.class);
                cruiseIntent.putExtra("extra_device_id", baseItem.physical_id);
                cruiseIntent.putExtra("type", baseItem.device_type);
                cruiseIntent.putExtra("EXTRA_CHANNEL_ID",baseItem.channel_id);
                ctx.startActivity(cruiseIntent);
            }break;
            case 38 :{
                Intent onvifIntent = new Intent(ctx, OnvifActivity.class);
                onvifIntent.putExtra("extra_device_id", baseItem.physical_id);
                onvifIntent.putExtra("type", baseItem.device_type);
                onvifIntent.putExtra("EXTRA_CHANNEL_ID",baseItem.channel_id);
                ctx.startActivity(onvifIntent);
            }break;
        }
    }
}
