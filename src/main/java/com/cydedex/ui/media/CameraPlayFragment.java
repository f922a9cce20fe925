/*
 * Runs live camera playback for one device or one channel of a multi-channel device, and turns
 * player callbacks, subview actions and bus events into play-status changes. Each status goes
 * through updateStatus: filterStatusChange records it as currentStatus and can drop it, the
 * CameraViewController passes it on to every registered subview, and a switch starts, pauses,
 * resumes or refreshes playback. createPlayer builds a player for the device type and a
 * DeviceAccSetEngine whose replies, polled every three seconds from a Timer, feed the action bar,
 * the battery level, the spotlight state and the firmware-upgrade dialogs. initFragmentViews
 * registers the views that bindViews looks up, so bindViews has to run first, and onDestroy
 * cancels the timer before it destroys the engine.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.VisibilityListenerFrameLayout;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.ChannelAdapter;
import com.cydedex.ui.devset.devupgrade.UpdateDeviceActivityLowPower;
import com.cydedex.ui.devset.shared.ShareDeviceActivity;
import com.cydedex.ui.event.AlarmNavigator;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BaseMediaActivity;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the ActionListener to playViewManager.bind, so actions from the bound subviews
 * come back through onMessage and onItemClick.
 */
@SuppressLint("ValidFragment")
public class CameraPlayFragment extends BasePlayFragment implements ActionListener {

    /**
     * Frame that holds the channel grid. It starts hidden. GridVisibilityListener reports its
     * visibility changes, and a back press hides it before any other back handling runs.
     */
    private VisibilityListenerFrameLayout scrollGridLayout;

    /**
     * Two-column channel grid. It only gets an adapter when isMultiChannel() is true.
     */
    private RecyclerView gridView;
    /**
     * Subviews found in bindViews. initFragmentViews adds each one to playViewManager, so status
     * changes, size changes and player events reach them without being forwarded one by one.
     */
    private CameraPlayFreeCloudExpiringView freeCloudExpiringView;
    private CameraLiveMediaView portLiveView;
    private CameraLiveMediaView landLiveView;
    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;

    /**
     * May be missing from the inflated layout, so initFragmentViews only adds it to the controller
     * when it is non-null.
     */
    protected CameraCallingView callingView;
    /**
     * Wraps the YuvPlayView that createPlayView returns. startPlay and stream switching also call
     * it directly.
     */
    protected CameraPlayView playView;

    /**
     * Fans status, size, message, error and configuration events out to the registered subviews.
     * releasePlayer and onDestroy both release it.
     */
    protected CameraViewController playViewManager;
    /**
     * Latest list from requestDeviceList. It stays null until a load succeeds with entries.
     * Upgrade-dialog dismissal and bus events 310 and 311 remove entries from it by physical_id.
     */
    private List<DeviceItem> deviceList;

    /**
     * The one upgrade dialog currently open. showUpgradeDialog opens nothing while it is non-null,
     * so every path that closes the dialog must also reset this field to null.
     */
    private Dialog dialog;
    private DeviceDataStore deviceStore;
    /**
     * Last status that filterStatusChange let through. It starts null, and the first status it
     * records is STATUS_INITIAL from initFragmentViews.
     */
    private CameraViewCallback.PlayStatus currentStatus;
    /**
     * Created in createPlayer and set back to null in onDestroy. Each sender checks it for null
     * before sending a command.
     */
    private DeviceAccSetEngine accSetEngine;
    private DeviceAccSetEngine.ResponseListener accSetListener;
    private ChannelAdapter gridAdapter;

    /**
     * Stream type that startPlay applies. createPlayer loads it from the "streamtype_" +
     * physical_id preference, which defaults to 2.
     */
    int streamType = 0;
    /**
     * Spotlight state as 0 or 1. A spotlight_switch query reply sets it, a successful spotlight
     * set result flips it, and toggleSpotlight sends the opposite value.
     */
    int spotlightSwitch = 0;

    /**
     * Becomes true the first time STATUS_REFRESH_DEV_INFO is processed. Until then every onResume
     * asks for a device-info refresh rather than a plain resume.
     */
    private boolean hasRefreshed = false;

    private final DeviceManager deviceManager = DeviceManager.getInstance();

    private int absoluteTime = 0;
    /**
     * The first STATUS_START_PLAY that gets past the filter still reaches the controller, but it
     * does not call startPlay. This flag marks that this first one has not happened yet.
     */
    private boolean firstStartPending = true;
    /**
     * Set only once the device list reports this device with update_state 3. Until then every
     * battery reply fetches the device list again.
     */
    private boolean upgradeChecked = false;
    /**
     * Last battery percent from an engine reply. A value of 10 or below blocks both upgrade
     * dialogs and shows the low-battery tip. Only battery replies call checkFirmwareUpgrade, so
     * this field is already filled by the time a dialog can open.
     */
    private int batteryLevel = 0;

    /**
     * One background thread runs the three polling tasks. onDestroy cancels it, and after that a
     * java.util.Timer accepts no new tasks.
     */
    Timer timer = new Timer();
    /**
     * Makes sure the first decoded video frame triggers exactly one spotlight query for this
     * fragment instance. The flag is never reset.
     */
    boolean spotlightQueried = false;

    /**
     * Initializes and binds all UI components, sets up the channel grid view
     * and hides it, depending on device capabilities.
     *
     * @param savedInstanceState Bundle containing saved instance state.
     */
    @Override
    protected void initFragmentViews(Bundle savedInstanceState) {
        // Process-wide store of hidden devices. The upgrade dialog and event 310 write to it, and
        // updateDeviceList reads it.
        deviceStore = DeviceDataStore.getInstance();

        // Only the views added here receive controller fan-out. The subviews must already be
        // bound, or null entries would be registered.
        this.playViewManager = new CameraViewController();
        this.playViewManager.addView(freeCloudExpiringView);
        this.playViewManager.addView(actionBarView);
        this.playViewManager.addView(statusView);
        this.playViewManager.addView(portLiveView);
        this.playViewManager.addView(landLiveView);
        if (this.playView != null) {
            this.playViewManager.addView(playView);
        }

        if (this.callingView != null) {
            this.playViewManager.addView(callingView);
        }

        // Binds the fragment as both callback arguments, together with the current player cast to
        // DevicePlayer. SbellPlayer and DbellPlayer are used as DevicePlayer elsewhere in this
        // class as well.
        this.playViewManager.bind(this, (DevicePlayer) this.getPlayer(), this);

        // Hook for subclasses, empty here. It runs after binding and before the channel grid is
        // set up.
        this.initSubviews(savedInstanceState);

        if (isMultiChannel()) {
            this.gridAdapter = new ChannelAdapter(getActivity(), deviceItem);
            this.gridAdapter.setChannelSelectListener(new ChannelAdapter.ChannelSelectListener() {
                @Override
                public void onChannelSelected(View v, int channelIndex0) {
                    // Choosing the channel that is already current does nothing, so no replay, no
                    // grid hiding and no event 401.
                    if (CameraPlayFragment.this.channelIndex != channelIndex0) {

                        CameraPlayFragment.this.channelIndex = channelIndex0;

                        // Only a CameraPlayActivity host is told about the new channel here.
                        // Unlike the unconditional cast further down, this check avoids a
                        // ClassCastException for other hosts.
                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).onChannelSelected(channelIndex0);
                        }

                        // For type 30 the selected passive accessory lends its battery level and a
                        // capability flag to the shared deviceItem. The index check guards the get
                        // for channels past the end of passive_device.
                        if (deviceItem.type() == 30 && deviceItem.passive_device != null && channelIndex < deviceItem.passive_device.size()) {
                            AccessItem accessItem = deviceItem.passive_device.get(channelIndex);
                            if (accessItem != null) {
                                deviceItem.battery_level = accessItem.battery_level;

                                // When the accessory has bit 0 set, extend bits 11 and 16 and
                                // supply bit 7 are OR-ed in. For example, extend 0 becomes 0x800 |
                                // 0x10000 = 0x10800, and supply 0 becomes 0x80.
                                if ((accessItem.device_capacity & 1) != 0) {
                                    deviceItem.device_extend_capacity |= (1 << 11);
                                    deviceItem.device_extend_capacity |= (1 << 16);
                                    deviceItem.device_supply_capacity |= (1 << 7);
                                } else {
                                    // Without the accessory flag, each of the three bits goes to
                                    // invertBitAt only when isExtendValid returns true for it.
                                    // Bits that this check rejects are left untouched. Bit 7 is
                                    // checked with true and bits 11 and 16 with false.
                                    if (deviceItem.isExtendValid(11, false)) {
                                        deviceItem.device_extend_capacity = AppUtils.invertBitAt(deviceItem.device_extend_capacity, 11, 64);
                                    }
                                    if (deviceItem.isExtendValid(16, false)) {
                                        deviceItem.device_extend_capacity = AppUtils.invertBitAt(deviceItem.device_extend_capacity, 16, 64);
                                    }
                                    if (deviceItem.isExtendValid(7, true)) {
                                        deviceItem.device_supply_capacity = AppUtils.invertBitAt(deviceItem.device_supply_capacity, 7, 64);
                                    }
                                }
                            }
                        }

                        // Groups and NVRs take the refresh path, which also calls startPlay and
                        // then reloads device info. Other devices go straight to
                        // STATUS_START_PLAY. Event 401 then carries the new index to other bus
                        // subscribers.
                        CameraPlayFragment.this.updateStatus(deviceItem.isGroup() || deviceItem.isNvr()
                                ? CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO
                                : CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                        CameraPlayFragment.this.scrollGridLayout.setVisibility(View.GONE);
                        EventBus.post(new EventMessage(401, channelIndex0));
                    }
                }
            });
            // Two-column grid with the default animator. The frame starts GONE, so the grid only
            // shows through toggleGridVisibility.
            this.gridView.setAdapter(this.gridAdapter);
            this.gridView.setLayoutManager(new GridLayoutManager(this.getContext(), 2));
            this.gridView.setItemAnimator(new DefaultItemAnimator());
            this.scrollGridLayout.setVisibility(View.GONE);

            // One instance serves both as the visibility listener and as the click handler for the
            // frame.
            GridVisibilityListener listener = new GridVisibilityListener();
            this.scrollGridLayout.setVisibilityListener(listener);
            this.scrollGridLayout.setOnClickListener(listener);

            ((CameraPlayActivity) this.getActivity()).onChannelSelected(this.channelIndex);
        } else {
            // Single-channel devices never show the grid. The null check covers layouts without
            // the frame.
            if (this.scrollGridLayout != null) {
                this.scrollGridLayout.setVisibility(View.GONE);
            }
        }

        // Goes through the filter like any other status, so this becomes the first recorded
        // currentStatus.
        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_INITIAL);
    }

    /**
     * Handles device info response. Parses group or single device info
     * and updates the playback status.
     *
     * @param resultCode Result code from request.
     * @param jsonObject Response data with device info.
     */
    private void handleDeviceInfo(int resultCode, JSONObject jsonObject) {
        // Success parses the reply, a network-unavailable code and every other failure code each
        // stop the player, and every path finishes with STATUS_UPDATE_DEV_INFO.
        if (ResultUtils.isSuccess(resultCode)) {
            try {
                // For a group, each data element without a "gid" key becomes a DeviceItem and is
                // added to the list. Elements that have "gid" are skipped.
                if (this.deviceItem.isGroup()) {
                    JSONArray jdata = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jdata.length(); i++) {
                        JSONObject dataObj = jdata.getJSONObject(i);
                        if (!dataObj.has("gid")) {
                            DeviceItem deviceItem = DeviceItem.createFromJson(dataObj);
                            addDeviceToList(deviceItem);
                        }
                    }
                } else {
                    // For a single device, only the first data element is read. An empty array
                    // throws JSONException and takes the failure path.
                    JSONArray jdata = jsonObject.getJSONArray("data");
                    DeviceItem deviceItem = DeviceItem.createFromJson(jdata.getJSONObject(0));
                    addDeviceToList(deviceItem);
                }
            } catch (JSONException e) {
                this.stopPlayer();
                this.updateStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
            }

            // Only online devices are checked here. A device that is powered off becomes
            // STATUS_CAMERA_OFF, and shared video that is switched off becomes
            // STATUS_PERMISSION_LIMITED. Offline devices keep whatever status they had.
            DeviceItem device = this.getCurrentDevice();
            if (device.isOnline()) {
                if (!device.isDeviceon()) {
                    this.stopPlayer();
                    this.updateStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF);
                } else if (device.isSharedVideoOff()) {
                    this.stopPlayer();
                    this.updateStatus(CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED);
                }
            }

        } else if (ResultUtils.isNetworkUnavailable(resultCode)) {
            this.stopPlayer();
            this.updateStatus(CameraViewCallback.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            this.stopPlayer();
            this.updateStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
        }

        // Sent on every path. If the status is now PERMISSION_LIMITED, the filter drops it,
        // because after that only REFRESH_DEV_INFO gets through.
        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Determines whether the new playback status should be processed
     * based on current state and recovery logic.
     *
     * @param newStatus New playback status to apply.
     * @return true if status change is filtered and shouldn't continue processing.
     */
    private boolean filterStatusChange(CameraViewCallback.PlayStatus newStatus) {
        // Returns true to drop the status. When it returns false, the new status has already been
        // stored in currentStatus.
        Logger.info("mOldStatus = " + currentStatus + " -- newStatus = " + newStatus + " -- network = " + AppSettings.getBoolean("key_network_available", false));
        // Pause, resume and timeout are ignored while the camera is off, permission-limited,
        // offline or failed to open, so these blocking states stay in place. NETWORK_UNAVAILABLE
        // holds them back only while the "key_network_available" setting is still false.
        if (newStatus == CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING
                || newStatus == CameraViewCallback.PlayStatus.STATUS_RESUME_PLAYING
                || newStatus == CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            if (currentStatus == CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF
                    || currentStatus == CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED
                    || currentStatus == CameraViewCallback.PlayStatus.STATUS_OFFLINE
                    || currentStatus == CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED) {

                return true;
            } else if (currentStatus == CameraViewCallback.PlayStatus.STATUS_NETWORK_UNAVAILABLE
                    && !AppSettings.getBoolean("key_network_available", false)) {
                return true;
            }
        }

        // PERMISSION_LIMITED goes to the controller here and is recorded, but it still returns
        // true, so updateStatus neither calls the controller a second time nor runs its switch.
        if (newStatus == CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED) {
            this.playViewManager.onStatusChanged(newStatus);
            currentStatus = newStatus;
            return true;
        } else {
            // While permission-limited, only REFRESH_DEV_INFO gets through. For example, limited
            // followed by START_PLAY is dropped, while limited followed by REFRESH_DEV_INFO is
            // recorded and processed.
            if (currentStatus == CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED
                    && newStatus != CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO) {
                return true;
            }
        }
        currentStatus = newStatus;
        return false;
    }

    /**
     * Walks the device list and checks each entry against the devices of the
     * current item and the device store, stopping at the first pending match.
     *
     * @param excludeCurrentDeviceId Whether to look for a match with the current device first.
     */
    private void updateDeviceList(boolean excludeCurrentDeviceId) {
        // Reads state only. It walks deviceList and returns at the first entry that is not hidden
        // and matches, and the loop otherwise runs to the end. deviceList must be non-null when
        // this is called.
        boolean isExist = false;
        for (DeviceItem itemToCheck : this.deviceList) {
            if (!this.deviceItem.isGroup()) {
                // A type 1 device that has passive devices is matched against its accessories
                // rather than its own id.
                if (this.deviceItem.type() == 1 && this.deviceItem.passive_device != null) {
                    // With excludeCurrentDeviceId, a first pass only accepts a non-hidden
                    // accessory match that is also the current device.
                    if (excludeCurrentDeviceId) {
                        for (int i = 0; i < this.deviceItem.passive_device.size(); i++) {
                            if (itemToCheck.physical_id.equals(this.deviceItem.passive_device.get(i).physical_id)) {
                                if (!this.deviceStore.isHidden(itemToCheck.physical_id) && itemToCheck.physical_id.equals(this.getCurrentDevice().physical_id)) {
                                    isExist = true;
                                    break;
                                }
                            }
                        }

                        if (isExist) {
                            return;
                        }
                    }

                    // Second pass: any accessory match that is not hidden ends the walk. isExist
                    // is still false here, because a match in the first pass has already returned.
                    for (int i = 0; i < this.deviceItem.passive_device.size(); i++) {
                        if (itemToCheck.physical_id.equals(this.deviceItem.passive_device.get(i).physical_id)) {
                            if (!this.deviceStore.isHidden(itemToCheck.physical_id)) {
                                isExist = true;
                                break;
                            }
                        }
                    }
                    if (isExist) {
                        return;
                    }
                } else {
                    if (itemToCheck.physical_id.equals(this.deviceItem.physical_id)) {
                        this.deviceStore.isHidden(itemToCheck.physical_id);
                    }
                }
            } else {
                // Group devices go through the same two passes over deviceItem.devices.
                List<DeviceItem> deviceItems = this.deviceItem.devices;
                if (excludeCurrentDeviceId) {
                    for (int i = 0; i < deviceItems.size(); i++) {
                        if (itemToCheck.physical_id.equals(deviceItems.get(i).physical_id)) {
                            if (!this.deviceStore.isHidden(itemToCheck.physical_id) && itemToCheck.physical_id.equals(this.getCurrentDevice().physical_id)) {
                                isExist = true;
                                break;
                            }
                        }
                    }

                    if (isExist) {
                        return;
                    }
                }

                for (int i = 0; i < deviceItems.size(); i++) {
                    if (itemToCheck.physical_id.equals(deviceItems.get(i).physical_id)) {
                        if (!this.deviceStore.isHidden(itemToCheck.physical_id)) {
                            // When excludeCurrentDeviceId is false, any non-hidden member match
                            // ends the walk. When it is true, the match must also be the current
                            // device.
                            if (!excludeCurrentDeviceId || itemToCheck.physical_id.equals(this.getCurrentDevice().physical_id)) {
                                isExist = true;
                                break;
                            }
                        }
                    }
                }

                if (isExist) {
                    return;
                }
            }
        }
    }

    /**
     * Dispatches UI or layout actions based on the current playback status, such as
     * initiating playback or launching settings.
     *
     * @param newStatus Current playback status.
     */
    private void dispatchStatusAction(CameraViewCallback.PlayStatus newStatus) {
        // Reached from onMessage event 524288, with the current status taken from msg.obj. It
        // chooses the follow-up for an action a subview takes on that status.
        switch (newStatus) {
            // Blocked states retry with a device-info refresh. REFRESH_DEV_INFO is the one status
            // that gets past the permission-limited filter.
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                // refresh device information
                this.updateStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            // Opens the system Wi-Fi settings screen from the fragment.
            case STATUS_NETWORK_UNAVAILABLE:
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                this.startActivity(intent);
                break;
            // For any other status, a powered-off current device is refreshed first rather than
            // played, and otherwise playback starts.
            default:
                if (!this.getCurrentDevice().isDeviceon()) {
                    this.updateStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    break;
                }
                this.updateStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    /**
     * Factory method to create a new instance of CameraPlayFragment.
     * Initializes fragment with the provided DeviceItem
     *
     * @param device DeviceItem representing the device to be used in this fragment.
     * @return A new instance of CameraPlayFragment with device data set.
     */
    public static CameraPlayFragment newInstance(DeviceItem device) {
        // The device is stored as a Serializable under "device_item" in the fragment arguments,
        // which Android keeps when it recreates the fragment.
        CameraPlayFragment fragment = new CameraPlayFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Loads the device list for the current device and checks it against
     * the current device's entries on success.
     *
     * @return the result of the device manager's load call, or false without a device manager.
     */
    private boolean requestDeviceList() {
        // deviceManager is a final field set from DeviceManager.getInstance(). The callback only
        // acts on a successful, non-empty list: it stores the list and walks it with
        // excludeCurrentDeviceId set to true.
        if (this.deviceManager != null) {
            return this.deviceManager.checkUpgrade(this.deviceItem, true, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(int resultCode, List<DeviceItem> deviceItemsNew) {
                    if (ResultUtils.isSuccess(resultCode) && !AppUtils.isListEmpty(deviceItemsNew) && deviceItemsNew.size() > 0) {
                        deviceList = deviceItemsNew;
                        updateDeviceList(true);
                    }
                }
            });
        }

        return false;
    }

    /**
     * Starts the low-power upgrade screen and passes the device under the same "device_item" key
     * that newInstance uses.
     */
    private void openLowPowerUpgrade(DeviceItem device) {

        Intent intent = new Intent(this.context, UpdateDeviceActivityLowPower.class);
        intent.putExtra("device_item", device);
        this.startActivity(intent);
    }

    /**
     * Handles motion detection response. Parses the motion detection value from JSON
     * and forwards it to the portrait live view.
     *
     * @param resultCode Result code of the request (not used).
     * @param jsonObject JSON object containing motion detection data.
     */
    private void handleMotionDetection(int resultCode, JSONObject jsonObject) {
        // Copies data[0].motion_detection into msg.what and sends it to the portrait view with
        // event 32768. Any failure, such as a missing key, an empty array or a null reply, is
        // swallowed, so the view keeps its previous state. onResume calls this on each resume.
        try {
            JSONArray jdata = jsonObject.getJSONArray("data");
            int value = ((JSONObject) jdata.get(0)).getInt("motion_detection");
            Message msg = new Message();
            msg.what = value;

            this.portLiveView.onMessage(32768, msg);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Opens the camera by updating playback status,
     * calling the device manager to enable the camera,
     * and starting playback if successful.
     */
    private void openCamera() {
        // Shows the opening state before the request, so the subviews reflect it while the call is
        // pending.
        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OPENING);

        if (this.deviceManager != null) {
            // On success, device_on and device_status are set to 1 on the cached device, so later
            // isDeviceon checks pass without a refresh. Playback only starts if the fragment is
            // still active. A failure records CAMERA_OPEN_FAILED, and from then on the filter
            // drops pause, resume and timeout.
            this.deviceManager.openCamera(this.getCurrentDevice(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int resultCode) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (CameraPlayFragment.this.isActive()) {
                            startPlay(channelIndex);
                        }
                    } else {
                        CameraPlayFragment.this.updateStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtil.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * Shows the optional firmware upgrade dialog.
     *
     * @param device device information.
     */
    private void showUpgradeDialog(DeviceItem device) {
        // Skip when the fragment is no longer active
        if (!isActive()) return;
        // Only one dialog at a time. Both button handlers set the field back to null, which allows
        // the next dialog to open.
        if (this.dialog != null) return;

        // First listener: it hides the device in deviceStore, removes the first entry with the
        // same physical_id from deviceList, and walks what is left. Second listener: it opens the
        // low-power upgrade screen only when the battery is above 10 percent. For example, at 10
        // the tip appears, and at 11 the upgrade screen opens.
        this.dialog = DialogUtils.showForceUpgradeTwoButtonDialog(this.context, device, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CameraPlayFragment.this.dialog != null) {
                    CameraPlayFragment.this.dialog.dismiss();
                    CameraPlayFragment.this.dialog = null;

                    CameraPlayFragment.this.deviceStore.hideDevice(device.physical_id);
                    if (CameraPlayFragment.this.deviceList != null && CameraPlayFragment.this.deviceList.size() > 0) {
                        for (int i = 0; i < CameraPlayFragment.this.deviceList.size(); i++) {
                            if (CameraPlayFragment.this.deviceList.get(i).physical_id.equals(device.physical_id)) {
                                CameraPlayFragment.this.deviceList.remove(i);
                                break;
                            }
                        }
                    }
                    if (!AppUtils.isListEmpty(CameraPlayFragment.this.deviceList)) {
                        CameraPlayFragment.this.updateDeviceList(false);
                    }
                }
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (CameraPlayFragment.this.dialog != null) {
                    CameraPlayFragment.this.dialog.dismiss();
                    CameraPlayFragment.this.dialog = null;
                }

                if (CameraPlayFragment.this.batteryLevel <= 10) {
                    CameraPlayFragment.this.showLowBatteryTip();
                } else {
                    CameraPlayFragment.this.openLowPowerUpgrade(device);
                }
            }
        }
        );
    }

    /**
     * Shows a forced upgrade dialog if one isn't already visible.
     * On confirmation, prepares the upgrade process via the device manager
     * and launches the appropriate upgrade activity.
     *
     * @param device DeviceItem representing the device to be upgraded.
     */
    private void showForceUpgradeDialog(DeviceItem device) {
        // Unlike showUpgradeDialog, this also replaces a dialog reference that is no longer
        // showing, not only a null one.
        if (this.dialog == null || !this.dialog.isShowing()) {
            // Confirming with 10 percent battery or less shows the tip and leaves the dialog open.
            // Otherwise the upgrade request runs. On success the dialog closes and the upgrade
            // screen starts. On failure a toast shows the error message and the dialog stays open.
            this.dialog = DialogUtils.showForceUpgradeDialog(this.context, device, false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (CameraPlayFragment.this.batteryLevel <= 10) {
                        CameraPlayFragment.this.showLowBatteryTip();
                    } else {
                        DeviceManager.getInstance().upgradeDevice(device, new ApiCallbacks.ResultCallback() {
                            @Override
                            public void onResult(int resultCode) {
                                if (ResultUtils.isSuccess(resultCode)) {
                                    if (CameraPlayFragment.this.dialog != null) {
                                        CameraPlayFragment.this.dialog.dismiss();
                                        CameraPlayFragment.this.dialog = null;
                                    }

                                    Intent upgradeIntent = new Intent(CameraPlayFragment.this.context, UpdateDeviceActivityLowPower.class);
                                    upgradeIntent.putExtra("device_item", device);
                                    CameraPlayFragment.this.startActivity(upgradeIntent);
                                } else {
                                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Starts video playback for the specified channel if allowed.
     * Updates the play view with the selected channel
     * and switches the player to the stored stream type.
     *
     * @param index Index of the channel to start playing.
     */
    private void startPlay(int index) {
        // Permission gate. On the limited path, checkPermission also sets PERMISSION_LIMITED as a
        // side effect.
        if (!this.isPlayAllowed()) {
            return;
        }

        // The preview and channel are switched before the stream type is applied. The stored
        // streamType, 2 unless a preference set it otherwise, is applied on every start.
        this.playView.onPreviewChanged(index);
        this.setChannel(index);
        DevicePlayer devicePlayer = (DevicePlayer) this.getPlayer();
        if (devicePlayer != null) {

            Log.e("aaa", "点播类型    " + streamType);
            devicePlayer.switchStreamType(streamType);
        }
    }

    /**
     * Stops the current video player if it exists.
     * Safely retrieves the active player and stops playback.
     */
    public void stopPlayer() {
        // Does nothing when the base class has no player yet or no longer has one.
        DevicePlayer devicePlayer = (DevicePlayer) this.getPlayer();
        if (devicePlayer != null) {
            devicePlayer.stopPlay();
        }
    }

    /**
     * Updates the device list status.
     * If the current device list is not empty, it checks the list again.
     * If the list is empty, it switches to the current channel
     * and updates the status directly.
     *
     * @param status Target playback status to set when the list is empty.
     */
    private void updateStatusAfterList(CameraViewCallback.PlayStatus status) {
        // If the current device list is not empty, check the device list again
        if (!AppUtils.isListEmpty(deviceList)) {
            // The status argument is only used when there is no device list. A non-empty list only
            // gets walked again with excludeCurrentDeviceId false, and no status is set.
            this.updateDeviceList(false);
        } else {
            // If there's no device list, switch to the current channel and update status directly
            this.setChannel(this.channelIndex);
            this.updateStatus(status);
        }
    }

    /**
     * A null deviceItem or an owned device is always allowed. Otherwise an NVR is checked on the
     * NVR item itself and other devices on the current channel's device. A result of 0 means
     * denied, and in that case the limited status is also set.
     */
    public boolean isPlayAllowed() {
        if (this.deviceItem == null || this.deviceItem.isOwned()) {
            return true;
        } else {
            return this.deviceItem.isNvr() ? this.checkPermission(this.deviceItem) != 0 : this.checkPermission(this.getCurrentDevice()) != 0;
        }
    }

    /**
     * Requests battery information from the device.
     *
     */
    public void requestBatteryInfo() {
        // Runs on the Timer thread every three seconds and is skipped while the fragment is
        // inactive.
        if (!this.isActive()) {
            return;
        }
        // A command object with op_type 5 and the device's physical_id. It is sent as JSON text,
        // and the reply arrives in accSetListener.
        JSONObject queryJsonSet = new JSONObject();
        try {
            queryJsonSet.put("op_type", 5);
            queryJsonSet.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
        }

        // No engine exists before createPlayer or after onDestroy, so nothing is sent then.
        if (this.accSetEngine != null) {
            this.accSetEngine.sendCommand(queryJsonSet.toString());
        }
    }

    /**
     * Checks whether the user has permission to play the current device.
     * If the user is neither the owner nor has full access permission,
     * updates the status to show a permission-limited message.
     *
     * @param deviceItem Device item containing ownership and permission info.
     * @return 1 if permission is granted, 0 if not.
     */
    public int checkPermission(DeviceItem deviceItem) {
        // Denies only a device that is neither owned nor granted the "rb" permission. The limited
        // status is posted before 0 is returned.
        if (!deviceItem.isOwned() && !deviceItem.hasPermission("rb")) {
            this.updateStatus(CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }
        return 1;
    }

    /**
     * Requests power mode settings from the device.
     * Builds a JSON command to query power settings
     */
    public void requestPowerInfo() {
        // Same command shape with op_type 6. This one has no isActive check, so it also runs while
        // the fragment is inactive.
        JSONObject queryJsonSet = new JSONObject();
        try {
            queryJsonSet.put("op_type", 6);
            queryJsonSet.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The field is read into a local once, so if onDestroy clears the field after the null
        // check, the send still uses the same non-null engine.
        DeviceAccSetEngine engine = this.accSetEngine;
        if (engine != null) {
            engine.sendCommand(queryJsonSet.toString());
        }
    }

    /**
     * Requests Wi-Fi settings from the device.
     * Builds a JSON command to query Wi-Fi settings.
     */
    public void requestWifiInfo() {
        JSONObject queryJsonSet = new JSONObject();
        try {
            // op_type 4 query, sent through the same single-read engine pattern as
            // requestPowerInfo.
            queryJsonSet.put("op_type", 4);
            queryJsonSet.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DeviceAccSetEngine engine = this.accSetEngine;
        if (engine != null) {
            engine.sendCommand(queryJsonSet.toString());
        }
    }

    /**
     * Called when the absolute time is updated.
     * Updates the internal absoluteTime variable if the new time is different.
     *
     * @param y Updated absolute time.
     */
    @Override
    public void OnAbsoluteTime(int y) {
        // The base class handles the time first, and the value is then stored here.
        super.OnAbsoluteTime(y);
        if (y != this.absoluteTime) {
            this.absoluteTime = y;
        }
    }

    /**
     * Sends a command to query the device's spotlight status
     */
    public void querySpotlightSwitch() {
        if (!this.isActive()) {
            return;
        }
        JSONObject queryJsonSet = new JSONObject();
        try {
            // Uses the "get_type" key where the other queries use "op_type". The reply is handled
            // in the spotlight_switch branch of accSetListener.
            queryJsonSet.put("get_type", "spotlight_switch");
            queryJsonSet.put("physical_id", this.deviceItem.physical_id);
        } catch (JSONException e) {
        }

        if (this.accSetEngine != null) {
            this.accSetEngine.sendCommand(queryJsonSet.toString());
        }
    }

    /**
     * Checks if firmware upgrade is available and not already performed.
     * Queries the latest device list and initiates the upgrade process if necessary.
     */
    public void checkFirmwareUpgrade() {
        // One-shot guard. It is only set once a matching device is found with update_state 3, so
        // until then every battery reply fetches the full device list again.
        if (this.upgradeChecked) {
            return;
        }

        DeviceItem device = this.getCurrentDevice();
        if (device == null) {
            return;
        }

        // The full device list is fetched, and this device is matched on physical_id.
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
            @Override
            public void onResult(int resultCode, List<DeviceItem> deviceItemsNew) {
                if (ResultUtils.isSuccess(resultCode) && !AppUtils.isListEmpty(deviceItemsNew)) {
                    for (DeviceItem deviceItem : deviceItemsNew) {
                        if (device.physical_id.contentEquals(deviceItem.physical_id)) {
                            // update_state 3 sets the guard and opens either the forced or the
                            // optional dialog, depending on isForceUpgrade.
                            if (deviceItem.update_state == 3) {
                                CameraPlayFragment.this.upgradeChecked = true;
                                if (deviceItem.isForceUpgrade()) {
                                    CameraPlayFragment.this.showForceUpgradeDialog(deviceItem);

                                    Log.e("aaa", "强制升级===========  " + deviceItem.device_name);
                                } else {

                                    Log.e("aaa", "普通升级===========  " + deviceItem.device_name);
                                    CameraPlayFragment.this.showUpgradeDialog(deviceItem);
                                }
                            } else {

                                Log.e("aaa", "升级状态不对");
                                // Any other state ends the callback at the first matching entry.
                                // upgradeChecked stays false, so the next battery reply checks
                                // again.
                                return;
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets up periodic polling timers for device info.
     * Sends repeated requests to retrieve battery level, Wi-Fi signal strength,
     * and power mode every 3 seconds.
     */
    public void scheduleQueries() {
        // Each task repeats every 3000 ms on the Timer's background thread. The start delays of 0,
        // 100 and 200 ms keep the battery, Wi-Fi and power queries from being sent at the same
        // moment. Because schedule uses fixed delay, a slow run pushes back that task's following
        // runs.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Request current battery level of the device
                CameraPlayFragment.this.requestBatteryInfo();
            }
        }, 0, 3000);

        // Wi-Fi query, started 100 ms after the battery query.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Request current Wi-Fi signal strength
                CameraPlayFragment.this.requestWifiInfo();
            }
        }, 100, 3000);

        // Power query, started 200 ms after the battery query.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Request current power mode
                CameraPlayFragment.this.requestPowerInfo();
            }
        }, 200, 3000);
    }

    /**
     * Toggles the device's spotlight switch mode
     */
    public void toggleSpotlight() {
        // Does nothing while the fragment is inactive. onMessage event 65536 reaches this method.
        if (!this.isActive()) {
            return;
        }

        // Sends "1" when the spotlight is not 1, and "0" otherwise. The field itself is only
        // flipped later by onCmdResult on an ok result. For example, 0 sends "1", and an ok reply
        // turns the field into 1.
        JSONObject queryJsonSet = new JSONObject();
        try {
            queryJsonSet.put("msg_type", "spotlight_switch");
            if (this.spotlightSwitch != 1) {
                queryJsonSet.put("switch", "1");
            } else {
                queryJsonSet.put("switch", "0");
            }
        } catch (JSONException e) {
        }

        if (this.accSetEngine != null) {
            Log.e("aaa", "设置灯光     " + queryJsonSet.toString());
            this.accSetEngine.sendCommand(queryJsonSet.toString());
        }
    }

    /**
     * Displays a message to notify the user of a low battery level.
     */
    public void showLowBatteryTip() {
        // The fixed English text matches the 10 percent threshold that both upgrade dialogs check.
        String msg = "The battery level is too low for upgrading.\n" + "Please charge the battery to more than 10% before upgrading.";
        DialogUtils.showMessage(this.context, msg, R.string.ok);
    }

    @Override
    public void releasePlayer() {
        // The controller lets go of its views before the base class releases the player.
        this.playViewManager.release();
        super.releasePlayer();
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        DevicePlayer player;
        // The player class and channel depend on deviceItem.type().
        switch (this.deviceItem.type()) {
            case 1:
            case 2: {
                // Types 1 and 2 restore the channel from saved state, where a missing key reads as
                // 0, or otherwise from the arguments, with the current index as the default.
                if (savedInstanceState != null) {
                    this.channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (this.getArguments() != null) {
                    this.channelIndex = this.getArguments().getInt("dev_channel", this.channelIndex);
                }

                // If getChannelItem returns a device for the channel, that device is played as
                // channel 0. Otherwise the parent device is played at channelIndex.
                DeviceItem channelDevice = this.getChannelItem(this.channelIndex);
                if (channelDevice != null) {
                    player = new DevicePlayer(channelDevice, 0, 0);
                } else {
                    player = new DevicePlayer(this.deviceItem, 0, this.channelIndex);
                }
                break;
            }
            case 8:
                // Type 8 plays through SbellPlayer with its bound device. onMessage event 4
                // reaches the inner DevicePlayer through getDevicePlayer.
                player = new SbellPlayer(this.deviceItem, this.deviceItem.getBindDevice());
                break;
            case 30: {
                // Type 30 restores the channel the same way, but always plays the parent device at
                // that channel index.
                if (savedInstanceState != null) {
                    this.channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (this.getArguments() != null) {
                    this.channelIndex = this.getArguments().getInt("dev_channel", this.channelIndex);
                }

                player = new DevicePlayer(this.deviceItem, 0, this.channelIndex);
                break;
            }
            case 3:
                player = new DbellPlayer(this.deviceItem);
                break;
            case 65535:
                // Type 65535 plays the current device at channel 0. Any other type plays
                // deviceItem at channel 0.
                player = new DevicePlayer(this.getCurrentDevice(), 0, 0);
                break;
            default:
                player = new DevicePlayer(this.deviceItem, 0, 0);
                break;
        }

        // The engine is always keyed by the parent deviceItem's physical_id, whatever channel is
        // selected.
        this.accSetEngine = new DeviceAccSetEngine(this.deviceItem.physical_id);

        this.accSetListener = new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(int cmdType, boolean success, String content) {
                // Replies that arrive after the fragment becomes inactive are dropped entirely,
                // including the forwarding to onCmdResult.
                if (!CameraPlayFragment.this.isActive()) {
                    return;
                }
                try {
                    int powerMode = 0;
                    // Each field is found with a substring check before parsing, so replies
                    // without that key are not parsed. powerMode stays 0 unless the reply carries
                    // power_mode.
                    if (content.contains("power_mode")) {
                        JSONObject settingsJson = new JSONObject(content);
                        powerMode = settingsJson.getInt("power_mode");
                    }

                    // With power_mode 1, the action bar gets event 34567 and the battery percent
                    // is only recorded, not shown. Otherwise the percent goes to the action bar as
                    // msg.what with event 12345. On both paths batteryLevel is set before
                    // checkFirmwareUpgrade runs.
                    if (powerMode == 1) {
                        CameraPlayFragment.this.actionBarView.onMessage(34567, new Message());
                        // Record the battery level if content contains battery percentage
                        if (content.contains("battery_percent")) {
                            JSONObject batteryJson1 = new JSONObject(content);
                            int batteryCountValue1 = batteryJson1.getInt("battery_percent");
                            CameraPlayFragment.this.batteryLevel = batteryCountValue1;
                            CameraPlayFragment.this.checkFirmwareUpgrade();
                        }
                    } else {
                        if (content.contains("battery_percent")) {
                            JSONObject batteryJson = new JSONObject(content);
                            int batteryCountValue = batteryJson.getInt("battery_percent");

                            Message msg = new Message();

                            msg.what = batteryCountValue;
                            CameraPlayFragment.this.actionBarView.onMessage(12345, msg);
                            CameraPlayFragment.this.batteryLevel = batteryCountValue;

                            CameraPlayFragment.this.checkFirmwareUpgrade();
                        }
                    }

                    // The Wi-Fi level goes to the action bar as msg.what with event 23456.
                    if (content.contains("wifi_level")) {
                        JSONObject wifiJson = new JSONObject(content);
                        int wifiLevel = wifiJson.getInt("wifi_level");

                        Message msg = new Message();

                        msg.what = wifiLevel;
                        CameraPlayFragment.this.actionBarView.onMessage(23456, msg);
                    }

                    // The substring test also matches "spotlight_switch_result" replies, so has()
                    // confirms that the exact key is present before the state is stored.
                    if (content.contains("spotlight_switch")) {
                        JSONObject batteryJson = new JSONObject(content);
                        if (batteryJson.has("spotlight_switch")) {

                            Log.e("aaa", "查询灯光     " + content);
                            CameraPlayFragment.this.spotlightSwitch = batteryJson.getInt("spotlight_switch");
                            Message msg = new Message();

                            msg.what = CameraPlayFragment.this.spotlightSwitch;
                        }
                    }
                } catch (Exception e) {
                }
                CameraPlayFragment.this.onCmdResult(cmdType, success, content);
            }
        };
        // The listener is set before polling starts, so the first reply already has a handler.
        this.accSetEngine.setResponseListener(this.accSetListener);
        this.scheduleQueries();

        // The null check covers a controller that does not exist yet. In that case bind in
        // initFragmentViews passes getPlayer() itself.
        if (this.playViewManager != null) {
            this.playViewManager.setPlayer(player);
        }

        this.streamType = PreferenceHelper2.getInstance().getInt("streamtype_" + this.deviceItem.physical_id, 2);
        // Stream type 2 requests quality 2, and any other stored type requests 0. For example, a
        // stored 1 gives quality 0.
        int quality = this.streamType == 2 ? 2 : 0;
        // Asks for live video on the parent device's channel_id. The reply is only logged.
        DeviceRequests.startLiveVideo(this.deviceItem.physical_id, 1, this.deviceItem.channel_id, quality, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject jsonObject) {

                Log.e("aaa", "唤醒A " + jsonObject.toString());
            }
        });

        return player;
    }

    @Override
    public void onPlayerSizeChanged(int videoWidth, int videoHeight) {
        // Size changes only reach the controller while the fragment is active and the controller
        // exists.
        if (this.isActive()) {
            if (this.playViewManager != null) {
                this.playViewManager.onSizeChanged(videoWidth, videoHeight);
            }
        }
    }

    @Override
    public void onCmdResult(int command, boolean success, String reason) {
        // Spotlight set results are handled before the isActive gate, so the state flips even
        // while the fragment is inactive.
        if (reason.contains("spotlight_switch_result")) {
            try {
                JSONObject jsonObject = new JSONObject(reason);

                // All three strings must match exactly. Note that result_reason must be "OK" while
                // spotlight_switch_result must be "ok". A missing key throws JSONException, which
                // is logged, and the state stays unchanged.
                if (jsonObject.getString("desc").equals("common set ok")
                        && jsonObject.getString("result_reason").equals("OK")
                        && jsonObject.getString("spotlight_switch_result").equals("ok")) {
                    if (this.spotlightSwitch != 1) {
                        this.spotlightSwitch = 1;
                    } else {
                        this.spotlightSwitch = 0;
                    }

                    Message msg = new Message();
                    msg.what = this.spotlightSwitch;

                    // Only low-power devices whose device_capacities contains "56" pass the new
                    // state to the portrait view, with event 65536.
                    if (this.deviceItem != null && this.deviceItem.isLowpowerDevice() && this.deviceItem.device_capacities.contains("56")) {
                        Log.e("aaa", "设置灯光=====     ###  BBB");
                        this.portLiveView.onMessage(65536, msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.info("onCmdResult = " + command + " -- ok = " + success + " -- content = " + reason);
        // Skip when the fragment is no longer active
        if (!this.isActive()) {
            return;
        }

        // The controller sees every command result before the status switch below runs.
        if (this.playViewManager != null) {
            this.playViewManager.onPlayEvent(command, success, reason);
        }
        switch (command) {
            // A failed command 1 or 33 becomes OFFLINE only when the reason is exactly "Device is
            // offline", ignoring case. Any other failure reason becomes a connection timeout.
            case 1:
            case 33:
                if (!success) {
                    if (!TextUtils.isEmpty(reason) && reason.equalsIgnoreCase("Device is offline")) {
                        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
                    } else {
                        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
            // Command 2 and command 16 only change the status when they succeed.
            case 2:
                if (success) {
                    this.updateStatus(CameraViewCallback.PlayStatus.STATUS_STOP_PLAYING);
                }
                break;
            case 16:
                if (success) {
                    this.updateStatus(CameraViewCallback.PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onMessage(int event, Message msg) {
        Logger.info("111111111111111111113>" + event);

        // Event 65536 toggles the spotlight and returns, so the controller never receives it.
        if (event == 65536) {
            this.toggleSpotlight();
            return;
        }

        // Every other event first goes to the controller, then to the fragment's own switch.
        if (this.playViewManager != null) {
            this.playViewManager.onMessage(event, msg);
        }

        switch (event) {
            // Opens the share screen for the parent device's physical_id.
            case 1:
                Intent intent0 = new Intent(this.context, ShareDeviceActivity.class);
                intent0.putExtra("extra_device_id", this.deviceItem.physical_id);
                this.startActivity(intent0);
                break;
            case 2:
                this.togglePlayPause();
                break;
            case 4:
                // A doorbell SbellPlayer is unwrapped to its inner DevicePlayer, so the stream
                // switch reaches that player.
                DevicePlayer player = (DevicePlayer) this.getPlayer();
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getDevicePlayer();
                }

                if (player != null) {
                    if (this.deviceItem.isExtendValid(24, false)) {
                        // Any stream other than 2 switches to 2. From 2, the view is reset, and
                        // type 1 switches to 0 while other types switch to 1 when the current
                        // device supports full-screen play, or to 0 otherwise. For example, type 1
                        // on 2 goes to 0, and on 0 goes to 2.
                        if (player.getStreamType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (this.playView != null) {
                                this.playView.resetView();
                            }

                            if (this.deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (this.deviceItem.type() != 1) {
                                if (this.getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.switchStreamType(1);
                                } else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                        // Views are told that the stream changed after the switch call has been
                        // made.
                        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_CHANGE_STREAM);
                    } else {
                        if (player.getStreamType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (this.playView != null) {
                                this.playView.resetView();
                            }

                            if (this.deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (this.deviceItem.type() != 1) {
                                if (this.getCurrentDevice().isSupportFullScreenPlay()) {
                                    player.switchStreamType(1);
                                } else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }

                break;
            case 8:
                // Event 8 calls the finish listener when one is set.
                if (this.finishListener != null) {
                    this.finishListener.onFinish();
                }
                break;
            case 32:
                this.openCamera();
                break;
            case 4096:
                // Doorbell devices switch play mode, and msg.what == 0 becomes the boolean
                // argument.
                if (this.isDbellDevice()) {
                    ((BaseMediaActivity) this.getActivity()).switchPlayMode(msg.what == 0);
                }
                break;
            case 524288:
                // msg.obj must hold a PlayStatus for dispatchStatusAction.
                this.dispatchStatusAction((CameraViewCallback.PlayStatus) msg.obj);
                break;
            case 1048576:
                // Type 30 opens the alarm screen for the current channel. Multi-channel devices
                // other than types 1 and 2 switch play type to 2. Otherwise play type 1 is used,
                // but only when canPlaybackLocal() is true.
                if (this.deviceItem.type() == 30) {
                    AlarmNavigator.openDeviceAlarm(this.context, this.deviceItem, this.channelIndex);
                } else if (this.isMultiChannel() && this.deviceItem.type() != 1 && this.deviceItem.type() != 2) {
                    ((CameraPlayActivity) this.getActivity()).switchPlayType(2);
                } else if (this.canPlaybackLocal()) {
                    ((CameraPlayActivity) this.getActivity()).switchPlayType(1);
                }
                break;
            case 67108864:
                this.switchPlayOrStop();
                break;
            default:
                break;
        }
    }

    /**
     * Empty hook. initFragmentViews calls it after the controller is bound.
     */
    protected void initSubviews(Bundle savedInstanceState) {
    }

    @Override
    public void onVideoFrame(byte[] y, byte[] u, byte[] v, int timestamp) {
        super.onVideoFrame(y, u, v, timestamp);

        // The first decoded frame triggers the one spotlight query. By then the engine exists and
        // the device is streaming.
        if (!spotlightQueried) {
            spotlightQueried = true;
            querySpotlightSwitch();
        }

        // Only the frame timestamp goes to the play view. The base class receives the YUV planes.
        if (this.playView != null) {
            this.playView.onVideoFrame(timestamp);
        }
    }

    /**
     * Handles audio data and forwards it to both live views.
     *
     * @param data raw audio data.
     * @param size data size in bytes.
     */
    @Override
    public void onAudioData(byte[] data, int size) {
        super.onAudioData(data, size);
        // Both live views get the audio whatever the orientation, so either one can show it after
        // a rotation.
        this.portLiveView.setAudioPlayData(data, size);
        this.landLiveView.setAudioPlayData(data, size);
    }

    @Override
    protected boolean isLandscapeSupported() {
        return true;
    }

    /**
     * Forwards an item click as a message without payload.
     */
    @Override
    public void onItemClick(int itemIndex) {
        // The item index is used directly as the onMessage event code, with a null message.
        this.onMessage(itemIndex, null);
    }

    @Override
    protected void bindViews() {
        Logger.logLocation();

        // Each cast must match the view type in both the doorbell layout and the standard layout.
        this.scrollGridLayout = (VisibilityListenerFrameLayout) this.findViewById(R.id.fl_scroll_grid_view_multi_row);
        this.gridView = (RecyclerView) this.findViewById(R.id.scroll_grid_view_multi_row);
        this.freeCloudExpiringView = (CameraPlayFreeCloudExpiringView) this.findViewById(R.id.camera_play_free_cloud_expiring_view);
        this.portLiveView = (CameraLiveMediaView) this.findViewById(R.id.camera_media_view_port);
        this.landLiveView = (CameraLiveMediaView) this.findViewById(R.id.camera_media_view_land);
        this.actionBarView = (CameraActionBarView) this.findViewById(R.id.camera_action_view);
        this.statusView = (CameraStatusView) this.findViewById(R.id.status_view);
        this.playView = (CameraPlayView) this.findViewById(R.id.camera_play_view);
        this.callingView = (CameraCallingView) this.findViewById(R.id.camera_calling_view);

        // Doorbell devices get a reversed gradient behind the portrait live view.
        if (this.isDbellDevice()) {
            this.portLiveView.setBackgroundResource(R.drawable.gradient_reverse);
        }
    }

    @Override
    protected AbsPlayView createPlayView(View view) {
        Logger.logLocation();

        // The surface is the YuvPlayView inside playView, so bindViews must already have set
        // playView.
        YuvPlayView playView1 = (YuvPlayView) this.playView.getPlayView();
        // Doorbells are stretched to fill a 9:16 view ratio (0.5625), leave full screen, and lock
        // the activity to portrait.
        if (this.isDbellDevice()) {
            playView1.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            playView1.setViewRatio(9 / 16f);
            this.setFullScreen(false);
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        return playView1;
    }

    /**
     * Handles device configuration changes.
     * Updates UI components based on new configuration (e.g., orientation),
     * and synchronizes talk mode state between port and landscape views.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The controller lays out its views again for the new configuration first.
        this.playViewManager.onDisplayConfigChanged(newConfig);

        if (this.isMultiChannel()) {
            // The channel grid is closed on every rotation.
            this.scrollGridLayout.setVisibility(View.GONE);
        }

        // The talking state is copied from the view being left to the view being shown, so a talk
        // session continues across the rotation.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landLiveView.setTalking(portLiveView.getTalking());
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portLiveView.setTalking(landLiveView.getTalking());
        }

    }

    /**
     * Hides the channel grid when it is clicked and reports its visibility changes
     * to the activity and the fragment.
     */
    private class GridVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Only clicks on the frame or the grid itself hide it.
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row || v.getId() == R.id.scroll_grid_view_multi_row) {
                CameraPlayFragment.this.scrollGridLayout.setVisibility(View.GONE);
            }
        }

        /**
         * The activity's title arrow follows the grid's visibility, and the base class hooks run
         * when it is shown or hidden.
         */
        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) CameraPlayFragment.this.getActivity()).updateTitleArrow(visibility == View.VISIBLE);
            if (visibility == View.VISIBLE) {
                CameraPlayFragment.this.onGridShown();
            } else {
                CameraPlayFragment.this.onGridHidden();
            }
        }
    }

    @Override
    public void toggleGridVisibility() {
        if (this.scrollGridLayout != null) {
            // VISIBLE becomes GONE, and any other state, INVISIBLE included, becomes VISIBLE.
            this.scrollGridLayout.setVisibility(this.scrollGridLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // The controller is released before the player is stopped and before super.onDestroy.
        this.playViewManager.release();
        try {
            // Cancelled before accSetEngine is nulled below. A query already running on the timer
            // thread reads the engine once and skips the send when it is null.
            this.timer.cancel();
        } catch (Exception e) {
        }
        // The YuvPlayView's sensor is released before the subviews.
        if (this.absPlayView instanceof YuvPlayView) {
            ((YuvPlayView) this.absPlayView).releaseSensor();
        }
        // Empty hook here, overridden by subclasses to free the views they added.
        this.releaseSubviews();

        // The engine is destroyed and the field set to null after the timer is cancelled, so no
        // new poll can start against it.
        if (this.accSetEngine != null) {
            this.accSetEngine.destroy();
            this.accSetEngine = null;
        }

        // The player is stopped before super.onDestroy, which may release it.
        DevicePlayer devicePlayer = (DevicePlayer) this.getPlayer();
        if (devicePlayer != null) {
            devicePlayer.stopPlay();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing stops the player and audio, unless the filter keeps a blocking status such as
        // camera off.
        this.updateStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Before the first refresh, or when isPaused() is true, a full refresh runs, which also
        // starts play. Otherwise playback resumes on the current channel.
        if (!this.hasRefreshed || this.isPaused()) {
            this.updateStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
        } else {
            this.updateStatus(CameraViewCallback.PlayStatus.STATUS_RESUME_PLAYING);
        }

        // The motion-detection state is fetched again on every resume and goes to the portrait
        // view.
        DeviceRequests.getDeviceStatusList(
                this.getCurrentDevice().physical_id,
                (resultCode, jsonObject) -> CameraPlayFragment.this.handleMotionDetection(resultCode, jsonObject)
        );
    }

    /**
     * Empty hook that onDestroy calls.
     */
    protected void releaseSubviews() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // The configuration may have changed while the fragment was stopped, so the controller
        // catches up before the fragment becomes visible again.
        this.playViewManager.onDisplayConfigChanged(this.getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        super.onStop();

        // On stop, command 3 is sent to the engine with the current channel index.
        if (this.accSetEngine != null) {
            this.accSetEngine.sendCommand(3, this.channelIndex);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup parent) {
        Logger.logLocation();
        // Doorbell devices use their own layout. Both layouts must contain the ids that bindViews
        // looks up.
        return this.isDbellDevice() ? inflater.inflate(R.layout.media_fragment_play_live_dbell_10, parent, false) : inflater.inflate(R.layout.media_fragment_play_live, parent, false);
    }

    @Override
    public boolean handleBackPressed() {
        // When the channel grid is open, back only closes the grid and reports the press as
        // handled.
        if (this.scrollGridLayout != null && this.scrollGridLayout.getVisibility() == View.VISIBLE) {
            this.scrollGridLayout.setVisibility(View.GONE);

            return true;
        }

        return super.handleBackPressed();
    }

    @Override
    protected void onEventMessage(EventMessage msg) {
        // msg.obj carries a DeviceItem. Both events close any upgrade dialog and remove that
        // device's first entry from deviceList.
        switch (msg.what) {
            case 311:
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    this.dialog = null;
                }
                if (this.deviceList != null && this.deviceList.size() > 0) {
                    DeviceItem sourceDeviceItem = (DeviceItem) msg.obj;
                    for (int i = 0; i < this.deviceList.size(); i++) {
                        if (this.deviceList.get(i).physical_id.equals(sourceDeviceItem.physical_id)) {
                            this.deviceList.remove(i);

                            break;
                        }
                    }
                }
                // Event 311 then walks the remaining list, or, when there is no list, starts play
                // on the current channel.
                this.updateStatusAfterList(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                break;
            case 310:
                if (this.dialog != null) {
                    this.dialog.dismiss();
                    this.dialog = null;
                }
                // Event 310 only continues when deviceList has entries. The removed device is also
                // hidden in deviceStore.
                if (this.deviceList != null && this.deviceList.size() > 0) {
                    DeviceItem device = (DeviceItem) msg.obj;

                    for (int i = 0; i < this.deviceList.size(); i++) {
                        if (this.deviceList.get(i).physical_id.equals(device.physical_id)) {
                            this.deviceList.remove(i);
                            this.deviceStore.hideDevice(device.physical_id);

                            break;
                        }
                    }

                    // In a group, the matching member gets the new upgrade fields and supply bit
                    // 30 (1 << 30 = 1073741824), and the device manager saves it.
                    if (this.deviceItem.isGroup()) {
                        for (int i = 0; i < this.deviceItem.devices.size(); i++) {
                            DeviceItem item = this.deviceItem.devices.get(i);
                            if (item.physical_id.equals(device.physical_id)) {
                                item.last_version = device.last_version;
                                item.update_url = device.update_url;
                                item.update_state = device.update_state;
                                item.silence_upgrade = device.silence_upgrade;
                                item.device_supply_capacity |= (1 << 30);
                                if (this.deviceManager != null) {
                                    this.deviceManager.updateDevice(item, -1, null);
                                }
                                break;
                            }
                        }

                        this.updateStatusAfterList(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // An NVR updates itself when the id matches. Otherwise the matching
                        // passive accessory is loaded asynchronously and updated in the callback,
                        // and the status continues right away.
                        if (this.deviceItem.isNvr()) {
                            if (this.deviceItem.physical_id.equals(device.physical_id)) {
                                this.deviceItem.last_version = device.last_version;
                                this.deviceItem.update_url = device.update_url;
                                this.deviceItem.update_state = device.update_state;
                                this.deviceItem.silence_upgrade = device.silence_upgrade;
                                this.deviceItem.device_supply_capacity |= (1 << 30);
                                if (this.deviceManager != null) {
                                    this.deviceManager.updateDevice(this.deviceItem, -1, null);
                                }
                            } else if (this.deviceItem.passive_device != null) {
                                for (AccessItem accessItem : this.deviceItem.passive_device) {
                                    if (accessItem.physical_id.equals(device.physical_id)) {
                                        if (this.deviceManager != null) {
                                            this.deviceManager.getDevice(accessItem.physical_id, new DeviceManager.DeviceCallback() {
                                                @Override
                                                public void onDeviceLoaded(DeviceItem deviceItem1) {
                                                    if (deviceItem1 != null) {
                                                        deviceItem1.last_version = device.last_version;
                                                        deviceItem1.update_url = device.update_url;
                                                        deviceItem1.update_state = device.update_state;
                                                        deviceItem1.silence_upgrade = device.silence_upgrade;
                                                        deviceItem1.device_supply_capacity |= (1 << 30);
                                                        CameraPlayFragment.this.deviceManager.updateDevice(deviceItem1, -1, null);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                            this.updateStatusAfterList(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                        } else {

                            if (this.deviceManager != null) {
                                // A single device is reloaded, replaces this.deviceItem, and gets
                                // bit 30. The status only continues once the load returns, even
                                // when it returns null.
                                this.deviceManager.getDevice(this.deviceItem.physical_id, new DeviceManager.DeviceCallback() {
                                    @Override
                                    public void onDeviceLoaded(DeviceItem deviceItem1) {
                                        if (deviceItem1 != null) {
                                            CameraPlayFragment.this.deviceItem = deviceItem1;
                                            CameraPlayFragment.this.deviceItem.device_supply_capacity |= (1 << 30);
                                            CameraPlayFragment.this.deviceManager.updateDevice(CameraPlayFragment.this.deviceItem, -1, null);
                                        }
                                        CameraPlayFragment.this.updateStatusAfterList(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPlayerError(final int errorCode, final String errorMessage) {

        // Player errors are ignored while the fragment is inactive, and otherwise go only to the
        // controller.
        if (!this.isActive()) {
            return;
        }

        if (this.playViewManager != null) {
            this.playViewManager.onPlayError(errorCode, errorMessage);
        }
    }

    /**
     * Single entry point for status changes: the filter first, then the controller, then the
     * action.
     */
    public void updateStatus(CameraViewCallback.PlayStatus status) {
        Logger.info("updateStatus status:" + status);
        // filter status change
        if (this.filterStatusChange(status)) {
            return;
        }

        if (this.playViewManager != null) {
            this.playViewManager.onStatusChanged(status);
        }

        switch (status) {
            case STATUS_START_PLAY: {
                Log.e("aaa", "点播啊   STATUS_START_PLAY -- mCurrChannel = " + this.channelIndex);
                // The first START_PLAY that gets past the filter still updates the views, but
                // returns before startPlay. Later ones start the current channel.
                if (this.firstStartPending) {
                    this.firstStartPending = false;
                    return;
                }
                this.startPlay(this.channelIndex);
                break;
            }
            case STATUS_PAUSE_PLAYING: {
                // Stops the player and audio. The filter has already stored PAUSE_PLAYING as the
                // current status.
                DevicePlayer player = (DevicePlayer) this.getPlayer();
                if (player != null) {
                    player.stopPlay();
                    this.stopAudio();
                }
                break;
            }
            case STATUS_RESUME_PLAYING:
                this.startPlay(this.channelIndex);
                break;
            // Marks the refresh done and starts play at once. For single, non-NVR devices it then
            // loads device info: new-platform devices through the status list into
            // handleDeviceInfo, and others through requestDeviceList.
            case STATUS_REFRESH_DEV_INFO:
                this.hasRefreshed = true;
                this.startPlay(this.channelIndex);

                if (!this.deviceItem.isGroup() && !this.deviceItem.isNvr()) {
                    DeviceItem currentDevice = this.getCurrentDevice();
                    if (currentDevice.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(currentDevice.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject jsonObject) {
                                CameraPlayFragment.this.handleDeviceInfo(resultCode, jsonObject);
                            }
                        });
                    } else {
                        this.requestDeviceList();
                    }
                }

                break;
            // A timeout only updates the views, and H.264 and H.265 starts are only logged.
            case STATUS_CONNECTED_TIME_OUT:
                break;
            case STATUS_START_PLAY_H264:
                Logger.info("STATUS_START_PLAY H264 -- mCurrChannel = " + this.channelIndex);
                break;
            case STATUS_START_PLAY_H265:
                Logger.info("STATUS_START_PLAY H265-- mCurrChannel = " + this.channelIndex);
                break;
            default:
                break;
        }
    }
}
