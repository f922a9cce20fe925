/*
 * Drives live playback of one camera channel on a multi-channel screen: it builds a DevicePlayer
 * for the device type and channel, picks stream types, and turns player events, view messages and
 * lifecycle calls into play statuses. Every status goes through setPlayStatus, which first asks
 * shouldIgnoreStatus whether the change is allowed, then tells the CameraViewController and runs
 * the matching play, pause or refresh action. Refreshing device info starts playback at once and
 * also asks the server for device status or the device list; the replies can stop the player and
 * switch to an offline, camera-off or permission status. Upgrade checks start when the content
 * view is created and show upgrade dialogs, whose choices and later upgrade events hide devices
 * and prune the cached device list. findPlayView and setupViews read the views that findViews
 * stores, so findViews has to run first.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.DeviceDataStore;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.SbellPlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.play.CameraPlayLauncher;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionListener and the single-screen and double-tap listeners of CameraPlayView;
 * findViews registers this instance with playView for both, and onItemClick routes action clicks
 * into onMessage.
 */
@SuppressLint("ValidFragment")
public class MultiChannelPlayFragment extends BasePlayFragment implements ActionListener, CameraPlayView.SingleScreenListener, CameraPlayView.DoubleTapListener {

    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    private CameraPlayView playView;
    private CameraActionBarView actionBarView;
    private CameraViewController viewController;
    /**
     * Portrait and landscape media views; both receive every audio buffer in onAudioData.
     */
    private CameraLiveMediaView portMediaView, landMediaView;
    private CameraStatusView statusView;
    private DeviceDataStore deviceStore;
    /**
     * Device list from the last successful requestDeviceList callback, null until then; entries
     * are removed when a device is dismissed in the upgrade dialog or named by an upgrade event.
     */
    private List<DeviceItem> deviceList;
    /**
     * Upgrade dialog currently shown, or null; package-private so the dialog listeners and event
     * handlers can dismiss and clear it.
     */
    Dialog dialog;
    /**
     * Last status that shouldIgnoreStatus let through, or PERMISSION_LIMITED once that arrived; it
     * decides which later statuses are dropped.
     */
    private CameraViewCallback.PlayStatus oldStatus;
    /**
     * Created only for device type 30 in createPlayer; onStop sends it command 3 for the current
     * channel and onDestroy releases it.
     */
    private DeviceAccSetEngine accSetEngine = null;
    /**
     * Becomes true on the first REFRESH_DEV_INFO status, so onResume refreshes on the first resume
     * and resumes playback on later ones.
     */
    private boolean needResume = false;
    /**
     * Starts at -1 so the first absolute time reported, any value but -1, reaches playView.
     */
    private int lastAbsoluteTime = -1;
    /**
     * Package-private so UpgradeDialogClickListener can start upgrades through the same manager.
     */
    final DeviceManager deviceEngine = DeviceManager.getInstance();

    private CameraCallingView callingView;

    /**
     * Handles the getDeviceStatusList reply: on success it replaces the device item from the
     * "data" array, then stops the player and posts OFFLINE, CAMERA_OFF or PERMISSION_LIMITED if
     * the item is offline, switched off or shared with video off, checked in that order. For a
     * group every entry without a "gid" key is passed to setDeviceItem, so the last such entry
     * wins; otherwise the first entry is used. A failed request stops the player and posts
     * NETWORK_UNAVAILABLE or PLAY_FAILED.
     */
    private void onDeviceInfoResponse(int result, JSONObject response) {
        if(ResultUtils.isSuccess(result)) {
            try{
                if(deviceItem.isGroup()) {
                    JSONArray array = response.getJSONArray("data");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject itemObject = array.getJSONObject(i);
                        if (!itemObject.has("gid")) {
                            setDeviceItem(DeviceItem.createFromJson(itemObject));
                        }
                    }
                } else {
                    JSONArray array = response.getJSONArray("data");
                    setDeviceItem(DeviceItem.createFromJson(array.getJSONObject(0)));
                }
            } catch (JSONException e) {
                togglePlayer();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
            }

            DeviceItem item = getDeviceItem();
            if (!item.isOnline()) {
                togglePlayer();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
            } else if (!item.isDeviceon()) {
                togglePlayer();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF);
            } else if (item.isSharedVideoOff()) {
                togglePlayer();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED);
            }

        } else {
            if(ResultUtils.isNetworkUnavailable(result)) {
                togglePlayer();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
            } else {
                togglePlayer();
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
            }
        }
        // Posted on every path, success or not, after any error status set above; while oldStatus
        // is PERMISSION_LIMITED shouldIgnoreStatus drops it.
        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Returns true when setPlayStatus must not act on the status and updates oldStatus otherwise.
     * Pause, resume and connect time-out are dropped while the last status is camera off,
     * permission limited, offline or camera open failed, or network unavailable while the
     * key_network_available setting is false. Example: oldStatus OFFLINE and status PAUSE_PLAYING
     * return true and oldStatus stays OFFLINE.
     */
    private boolean shouldIgnoreStatus(CameraViewCallback.PlayStatus status) {
        Logger.info("mOldStatus = " + oldStatus + " -- newStatus = " + status + " -- network = " + AppSettings.getBoolean("key_network_available", false));
        if (status == CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING
                || status == CameraViewCallback.PlayStatus.STATUS_RESUME_PLAYING
                || status == CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (oldStatus == CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF
                    || oldStatus == CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED
                    || oldStatus == CameraViewCallback.PlayStatus.STATUS_OFFLINE
                    || oldStatus == CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            } else if (oldStatus == CameraViewCallback.PlayStatus.STATUS_NETWORK_UNAVAILABLE
                    && !AppSettings.getBoolean("key_network_available", false)) {
                return true;
            }
        }

        // PERMISSION_LIMITED is sent to viewController here and recorded, because setPlayStatus
        // returns before its own notification when this method returns true; after it, only
        // REFRESH_DEV_INFO gets through.
        if (status == CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED) {
            viewController.onStatusChanged(status);
            oldStatus = status;
            return true;
        } else if (oldStatus == CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED
                && status != CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }

        oldStatus = status;
        return false;
    }

    /**
     * Walks deviceList for a visible entry (not hidden in deviceStore) that belongs to the current
     * item: a member of a group, or a passive device of a type 1 item. With currentFirst set, a
     * match that is also the device from getDeviceItem ends the search at once. For an NVR the
     * method returns as soon as the NVR itself is listed and not hidden.
     */
    private void updateDeviceSelection(boolean currentFirst) {
        boolean find = false;
        if (deviceItem.isNvr()) {
            for (DeviceItem item : deviceList) {
                if (item.physical_id.equals(deviceItem.physical_id) && !deviceStore.isHidden(item.physical_id)) {
                    return;
                }
            }
        }
        for (DeviceItem item : deviceList) {
            if (deviceItem.isGroup()) {
                List<DeviceItem> devices = deviceItem.devices;
                if (currentFirst) {//优先显示正在播放的设备
                    for (int i = 0; i < devices.size(); i++) {
                        DeviceItem di = devices.get(i);
                        if (item.physical_id.equals(di.physical_id) && !deviceStore.isHidden(item.physical_id) && item.physical_id.equals(getDeviceItem().physical_id)) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        return;
                    }
                }

                for (int i = 0; i < devices.size(); i++) {
                    DeviceItem di = devices.get(i);
                    if (item.physical_id.equals(di.physical_id) && !deviceStore.isHidden(item.physical_id)) {
                        // While currentFirst is set, only the playing device counts as a match
                        // here; other members fall through the empty branch.
                        if (currentFirst && !item.physical_id.equals(getDeviceItem().physical_id)) {

                        } else {
                            find = true;
                            break;
                        }
                    }
                }

            } else if(deviceItem.type() == 1 && deviceItem.passive_device != null) {
                List<AccessItem> devices = deviceItem.passive_device;
                if (currentFirst) {//优先显示正在播放的设备
                    for (int i = 0; i < devices.size(); i++) {
                        AccessItem access_item = devices.get(i);
                        if (item.physical_id.equals(access_item.physical_id) && !deviceStore.isHidden(item.physical_id)&& item.physical_id.equals(getDeviceItem().physical_id)) {
                            find = true;
                            break;
                        }
                    }
                    if (find) {
                        return;
                    }
                }

                for (int i = 0; i < devices.size(); i++) {
                    AccessItem access_item = devices.get(i);
                    if (item.physical_id.equals(access_item.physical_id) && !deviceStore.isHidden(item.physical_id)) {
                        find = true;
                        break;
                    }
                }
            } else {
                if (item.physical_id.equals(deviceItem.physical_id)) {
                    deviceStore.isHidden(item.physical_id);
                }
            }

            // find stays true once set, so the walk ends with the first list entry that matched.
            if (find) {
                break;
            }
        }

    }

    /**
     * Acts on a status the status view hands back: offline, permission limited and camera off
     * trigger a device info refresh, network unavailable opens the system Wi-Fi settings screen,
     * and any other status restarts playback.
     */
    private void handleStatusAction(CameraViewCallback.PlayStatus status) {
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            default:
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * The channel is stored as a boxed Integer under dev_channel; createPlayer reads it back with
     * getInt, which works because Bundle keeps the Integer object.
     */
    public static MultiChannelPlayFragment newInstance(DeviceItem item, int chn) {
        MultiChannelPlayFragment fragment = new MultiChannelPlayFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("dev_channel", chn);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Asks DeviceManager.checkUpgrade for the device list of the current item and returns its
     * result, or false without a manager. A successful non-empty reply replaces deviceList and
     * reruns updateDeviceSelection preferring the playing device; a failed or empty reply leaves
     * the old list in place.
     */
    private boolean requestDeviceList() {
        if(deviceEngine != null) {
            return deviceEngine.checkUpgrade(deviceItem, true,  new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(int result, List<DeviceItem> list) {
                    if(ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(list) && list.size() > 0) {
                        deviceList = list;
                        updateDeviceSelection(true);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Opens the device upgrade screen, passing the item under the device_item extra.
     */
    final void startUpgradeActivity(final DeviceItem item) {
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", item);
        startActivity(intent);
    }

    /**
     * Shows CAMERA_OPENING and asks the manager to switch the camera on. On success the local item
     * gets device_on and device_status set to 1, and live play restarts only if the fragment is
     * still active. On failure CAMERA_OPEN_FAILED is posted, which makes shouldIgnoreStatus drop
     * later pause, resume and time-out statuses until another status replaces it.
     */
    private void startCameraOpen() {
        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OPENING);
        if(deviceEngine != null) {
            deviceEngine.openCamera(getDeviceItem(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResultUtils.isSuccess(result)) {
                        getDeviceItem().device_on = 1;
                        getDeviceItem().device_status = 1;
                        if (isActive()) {
                            startNormalPlay(channelIndex);
                        }
                    } else {
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtil.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * Shows the two-button upgrade dialog only while the fragment is active. The first listener
     * dismisses it, hides the device in deviceStore, removes its first entry from deviceList and
     * reruns updateDeviceSelection without preferring the playing device; the second,
     * UpgradeDialogClickListener, starts the upgrade. The null check on the field makes a click
     * after dismissal do nothing.
     */
    private void showUpgradeDialog(final DeviceItem device) {
        if (!isActive()) {
            return;
        }

        dialog = DialogUtils.showForceUpgradeTwoButtonDialog(context, device, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (MultiChannelPlayFragment.this.dialog != null) {
                    MultiChannelPlayFragment.this.dialog.dismiss();
                    MultiChannelPlayFragment.this.dialog = null;
                    deviceStore.hideDevice(device.physical_id);
                    if (deviceList != null && deviceList.size() > 0) {
                        for (int i = 0; i < deviceList.size(); i++) {
                            if (deviceList.get(i).physical_id.equals(device.physical_id)) {
                                deviceList.remove(i);
                                break;
                            }
                        }
                    }
                    if (!AppUtils.isListEmpty(deviceList)) {
                        updateDeviceSelection(false);
                    }
                }
            }
        }, new UpgradeDialogClickListener(this, device));
    }

    /**
     * Shows the single-button forced upgrade dialog unless a dialog is already on screen. A click
     * starts the upgrade; only on success is the dialog dismissed and UpdateDeviceActivity opened,
     * while on failure a toast shows the error and the dialog stays up.
     */
    private void showForceUpgradeDialog(final DeviceItem device) {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = DialogUtils.showForceUpgradeDialog(context, device, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceManager.getInstance().upgradeDevice(device, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResultUtils.isSuccess(result)) {
                        if (MultiChannelPlayFragment.this.dialog != null) {
                            MultiChannelPlayFragment.this.dialog.dismiss();
                        }
                        MultiChannelPlayFragment.this.dialog = null;
                        Intent intent = new Intent(context, UpdateDeviceActivity.class);
                        intent.putExtra("device_item", device);
                        startActivity(intent);
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });
            }
        });
    }

    /**
     * Starts live play of a channel after hasPlayPermission, which may itself post
     * PERMISSION_LIMITED and stop here. A known stream type is adjusted by full-screen support: 0
     * becomes 1 when full-screen play is supported, 1 stays only when supported and the type is
     * not 1, else drops to 0, and any other value is kept. Example: stream 1 on a type 1 device
     * with full-screen support switches to 0.
     */
    private void startNormalPlay(int channel) {
        Logger.logLocation();
        if (!hasPlayPermission()) {
            return;
        }

        playView.onPreviewChanged(channel);
        setChannel(channel);

        DevicePlayer player = (DevicePlayer)getPlayer();
        if(player != null) {
            int streamType = player.getStreamType();
            Logger.info("---------startPlay-----mediaType:" + streamType);
            Logger.info("---------startPlay----device type:" + deviceItem.type());
            // A return of -1 takes the branch that picks a default from the device type alone.
            if (streamType != -1) {
                if (streamType == 0) {
                    if (getDeviceItem().isSupportFullScreenPlay()) {
                        player.switchStreamType(1);
                    } else {
                        player.switchStreamType(streamType);
                    }
                } else if (streamType == 1) {
                    if (getDeviceItem().isSupportFullScreenPlay() && deviceItem.type() != 1) {
                        player.switchStreamType(streamType);
                    } else {
                        player.switchStreamType(0);
                    }
                } else {
                    player.switchStreamType(streamType);
                }
            } else {
                // device type 1 is an NVR
                if (deviceItem.type() == 1) {
                    Logger.info("-------DEV_TYPE_Nvr---LD-");
                    player.switchStreamType(0);
                }else if (deviceItem.type() != 1) {
                    if (getDeviceItem().isSupportFullScreenPlay()) {
                        player.switchStreamType(1);
                    } else {
                        player.switchStreamType(0);
                    }
                }
            }
        }
    }

    /**
     * Codec 1 is H.264 (from STATUS_START_PLAY_H264) and 2 is H.265 (from STATUS_START_PLAY_H265
     * and the default start). When a stream type is already known the codec is not consulted: 0
     * switches to 2 and every other type to 0, so repeated calls alternate between 0 and 2.
     */
    private void startPlayWithCodec(int channel, int codec) {
        Logger.logLocation();
        if (!hasPlayPermission()) {
            return;
        }

        playView.onPreviewChanged(channel);
        setChannel(channel);

        DevicePlayer player = (DevicePlayer)getPlayer();
        if ( player!=null ){
            int streamType = player.getStreamType();
            Logger.info("---------startPlay-----mediaType:" + streamType);
            Logger.info("---------startPlay----device type:" + deviceItem.type());
            if (streamType != -1) {
                if (streamType == 0) {
                    player.switchStreamType(2);
                } else {
                    player.switchStreamType(0);
                }
            } else {
                // With no stream yet, a type 1 device takes 0 for H.264 and 2 otherwise, type 30
                // always takes 2, and other devices follow the codec only when isExtendValid(24)
                // holds, else fall back to 1 or 0 by full-screen support.
                if (deviceItem.type() == 1) {
                    if (codec == 1) {
                        Logger.info("---------DEV_TYPE_Nvr-----h264");
                        player.switchStreamType(0);
                    } else {
                        Logger.info("---------DEV_TYPE_Nvr-----h265");
                        player.switchStreamType(2);
                    }
                } else if (deviceItem.type() == 30){
                    player.switchStreamType(2);
                }
                else if (deviceItem.type() != 1) {
                    Logger.info("-------not--DEV_TYPE_Nvr-----");
                    DeviceItem item = getDeviceItem();
                    if (deviceItem.isExtendValid(24, false)) {
                        Logger.logLocation();
                        if (codec == 1) {
                            player.switchStreamType(0);
                        } else {
                            player.switchStreamType(2);
                        }
                    } else if (item.isSupportFullScreenPlay()) {
                        player.switchStreamType(1);
                    } else {
                        player.switchStreamType(0);
                    }
                }
            }
        }
    }

    /**
     * Only stops the current player when there is one; every caller posts a status right after.
     */
    private void togglePlayer() {
        DevicePlayer player = (DevicePlayer)getPlayer();
        if (player!=null){
            player.stopPlay();
        }
    }

    /**
     * With a non-empty cached deviceList it reruns updateDeviceSelection and posts no status;
     * otherwise it reapplies the current channel and posts status, which for START_PLAY or
     * REFRESH_DEV_INFO restarts playback.
     */
    private void handleDeviceListStatus(CameraViewCallback.PlayStatus status) {
        if (!AppUtils.isListEmpty(deviceList)) {
            updateDeviceSelection(false);
        } else {
            setChannel(channelIndex);
            setPlayStatus(status);
        }
    }

    /**
     * True with no device item, for an owned device, or when checkItemPermission passes; an NVR is
     * checked by its own item, others by getDeviceItem(). A failing check has already posted
     * PERMISSION_LIMITED before this returns false.
     */
    public boolean hasPlayPermission() {
        return (deviceItem == null) ||
                deviceItem.isOwned() ||
                ( (deviceItem.isNvr() ? checkItemPermission(deviceItem) : checkItemPermission(getDeviceItem())) != 0);
    }

    /**
     * Returns 1 if the item is owned or has the "rb" permission, else posts PERMISSION_LIMITED and
     * returns 0; callers compare the result against 0.
     */
    public int checkItemPermission(DeviceItem item) {
        if (!item.isOwned() && !item.hasPermission("rb")) {
            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
        return 1;
    }

    /**
     * Fetches a fresh device list and, for each entry with the current item's physical_id, shows
     * the forced or the normal upgrade dialog. An offline match returns from the callback and ends
     * the scan without a dialog.
     */
    public void checkUpgradeDevices() {
        final DeviceItem current = getDeviceItem();
        if (current == null) {
            return;
        }
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(list)) {
                    for (DeviceItem item : list) {
                        if (current.physical_id.contentEquals(item.physical_id)) {
                            if (!item.isOnline()) {
                                return;
                            } else if (item.isForceUpgrade()) {
                                showForceUpgradeDialog(item);
                            } else {
                                showUpgradeDialog(item);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Forwards a timestamp to playView only when it differs from the last one, so a repeated value
     * reaches the view once.
     */
    @Override
    public void OnAbsoluteTime(int absoluteTime) {
        super.OnAbsoluteTime(absoluteTime);
        if(absoluteTime != lastAbsoluteTime) {
            lastAbsoluteTime = absoluteTime;
            if(playView != null) {
                playView.onVideoFrame(absoluteTime);
            }
        }
    }

    /**
     * The view controller is told before the base class switches.
     */
    @Override
    public void onSwitchCamera() {
        viewController.onSwitchCamera();
        super.onSwitchCamera();
    }

    /**
     * Reads the channel from saved state first, then from arguments, keeping the current
     * channelIndex if the argument is missing. Type 1 plays a resolved channel item as channel 0
     * of that item, falling back to the whole device on channelIndex; type 30 uses channelIndex
     * and also creates the DeviceAccSetEngine; type 65535 plays getDeviceItem() and every other
     * type plays deviceItem, both on channel 0.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle bundle) {
        DevicePlayer player;
        if(bundle != null) {
            channelIndex = bundle.getInt("dev_channel");
        } else {
            if(getArguments() != null) {
                channelIndex = getArguments().getInt("dev_channel", channelIndex);
            }
        }

        switch (deviceItem.type()) {
            case 1:
                DeviceItem item = getChannelItem(channelIndex);
                if (item != null) {
                    player = new DevicePlayer(item, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;
            case 30:
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                accSetEngine.setResponseListener(this);
                break;
            case 65535:
                player = new DevicePlayer(getDeviceItem(), 0, 0);
                break;
            default:
                player = new DevicePlayer(deviceItem, 0, 0);
        }

        // When viewController does not exist yet, setupViews passes the player in through bind
        // instead.
        if(viewController != null) {
            viewController.setPlayer(player);
        }
        return player;
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (!isActive()) {
            return;
        }
        if(viewController != null) {
            viewController.onSizeChanged(width, height);
        }
    }

    /**
     * Ignored once inactive; otherwise the view controller sees every event before it is mapped to
     * a status. Event 2 with p1 true posts STOP_PLAYING and event 16 with p1 true posts
     * DO_PLAYING.
     */
    @Override
    public void onPlayEvent(int what, boolean p1, String p2) {
        if (!isActive()) {
            return;
        }
        if(viewController != null) {
            viewController.onPlayEvent(what, p1, p2);
        }
        switch (what) {
            case 2:
                if (p1) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_STOP_PLAYING);
                }
                break;

            case 16:
                if (p1) {
                    setPlayStatus(CameraViewCallback.PlayStatus.STATUS_DO_PLAYING);
                }
                break;

            // connection failures
            case 1:
            case 33:
                // A failure whose message equals "Device is offline" in any letter case becomes
                // OFFLINE; any other failure, including an empty message, becomes a connect
                // time-out.
                if (!p1) {
                    if (!TextUtils.isEmpty(p2) && p2.equalsIgnoreCase("Device is offline")) {
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
                    } else {
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
        }
    }

    /**
     * The view controller receives each message first, then the code picks an action; messages
     * arriving through onItemClick carry a null Message.
     */
    @Override
    public void onMessage(int what, Message msg) {
        if(viewController != null) {
            viewController.onMessage(what, msg);
        }

        switch (what) {
            // A wrapping SbellPlayer is unwrapped so the stream type is read from and set on its
            // inner DevicePlayer.
            case 4:
                Logger.info("--ITEM_STREAM--");
                DevicePlayer player = (DevicePlayer) getPlayer();
                if(player instanceof SbellPlayer){
                    player = ((SbellPlayer)player).getDevicePlayer();
                }

                if(player != null) {
                    // With isExtendValid(24) the player is paused, then restarted through
                    // setPlayStatus as H.265 when the stream is not type 2 and as H.264 when it
                    // is, so repeated messages flip the codec.
                    if (deviceItem.isExtendValid(24, false)) {
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
                        if (player.getStreamType() != 2) {
                            Logger.info("-----STREAM_TYPE_LD----");
                            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY_H265);
                        } else {
                            if (playView != null) {
                                playView.resetView();
                            }
                            Logger.info("-----STREAM_TYPE_HD----");
                            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY_H264);
                        }
                    } else {
                        // Otherwise any stream other than 2 goes to 2, and stream 2 goes back to
                        // the default startNormalPlay uses for an unknown stream (0 for type 1,
                        // else 1 or 0 by full-screen support); CHANGE_STREAM is posted in both
                        // cases.
                        if (player.getStreamType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (playView != null) {
                                playView.resetView();
                            }
                            if (deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if (getDeviceItem().isSupportFullScreenPlay()) {
                                    player.switchStreamType(1);
                                } else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }

                break;

            // share the device
            case 1:
                Intent intent1 = new Intent(context, ShareDeviceActivity.class);
                intent1.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent1);
                break;

            case 8:
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                break;

            case 32:
                startCameraOpen();
                break;

            case 2:
                togglePlayPause();
                break;

            // the status view carries the status to act on
            case 524288:
                // msg.obj must be a PlayStatus here; any other object fails the cast.
                handleStatusAction((CameraViewCallback.PlayStatus) msg.obj);
                break;

            case 16777216:
                // Opens the full player with the same arguments as openPlayer and
                // openFullScreenPlayer.
                CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 0, 0L);
                break;

            case 1048576:
                // Playback with mode 2 is tried before mode 1, each guarded by its own
                // availability check; with neither available nothing happens, and
                // onPlaybackStopped runs only after a launch.
                if(canPlaybackCloud()) {
                    CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 2, 0L);
                    onPlaybackStopped();
                } else if(canPlaybackLocal()) {
                    CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 1, 0L);
                    onPlaybackStopped();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Registers every view with a new CameraViewController, binds it to this fragment and the
     * player, then posts INITIAL; playView and callingView are added only if present, the others
     * unconditionally.
     */
    @Override
    protected void setupViews(Bundle savedInstanceState) {
        deviceStore = DeviceDataStore.getInstance();
        viewController = new CameraViewController();
        viewController.addView(freeCloudExpiringView);
        viewController.addView(actionBarView);
        viewController.addView(statusView);
        viewController.addView(portMediaView);
        viewController.addView(landMediaView);
        if(playView != null) {
            viewController.addView(playView);
        }
        if(callingView!=null)
            viewController.addView(callingView);

        viewController.bind(this, (DevicePlayer) getPlayer(), this);
        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_INITIAL);

        ((YuvPlayView)absPlayView).IsSingleCamera(true);
    }

    @Override
    public void onVideoFrame(byte[] data, byte[] yuvData, byte[] motiondata, int mFrame) {
        // After the base class handles the frame, playView gets the frame counter.
        super.onVideoFrame(data,yuvData,motiondata,mFrame);
        if (playView != null){
            playView.onVideoFrame(mFrame);
        }
    }

    @Override
    public void openFullScreenPlayer() {
        CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 0, 0L);
    }

    @Override
    public void onAudioData(byte[] data, int size) {
        super.onAudioData(data, size);
        portMediaView.setAudioPlayData(data, size);
        landMediaView.setAudioPlayData(data, size);
    }

    /**
     * Looks up all child views and makes playView single-screen with this fragment as its listener
     * and double-tap handler; playView must exist in the layout or these calls throw.
     */
    @Override
    protected void findViews() {
        freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
        portMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
        actionBarView = (CameraActionBarView) findView(R.id.camera_action_view);
        statusView = (CameraStatusView) findView(R.id.status_view);
        playView = (CameraPlayView) findView(R.id.camera_play_view);
        callingView=(CameraCallingView)findView(R.id.camera_calling_view);
        playView.setSingleScreen(true, this);
        playView.setFlSelectedViewDoubleTapListener(this);
    }

    @Override
    protected AbsPlayView findPlayView(View contentView) {
        // Returns the drawing surface held inside playView, so findViews has to have run first.
        return playView.getPlayView();
    }

    @Override
    public void onItemClick(int position) {
        // The clicked position is used directly as a message code with a null Message.
        onMessage(position, null);
    }

    @Override
    public void openPlayer() {
        CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 0, 0L);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewController.onDisplayConfigChanged(newConfig);
    }

    @Override
    public void onDestroy() {
        // Releases the view controller, the YuvPlayView sensor and the type 30 engine before the
        // base class tears down.
        viewController.release();
        if(absPlayView instanceof YuvPlayView) {
            ((YuvPlayView)absPlayView).releaseSensor();
        }
        if(accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posts PAUSE_PLAYING, which stops the player unless shouldIgnoreStatus drops it, for
        // example while the device is offline.
        setPlayStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume() {
        super.onResume();
        // needResume is false until the first refresh, so the first resume refreshes device info,
        // which also starts play; later resumes post RESUME_PLAYING unless isPaused() is true, in
        // which case device info is refreshed again.
        if (needResume && !isPaused()) {
            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            setPlayStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Syncs the views with the current configuration each time the fragment starts.
        viewController.onDisplayConfigChanged(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        super.onStop();
        if(accSetEngine != null) {
            accSetEngine.sendCommand(3, channelIndex);
        }
    }

    @Override
    public boolean canHandleBack() {
        return super.canHandleBack();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // The upgrade check starts before the layout is inflated; its dialogs appear when the
        // device list comes back.
        checkUpgradeDevices();
        return inflater.inflate(R.layout.media_fragment_play_live_single, container, false);
    }

    @Override
    protected boolean isFullScreenSupported() {
        return true;
    }

    /**
     * Handles upgrade events that carry a DeviceItem in msg.obj. Event 311 dismisses the dialog,
     * drops that device from deviceList and continues through handleDeviceListStatus with
     * START_PLAY.
     */
    @Override
    protected void handleEventMessage(EventMessage msg) {
        switch (msg.what) {
            case 311:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (deviceList != null && deviceList.size() > 0) {
                    DeviceItem item = (DeviceItem) msg.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).physical_id.equals(item.physical_id)) {
                            deviceList.remove(i);
                            break;
                        }
                    }
                }
                handleDeviceListStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                break;

            // Event 310 dismisses the dialog and, only with a non-empty deviceList, removes and
            // hides the named device, copies its version, URL, state and silent flag into the
            // matching local item, sets bit 30 of device_supply_capacity and saves it through
            // updateDevice.
            case 310:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (deviceList == null || deviceList.size() <= 0) {
                    return;
                }

                final DeviceItem updatedDevice = (DeviceItem) msg.obj;

                for (int i = 0; i < deviceList.size(); i++) {
                    if (deviceList.get(i).physical_id.equals(updatedDevice.physical_id)) {
                        deviceList.remove(i);
                        deviceStore.hideDevice(updatedDevice.physical_id);
                        break;
                    }
                }

                // A group updates its matching member; an NVR updates itself or, for a passive
                // device, a copy loaded with getDevice; any other device is reloaded and replaces
                // deviceItem.
                if (deviceItem.isGroup()) {
                    for (int i = 0; i < deviceItem.devices.size(); i++) {
                        DeviceItem item = deviceItem.devices.get(i);
                        if (item.physical_id.equals(updatedDevice.physical_id)) {
                            item.last_version = updatedDevice.last_version;
                            item.update_url = updatedDevice.update_url;
                            item.update_state = updatedDevice.update_state;
                            item.silence_upgrade = updatedDevice.silence_upgrade;
                            item.device_supply_capacity |= 0x40000000L;
                            if(deviceEngine != null) {
                                deviceEngine.updateDevice(item, -1, null);
                            }
                            break;

                        }
                    }
                } else if (deviceItem.isNvr()) {
                    if (deviceItem.physical_id.equals(updatedDevice.physical_id)) {
                        DeviceItem item = deviceItem;
                        item.last_version = updatedDevice.last_version;
                        item.update_url = updatedDevice.update_url;
                        item.update_state = updatedDevice.update_state;
                        item.silence_upgrade = updatedDevice.silence_upgrade;
                        item.device_supply_capacity |= 0x40000000L;
                        if(deviceEngine != null) {
                            deviceEngine.updateDevice(item, -1, null);
                        }
                    } else {
                        // The passive device update completes in the getDevice callback, which may
                        // run after handleDeviceListStatus below.
                        if (deviceItem.passive_device != null) {
                            for (final AccessItem access_item : deviceItem.passive_device) {
                                if (access_item.physical_id.equals(updatedDevice.physical_id)) {
                                    if(deviceEngine != null) {
                                        deviceEngine.getDevice(access_item.physical_id, new DeviceManager.DeviceCallback() {
                                            @Override
                                            public void onDeviceLoaded(DeviceItem item) {
                                                if (item != null) {
                                                    item.last_version = updatedDevice.last_version;
                                                    item.update_url = updatedDevice.update_url;
                                                    item.update_state = updatedDevice.update_state;
                                                    item.silence_upgrade = updatedDevice.silence_upgrade;
                                                    item.device_supply_capacity |= 0x40000000L;
                                                    deviceEngine.updateDevice(item, -1, null);
                                                }
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // For a single device the status step runs inside the callback after the
                    // reload, and the return keeps it from also running below.
                    if(deviceEngine != null) {
                        deviceEngine.getDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
                            @Override
                            public void onDeviceLoaded(DeviceItem item) {
                                if (item != null) {
                                    deviceItem = item;
                                    item.device_supply_capacity |= 0x40000000L;
                                    deviceEngine.updateDevice(deviceItem, -1, null);
                                }
                                handleDeviceListStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                            }
                        });
                    }
                    return;
                }
                handleDeviceListStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;

            default:
                break;
        }
    }

    @Override
    public void onInfoChanged(int what, String why) {
        // Play errors reach the view controller only while the fragment is active.
        if (!isActive()) {
            return;
        }
        if(viewController != null) {
            viewController.onPlayError(what, why);
        }
    }

    /**
     * shouldIgnoreStatus may drop the status; otherwise the view controller is notified and the
     * matching action runs. START_PLAY and RESUME_PLAYING take the H.265 codec path when
     * isExtendValid(24) holds and startNormalPlay otherwise, while the explicit H.264 and H.265
     * statuses always take the codec path.
     */
    public void setPlayStatus(CameraViewCallback.PlayStatus status) {
        if (shouldIgnoreStatus(status)) {
            return;
        }

        if(viewController!=null) {
            viewController.onStatusChanged(status);
        }

        switch (status) {
            case STATUS_START_PLAY:
                if (deviceItem.isExtendValid(24, false)) {
                    startPlayWithCodec(channelIndex, 2);
                } else {
                    startNormalPlay(channelIndex);
                }
                break;
            case STATUS_START_PLAY_H264:
                Logger.info("STATUS_START_PLAY H264 -- mCurrChannel = " + channelIndex);
                startPlayWithCodec(channelIndex, 1);
                break;
            case STATUS_START_PLAY_H265:
                Logger.info("STATUS_START_PLAY H265-- mCurrChannel = " + channelIndex);
                startPlayWithCodec(channelIndex, 2);
                break;
            case STATUS_PAUSE_PLAYING:
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player!=null){
                    player.stopPlay();
                }
                break;

            case STATUS_RESUME_PLAYING:
                if (deviceItem.isExtendValid(24, false)) {
                    startPlayWithCodec(channelIndex, 2);
                } else {
                    startNormalPlay(channelIndex);
                }
                break;

            case STATUS_REFRESH_DEV_INFO:
                // needResume is set first so onResume switches to resuming; play then starts at
                // once with the cached item, and the reply handled by onDeviceInfoResponse may
                // stop it again.
                needResume = true;
                setPlayStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                // Groups and NVRs always refresh the device list and also query status for
                // new-platform devices; single devices use the status query when new-platform and
                // the device list otherwise.
                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    requestDeviceList();
                    final DeviceItem item = getDeviceItem();
                    if (item.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(item.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int result, JSONObject jo) {
                                onDeviceInfoResponse(result, jo);
                            }
                        });
                    }
                } else {
                    DeviceItem item = getDeviceItem();
                    if (item.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(item.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int result, JSONObject jo) {
                                onDeviceInfoResponse(result, jo);
                            }
                        });
                    } else {
                        requestDeviceList();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerReset() {

    }
}
