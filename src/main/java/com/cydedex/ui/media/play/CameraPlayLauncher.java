/*
 * Static helpers that choose a playback activity for a device and start it with an Intent carrying
 * the device, channel, play type and an optional start time. startPlayActivity sends device types
 * 36 and 38 down their own path, which opens CameraPlayActivity only for play types 0, 2, 3 and 4.
 * Other devices must pass a capability check, and new-platform NVR or group devices in play type 0
 * go to MultiCameraPlayActivity. The cloud variants add a cloud play type or an end time, and
 * startLivePlay and startPlay are shortcuts into startPlayActivity.
 */
package com.cydedex.ui.media.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.CameraPlayActivity;
import com.cydedex.ui.media.CameraPlayCloudFlashActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.multichannel.SingleCameraPlayActivity;

public class CameraPlayLauncher {
    /**
     * Always passes backToLive as true.
     */
    public static void startPlay(Context context, DeviceItem device, int channel, int play_type, long play_start_time) {
        startPlayActivity(context, device, channel, play_type, play_start_time, true);
    }

    /**
     * Launches SingleCameraPlayActivity for a result; a null device, or a non-group device without
     * capability 0, returns without launching. Unlike startPlayActivity, it sets no
     * extra_jump_from_main and no task flag.
     */
    public static void startSingleCameraPlayForResult(Activity activity, DeviceItem device, int channel, int play_type, long play_start_time, int requestCode) {
        if (device == null) {
            return;
        }
        if (!device.isFuncCapacityValid(0) && !device.isGroup()) {
            return;
        }

        Intent intent = new Intent(activity, SingleCameraPlayActivity.class);
        intent.putExtra("device_item", device);
        intent.putExtra("device_channel", channel);
        intent.putExtra("play_type", play_type);
        // A start time of 0 means none, so the extra is left out rather than sent as 0.
        if (play_start_time != 0) {
            intent.putExtra("start_time", play_start_time);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Returns without launching for a null device, and for a non-group device lacking capability 0
     * unless device_type is 37. Types 36 and 38 skip that check entirely.
     */
    public static void startPlayActivity(Context context, DeviceItem device, int channel, int play_type, long play_start_time, boolean backToLive) {
        if (device == null) {
            return;
        }
        // low-power device types
        if (device.type() == 36 || device.type() == 38) {
            // Play type 0 for these types opens CameraPlayActivity without the NEW_TASK flag and
            // without a start time.
            if (play_type == 0) {
                Log.e("aaa", "低功耗设备点播");

                Intent intent = new Intent(context, CameraPlayActivity.class);
                intent.putExtra("extra_jump_from_main", 0);
                intent.putExtra("device_item", device);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", play_type);
                intent.putExtra("extra_back_to_live", backToLive);
                context.startActivity(intent);

            } else if (play_type == 3) {
                Log.e("aaa", "=======================  AAA");

                Intent intent = new Intent(context, CameraPlayActivity.class);

                intent.putExtra("device_item", device);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", play_type);
                intent.putExtra("extra_back_to_live", backToLive);
                if (play_type == 2) {
                    Log.e("aaa", "=======================  BBB");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Log.e("aaa", "=======================  CCC");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (play_start_time != 0) {
                    intent.putExtra("start_time", play_start_time);
                }
                context.startActivity(intent);
            } else if (play_type == 2) {
                Log.e("aaa", "=======================  DDD");

                Intent intent = new Intent(context, CameraPlayActivity.class);

                intent.putExtra("device_item", device);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", play_type);
                intent.putExtra("extra_back_to_live", backToLive);
                if (play_type == 2) {
                    Logger.debugTagged("op_report", "1111:");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Logger.debugTagged("op_report", "0000:");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (play_start_time != 0) {
                    intent.putExtra("start_time", play_start_time);
                }
                context.startActivity(intent);
            } else if (play_type == 4) {
                Log.e("aaa", "=======================  AAA");

                Intent intent = new Intent(context, CameraPlayActivity.class);

                intent.putExtra("device_item", device);
                intent.putExtra("device_channel", channel);
                intent.putExtra("play_type", play_type);
                intent.putExtra("extra_back_to_live", backToLive);
                if (play_type == 2) {
                    Log.e("aaa", "=======================  BBB");
                    intent.putExtra("extra_jump_from_main", 1);
                } else {
                    Log.e("aaa", "=======================  CCC");
                    intent.putExtra("extra_jump_from_main", 0);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (play_start_time != 0) {
                    intent.putExtra("start_time", play_start_time);
                }
                context.startActivity(intent);
            }
            // These types never reach the general path below, so the popup-time reset is skipped
            // for them.
            return;
        }
        if (!device.isFuncCapacityValid(0) && !device.isGroup() && device.device_type != 37) {
            return;
        }
        Intent intent;
        // For example, a new-platform NVR with play_type 0 goes to MultiCameraPlayActivity, while
        // the same NVR with play_type 2 goes to CameraPlayActivity.
        if (device.isNewPlatformDevice()
                && (device.isNvr() || device.isGroup())
                && play_type == 0) {
            intent = new Intent(context, MultiCameraPlayActivity.class);
        } else {
            intent = new Intent(context, CameraPlayActivity.class);
        }
        intent.putExtra("device_item", device);
        intent.putExtra("device_channel", channel);
        intent.putExtra("play_type", play_type);
        intent.putExtra("extra_back_to_live", backToLive);
        // extra_jump_from_main is 1 only for play type 2, and 0 for every other type.
        if (play_type == 2) {
            Logger.debugTagged("op_report", "1111:");
            intent.putExtra("extra_jump_from_main", 1);
        } else {
            Logger.debugTagged("op_report", "0000:");
            intent.putExtra("extra_jump_from_main", 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (play_start_time != 0) {
            intent.putExtra("start_time", play_start_time);
        }
        context.startActivity(intent);
        // reset the home main popup time
        PreferenceHelper2.putInt("key_show_home_main_popup_time", 0);
    }

    /**
     * Uses the same routing and extras as the general path of startPlayActivity, plus
     * cloud_play_type. It launches for any non-null device, with no special case for types 36 and
     * 38.
     */
    public static void startCloudPlay(Context context, DeviceItem device, int channel, int play_type, long play_start_time, int cloudPlayType, boolean backToLive) {
        if (device == null) {
            return;
        }
        if (!device.isFuncCapacityValid(0)) {
            device.isGroup();
        }
        Intent intent;
        if (device.isNewPlatformDevice()
                && (device.isNvr() || device.isGroup())
                && play_type == 0) {
            intent = new Intent(context, MultiCameraPlayActivity.class);
        } else {
            intent = new Intent(context, CameraPlayActivity.class);
        }
        intent.putExtra("device_item", device);
        intent.putExtra("device_channel", channel);
        intent.putExtra("play_type", play_type);
        intent.putExtra("cloud_play_type", cloudPlayType);
        intent.putExtra("extra_back_to_live", backToLive);
        if (play_type == 2) {
            Logger.debugTagged("op_report", "1111:");
            intent.putExtra("extra_jump_from_main", 1);
        } else {
            Logger.debugTagged("op_report", "0000:");
            intent.putExtra("extra_jump_from_main", 0);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (play_start_time != 0) {
            intent.putExtra("start_time", play_start_time);
        }
        context.startActivity(intent);
        // reset the home main popup time
        PreferenceHelper2.putInt("key_show_home_main_popup_time", 0);
    }

    /**
     * Opens CameraPlayCloudFlashActivity with an optional time window; each bound that is 0 is
     * left out, so passing 0 for both sends neither, and no task flag is set.
     */
    public static void startCloudFlashPlay(Context context, DeviceItem device, int channel, long play_start_time, long play_end_time) {
        if (device == null) {
            return;
        }

        Intent intent = new Intent(context, CameraPlayCloudFlashActivity.class);
        intent.putExtra("device_item", device);
        intent.putExtra("device_channel", channel);
        if (play_start_time != 0) {
            intent.putExtra("start_time", play_start_time);
        }
        if (play_end_time != 0) {
            intent.putExtra("end_time", play_end_time);
        }
        context.startActivity(intent);
    }

    /**
     * Live view is play type 0 with no start time.
     */
    public static void startLivePlay(Context context, DeviceItem device, int channel) {
        startPlay(context, device, channel, 0, 0);
    }
}
