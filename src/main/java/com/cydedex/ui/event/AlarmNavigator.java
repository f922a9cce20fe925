/*
 * Decides which screen opens for an alarm and starts it. openAlarm first checks whether an owned
 * device with cloud recording can replay the alarm from the cloud. Otherwise dispatchAlarm chooses
 * between cloud playback, device video and the image or video detail screens, based on the alarm's
 * fields. Most paths load the device asynchronously through DeviceManager and start an activity in
 * the callback, so nothing opens when the lookup returns null. Devices behind a hub are resolved
 * either by their index in the hub's members or by their channel among its passive devices.
 */
package com.cydedex.ui.event;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.CloudDeviceManager;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.DeviceManager.DeviceCallback;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.event.detail.alarm.AlarmDetailPlayActivity;
import com.cydedex.ui.event.detail.image.AlarmDetailImageActivity;
import com.cydedex.ui.media.play.CameraPlayLauncher;

import java.io.Serializable;
import java.util.List;

public class AlarmNavigator {
    /**
     * Starts the play detail screen with both the alarm and its device; when the device lookup
     * returns null, nothing opens.
     */
    public static void openAlarmDetail(final Context context, AlarmItem alram) {
        final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
        intent.putExtra("extra_alarm_item", alram);
        DeviceManager.getInstance().getDevice(alram.from_id, new DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                if (deviceItem != null) {
                    intent.putExtra("device_item", deviceItem);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * The cloud replay shortcut needs all of these: an owned device with support_cvr 1 and if_cvr
     * 0, a cloud device whose status is 2 or 6, and an alarm with cloud_playback 1. When the
     * device qualifies for the check but has no cloud device record, the method returns without
     * opening anything. In every other case it falls through to dispatchAlarm.
     */
    public static void openAlarm(final Context context, final AlarmItem alarmItem, final int index, final List<AlarmItem> alarms, final boolean needGetDevice) {
        DeviceManager.getInstance().getDevice(alarmItem.from_id, new DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                boolean goToAlarmDetail = true;
                if (deviceItem != null && deviceItem.isOwned()) {
                    // Cloud alarms of a device with an open cloud service play back from the cloud
                    if (deviceItem.support_cvr == 1 && deviceItem.if_cvr == 0) {
                        CloudDeviceItem cloudDevice = CloudDeviceManager.getInstance().getCloudDevice(deviceItem.physical_id);
                        if (cloudDevice == null)
                            return;
                        boolean isCVRDeviceOpen = cloudDevice.status == 2 || cloudDevice.status == 6;
                        if (isCVRDeviceOpen && alarmItem.cloud_playback == 1) {
                            // Starts playback with the fixed arguments 0, 4 and 0L, without
                            // passing the alarm's create_time.
                            CameraPlayLauncher.startPlay(context, deviceItem, 0, 4, 0L);
                            goToAlarmDetail = false;
                        }
                    }
                }

                if (goToAlarmDetail) {
                    dispatchAlarm(context, alarmItem, index, alarms, needGetDevice);
                }
            }
        });
    }

    /**
     * Opens cloud playback for the alarm's device at the alarm's create_time, using mode 2. A
     * device without a hub_id plays directly. One whose hub_type is 65535 is located in its hub's
     * member list, and a device under any other hub goes through openChannelPlayback by channel. A
     * null device opens nothing.
     */
    private static class AlarmDeviceCallback implements DeviceCallback {
        final Context context;
        final AlarmItem alarmItem;

        AlarmDeviceCallback(Context context, AlarmItem alarmItem) {
            this.context = context;
            this.alarmItem = alarmItem;
        }

        @Override
        public void onDeviceLoaded(final DeviceItem hubDevice) {
            if (hubDevice != null) {
                if (TextUtils.isEmpty(hubDevice.hub_id)) {
                    CameraPlayLauncher.startCloudPlay(context, hubDevice, 0, 2, alarmItem.create_time,
                            alarmItem.cloud_playback, false);
                } else {
                    if (hubDevice.hub_type == 65535) {
                        DeviceManager.getInstance().getDevice(hubDevice.hub_id, new AlarmHubDeviceCallback(this, hubDevice));
                    } else {
                        openChannelPlayback(context, hubDevice.hub_id, alarmItem.from_id, alarmItem.create_time, 2, false);
                    }
                }
            }
        }

        /**
         * Finds the device's position in hub.members and plays the hub at that index; if the
         * device is not a member, nothing starts. Example: with members [A, B, C] and device B,
         * the hub plays at index 1.
         */
        private static class AlarmHubDeviceCallback implements DeviceCallback {
            final AlarmDeviceCallback parent;
            final DeviceItem device;

            AlarmHubDeviceCallback(AlarmDeviceCallback parent, DeviceItem device) {
                this.parent = parent;
                this.device = device;
            }

            @Override
            public void onDeviceLoaded(DeviceItem hub) {
                if (hub == null) {
                    return;
                }
                for (int i = 0; i < hub.members.size(); i++) {
                    if (device.physical_id.equals(hub.members.get(i))) {
                        CameraPlayLauncher.startPlayActivity(parent.context, hub, i, 2, parent.alarmItem.create_time, false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The checks run in order. cloud_playback 1 or 2 goes to the cloud. An alarm with video_last
     * <= 0 opens device video only when its type is 0 and it has no images; otherwise it goes to
     * the image screen. An alarm with a video length opens device video only when both video URLs
     * are empty. Example: cloud_playback 0, video_last 0, type 0 and imageCount 0 lead to
     * openDeviceVideo.
     */
    private static void dispatchAlarm(final Context context, final AlarmItem alarmItem, final int index, final List<AlarmItem> alarms, final boolean needGetDevice) {
        if (alarmItem.cloud_playback == 1 || alarmItem.cloud_playback == 2) {
            openCloudAlarm(context, alarmItem);
        } else if (alarmItem.video_last <= 0) {
            if (alarmItem.type == 0 && alarmItem.imageCount() <= 0) {
                openDeviceVideo(context, alarmItem);
            } else {
                openImageOrVideo(context, alarmItem, index, alarms, needGetDevice);
            }
        } else {
            if (TextUtils.isEmpty(alarmItem.video_url) && TextUtils.isEmpty(alarmItem.video_file_url)) {
                openDeviceVideo(context, alarmItem);
            } else {
                openImageOrVideo(context, alarmItem, index, alarms, needGetDevice);
            }
        }
    }

    /**
     * With no video length it opens the image screen with the whole list and the selected index;
     * otherwise it opens the play screen with this single alarm. needGetDevice decides whether the
     * device is looked up and attached as device_item. When it is false, the intent starts without
     * a device.
     */
    private static void openImageOrVideo(final Context context, final AlarmItem alarm, int index, final List<AlarmItem> alarmList, final boolean needGetDevice) {
        Logger.logLocation();
        if (alarm.video_last <= 0) {
            final Intent intent = new Intent(context, AlarmDetailImageActivity.class);
            intent.putExtra("extra_alarm_list", (Serializable) alarmList);
            intent.putExtra("extra_select_index", index);
            if (needGetDevice) {
                DeviceManager.getInstance().getDevice(alarm.from_id, new DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra("device_item", deviceItem);
                            context.startActivity(intent);
                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        } else {
            final Intent intent = new Intent(context, AlarmDetailPlayActivity.class);
            intent.putExtra("extra_alarm_item", alarm);

            if (needGetDevice) {
                DeviceManager.getInstance().getDevice(alarm.from_id, new DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem deviceItem) {
                        if (deviceItem != null) {
                            intent.putExtra("device_item", deviceItem);
                            context.startActivity(intent);

                        }
                    }
                });
            } else {
                context.startActivity(intent);
            }
        }
    }

    /**
     * All cloud routing happens in AlarmDeviceCallback once the device has loaded.
     */
    private static void openCloudAlarm(final Context context, final AlarmItem alarmItem) {
        DeviceManager.getInstance().getDevice(alarmItem.from_id, new AlarmDeviceCallback(context, alarmItem));
    }

    /**
     * Builds an alarm item for one channel of the parent's passive devices. It returns early when
     * the parent has no passive device on that channel.
     */
    public static void openDeviceAlarm(Context context, DeviceItem parent, int channel) {
        final List<AccessItem> members = parent.passive_device;

        if (members == null || members == null || members.size() <= 0) {
            return;
        }

        AccessItem player = null;
        for (AccessItem access : members) {
            if (channel == access.channel_id) {
                player = access;
                break;
            }
        }
        // No member on this channel: there is nothing to open.
        if (player == null) {
            return;
        }

        // The built item carries only ids and a channel, with no create_time or video fields. The
        // parent device is attached directly, so no lookup is needed before starting.
        AlarmItem alarmItem = new AlarmItem();
        alarmItem.from_id = parent.physical_id;
        alarmItem.passive_id = player.physical_id;
        alarmItem.channel = channel;

        Intent alarmIntent = new Intent(context, AlarmDetailPlayActivity.class);
        alarmIntent.putExtra("extra_alarm_item", alarmItem);
        alarmIntent.putExtra("device_item", parent);

        context.startActivity(alarmIntent);
    }

    /**
     * Opens live video on the alarm's channel. Hub devices follow the same split as in
     * AlarmDeviceCallback but use live play; a device under any other hub goes to
     * openChannelPlayback with mode 0 and isDevice true.
     */
    private static void openDeviceVideo(final Context context, final AlarmItem alarmItem) {
        Logger.logLocation();
        DeviceManager.getInstance().getDevice(alarmItem.from_id, new DeviceCallback() {

            @Override
            public void onDeviceLoaded(final DeviceItem device) {
                if (device != null) {
                    if (TextUtils.isEmpty(device.hub_id)) {
                        CameraPlayLauncher.startLivePlay(context, device, alarmItem.channel);
                    } else {
                        if (device.hub_type == 65535) {
                            DeviceManager.getInstance().getDevice(device.hub_id, new DeviceCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem hub) {
                                    if (hub == null) {
                                        return;
                                    }
                                    for (int i = 0; i < hub.members.size(); i++) {
                                        if (device.physical_id.equals(hub.members.get(i))) {
                                            CameraPlayLauncher.startLivePlay(context, hub, i);
                                            break;
                                        }
                                    }
                                }
                            });
                        } else {
                            openChannelPlayback(context, device.hub_id, alarmItem.from_id, alarmItem.create_time, 0, true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Loads the hub by pid and starts playback on the channel of each passive device whose
     * physical_id equals fromid. If none match, or the hub has no passive devices, it plays
     * channel 0. A null hub opens nothing.
     */
    static void openChannelPlayback(final Context context, final String pid, final String fromid, final long createTime, final int modePlayback, final boolean isDevice) {
        DeviceManager.getInstance().getDevice(pid, new DeviceCallback() {
            @Override
            public void onDeviceLoaded(final DeviceItem hubDevice) {
                if (hubDevice == null) {
                    return;
                }
                final List<AccessItem> members = hubDevice.passive_device;
                boolean isProcess = false;
                if (members != null && members.size() > 0) {
                    for (AccessItem accessItem : hubDevice.passive_device) {
                        if (accessItem.physical_id.equals(fromid)) {
                            isProcess = true;
                            CameraPlayLauncher.startPlayActivity(context, hubDevice, accessItem.channel_id, modePlayback, createTime, isDevice);
                        }
                    }
                }
                if (!isProcess) {
                    CameraPlayLauncher.startPlayActivity(context, hubDevice, 0, modePlayback, createTime, isDevice);
                }
            }
        });
    }
}
