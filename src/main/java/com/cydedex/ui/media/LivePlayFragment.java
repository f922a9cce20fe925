/*
 * Plays live video for one device on a play screen. It picks a player for the device type, turns
 * player and engine events into play statuses, and passes frames, audio and UI messages to a
 * CameraViewController that the child views are added to. updateStatus is the hub:
 * shouldSkipStatusUpdate filters and records each status, the controller is told, and some
 * statuses start or stop playback or reload device info, whose HTTP reply returns through
 * handleDeviceInfoResponse. When the brand check passes, a timer polls an access-setting engine
 * every three seconds. Upgrade checks fetch the device list and show a forced or optional upgrade
 * dialog kept in the shared dialog field, which event handlers and the upgrade callbacks later
 * dismiss. initPlayController needs findViews to have run first, because it adds the view fields
 * to the controller.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.api.OpReportApi;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.DeviceDataStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DbellPlayer;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.event.AlarmNavigator;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.play.BaseMediaActivity;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live video playback fragment.
 */
@SuppressLint("ValidFragment")
public class LivePlayFragment extends BasePlayFragment implements ActionListener {

    /**
     * Overlay holding the channel grid. It is shown only for multi-channel devices, starts hidden,
     * and is hidden again on rotation, channel choice, back press or a tap on the container
     * itself.
     */
    private VisibilityListenerFrameLayout gridContainer;
    private RecyclerView gridView;
    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;
    private CameraLiveMediaView portMediaView;
    private CameraLiveMediaView landMediaView;
    protected CameraPlayView playView;
    protected CameraCallingView callingView;
    protected CameraViewController playViewController;
    /**
     * Devices that checkUpgrade reports as needing an upgrade. Entries are removed when their
     * dialog is dismissed or when event 310 or 311 arrives, and while any remain,
     * refreshDeviceOrStatus re-checks them instead of changing the play status.
     */
    private List<DeviceItem> deviceList;
    /**
     * The single upgrade dialog on screen. It is package-visible so UpgradeResultCallback can
     * close it, and every path that dismisses it also sets it to null so later checks see no
     * dialog.
     */
    Dialog dialog;
    private DeviceDataStore deviceStore;
    /**
     * Last status accepted by shouldSkipStatusUpdate. It decides which later statuses are ignored,
     * for example a pause while the camera is off.
     */
    private PlayStatus status;
    /**
     * Created per device in createPlayer, used by the polled queries and by the command in onStop,
     * and destroyed and nulled in onDestroy. The null checks at each use cover calls made before
     * creation or after destruction.
     */
    private DeviceAccSetEngine accSetEngine;
    private DeviceAccSetEngine.ResponseListener accSetListener;
    private ChannelAdapter channelAdapter;
    private int lastChannel = -1;
    /**
     * Becomes true the first time STATUS_REFRESH_DEV_INFO runs. Until then onResume always asks
     * for a full device refresh rather than a plain resume.
     */
    private boolean hasStartedPlay = false;

    /**
     * Package-visible so UpgradeDialogListener can request an upgrade through the fragment.
     */
    final DeviceManager deviceManager = DeviceManager.getInstance();
    /**
     * Last value received through OnAbsoluteTime.
     */
    private int absoluteTime = 0;

    /**
     * The device travels in the arguments bundle under "device_item", so it survives fragment
     * re-creation by the framework.
     */
    public static LivePlayFragment newInstance(DeviceItem item) {
        LivePlayFragment fragment = new LivePlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Asks DeviceManager which devices need an upgrade. A successful, non-empty reply replaces
     * deviceList and runs refreshUpgradeList(true). The return value is whatever checkUpgrade
     * returns, or false when there is no manager. The callback may arrive after this method has
     * returned.
     */
    private boolean loadDeviceList() {
        if (deviceManager != null) {
            return deviceManager.checkUpgrade(deviceItem, true, new DeviceManager.DeviceListCallback() {

                @Override
                public void onResult(int error, List<DeviceItem> deviceList) {
                    if (ResultUtils.isSuccess(error) && !AppUtils.isListEmpty(deviceList) && deviceList.size() > 0) {
                        LivePlayFragment.this.deviceList = deviceList;
                        refreshUpgradeList(true);
                    }
                }
            });
        }

        return false;
    }

    /**
     * One timer carries both polling tasks. stopPolling cancels it and sets the field to null.
     */
    Timer Polltimer = new Timer();

    /**
     * Called by UpgradeResultCallback after a successful upgrade request; passes the item under
     * the same "device_item" key used elsewhere in this fragment.
     */
    final void startUpdateActivity(DeviceItem item) {
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", item);
        startActivity(intent);

    }

    /**
     * Shows the two-button optional upgrade prompt. The first listener dismisses the dialog, marks
     * the device hidden in deviceStore (which refreshUpgradeList consults), drops it from
     * deviceList and re-checks what is left. The second listener, UpgradeDialogListener, requests
     * the upgrade.
     */
    private void showOptionalUpgradeDialog(final DeviceItem item) {
        // Skipped once the fragment is no longer active, because the dialog is built on this
        // fragment's context.
        if (!isActive())
            return;
        this.dialog = DialogUtils.showForceUpgradeTwoButtonDialog(this.context, item, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The null check turns a second click after dismissal into a no-op.
                        if (LivePlayFragment.this.dialog != null) {
                            LivePlayFragment.this.dialog.dismiss();
                            LivePlayFragment.this.dialog = null;
                            deviceStore.hideDevice(item.physical_id);

                            // Removes only the first entry whose physical_id matches. The break
                            // stops the loop before the index shift caused by the removal matters.
                            if (deviceList != null && deviceList.size() > 0) {
                                for (int i = 0; i < deviceList.size(); i++) {
                                    if (deviceList.get(i).physical_id.equals(item.physical_id)) {
                                        deviceList.remove(i);
                                        break;
                                    }
                                }
                            }
                            if (!AppUtils.isListEmpty(deviceList))
                                refreshUpgradeList(false);

                        }
                    }
                }, new UpgradeDialogListener(LivePlayFragment.this, item));
    }

    /**
     * Returns early while a dialog is showing, so a forced prompt never stacks on top of another.
     * Its confirm listener requests the upgrade. On success it closes the dialog and opens
     * UpdateDeviceActivity. On failure it shows the error as a toast and leaves the dialog open.
     */
    private void showForceUpgradeDialog(final DeviceItem item) {
        if (this.dialog != null && this.dialog.isShowing())
            return;
        this.dialog = DialogUtils.showForceUpgradeDialog(this.context, item, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DeviceManager.getInstance().upgradeDevice(item, new ApiCallbacks.ResultCallback() {

                            @Override
                            public void onResult(int error) {
                                if (ResultUtils.isSuccess(error)) {
                                    if (LivePlayFragment.this.dialog != null) {
                                        LivePlayFragment.this.dialog.dismiss();
                                    }
                                    LivePlayFragment.this.dialog = null;
                                    Intent intent = new Intent(LivePlayFragment.this.context,
                                            UpdateDeviceActivity.class);
                                    intent.putExtra("device_item", item);
                                    startActivity(intent);
                                } else {
                                    AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                                }
                            }
                        });
                    }
                });
    }

    /**
     * The steps run in this order: permission check, polling start, preview change, channel set,
     * and then a stream type chosen from the player's current media type and the device type. For
     * example, mediaType -1 on a type-30 device selects stream 2, and mediaType 0 on a device that
     * supports full-screen play is raised to 1.
     */
    private void startPlay(int channelId) {
        // When permission is refused, checkDevicePermission has already posted
        // STATUS_PERMISSION_LIMITED, so returning is enough.
        if (!checkPlayPermission()) {
            return;
        }

        // startPolling does nothing unless its brand check passes.
        startPolling();
        //启动播放
        playView.onPreviewChanged(channelId);
        setChannel(channelId);
        DevicePlayer player = (DevicePlayer) getPlayer();

        if (player != null) {
            int mediaType = player.getMediaType();
            Logger.info("---------startPlay-----mediaType:" + mediaType);
            Logger.info("---------startPlay----device type:" + deviceItem.type());
            // For a media type of -1 the stream depends only on the device: type 1 gets 0 and type
            // 30 gets 2. Other types get 0 when extend capability 24 is valid; otherwise they get
            // 1 if the current device supports full-screen play, and 0 if it does not.
            if (mediaType == -1) {
                if (deviceItem.type() == 1) {
                    player.switchStreamType(0);
                } else if (deviceItem.type() == 30) {
                    player.switchStreamType(2);
                } else if (deviceItem.type() != 1) {
                    DeviceItem tempItem = getCurrentDevice();
                    if (deviceItem.isExtendValid(24, false)) {
                        Logger.logLocation();
                        player.switchStreamType(0);
                    } else {
                        if (tempItem.isSupportFullScreenPlay()) {
                            player.switchStreamType(1);
                        } else {
                            player.switchStreamType(0);
                        }
                    }
                }
            } else {
                // A known media type is mostly kept. Type 0 is raised to 1 on full-screen-capable
                // devices. Type 1 drops to 0 when full-screen play is unsupported or the device is
                // type 1. Any other value, such as 2, is applied again unchanged.
                switch (mediaType) {
                    case 0: {
                        if (getCurrentDevice().isSupportFullScreenPlay()) {
                            player.switchStreamType(1);
                        } else {
                            player.switchStreamType(mediaType);
                        }
                    }
                    break;
                    case 1: {
                        if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
                            player.switchStreamType(mediaType);
                        } else {
                            player.switchStreamType(0);
                        }
                        break;
                    }
                    default:
                        player.switchStreamType(mediaType);
                        break;
                }
            }
        }
    }

    /**
     * Stops the player if one exists. The status is left for the caller to set.
     */
    public void stopPlayer() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            player.stopPlay();
        }
    }

    /**
     * While upgrade candidates remain, only refreshUpgradeList(false) runs. Otherwise the current
     * channel is applied again and the given status is posted.
     */
    private void refreshDeviceOrStatus(PlayStatus status) {
        if (!AppUtils.isListEmpty(deviceList)) {
            refreshUpgradeList(false);
        } else {
            setChannel(channelIndex);
            updateStatus(status);
        }
    }

    /**
     * A null deviceItem, or a device owned by the user, may always play. For shared devices,
     * non-NVR devices are judged on getCurrentDevice() rather than on deviceItem.
     */
    public boolean checkPlayPermission() {
        if (deviceItem == null || deviceItem.isOwned()) {
            //如果是创建者，则是最高权限
            return true;
        } else {
            if (deviceItem.isNvr()) {
                //共享设备判断权限,NVR的权限设置根据NVR的physical_id判断
                return checkDevicePermission(deviceItem) != 0;
            } else {
                return checkDevicePermission(getCurrentDevice()) != 0;
            }
        }
    }

    /**
     * Returns 1 when the device is owned or its share carries the "rb" permission. Otherwise it
     * returns 0 and, as a side effect, posts STATUS_PERMISSION_LIMITED, so callers need not set
     * the status themselves.
     */
    public int checkDevicePermission(DeviceItem device) {
        if (!device.isOwned() && !device.hasPermission("rb")) {
            updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        } else {
            return 1;
        }
    }

    public void setActionBarItemsImage(boolean flag) {
        if (actionBarView != null) {
            actionBarView.setItemsImageRes(flag);
        }
    }

    /**
     * Sends op_type 4 for this device to the access engine, and the reply arrives through
     * accSetListener. When polled, this runs on the Timer thread. A JSONException is only printed,
     * and the command is still sent with whatever fields were added.
     */
    public void queryAccessList() {
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 4);
            object.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.debugTagged("aaa", "查询开始   " + object.toString());
        DeviceAccSetEngine engine = accSetEngine;
        if (engine != null) {
            engine.sendCommand(object.toString());
        }
    }

    /**
     * Same pattern as queryAccessList, but with op_type 6. Replies arrive through the listener set
     * in createPlayer.
     */
    public void requestAccessStatus() {
        JSONObject object = new JSONObject();
        try {
            object.put("op_type", 6);
            object.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeviceAccSetEngine engine = accSetEngine;
        if (engine != null) {
            engine.sendCommand(object.toString());
        }
    }

    /**
     * Returns 0 before findViews has set the portrait view. getHeight also returns 0 until layout
     * has run.
     */
    public int getTalkLayoutHeight() {
        if (portMediaView != null) {
            return portMediaView.getHeight();
        }

        return 0;
    }

    /**
     * Called from createContentView. It loads the full device list, finds the entry with the
     * current device's physical_id, and shows the forced or the optional dialog depending on
     * isForceUpgrade. Nothing happens when there is no current device.
     */
    public void fetchUpgradeInfo() {
        final DeviceItem currentDevice = getCurrentDevice();
        if (currentDevice == null) {
            return;
        }
        DeviceManager manager = DeviceManager.getInstance();
        manager.getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int error, List<DeviceItem> deviceList) {
                // A failed or empty reply ends the check without any dialog.
                if (!ResultUtils.isSuccess(error) || AppUtils.isListEmpty(deviceList))
                    return;
                for (DeviceItem item : deviceList) {
                    if (currentDevice.physical_id.contentEquals(item.physical_id)) {
                        // A matching device that is offline ends the scan without a prompt.
                        if (!item.isOnline()) {
                            break;
                        }
                        if (item.isForceUpgrade()) {
                            showForceUpgradeDialog(item);
                            Log.e("aaa", "强制升级===========  " + item.device_name);
                        } else {
                            Log.e("aaa", "普通升级===========  " + item.device_name);
                            showOptionalUpgradeDialog(item);
                        }
                    }
                }
            }
        });
    }

    /**
     * The base class handles the time first, and the value is then cached.
     */
    @Override
    public void OnAbsoluteTime(int time) {
        super.OnAbsoluteTime(time);
        if (time != absoluteTime) {
            absoluteTime = time;
        }
    }

    /**
     * Walks deviceList against the devices this screen covers and returns as soon as a matching
     * entry that is not hidden in deviceStore is found. Callers only invoke it with a non-empty
     * deviceList, which it iterates without a null check. With isOpenPlay true, a group member
     * counts only when it is also the device currently shown.
     */
    private void refreshUpgradeList(boolean isOpenPlay) {

        // For an NVR, a not-hidden entry for the NVR itself ends the check before the per-item
        // loop runs.
        if (deviceItem.isNvr()) {
            for (DeviceItem item : deviceList) {
                if (item.physical_id.equals(deviceItem.physical_id)
                        && !deviceStore.isHidden(item.physical_id)) {
                    return;
                }
            }
        }

        boolean isHaveDialog = false;
        for (DeviceItem item : deviceList) {
            // Groups compare each listed device against their member list in deviceItem.devices.
            if (deviceItem.isGroup()) {
                List<DeviceItem> deviceItems = deviceItem.devices;
                // First pass for open play: the listed device must be a member, not hidden, and
                // the current device.
                if (isOpenPlay) {
                    for (int i = 0; i < deviceItems.size(); i++) {
                        if (item.physical_id.equals(deviceItems.get(i).physical_id) &&
                                !deviceStore.isHidden(item.physical_id) &&
                                item.physical_id.equals(getCurrentDevice().physical_id)) {
                            isHaveDialog = true;
                            break;
                        }
                    }
                    if (isHaveDialog) {
                        return;
                    }
                }
                // Without isOpenPlay, any member that is not hidden counts. With isOpenPlay, the
                // current-device condition still applies.
                for (int j = 0; j < deviceItems.size(); j++) {
                    if (item.physical_id.equals(deviceItems.get(j).physical_id)) {
                        if (isOpenPlay) {
                            if (!deviceStore.isHidden(item.physical_id) &&
                                    item.physical_id.equals(getCurrentDevice().physical_id)) {
                                isHaveDialog = true;
                                break;
                            }
                        } else {
                            if (!deviceStore.isHidden(item.physical_id)) {
                                isHaveDialog = true;
                                break;
                            }
                        }
                    }
                }
                if (isHaveDialog) {
                    return;
                }
            } else if (deviceItem.type() == 1 && deviceItem.passive_device != null) {
                List<AccessItem> accessItems = deviceItem.passive_device;
                if (isOpenPlay) {
                    for (int i = 0; i < accessItems.size(); i++) {
                        if (item.physical_id.equals(accessItems.get(i).physical_id)) {
                            if (!deviceStore.isHidden(item.physical_id) &&
                                    item.physical_id.equals(getCurrentDevice().physical_id)) {
                                isHaveDialog = true;
                                break;
                            }
                        }
                    }
                    if (isHaveDialog) {
                        return;
                    }
                }

                for (int j = 0; j < accessItems.size(); j++) {
                    if (item.physical_id.equals(accessItems.get(j).physical_id)) {
                        if (!deviceStore.isHidden(item.physical_id)) {
                            isHaveDialog = true;
                            break;
                        }
                    }
                }
                if (isHaveDialog) {
                    return;
                }
            } else {
                if (item.physical_id.equals(deviceItem.physical_id)) {
                    deviceStore.isHidden(item.physical_id);
                }
            }
        }
    }

    /**
     * Runs only when AppConfig.isSggBrand() is true. queryAccessList first fires after 100 ms and
     * requestAccessStatus after 200 ms, and each then repeats every 3000 ms, so the two commands
     * stay 100 ms apart. Both run on the timer's background thread.
     */
    public void startPolling() {
        if (!AppConfig.isSggBrand()) return;
        Polltimer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryAccessList();
            }
        }, 100, 3000);
        Polltimer.schedule(new TimerTask() {
            @Override
            public void run() {
                requestAccessStatus();
            }
        }, 200, 3000);
    }

    /**
     * Cancels both tasks and sets the timer to null. On a later call the field is already null,
     * and the resulting NullPointerException is absorbed by the catch.
     */
    public void stopPolling() {
        try {
            Polltimer.cancel();
            Polltimer = null;
        } catch (Exception ex) {

        }
    }

    /**
     * The controller is told first through onSwitchCamera, and then the base class pauses.
     */
    @Override
    public void pausePlayback() {
        playViewController.onSwitchCamera();
        super.pausePlayback();
    }

    /**
     * Chooses the player class by device type: 1 and 2 restore the channel and play that channel's
     * own device when getChannelItem finds one; 30 plays the device itself at the channel; 8 uses
     * SbellPlayer with its bound device; 3 uses DbellPlayer; 65535 plays the current device;
     * everything else plays channel 0. It also builds the access engine and its listener for
     * deviceItem.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        DevicePlayer player;
        switch (deviceItem.type()) {
            case 1:
            case 2: {
                // Saved state takes precedence over the arguments. getInt without a default yields
                // 0 when the key is missing, while the arguments fall back to the current
                // channelIndex.
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                //获取播放设备
                DeviceItem tmpDevice = getChannelItem(channelIndex);
                // Example: with channelIndex 2 and a matching channel device, that device plays at
                // channel 0. With no match, the parent device plays at channel 2.
                if (tmpDevice != null) {
                    player = new DevicePlayer(tmpDevice, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;
            }
            case 30: {
                if (savedInstanceState != null) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (getArguments() != null) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                break;
            }
            case 8: {
                player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
                break;
            }
            case 3: {
                player = new DbellPlayer(deviceItem);
                break;
            }
            case 65535: {
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            }
            default:
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
        }

        //播放状态通知回调
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        // Engine replies carry their JSON text in the error parameter. Battery and wifi values are
        // read from it and sent to the action bar as message codes 12345 and 23456, with the value
        // in msg.what. The reply then goes through onPlayResult like any player event. Any parse
        // failure, including a null string, is swallowed, so onPlayResult still runs.
        accSetListener = new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(int option, boolean completed, String error) {
                // Replies that arrive after the fragment stops being active are dropped, because
                // they would touch views.
                if (!isActive())
                    return;

                if (!isActive())
                    return;

                try {
                    if (error.contains("battery_percent")) {
                        JSONObject object = new JSONObject(error);
                        int battery_percent = object.getInt("battery_percent");
                        Message msg = new Message();
                        msg.what = battery_percent;
                        actionBarView.onMessage(12345, msg);
                    }
                    if (error.contains("wifi_level")) {
                        JSONObject object = new JSONObject(error);
                        int wifi_level = object.getInt("wifi_level");
                        Message msg = new Message();
                        msg.what = wifi_level;
                        actionBarView.onMessage(23456, msg);
                    }
                } catch (Exception e) {

                }
                onPlayResult(option, completed, error);
            }
        };
        accSetEngine.setResponseListener(accSetListener);
        // When the controller already exists, it is switched to the new player.
        if (playViewController != null) {
            playViewController.setPlayer(player);
        }
        return player;
    }

    /**
     * Passes the decoded frame size to the controller so it can lay out the views. This happens
     * only while the fragment is active.
     */
    @Override
    public void onFrameSizeChanged(int width, int height) {
        if (!isActive()) {
            return;
        }

        if (playViewController != null) {
            playViewController.onSizeChanged(width, height);
        }
    }

    /**
     * The controller sees every event first, and then a few commands change the status. A
     * successful command 2 sets STATUS_STOP_PLAYING, and a successful command 16 sets
     * STATUS_DO_PLAYING. A failed command 1 or 33 sets STATUS_OFFLINE when the text is "Device is
     * offline" (ignoring case), and STATUS_CONNECTED_TIME_OUT otherwise.
     */
    @Override
    public void onPlayResult(int cmd, boolean success, String error) {
        Logger.error("code = " + cmd + " -- ok = " + success + " -- content = " + error);
        if (!isActive()) {
            return;
        }

        if (playViewController != null) {
            playViewController.onPlayEvent(cmd, success, error);
        }

        switch (cmd) {
            case 2: {
                if (success) {
                    updateStatus(PlayStatus.STATUS_STOP_PLAYING);
                }
                break;
            }
            case 16: {
                if (success) {
                    updateStatus(PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            }
            case 1:
            case 33: {
                if (!success) {
                    if (!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Device is offline")) {
                        updateStatus(PlayStatus.STATUS_OFFLINE);
                    } else {
                        updateStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);

                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Dispatches action codes coming from the child views and from onItemClick. The controller
     * receives every code first, and the switch then runs this fragment's own action for that
     * code.
     */
    @Override
    public void onMessage(int option, Message msg) {
        Logger.info("111111111111111111113>" + option);
        if (playViewController != null) {
            playViewController.onMessage(option, msg);
        }

        switch (option) {
            case 1: {
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            }
            case 2: {
                togglePlayPause();
                break;
            }
            // Toggles the stream. A player on any type other than 2 switches to 2. From 2, the
            // play view is stopped and the stream goes back to 0 for type-1 devices, or to 1 or 0
            // by full-screen support. A SbellPlayer is unwrapped to its inner DevicePlayer first.
            case 4: {
                //切换码流

                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getDevicePlayer();
                }

                if (player != null) {
                    if (deviceItem.isExtendValid(24, false)) {
                        if (player.getMediaType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (this.playView != null) {
                                this.playView.stopPlayView();
                            }
                            if (deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if (getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.switchStreamType(1);
                                } else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                    } else {
                        if (player.getMediaType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (this.playView != null) {
                                this.playView.stopPlayView();
                            }
                            if (deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if (getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.switchStreamType(1);
                                } else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                    }
                    // Posted only when there was a player to switch.
                    updateStatus(PlayStatus.STATUS_CHANGE_STREAM);
                }

                break;
            }
            // Asks the host to close through the finish listener, if one is set.
            case 8: {
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                break;
            }
            // Starts the remote camera-on request, which restarts playback once it succeeds.
            case 32: {
                openCamera();
                break;
            }
            // Only doorbell devices react. msg.what 0 asks switchPlayMode for cover mode, and any
            // other value asks for the other mode.
            case 4096: {
                if (isDbellDevice()) {
                    boolean isCover = msg.what == 0;
                    ((BaseMediaActivity) getActivity()).switchPlayMode(isCover);
                }
                break;
            }
            // Sent when the user taps the status view; msg.obj carries the PlayStatus that was
            // shown.
            case 524288: {
                handleStatusAction((PlayStatus) msg.obj);
                break;
            }
            // Type 30 opens the alarm list for the current channel. Other multi-channel devices,
            // except types 1 and 2, switch to play type 2; the inner break leaves the switch so
            // the local-playback check is skipped. Otherwise play type 1 is used when
            // canPlaybackLocal allows it.
            case 1048576: {
                if (deviceItem.type() == 30) {
                    AlarmNavigator.openDeviceAlarm(context, this.deviceItem, this.channelIndex);
                } else {
                    if (isMultiChannel() && (deviceItem.type() != 1 && deviceItem.type() != 2)) {
                        ((CameraPlayActivity) getActivity()).switchPlayType(2);
                        break;
                    }

                    if (canPlaybackLocal()) {
                        ((CameraPlayActivity) getActivity()).switchPlayType(1);
                    }
                }
                break;
            }
            // Switches between playing and stopped through switchPlayOrStop.
            case 67108864: {
                switchPlayOrStop();
                break;
            }

            default:
                break;
        }
    }

    /**
     * Adds the found views to a new controller and binds it to this fragment and to the current
     * player. playView and callingView are null-checked because they may be absent from the layout
     * that was inflated. Multi-channel devices also get the channel grid. The status machine then
     * starts from STATUS_INITIAL.
     */
    @Override
    protected void initPlayController(Bundle savedInstanceState) {
        // The upgrade and event code reads deviceStore, so this assignment must happen before
        // those paths run.
        deviceStore = DeviceDataStore.getInstance();
        playViewController = new CameraViewController();
        playViewController.addView(freeCloudExpiringView);
        playViewController.addView(actionBarView);
        playViewController.addView(statusView);
        playViewController.addView(portMediaView);
        playViewController.addView(landMediaView);
        if (playView != null) {
            playViewController.addView(playView);
        }

        if (callingView != null) {
            playViewController.addView(callingView);
        }
        playViewController.bind(this, (DevicePlayer) getPlayer(), this);
        initExtras(savedInstanceState);
        if (isMultiChannel()) {
            channelAdapter = new ChannelAdapter(getActivity(), deviceItem);
            channelAdapter.setChannelSelectListener(new ChannelAdapter.ChannelSelectListener() {

                // Choosing the channel that is already active does nothing. For type-30 devices,
                // the chosen passive device's battery level and capability bit 0 are copied into
                // the parent. When bit 0 is set, it sets 0x800 (bit 11) and 0x10000 (bit 16) of
                // the extend mask and 0x80 (bit 7) of the supply mask. Otherwise it passes
                // positions 11 and 16 of the extend mask and 7 of the supply mask through
                // invertBitAt, each only when its isExtendValid check is true.
                @Override
                public void onChannelSelected(View view, int channel) {
                    if (channelIndex == channel) {
                        return;
                    }

                    channelIndex = channel;
                    FragmentActivity activity = getActivity();
                    if (activity instanceof CameraPlayActivity) {
                        ((CameraPlayActivity) activity).onChannelSelected(channelIndex);
                    }
                    if (LivePlayFragment.this.deviceItem.type() == 30) {
                        ArrayList<AccessItem> passive_device_list = LivePlayFragment.this.deviceItem.passive_device;
                        // If channelIndex is beyond the passive_device list, the parent's
                        // capabilities stay as they are.
                        if (passive_device_list != null && channelIndex < passive_device_list.size()) {
                            AccessItem access = LivePlayFragment.this.deviceItem.passive_device.get(channelIndex);
                            if (access != null) {
                                LivePlayFragment.this.deviceItem.battery_level = access.battery_level;
                                if ((access.device_capacity & 1) != 0) {
                                    LivePlayFragment.this.deviceItem.device_extend_capacity |= 0x800L;
                                    LivePlayFragment.this.deviceItem.device_extend_capacity |= 0x10000L;
                                    LivePlayFragment.this.deviceItem.device_supply_capacity |= 0x80L;
                                } else {
                                    if (LivePlayFragment.this.deviceItem.isExtendValid(11, false)) {
                                        LivePlayFragment.this.deviceItem.device_extend_capacity = AppUtils.invertBitAt(LivePlayFragment.this.deviceItem.device_extend_capacity, 11, 64);
                                    }
                                    if (LivePlayFragment.this.deviceItem.isExtendValid(16, false)) {
                                        LivePlayFragment.this.deviceItem.device_extend_capacity = AppUtils.invertBitAt(LivePlayFragment.this.deviceItem.device_extend_capacity, 16, 64);
                                    }

                                    if (LivePlayFragment.this.deviceItem.isExtendValid(7, true)) {
                                        LivePlayFragment.this.deviceItem.device_supply_capacity = AppUtils.invertBitAt(LivePlayFragment.this.deviceItem.device_supply_capacity, 7, 64);
                                    }
                                }
                            }
                        }
                    }


                    // Groups and NVRs reload device info, which also starts playback. Other
                    // devices start playback directly. The grid is then hidden, and event 401
                    // carries the new channel to other listeners.
                    updateStatus(deviceItem.isGroup() || deviceItem.isNvr() ?
                            PlayStatus.STATUS_REFRESH_DEV_INFO : PlayStatus.STATUS_START_PLAY);
                    gridContainer.setVisibility(View.GONE);
                    EventBus.post(new EventMessage(401, channelIndex));
                }
            });

            gridView.setAdapter(channelAdapter);
            // The grid uses two columns.
            gridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            gridView.setItemAnimator(new DefaultItemAnimator());
            gridContainer.setVisibility(View.GONE);
            // One listener object reacts to visibility changes and to taps on the container.
            GridVisibilityListener listener = new GridVisibilityListener();
            gridContainer.setVisibilityListener(listener);
            gridContainer.setOnClickListener(listener);
            ((CameraPlayActivity) getActivity()).onChannelSelected(channelIndex);
        } else {
            if (gridContainer != null) {
                gridContainer.setVisibility(View.GONE);
            }
        }
        updateStatus(PlayStatus.STATUS_INITIAL);
    }

    /**
     * After the base class handles the data, the play view is told the frame type.
     */
    @Override
    public void onVideoData(byte[] data, byte[] data2, byte[] data3, int type) {
        super.onVideoData(data, data2, data3, type);
        if (this.playView != null) {
            this.playView.onVideoFrame(type);
        }
    }

    /**
     * Both media views receive the audio, so whichever orientation is showing can use it. There is
     * no null check here, so findViews must have run.
     */
    @Override
    public void onAudioData(byte[] data, int type) {
        super.onAudioData(data, type);
        portMediaView.setAudioPlayData(data, type);
        landMediaView.setAudioPlayData(data, type);
    }

    /**
     * Flips the grid between VISIBLE and GONE. GridVisibilityListener then updates immersive mode.
     */
    @Override
    public void toggleGridVisibility() {
        if (gridContainer != null) {
            gridContainer.setVisibility(gridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Doorbell layouts get a reversed gradient behind the portrait media view.
     */
    @Override
    protected void findViews() {
        Logger.logLocation();
        gridContainer = (VisibilityListenerFrameLayout) findViewById(R.id.fl_scroll_grid_view_multi_row);
        gridView = (RecyclerView) findViewById(R.id.scroll_grid_view_multi_row);
        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findViewById(R.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findViewById(R.id.camera_media_view_land);
        actionBarView = (CameraActionBarView) findViewById(R.id.camera_action_view);
        statusView = (CameraStatusView) findViewById(R.id.status_view);
        playView = (CameraPlayView) findViewById(R.id.camera_play_view);
        callingView = (CameraCallingView) findViewById(R.id.camera_calling_view);

        if (isDbellDevice()) {
            portMediaView.setBackgroundResource(R.drawable.gradient_reverse);
        }
    }

    /**
     * Returns the YuvPlayView already inside CameraPlayView instead of creating a new view. For
     * doorbells it stretches to fill, applies a view ratio of 0.5625, leaves full screen and
     * requests portrait orientation.
     */
    @Override
    protected AbsPlayView createPlayView(View parentView) {
        Logger.logLocation();
        YuvPlayView playView = (YuvPlayView) this.playView.getPlayView();
        if (isDbellDevice()) {
            playView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            playView.setViewRatio(0.5625F);
            setFullScreen(false);
            getActivity().setRequestedOrientation(Configuration.ORIENTATION_PORTRAIT);
        }
        return playView;
    }

    /**
     * The position is used as an option code with a null message, so it must not be a code whose
     * branch reads msg, such as 4096 or 524288.
     */
    @Override
    public void onItemClick(int position) {
        onMessage(position, null);
    }

    /**
     * Rotation hides the grid and carries the talk state across. Entering landscape copies the
     * talking flag from the portrait view, and entering portrait copies it back from the landscape
     * view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        playViewController.onDisplayConfigChanged(newConfig);
        if (isMultiChannel()) {
            gridContainer.setVisibility(View.GONE);
        }
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                //Switch to landscape mode
                landMediaView.setTalking(portMediaView.getTalking());
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                //Switch to portrait mode
                portMediaView.setTalking(landMediaView.getTalking());
                break;
            default:
                break;
        }
    }

    /**
     * The controller, sensor, extras and engine are released before super.onDestroy. Polling stops
     * before the engine is released.
     */
    @Override
    public void onDestroy() {
        playViewController.release();
        if (absPlayView instanceof YuvPlayView) {
            ((YuvPlayView) absPlayView).releaseSensor();
        }
        releaseExtras();
        stopPolling();

        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        super.onDestroy();

    }

    /**
     * Posts STATUS_PAUSE_PLAYING, which stops the player and audio unless shouldSkipStatusUpdate
     * suppresses it.
     */
    @Override
    public void onPause() {
        super.onPause();

        updateStatus(PlayStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * If playback never started, or is still running, a full device refresh (which restarts play)
     * is posted; otherwise playback resumes. A status query for the current device then follows,
     * and its reply may stop play for an offline, switched-off or video-off-shared device.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!hasStartedPlay || isPlaying()) {
            updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        } else {
            updateStatus(PlayStatus.STATUS_RESUME_PLAYING);
        }

        DeviceRequests.getDeviceStatusList(getCurrentDevice().physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject json) {
                handleDeviceInfoResponse(error, json);
            }
        });
    }

    /**
     * For groups, every entry in "data" without a "gid" field is added. For other devices, only
     * the first entry is added. The current device is then checked in order: offline, camera off,
     * shared video off; the first match stops play and sets its status. A network failure sets
     * STATUS_NETWORK_UNAVAILABLE, and any other error sets STATUS_PLAY_FAILED.
     */
    private void handleDeviceInfoResponse(int error, JSONObject json) {
        if (ResultUtils.isSuccess(error)) {
            try {
                if (deviceItem.isGroup()) {
                    JSONArray array = json.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        if (!obj.has("gid")) {
                            DeviceItem devItem = DeviceItem.createFromJson(obj);
                            addDeviceToList(devItem);
                        }
                    }
                } else {
                    JSONObject obj = json.getJSONArray("data").getJSONObject(0);
                    DeviceItem devItem = DeviceItem.createFromJson(obj);
                    addDeviceToList(devItem);
                }
            } catch (JSONException e) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_PLAY_FAILED);
            }
            // This check runs even after a JSON failure, so another status can follow
            // STATUS_PLAY_FAILED.
            final DeviceItem tempItem = getCurrentDevice();
            if (!tempItem.isOnline()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_OFFLINE);
            } else if (!tempItem.isDeviceon()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_CAMERA_OFF);
            } else if (tempItem.isSharedVideoOff()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else if (ResultUtils.isNetworkUnavailable(error)) {
            stopPlayer();
            updateStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlayer();
            updateStatus(PlayStatus.STATUS_PLAY_FAILED);
        }

        // Posted on every path, including failures, so the views refresh device info last.
        updateStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Android calls onConfigurationChanged only when the configuration changes, so the controller
     * is synced here with the configuration already in place.
     */
    @Override
    public void onStart() {
        super.onStart();
        playViewController.onDisplayConfigChanged(getResources().getConfiguration());
    }

    /**
     * Sends engine command 3 for the current channel when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (accSetEngine != null) {
            accSetEngine.sendCommand(3, channelIndex);
        }
    }

    /**
     * When the grid is open, a back press only hides it and is consumed.
     */
    @Override
    public boolean onBackPressed() {
        //处理返回键状态
        if (gridContainer != null && gridContainer.getVisibility() == View.VISIBLE) {
            gridContainer.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * The upgrade check starts here, before any view exists, and its dialog appears when the reply
     * arrives. Doorbell devices inflate their own layout.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger.logLocation();
        fetchUpgradeInfo();
        if (isDbellDevice()) {
            return inflater.inflate(R.layout.media_fragment_play_live_dbell_10, container, false);
        } else {
            return inflater.inflate(R.layout.media_fragment_play_live, container, false);
        }
    }

    /**
     * Events 310 and 311 both close the upgrade dialog and drop the device from deviceList. 311
     * then resumes playback through refreshDeviceOrStatus. 310 also hides the device, copies the
     * new version fields and supply bit 0x40000000 (bit 30) into the stored copy, saves it with
     * updateDevice, and refreshes device info.
     */
    @Override
    protected void handleDeviceEvent(EventMessage event) {
        switch (event.what) {
            case 311: {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (deviceList != null && deviceList.size() > 0) {
                    // This local shadows the deviceItem field within this block.
                    DeviceItem deviceItem = (DeviceItem) event.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).physical_id.equals(deviceItem.physical_id)) {
                            deviceList.remove(i);
                            break;
                        }
                    }
                }
                refreshDeviceOrStatus(PlayStatus.STATUS_START_PLAY);
                break;
            }
            case 310: {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // With no upgrade candidates, event 310 returns before any version update or
                // refresh.
                if (deviceList == null || deviceList.size() <= 0) {
                    return;
                }
                final DeviceItem eventItem = (DeviceItem) event.obj;
                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).physical_id.equals(eventItem.physical_id)) {
                        deviceList.remove(i);
                        deviceStore.hideDevice(eventItem.physical_id);
                        break;
                    }
                }

                // For a group, only the member whose physical_id matches the event is updated and
                // saved.
                if (deviceItem.isGroup()) {
                    for (int i = 0; i < deviceItem.devices.size(); i++) {
                        DeviceItem dev = deviceItem.devices.get(i);
                        if (dev.physical_id.equals(eventItem.physical_id)) {

                            dev.last_version = eventItem.last_version;
                            dev.update_url = eventItem.update_url;
                            dev.update_state = eventItem.update_state;
                            dev.silence_upgrade = eventItem.silence_upgrade;
                            //更新当前设备版本号
                            dev.device_supply_capacity |= 0x40000000L;
                            DeviceManager manager = this.deviceManager;
                            if (manager != null) {
                                manager.updateDevice(dev, -1, null);
                            }
                            break;
                        }
                    }

                    refreshDeviceOrStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);

                } else if (deviceItem.isNvr()) {
                    // For an NVR, the NVR entry itself is updated directly. A passive device is
                    // loaded through the manager, and its loaded copy is updated when the callback
                    // arrives.
                    if (deviceItem.physical_id.equals(eventItem.physical_id)) {
                        //更新最新版本号
                        deviceItem.last_version = eventItem.last_version;
                        deviceItem.update_url = eventItem.update_url;
                        deviceItem.update_state = eventItem.update_state;
                        deviceItem.silence_upgrade = eventItem.silence_upgrade;
                        //更新当前设备版本号
                        deviceItem.device_supply_capacity |= 0x40000000L;
                        DeviceManager manager = this.deviceManager;
                        if (manager != null) {
                            manager.updateDevice(deviceItem, -1, null);
                        }
                    } else {
                        if (deviceItem.passive_device != null) {
                            for (AccessItem dev : deviceItem.passive_device) {
                                if (dev.physical_id.equals(eventItem.physical_id)) {
                                    final DeviceManager manager = this.deviceManager;
                                    if (manager != null) {
                                        manager.getDevice(dev.physical_id, new DeviceManager.DeviceCallback() {

                                            @Override
                                            public void onDeviceLoaded(DeviceItem device) {
                                                if (device != null) {
                                                    device.last_version = eventItem.last_version;
                                                    device.update_url = eventItem.update_url;
                                                    device.update_state = eventItem.update_state;
                                                    device.silence_upgrade = eventItem.silence_upgrade;
                                                    device.device_supply_capacity |= 0x40000000L;
                                                    manager.updateDevice(device, -1, null);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    refreshDeviceOrStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                } else {
                    final DeviceManager manager = this.deviceManager;
                    if (manager != null) {
                        manager.getDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
                            @Override
                            public void onDeviceLoaded(DeviceItem device) {
                                if (device != null) {
                                    // refresh device info
                                    LivePlayFragment.this.deviceItem = device;
                                    device.device_supply_capacity |= 0x40000000L;
                                    manager.updateDevice(LivePlayFragment.this.deviceItem, -1, null);
                                }

                                refreshDeviceOrStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                            }
                        });
                    }

                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Forwarded to the controller only while the fragment is active.
     */
    @Override
    public void onPlayError(int errorCode, String errorMsg) {
        if (!isActive()) {
            return;
        }
        if (playViewController != null) {
            playViewController.onPlayError(errorCode, errorMsg);
        }
    }

    /**
     * Each status first passes shouldSkipStatusUpdate, which also records it. Camera off, open
     * failed, connection broken, offline and time-out are reported as "failed", and
     * STATUS_DO_PLAYING as "ok". The time sent is milliseconds divided by 1000, so 12345 ms
     * becomes 12. The controller is then told, and some statuses trigger further steps below,
     * including recursive calls.
     */
    public void updateStatus(PlayStatus status) {
        Logger.info("updateStatus status:" + status);
        if (shouldSkipStatusUpdate(status)) return;
        if (status == PlayStatus.STATUS_CAMERA_OFF || status == PlayStatus.STATUS_CAMERA_OPEN_FAILED || status == PlayStatus.STATUS_CONNECTION_BROKEN || status == PlayStatus.STATUS_OFFLINE || status == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            OpReportApi.report(deviceItem.physical_id, 2, System.currentTimeMillis() / 1000, "failed", new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int error, JSONObject json) {
                    Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + error);
                }
            });
        } else if (status == PlayStatus.STATUS_DO_PLAYING) {
            OpReportApi.report(deviceItem.physical_id, 2, System.currentTimeMillis() / 1000, "ok", new HttpCallbacks.HttpResultListener() {
                @Override
                public void onHttpResult(int error, JSONObject json) {
                    Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + error);
                }
            });
        }
        if (playViewController != null) {
            playViewController.onStatusChanged(status);
        }
        /**
         * Status machine implementation
         */
        switch (status) {
            // Marks playback as started, starts playing at once, and then reloads device info. A
            // single device queries its status if it is on the new platform and otherwise loads
            // the upgrade list. Groups and NVRs always load the upgrade list, and also query the
            // current device's status when it is on the new platform.
            case STATUS_REFRESH_DEV_INFO: {
                this.hasStartedPlay = true;
                updateStatus(PlayStatus.STATUS_START_PLAY);
                //需要重新加载设备信息
                if (!deviceItem.isGroup() && !deviceItem.isNvr()) {
                    DeviceItem tempItem = getCurrentDevice();
                    if (tempItem.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(tempItem.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int error, JSONObject json) {
                                handleDeviceInfoResponse(error, json);
                            }
                        });
                    } else {
                        loadDeviceList();
                    }
                } else {
                    loadDeviceList();
                    DeviceItem tempItem = getCurrentDevice();
                    if (tempItem.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(tempItem.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int error, JSONObject json) {
                                handleDeviceInfoResponse(error, json);
                            }
                        });
                    }
                }
                break;
            }
            case STATUS_START_PLAY: {
                Logger.info("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
                startPlay(channelIndex);
                break;
            }
            case STATUS_START_PLAY_H264: {
                Logger.info("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
                break;
            }
            case STATUS_START_PLAY_H265: {
                Logger.info("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
                break;
            }
            // Stops both the video player and the audio.
            case STATUS_PAUSE_PLAYING: {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    stopAudio();
                }
                break;
            }
            // Restarts play on the current channel.
            case STATUS_RESUME_PLAYING:
                startPlay(channelIndex);
                break;
            default:
                break;
        }
    }

    /**
     * Returns true to drop a status. Pause, resume and time-out are dropped while the last status
     * is camera off, permission limited, offline or open failed, or while it is network
     * unavailable and the saved flag still says the network is down. In those cases the stored
     * status stays as it was. Example: after STATUS_OFFLINE, a pause is dropped and STATUS_OFFLINE
     * stays stored.
     */
    private boolean shouldSkipStatusUpdate(PlayStatus status) {
        Logger.info("mOldStatus = " + this.status + " -- newStatus = " + status + " -- network = " + AppSettings.getBoolean("key_network_available", false));
        if (status == PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatus.STATUS_RESUME_PLAYING || status == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (this.status == PlayStatus.STATUS_CAMERA_OFF || this.status == PlayStatus.STATUS_PERMISSION_LIMITED || this.status == PlayStatus.STATUS_OFFLINE || this.status == PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            }

            if (this.status == PlayStatus.STATUS_NETWORK_UNAVAILABLE && !AppSettings.getBoolean("key_network_available", false)) {
                return true;
            }
        }
        // STATUS_PERMISSION_LIMITED is recorded and sent to the controller here and then dropped,
        // so updateStatus does not report or act on it. After that, only STATUS_REFRESH_DEV_INFO
        // gets through. No null check is made, so initPlayController must have run.
        if (status == PlayStatus.STATUS_PERMISSION_LIMITED) {
            playViewController.onStatusChanged(status);
            this.status = status;
            return true;
        } else if (this.status == PlayStatus.STATUS_PERMISSION_LIMITED) {
            if (status != PlayStatus.STATUS_REFRESH_DEV_INFO) {
                return true;
            }
        }
        this.status = status;
        return false;
    }

    /**
     * Handles a tap on the status view. Permission-limited, offline and camera-off lead to a
     * device refresh. Network-unavailable opens the Wi-Fi settings screen. Any other status
     * refreshes if the camera is off and starts play otherwise.
     */
    private void handleStatusAction(PlayStatus status) {
        switch (status) {
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            default:
                if (!getCurrentDevice().isDeviceon()) {
                    updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                } else {
                    updateStatus(PlayStatus.STATUS_START_PLAY);
                }
                break;
        }
    }

    /**
     * Shows STATUS_CAMERA_OPENING and asks the manager to switch the camera on. On success it
     * marks the local copy as on and restarts play if the fragment is still active. On failure it
     * posts STATUS_CAMERA_OPEN_FAILED and shows a toast.
     */
    private void openCamera() {
        updateStatus(PlayStatus.STATUS_CAMERA_OPENING);
        DeviceManager manager = this.deviceManager;
        if (manager != null) {
            manager.openCamera(getCurrentDevice(), new ApiCallbacks.ResultCallback() {

                @Override
                public void onResult(int errno) {
                    if (ResultUtils.isSuccess(errno)) { // Set the flag and attempt a reload
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isActive()) {
                            startPlay(LivePlayFragment.this.channelIndex);
                        }
                    } else {
                        updateStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        //Popup warning
                        AppUtil.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    @Override
    protected boolean isTitleVisible() {
        return true;
    }

    /**
     * When the grid becomes visible, immersive mode is turned on and onGridShown runs; when it is
     * hidden, immersive mode is turned off and onGridHidden runs. Taps on the container or on the
     * grid view itself close the grid.
     */
    private class GridVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).setImmersive(visibility == View.VISIBLE);
            if (visibility == View.VISIBLE) {
                onGridShown();
            } else {
                onGridHidden();
            }
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.fl_scroll_grid_view_multi_row || id == R.id.scroll_grid_view_multi_row) {
                gridContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hook with an empty body here. It runs in initPlayController after the controller is bound
     * and before the channel grid is set up.
     */
    protected void initExtras(Bundle savedInstanceState) {
    }

    /**
     * Hook with an empty body here. It runs in onDestroy after the controller is released and
     * before polling stops.
     */
    protected void releaseExtras() {
    }

}
