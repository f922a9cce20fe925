/*
 * Plays one device's live video as a tile in a multi-screen layout and reports play state, status
 * and errors to the parent through PlayerCallback, tagged with currentPosition. All status changes
 * go through setStatus: shouldIgnoreStatus filters each one against the previous status, then the
 * CameraViewController and the parent are notified, and the refresh, start, pause and resume
 * statuses drive the DevicePlayer. Device information from DeviceManager and the status-list
 * request feeds back into statuses through handleDeviceInfoResponse. Upgrade dialogs and the 310
 * and 311 events trim the devices list, extend the hidden-device store and resume through
 * resumeStatusAfterCheck. The dialog and deviceEngine fields are shared with
 * ForceUpgradeClickListener and UpgradeResultCallback.
 */
package com.cydedex.ui.media.multichannel;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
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
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivity;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.PlayerCallback;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.doorbell.CallingController;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.play.CameraPlayLauncher;
import com.cydedex.ui.media.view.CameraViewController;
import com.cydedex.ui.media.view.SimpleCameraPlayView;
import com.cydedex.ui.media.view.SimpleCameraStatusView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SimpleCameraPlayLiveFragment extends BasePlayFragment
    implements ActionListener, CallingController.CallingListener, View.OnClickListener, SimpleCameraPlayView.DoubleTapListener {

    private final String logTag = "SimpleCameraPlayLiveFragment";

    /**
     * Row grid overlay; hidden in onInitView and whenever the configuration turns full screen, and
     * flipped only by toggleGridVisibility.
     */
    private VisibilityListenerFrameLayout 	multiRowGrid;

    /**
     * Store of physical ids hidden after an upgrade prompt; filterDevices reads it, while the
     * upgrade dialog and the 310 event add to it.
     */
    private DeviceDataStore hiddenDeviceStore;

    private SimpleCameraStatusView 			statusView;

    /**
     * List delivered by DeviceManager.checkUpgrade in loadDeviceList; entries are removed in place
     * after an upgrade prompt is handled, so it can shrink to empty, and resumeStatusAfterCheck
     * then falls back to setting a status instead of filtering.
     */
    private List<DeviceItem> 				devices;
    private SimpleCameraPlayView 			playView;
    private CameraViewController 			controller;
    /**
     * Parent callback; every call passes currentPosition so the parent can tell which tile
     * reported. It may be null, so each use is guarded.
     */
    private PlayerCallback 					playCallback;
    /**
     * Created only for type 30 devices in createPlayer; it gets a command with the channel in
     * onStop and is destroyed and nulled in onDestroy.
     */
    private DeviceAccSetEngine 				accSetEngine =null;

    // Last applied status, compared against new ones in shouldIgnoreStatus.
    private PlayStatus	oldStatus;
    /**
     * Package-private so UpgradeResultCallback can dismiss and clear it; holds the current upgrade
     * dialog and is null once it has been dismissed here.
     */
    Dialog dialog;

    /**
     * Set only when STATUS_REFRESH_DEV_INFO is handled; until then onResume refreshes device info
     * instead of resuming playback.
     */
    private boolean needsResume=false;

    /**
     * Package-private so ForceUpgradeClickListener can start an upgrade through the same manager.
     */
    final DeviceManager deviceEngine = DeviceManager.getInstance();

    public int getDefaultPosition()
    {
        return 0;
    }

    /**
     * Slot index of this tile in the parent's layout; read from the arguments in findViews and
     * replaceable through setPlayCallback.
     */
    private int currentPosition = 0;

    /**
     * Changed only in setStatus when a controller exists, or in shouldIgnoreStatus when
     * STATUS_PERMISSION_LIMITED is recorded.
     */
    private PlayStatus	currentStatus = PlayStatus.STATUS_INITIAL;

    @Override
    protected boolean isFullScreenSupported() {
        return true;
    }

    /**
     * Set this before createPlayer and onInitView run if the parent must hear onPlayerChanged and
     * onStopped, since both only fire when a callback is present.
     */
    public void setPlayCallback(int currentPosition, PlayerCallback callback) {
        this.playCallback = callback;
        this.currentPosition = currentPosition;
    }

    /**
     * Owned devices and a missing device item always pass. Otherwise an NVR is checked on its own
     * record and any other kind on getCurrentDevice(), which may differ from deviceItem; a failed
     * check also pushes STATUS_PERMISSION_LIMITED through checkPermission.
     */
    public boolean canPlay() {
        if (deviceItem == null || deviceItem.isOwned()) {
            return true;
        } else {
            int rb = deviceItem.isNvr() ? checkPermission(deviceItem) : checkPermission(getCurrentDevice());
            return rb != 0;
        }
    }

    /**
     * Returns 1 for owned items or items holding the "rb" permission and 0 otherwise; on 0 it sets
     * STATUS_PERMISSION_LIMITED, which shouldIgnoreStatus hands straight to the controller and
     * which then blocks later statuses until STATUS_REFRESH_DEV_INFO.
     */
    public int checkPermission(DeviceItem item) {
        if (item.isOwned() || item.hasPermission("rb")) {
            return 1;
        } else {
            setStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return  0;
        }
    }

    /**
     * Reacts to the status the user acted on: the three blocking states retry by refreshing device
     * info, a network failure opens the system Wi-Fi settings, and any other status simply starts
     * playback again.
     */
    public void handleStatusAction(PlayStatus status) {
        switch (status) {
            case STATUS_PERMISSION_LIMITED:
            case STATUS_OFFLINE:
            case STATUS_CAMERA_OFF:
                setStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            default:
                setStatus(PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * Every player built in createPlayer, including DbellPlayer and SbellPlayer, is held in a
     * DevicePlayer variable there, so this cast holds for each of them.
     */
    public DevicePlayer getDevicePlayer() {
        return (DevicePlayer) getPlayer();
    }

    /**
     * Checks whether the current device needs a firmware upgrade and shows the matching dialog.
     */
    public void checkUpgrades() {
        final DeviceItem device = getCurrentDevice();
        if (device == null) {
            return;
        }

        // The lookup is asynchronous; the callback matches returned entries to the current device
        // by physical_id.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int rb, final List<DeviceItem> devices) {
                if (!ResultUtils.isSuccess(rb) || AppUtils.isListEmpty(devices)) {
                    return;
                }
                for (DeviceItem item : devices) {
                    if (device.physical_id.contentEquals(item.physical_id)) {
                        // An offline match ends the whole scan with no dialog shown.
                        if (!item.isOnline()) {
                            return;
                        }
                        // A forced upgrade gets the single-listener dialog; any other online match
                        // gets the two-listener dialog from showUpgradeDialog, which itself
                        // returns when the fragment is not active.
                        if (item.isForceUpgrade()) {
                            showForceUpgradeDialog(item);
                        } else {
                            SimpleCameraPlayLiveFragment.this.showUpgradeDialog(item);
                        }
                    }
                }
            }
        });
    }

    public void setSelected(boolean selected) {
        if(playView != null) {
            playView.setFlSelectedViewSeleted(selected);
        }
    }

    /**
     * The base class always sees the call; the play view's timestamp request is skipped when the
     * key_is_hide_time_stamp setting is true.
     */
    @Override
    public void OnAbsoluteTime(int rb) {
        super.OnAbsoluteTime(rb);
        if (playView != null) {
            if(!AppSettings.getBoolean("key_is_hide_time_stamp", false)) {
                playView.requestAbsoluteTime(rb);
            }
        }
    }

    /**
     * When canPlay fails nothing changes besides the status it may have set; otherwise preview and
     * channel switch first and stream type 0 is requested.
     */
    public void startLivePlay(int channel) {
        if (!canPlay()) {
            return;
        }
        playView.onPreviewChanged(channel);
        setChannel(channel);
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            player.switchStreamType(0);
        }
    }

    /**
     * Only streamType 2 is passed through; every other value falls back to 0, so a request for 1
     * plays stream 0.
     */
    public void startPlayWithStream(int channel, int streamType) {
        if (!canPlay()) {
            return;
        }
        playView.onPreviewChanged(channel);
        setChannel(channel);
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            if (streamType == 2) {
                player.switchStreamType(2);
            } else {
                player.switchStreamType(0);
            }
        }
    }

    @Override
    public void release() {
        // The controller is released before the base class.
        controller.release();
        super.release();
    }

    /**
     * The tile position and channel are read back with getInt: extra_current_position in findViews
     * and dev_channel in createPlayer.
     */
    public static SimpleCameraPlayLiveFragment newInstance(DeviceItem item, int channel, int currentPosition) {
        SimpleCameraPlayLiveFragment fragment = new SimpleCameraPlayLiveFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putSerializable("extra_current_position", currentPosition);
        bundle.putSerializable("dev_channel", channel);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * On a successful, non-empty answer the list is stored and filterDevices runs with the current
     * device given priority. The returned value is checkUpgrade's own result, or false when no
     * engine is present.
     */
    private boolean loadDeviceList() {
        final DeviceManager deviceSource = this.deviceEngine;
        if (deviceSource != null) {
            return deviceSource.checkUpgrade(deviceItem, true, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(int rb, List<DeviceItem> devices) {
                    if (ResultUtils.isSuccess(rb) && !AppUtils.isListEmpty(devices)) {
                        if (devices.size() > 0) {
                            SimpleCameraPlayLiveFragment.this.devices = devices;
                            SimpleCameraPlayLiveFragment.this.filterDevices(true);
                        }
                    }
                }
            });
        }
        return false;
    }

    // Walks the device list looking for an entry that is not hidden; with
    // priorityCheckSelectCurrent the current device is looked for first.
    private void filterDevices(boolean priorityCheckSelectCurrent) {
        // For an NVR, finding its own id in the list and not hidden ends the method before the
        // per-item scan.
        if(deviceItem.isNvr()) {
            boolean isExsitInthelist = false;
            for(DeviceItem item : devices) {
                if(item.physical_id.equals(deviceItem.physical_id)) {
                    if(!hiddenDeviceStore.isHidden(item.physical_id)) {
                        isExsitInthelist = true;
                        break;
                    }
                }
            }
            if(isExsitInthelist) {
                return;
            }
        }

        boolean isSetFault = false;

        // Each item either continues the scan or reaches the break at the end. Non-group devices
        // other than type 1, and type 1 devices without passive_device, continue on every item, so
        // the scan runs to the end for them.
        for(DeviceItem item : this.devices) {
            if(!deviceItem.isGroup()) {
                if(deviceItem.type() == 1) {
                    List<AccessItem> nvrInfo = deviceItem.passive_device;
                    if(nvrInfo != null) {
                        // With priority on, an item that is a visible passive channel and equals
                        // the current device stops the scan at once.
                        if(priorityCheckSelectCurrent) {
                            isSetFault = false;
                            for(int i=0; i<nvrInfo.size(); i++) {
                                if(item.physical_id.equals(nvrInfo.get(i).physical_id)) {
                                    if(!hiddenDeviceStore.isHidden(item.physical_id)) {
                                        if(item.physical_id.equals(getCurrentDevice().physical_id)) {
                                            isSetFault = true;
                                            break;
                                        }
                                    }
                                }
                            }
                            if(isSetFault) {
                                break;
                            }
                        }

                        // Otherwise the item must match one of the visible passive channels to
                        // stop the scan; anything else moves on to the next item.
                        boolean isExistPassiveInList = false;
                        for(int i=0; i<nvrInfo.size(); i++) {
                            if(item.physical_id.equals(nvrInfo.get(i).physical_id)) {
                                if(!hiddenDeviceStore.isHidden(item.physical_id)) {
                                    isExistPassiveInList = true;
                                    break;
                                }
                            }
                        }

                        if(!isExistPassiveInList) {
                            continue;
                        }
                    } else {
                        if(item.physical_id.equals(deviceItem.physical_id)) {
                            hiddenDeviceStore.isHidden(item.physical_id);
                        }
                        continue;
                    }
                } else {
                    if(item.physical_id.equals(deviceItem.physical_id)) {
                        hiddenDeviceStore.isHidden(item.physical_id);
                    }
                    continue;
                }
            } else {
                // Group handling mirrors the NVR branch, using deviceItem.devices as the member
                // list.
                List<DeviceItem> groupDevices = deviceItem.devices;
                if(priorityCheckSelectCurrent) {
                    isSetFault = false;
                    for(int i=0; i<groupDevices.size(); i++) {
                        if(item.physical_id.equals(groupDevices.get(i).physical_id)) {
                            if(!hiddenDeviceStore.isHidden(item.physical_id)) {
                                if(item.physical_id.equals(getCurrentDevice().physical_id)) {
                                    isSetFault = true;
                                    break;
                                }
                            }
                        }
                    }
                    if(isSetFault) {
                        break;
                    }
                }

                // i stays below the size only when the loop broke on an accepted member; with
                // priority on only the current device is accepted. Example: members [A, B],
                // current B; for item A the loop passes A (not current), skips B, ends at i = 2
                // and the scan continues; for item B the priority check above already stops it.
                int i=0;
                for(; i<groupDevices.size(); i++) {
                    if(item.physical_id.equals(groupDevices.get(i).physical_id)) {
                        if(!hiddenDeviceStore.isHidden(item.physical_id)) {
                            if(priorityCheckSelectCurrent) {
                                if(item.physical_id.equals(getCurrentDevice().physical_id)) {
                                    break;
                                } else {
                                    continue;
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }

                if(groupDevices.size() == i) {
                    continue;
                }
            }

            isSetFault = true;
            break;
        }
    }

    /**
     * Package-private so UpgradeResultCallback can open the update screen after a successful
     * upgrade request.
     */
    final void openUpdateActivity(final DeviceItem item) {
        Intent updateIntent = new Intent(context, UpdateDeviceActivity.class);
        updateIntent.putExtra("device_item", item);
        startActivity(updateIntent);
    }

    /**
     * The first listener dismisses the prompt, hides the device and drops it from the list; the
     * second, ForceUpgradeClickListener, requests the upgrade through deviceEngine.
     */
    private void showUpgradeDialog(final DeviceItem item) {
        if (!isActive())
            return;

        dialog = DialogUtils.showForceUpgradeTwoButtonDialog(context, item, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Acting only while this.dialog is set turns a repeated click after dismissal into
                // a no-op.
                if (SimpleCameraPlayLiveFragment.this.dialog != null) {
                    SimpleCameraPlayLiveFragment.this.dialog.dismiss();
                    SimpleCameraPlayLiveFragment.this.dialog = null;

                    hiddenDeviceStore.hideDevice(item.physical_id);
                    if( devices != null && devices.size() >0) {
                        for(int i=0; i<devices.size(); i++) {
                            if(devices.get(i).physical_id.equals(item.physical_id)) {
                                devices.remove(i);
                                break;
                            }
                        }
                    }

                    // The remaining devices are scanned again without giving the current one
                    // priority.
                    if(!AppUtils.isListEmpty(devices)) {
                        filterDevices(false);
                    }
                }
            }
        }, new ForceUpgradeClickListener(SimpleCameraPlayLiveFragment.this, item));
    }

    /**
     * Returns when a dialog is already showing, so repeated checks do not stack dialogs. The
     * single listener requests the upgrade; on failure the dialog stays open and the error message
     * is shown as a toast.
     */
    private void showForceUpgradeDialog(final DeviceItem item) {
        if (dialog != null && dialog.isShowing())
            return;
        dialog = DialogUtils.showForceUpgradeDialog(context, item, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DeviceManager.getInstance().upgradeDevice(item, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int rb) {
                        if (ResultUtils.isSuccess(rb)) {
                            if (SimpleCameraPlayLiveFragment.this.dialog != null) {
                                SimpleCameraPlayLiveFragment.this.dialog.dismiss();
                            }
                            // Cleared even when there was nothing to dismiss; the update screen
                            // then opens for the same item, as openUpdateActivity does.
                            SimpleCameraPlayLiveFragment.this.dialog = null;
                            Intent updateIntent = new Intent(context, UpdateDeviceActivity.class);
                            updateIntent.putExtra("device_item", item);
                            startActivity(updateIntent);
                        } else {
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(rb));
                        }
                    }
                });
            }
        });
    }

    /**
     * The local record is marked on before playback so later checks see it, and playback starts
     * only if the fragment is still active. After STATUS_CAMERA_OPEN_FAILED, shouldIgnoreStatus
     * drops later pause, resume and timeout statuses.
     */
    private void openCamera() {
        setStatus(PlayStatus.STATUS_CAMERA_OPENING);
        if (deviceEngine != null) {
            deviceEngine.openCamera(getCurrentDevice(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int rb) {
                    if (ResultUtils.isSuccess(rb)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isActive()) {
                            startLivePlay(channelIndex);
                        }
                    } else {
                        setStatus(PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtil.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    public void stopPlayer() {
        DevicePlayer player = getDevicePlayer();
        if (player != null) {
            player.stopPlay();
        }
    }

    /**
     * With devices left, the list is filtered again and no status is set; with none, the channel
     * is reapplied and the given status drives the next step, for example STATUS_START_PLAY
     * restarts playback.
     */
    private void resumeStatusAfterCheck(PlayStatus statusWhenMissing) {
        if (!AppUtils.isListEmpty(devices)) {
            filterDevices(false);
        } else {
            setChannel(channelIndex);

            setStatus(statusWhenMissing);
        }
    }

    /**
     * View item clicks take the same path as controller messages, with no Message payload.
     */
    @Override
    public void onItemClick(int rb) {
        onMessage(rb, null);
    }

    /**
     * A double tap reports onReady for this tile and a tap on the selection frame in onClick
     * reports onError; both carry currentPosition.
     */
    @Override
    public void onDoubleTapped() {
        if (playCallback != null) {
            playCallback.onReady(currentPosition);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.cydedex.R.id.fl_selected:
                if (playCallback != null) {
                    playCallback.onError(currentPosition);
                }
                break;
        }
    }

    /**
     * Leaving full screen does not show the grid again here; only toggleGridVisibility does.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Notify the display config change to the controller.
        controller.onDisplayConfigChanged(newConfig);
        boolean isLandscape = isFullScreen();
        if(isLandscape) {
            multiRowGrid.setVisibility(View.GONE);
        }
    }

    /**
     * Controller, YUV sensor and accessory engine are released before the base class tears down.
     */
    @Override
    public void onDestroy() {
        controller.release();
        if(absPlayView instanceof YuvPlayView) {
            ((YuvPlayView) absPlayView).releaseSensor();
        }
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Pausing stops the player through STATUS_PAUSE_PLAYING unless shouldIgnoreStatus drops
        // it, for example when the last status was STATUS_OFFLINE.
        super.onPause();
        setStatus(PlayStatus.STATUS_PAUSE_PLAYING);
    }

    /**
     * The first resume, before any STATUS_REFRESH_DEV_INFO, refreshes device info, which itself
     * starts playback; later resumes restart playback directly unless isPaused() is true, in which
     * case info is refreshed again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(needsResume && !isPaused()) {
            setStatus(PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            setStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // True means portrait; the play view receives it as its screen state.
        boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        playView.setScreenState(orientation);
        statusView.onDisplayConfigChanged(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only type 30 devices have an accessory engine, so only they send this command on stop.
        if (accSetEngine != null) {
            accSetEngine.sendCommand(3, channelIndex);
        }
    }

    /**
     * Pause, resume and connect timeout are dropped after a blocking state (camera off, permission
     * limited, offline, open failed) and after a network failure while key_network_available is
     * still false; a dropped status leaves oldStatus unchanged. Permission limited is applied to
     * the controller here and returns true, so the parent callback and the setStatus switch never
     * see it. While permission limited is the last status, only STATUS_REFRESH_DEV_INFO gets
     * through.
     */
    private boolean shouldIgnoreStatus(PlayStatus newStatus) {
        Logger.debugTagged(logTag, "mOldStatus = " + oldStatus + " -- newStatus = " + newStatus + " -- network = " + AppSettings.getBoolean("key_network_available", false));

        if(newStatus == PlayStatus.STATUS_PAUSE_PLAYING || newStatus == PlayStatus.STATUS_RESUME_PLAYING
                || newStatus == PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if(oldStatus == PlayStatus.STATUS_CAMERA_OFF || oldStatus == PlayStatus.STATUS_PERMISSION_LIMITED
                    || oldStatus == PlayStatus.STATUS_OFFLINE || oldStatus == PlayStatus.STATUS_CAMERA_OPEN_FAILED) {
                return true;
            } else if(oldStatus == PlayStatus.STATUS_NETWORK_UNAVAILABLE) {
                if(!AppSettings.getBoolean("key_network_available", false)) {
                    return true;
                }
            }
        }

        // Example: handleDeviceInfoResponse sets STATUS_PERMISSION_LIMITED and then
        // STATUS_UPDATE_DEV_INFO; the first is recorded here and the second is dropped by the next
        // branch.
        if(newStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
            controller.onStatusChanged(newStatus);
            currentStatus = newStatus;
            oldStatus = newStatus;
            return true;
        } else if(oldStatus == PlayStatus.STATUS_PERMISSION_LIMITED) {
            if(newStatus != PlayStatus.STATUS_REFRESH_DEV_INFO) {
                return true;
            }
        }
        oldStatus = newStatus;
        return false;
    }

    /**
     * Audio is enabled and the asynchronous upgrade check starts before the layout is inflated;
     * any dialog appears later from its callback.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setAudioEnabled(true);
        checkUpgrades();
        return inflater.inflate(R.layout.media_fragment_play_live_simple, container, false);
    }

    /**
     * The fragment handles clicks and double taps on the selection frame, and the tile at position
     * 0 starts selected.
     */
    @Override
    protected void findViews() {
        multiRowGrid = (VisibilityListenerFrameLayout) findView(com.cydedex.R.id.fl_scroll_grid_view_multi_row);
        statusView = (SimpleCameraStatusView) findView(com.cydedex.R.id.status_view);
        playView = (SimpleCameraPlayView) findView(com.cydedex.R.id.camera_play_view);

        playView.setFlSelectedViewClickListener(this);
        playView.setFlSelectedViewDoubleTapListener(this);

        statusView.setIsInMultiScreen(true);
        statusView.setSmallTextSize(true);

        currentPosition = getArguments().getInt("extra_current_position", 0);

        if (currentPosition == 0) {
            playView.setFlSelectedViewSeleted(true);
        }
    }

    @Override
    protected AbsPlayView createPlayView(View view) {
        return playView.getPlayView();
    }

    /**
     * The channel comes from saved state first, then the dev_channel argument, otherwise
     * channelIndex keeps its value. Type 1 plays the channel's own item at channel 0 when
     * getChannelItem finds one, else the parent at channelIndex; 65535 plays the current device; 3
     * and 8 get the bell players; 30 also creates the accessory engine with this fragment as its
     * listener.
     */
    @Override
    protected VideoPlayer createPlayer(Bundle savedState) {
        if (savedState != null) {
            channelIndex = savedState.getInt("dev_channel");
        } else if (getArguments() != null) {
            channelIndex = getArguments().getInt("dev_channel", channelIndex);
        }
        DevicePlayer player = null;
        switch (deviceItem.type()) {
            case 1:
                Logger.debugTagged(logTag, "--DEV_TYPE_Nvr--");
                DeviceItem channelDevice = getChannelItem(channelIndex);
                if (channelDevice != null) {
                    player = new DevicePlayer(channelDevice, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;

            case 65535:
                Logger.debugTagged(logTag, "--DEV_TYPE_Group--");
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            case 3:
                player = new DbellPlayer(deviceItem);
                break;
            case 8:
                player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
                break;
            case 30:
                Logger.debugTagged(logTag, "--DEV_TYPE_REPEATER_IPC--");
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
                accSetEngine.setResponseListener(this);
                break;
            default:
                Logger.debugTagged(logTag, "--default--");
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
        }

        // when create the player, set enable autoPlay
        player.setAutoPlay(true);
        // The controller gets the new player only if it already exists; onInitView binds the
        // controller to getDevicePlayer() itself.
        if (controller != null) {
            controller.setPlayer(player);
        }

        // The parent is told about every new player together with this tile's position.
        if (playCallback != null) {
            playCallback.onPlayerChanged(currentPosition, player);
        }

        return player;
    }

    /**
     * Order: the controller is created and given the status and play views, bound to this fragment
     * and the current player, the parent is told the tile is stopped, the grid is hidden, and
     * STATUS_INITIAL goes through setStatus last.
     */
    @Override
    protected void onInitView(Bundle config) {
        hiddenDeviceStore = DeviceDataStore.getInstance();

        // Create CameraViewController and set the optional view and bind the components together
        controller = new CameraViewController();
        controller.addView(statusView);
        if (playView != null) {
            controller.addView(playView);
        }
        controller.bind(this, getDevicePlayer(), this);

        // onStopped is reported only when a device item exists.
        if (playCallback != null && deviceItem != null) {
            playCallback.onStopped(currentPosition);
        }

        multiRowGrid.setVisibility(View.GONE);

        setStatus(PlayStatus.STATUS_INITIAL);
    }

    /**
     * Any visibility other than VISIBLE, including INVISIBLE, becomes VISIBLE.
     */
    @Override
    public void toggleGridVisibility() {
        if (multiRowGrid != null) {
            multiRowGrid.setVisibility(multiRowGrid.getVisibility() == View.VISIBLE? View.GONE : View.VISIBLE);
        }
    }

    /**
     * After base frame handling, displayWidth is passed to the play view's updateDeviceTime.
     */
    @Override
    public void onFrameData(byte[] srcPixel, byte[] dstPixel, byte[] mbpixelArray, int displayWidth) {
        super.onFrameData(srcPixel, dstPixel, mbpixelArray, displayWidth);
        if (playView != null) {
            playView.updateDeviceTime(displayWidth);
        }
    }

    @Override
    public void onAudioData(byte[] srcPixel, int sampleNum) {
        super.onAudioData(srcPixel, sampleNum);
    }

    @Override
    public void onCallStateChanged(int progress) {
        if (controller != null) {
            controller.onCallStateChanged(progress);
        }
    }

    /**
     * The controller sees size changes only while the fragment is active, but the parent receives
     * every progress report.
     */
    @Override
    public void onPlayStateChanged(int state, int value) {
        if (isActive()) {
            if (controller != null) {
                controller.onSizeChanged(state, value);
            }
        }
        if (playCallback != null) {
            playCallback.onProgress(currentPosition, state, value);
        }
    }

    /**
     * Controller and parent hear every event first. A failed 0x1 or 0x21 becomes STATUS_OFFLINE
     * when error equals "Device is offline" ignoring case, else STATUS_CONNECTED_TIME_OUT; a
     * successful 0x2 becomes STATUS_STOP_PLAYING and a successful 0x10 becomes STATUS_DO_PLAYING.
     * Other codes and outcomes set no status.
     */
    @Override
    public void onError(final int state, boolean isTrue, String error) {
        if (!isActive())
            return;

        if (controller != null)
            controller.onPlayEvent(state, isTrue, error);

        if (playCallback != null)
            playCallback.onResult(currentPosition, state, isTrue, error);

        switch (state){
            case 0x00000001:
            case 0x00000021:
                if (!isTrue) {
                    if(!TextUtils.isEmpty(error) && error.equalsIgnoreCase("Device is offline")) {
                        setStatus(PlayStatus.STATUS_OFFLINE);
                    } else {
                        setStatus(PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
            case 0x00000002:
                if (isTrue) {
                    setStatus(PlayStatus.STATUS_STOP_PLAYING);
                }
                break;

            case 0x00000010:
                if (isTrue) {
                    setStatus(PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Forwarded to the controller's onPlayError only while the fragment is active.
     */
    @Override
    public void onInfo(final int state, String info) {
        if (!isActive())
            return;
        if (controller != null) {
            controller.onPlayError(state, info);
        }
    }

    /**
     * Handles two upgrade outcomes posted as events, each carrying a DeviceItem in msg.obj; both
     * dismiss any open dialog and drop the matching entry from devices.
     */
    @Override
    protected void onEventMessage(EventMessage msg) {
        switch (msg.what) {
            // 311 removes the entry without hiding it and resumes with STATUS_START_PLAY.
            case 311:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (devices != null && devices.size() > 0) {
                    DeviceItem item2 = (DeviceItem)msg.obj;
                    for(int i=0; i<devices.size(); i++) {
                        if(devices.get(i).physical_id.equals(item2.physical_id)) {
                            devices.remove(i);
                            break;
                        }
                    }
                }
                resumeStatusAfterCheck(PlayStatus.STATUS_START_PLAY);
                break;
            // 310 also hides the id; the record updates below run only when devices is non-empty,
            // otherwise only the dialog is closed.
            case 310:
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                if (devices != null && devices.size() > 0) {
                    final DeviceItem item2 = (DeviceItem)msg.obj;
                    for(int i=0; i<devices.size(); i++) {
                        if(devices.get(i).physical_id.equals(item2.physical_id)) {
                            devices.remove(i);
                            hiddenDeviceStore.hideDevice(item2.physical_id);
                            break;
                        }
                    }

                    // For a group, the matching member receives the new version, update URL, state
                    // and silent-upgrade flag, bit 0x40000000 is set in its capacity, and the
                    // change is saved with updateDevice.
                    if(deviceItem.isGroup()) {
                        for(int i=0; i<deviceItem.devices.size(); i++) {
                            DeviceItem item = deviceItem.devices.get(i);
                            if (item.physical_id.equals(item2.physical_id)) {
                                item.last_version 		= item2.last_version;
                                item.update_url 		= item2.update_url;
                                item.update_state 		= item2.update_state;
                                item.silence_upgrade 	= item2.silence_upgrade;
                                item.device_supply_capacity |= 0x40000000L;
                                if (deviceEngine != null) {
                                    deviceEngine.updateDevice(item, -1, null);
                                }
                                break;
                            }
                        }
                        resumeStatusAfterCheck(PlayStatus.STATUS_REFRESH_DEV_INFO);
                        return;
                    } else if(deviceItem.isNvr()) {
                        // For an NVR its own record is updated when it matches; a passive channel
                        // is reloaded asynchronously and updated in its callback, while the status
                        // resumes without waiting for it.
                        if(deviceItem.physical_id.equals(item2.physical_id)) {
                            deviceItem.last_version 		= item2.last_version;
                            deviceItem.update_url 		= item2.update_url;
                            deviceItem.update_state 		= item2.update_state;
                            deviceItem.silence_upgrade 	= item2.silence_upgrade;
                            deviceItem.device_supply_capacity |= 0x40000000L;
                            if (deviceEngine != null) {
                                deviceEngine.updateDevice(deviceItem, -1, null);
                            }
                        } else {
                            List<AccessItem> nvrInfo = deviceItem.passive_device;
                            if(nvrInfo != null) {
                                for (AccessItem accessItem : nvrInfo) {
                                    if(accessItem.physical_id.equals(item2.physical_id)) {
                                        if (deviceEngine != null) {
                                            deviceEngine.getDevice(accessItem.physical_id, new DeviceManager.DeviceCallback() {
                                                @Override
                                                public void onDeviceLoaded(DeviceItem deviceItem) {
                                                    // The parameter shadows the fragment's deviceItem
                                                    // field, so these writes go to the loaded channel
                                                    // record.
                                                    if(deviceItem != null) {
                                                        deviceItem.last_version 		= item2.last_version;
                                                        deviceItem.update_url 		= item2.update_url;
                                                        deviceItem.update_state 		= item2.update_state;
                                                        deviceItem.silence_upgrade 	= item2.silence_upgrade;
                                                        deviceItem.device_supply_capacity |= 0x40000000L;
                                                        deviceEngine.updateDevice(deviceItem, -1, null);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        resumeStatusAfterCheck(PlayStatus.STATUS_REFRESH_DEV_INFO);
                        return;
                    } else {
                        // For a single device the reloaded record replaces deviceItem, and the
                        // status resumes only after the load returns.
                        if (deviceEngine != null) {
                            deviceEngine.getDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem deviceItem) {
                                    if (deviceItem != null) {
                                        SimpleCameraPlayLiveFragment.this.deviceItem = deviceItem;
                                        SimpleCameraPlayLiveFragment.this.deviceItem.device_supply_capacity |= 0x40000000L;
                                        deviceEngine.updateDevice(SimpleCameraPlayLiveFragment.this.deviceItem, -1, null);
                                    }
                                    resumeStatusAfterCheck(PlayStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                break;
        }
    }

    /**
     * On success the reply goes to addDeviceToList: for a group every data entry without a gid
     * key, otherwise only the first entry. Even after a parse error the current device is still
     * checked, and STATUS_UPDATE_DEV_INFO is set last on every path.
     */
    private void handleDeviceInfoResponse(int rb, JSONObject res) {
        if (ResultUtils.isSuccess(rb)) {
            try {
                if(deviceItem.isGroup()) {
                    JSONArray data = res.getJSONArray("data");
                    for(int i=0; i<data.length(); i++) {
                        JSONObject item = data.getJSONObject(i);
                        if(item.has("gid")) {
                            continue;
                        }
                        DeviceItem dItem = DeviceItem.createFromJson(item);
                        addDeviceToList(dItem);
                    }
                } else {
                    JSONArray data = res.getJSONArray("data");
                    JSONObject item = data.getJSONObject(0);
                    DeviceItem dItem = DeviceItem.createFromJson(item);
                    addDeviceToList(dItem);
                }
            } catch (JSONException e) {
                stopPlayer();
                setStatus(PlayStatus.STATUS_PLAY_FAILED);
            }

            // Stop playing when the current device is offline, switched off or does not share its video
            DeviceItem dItem = getCurrentDevice();
            // Checks run in order and the first hit wins: offline, then switched off (both skipped
            // for low-power devices), then shared video off. Example: an offline low-power device
            // with shared video off gets STATUS_PERMISSION_LIMITED.
            if (!dItem.isOnline() && !dItem.isLowpowerDevice()) {
                stopPlayer();
                setStatus(PlayStatus.STATUS_OFFLINE);
            } else if (!dItem.isDeviceon() && !dItem.isLowpowerDevice()) {
                stopPlayer();
                setStatus(PlayStatus.STATUS_CAMERA_OFF);
            } else if (dItem.isSharedVideoOff()) {
                stopPlayer();
                setStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else {
            // A network failure gets its own status, which handleStatusAction maps to the Wi-Fi
            // settings screen; any other failure is reported as STATUS_PLAY_FAILED.
            if (ResultUtils.isNetworkUnavailable(rb)) {
                stopPlayer();
                setStatus(PlayStatus.STATUS_NETWORK_UNAVAILABLE);
            } else {
                stopPlayer();
                setStatus(PlayStatus.STATUS_PLAY_FAILED);
            }
        }

        setStatus(PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Every message reaches the controller first; only the codes below trigger actions here.
     */
    @Override
    public void onMessage(int msg, Message obj) {
        if (controller != null)
            controller.onMessage(msg, obj);
        switch (msg) {
            case 32:
                openCamera();
                break;
            case 1:
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            case 2:
                togglePlayPause();
                break;
            // A bell player is unwrapped to its inner DevicePlayer. Any stream other than 2
            // switches to 2; from 2 an NVR (type 1) returns to 0, and other devices go to 1 if the
            // current device supports full-screen play, else 0. Example: a full-screen-capable
            // camera cycles 0, 2, 1, 2, 1.
            case 4: {
                Logger.debugTagged(logTag, "--ITEM_STREAM--");
                DevicePlayer player = getDevicePlayer();
                if (player instanceof SbellPlayer)
                    player = ((SbellPlayer) player).getDevicePlayer();

                if (player != null) {
                    if (player.getStreamType() != 2) {
                        player.switchStreamType(2);
                    } else {
                        Logger.debugTagged(logTag, "--STREAM_TYPE_HD--");
                        if (deviceItem.type() == 1) {
                            Logger.debugTagged(logTag, "--DEV_TYPE_Nvr--");
                            player.switchStreamType(0);
                        } else if (deviceItem.type() != 1) {
                            Logger.debugTagged(logTag, "-not-DEV_TYPE_Nvr--");
                            if (getCurrentDevice().isSupportFullScreenPlay()) {
                                player.switchStreamType(1);
                            } else {
                                player.switchStreamType(0);
                            }
                        }
                    }
                    setStatus(PlayStatus.STATUS_CHANGE_STREAM);
                }
            }
            break;
            // Cloud playback (mode 2) replaces this screen through finish when allowed and the
            // type is neither 1 nor 2; otherwise local playback (mode 1) opens if allowed and this
            // fragment stays.
            case 1048576:
                if (canPlaybackCloud() && deviceItem.type() != 1 && deviceItem.type() != 2) {
                    CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 2, 0L);
                    finish();
                } else {
                    if (canPlaybackLocal()) {
                        CameraPlayLauncher.startPlay(getActivity(), deviceItem, channelIndex, 1, 0L);
                    }
                }
                break;
            case 8:
                if (finishListener != null) {
                    finishListener.onFinish();
                }
                break;

            // The status to act on arrives in obj.obj; canPlay is checked first, so a device
            // without permission records STATUS_PERMISSION_LIMITED instead of acting.
            case 524288:
                if (canPlay()) {//handle playback status here
                    PlayStatus status = (PlayStatus) obj.obj;
                    handleStatusAction(status);
                }
                break;

            default:
                break;
        }
    }

    /**
     * After shouldIgnoreStatus, the controller is updated (currentStatus changes only when a
     * controller exists), the parent is told, and the switch acts on refresh, start, pause and
     * resume.
     */
    public void setStatus(PlayStatus status) {
        //ignore the STATUS_PAUSE_PLAYING if the status is off, disconnect, insufficient permissions
        if(shouldIgnoreStatus(status)) {
            return;
        }

        if (controller != null) {
            controller.onStatusChanged(status);
            currentStatus = status;
        }

        if (playCallback != null) {
            playCallback.onStatusChanged(currentPosition, status);
        }
        switch (status) {
            // needsResume is set and playback starts at once through a nested setStatus, which
            // passes because oldStatus is now STATUS_REFRESH_DEV_INFO; device info is then fetched
            // to correct the status. Single devices use either the status-list request or
            // loadDeviceList; groups and NVRs always load the list and also query status for a
            // new-platform current device.
            case STATUS_REFRESH_DEV_INFO:
                Logger.debugTagged(logTag, "--STATUS_REFRESH_DEV_INFO--");
                needsResume = true;
                setStatus(PlayStatus.STATUS_START_PLAY);
                if(!deviceItem.isGroup() && !deviceItem.isNvr()) {
                    DeviceItem dItem = getCurrentDevice();
                    if(dItem.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(dItem.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int rb, JSONObject res) {
                                handleDeviceInfoResponse(rb, res);
                            }
                        });
                    } else {
                        loadDeviceList();
                    }
                } else {
                    loadDeviceList();
                    DeviceItem dItem = getCurrentDevice();
                    if(dItem.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(dItem.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int rb, JSONObject res) {
                                handleDeviceInfoResponse(rb, res);
                            }
                        });
                    }
                }
                break;
            case STATUS_START_PLAY:
                // Extended flag 24 on deviceItem selects stream type 2 for both start and resume;
                // otherwise live play runs on stream 0.
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.debugTagged(logTag, "--STATUS_START_PLAY--2");
                    startPlayWithStream(channelIndex, 2);
                } else {
                    Logger.debugTagged(logTag, "--STATUS_START_PLAY--1");
                    startLivePlay(channelIndex);
                }
                break;
            case STATUS_PAUSE_PLAYING:
                Logger.debugTagged(logTag, "--STATUS_PAUSE_PLAYING--");
                DevicePlayer player = getDevicePlayer();
                if (player != null) {
                    player.stopPlay();
                }
                break;
            case STATUS_RESUME_PLAYING:
                if (deviceItem.isExtendValid(24, false)) {
                    Logger.debugTagged(logTag, "--STATUS_RESUME_PLAYING--2");
                    startPlayWithStream(channelIndex, 2);
                } else {
                    Logger.debugTagged(logTag, "--STATUS_RESUME_PLAYING--1");
                    startLivePlay(channelIndex);
                }
                break;
            default:
                break;
        }
    }
}
