/*
 * Runs live playback for one camera on the cruise layout, together with the controls for presets,
 * privacy, motion tracing and auto cruise. createPlayer picks a DevicePlayer subclass by device
 * type and opens a DeviceAccSetEngine command channel, and initData registers every view with a
 * CameraViewController and binds it to that player. Player events, engine responses and action
 * clicks go through onPlayResult and onMessage, which turn them into PlayStatus values for
 * updateStatus. filterStatusChange keeps the last accepted status and can drop a new one, and the
 * statuses that get through start or stop the player or fetch device info. A Timer polls the
 * engine every 3 s once play starts, and device-list results can open a dialog that prompts an
 * upgrade or a hide for one device.
 */
package com.cydedex.ui.media;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.OpReportApi;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.cruise.CruiseDeleteActivity;
import com.cydedex.cruise.CruiseFavouriteActivity;
import com.cydedex.cruise.CruiseMenuDialog;
import com.cydedex.cruise.CruisePreviewDialog;
import com.cydedex.cruise.manager.CruiseManager;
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
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus;
import com.cydedex.ui.media.play.BaseMediaActivity;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraActionBarView;
import com.cydedex.ui.media.view.CameraCallingView;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.cydedex.ui.media.view.CameraLiveMediaViewCruise;
import com.cydedex.ui.media.view.CameraPlayFreeCloudExpiringView;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play screen for a single device. It implements ActionListener, so clicks from the action bar and
 * media views reach onMessage through onItemClick.
 */
@SuppressLint("ValidFragment")
public class CameraLiveCruiseFragment extends BasePlayFragment implements ActionListener {
    /**
     * Overlay that holds the channel grid. It is wired up only for multi-channel devices and kept
     * GONE otherwise. Its visibility changes drive the host activity's title arrow through
     * CruiseVisibilityListener.
     */
    private VisibilityListenerFrameLayout cruiseGridContainer;
    private RecyclerView cruiseGridView;
    /**
     * Created only in the multi-channel branch of initData. It stays null for single-channel
     * devices.
     */
    private ChannelAdapter cruiseAdapter;
    private CameraPlayFreeCloudExpiringView cloudExpiringView;
    /**
     * Portrait media view. It receives the cruise, trace and privacy statuses directly, besides
     * the ones the presenter relays, and shares its talking state with landMediaView on rotation.
     */
    private CameraLiveMediaViewCruise portCruiseView;
    private CameraLiveMediaView landMediaView;
    private CameraActionBarView actionBarView;
    private CameraStatusView statusView;
    protected CameraPlayView playView;
    protected CameraCallingView callingView;
    /**
     * Relays status, play events, messages and size changes to every view registered in initData.
     * It is null until initData runs, which is why createPlayer and onSizeChanged check it.
     */
    protected CameraViewController mediaViewPresenter;
    /**
     * Devices returned by checkUpgrade in requestDeviceList. Entries are removed when the user
     * hides one or when events 310 and 311 arrive, and selectDeviceFromList walks this list.
     */
    private List<DeviceItem> deviceList;

    /**
     * Last status that filterStatusChange let through. Only that method reads or writes it, and it
     * decides whether pause, resume and timeout statuses are dropped.
     */
    private CameraViewCallback.PlayStatus statusPresenter;

    private int pendingChannel = -1;
    /**
     * Set on the first STATUS_REFRESH_DEV_INFO. onResume uses it to choose a light resume over a
     * full refresh.
     */
    private boolean statusInitialized = false;

    /**
     * Dialog currently offering the upgrade or hide choice. Every path that dismisses it also sets
     * it to null, so a null check tells whether one is open.
     */
    Dialog removeDialog;

    final DeviceManager deviceManager = DeviceManager.getInstance();
    private DeviceDataStore deviceStore;
    /**
     * Command channel to the device, keyed by the parent device's physical id. It carries the
     * status queries, PTZ reset, preset-add and stop commands, and its replies arrive in
     * accSetListener.
     */
    private DeviceAccSetEngine accSetEngine;
    private DeviceAccSetEngine.ResponseListener accSetListener;

    /**
     * Last value passed to OnAbsoluteTime. It changes only when the reported time differs from the
     * stored one.
     */
    private int absoluteTime = 0;
    /**
     * Runs queryAccSetStatus on its own background thread once startStatusTimer schedules it.
     * onDestroy cancels it through cancelTimers.
     */
    Timer cruiseTimer = new Timer();
    TimerTask cruiseTimerTask;

    /**
     * Shared by showLoading and dismissLoading. It is set to null after dismissal, so the next
     * showLoading builds a new dialog.
     */
    protected Dialog loadingDialog;

    /**
     * Time in milliseconds of the last accepted save-preset press. Zero means no press has been
     * accepted yet.
     */
    long lastCruiseClickTime;


    /**
     * Packs the device into the arguments under "device_item". For type 37 it also starts
     * CruiseManager for that physical id before the fragment is attached.
     */
    public static CameraLiveCruiseFragment newInstance(DeviceItem deviceItem) {
        CameraLiveCruiseFragment fragment = new CameraLiveCruiseFragment();

        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        if (deviceItem.type() == 37) {
            CruiseManager.start(deviceItem.physical_id, null);
        }
        return fragment;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        DevicePlayer player;
        switch (deviceItem.type()){
            case 1:
            case 2: {
                // The channel is restored in this order: saved state first, then the "dev_channel"
                // argument, which falls back to the current channelIndex when the key is absent.
                if (null != savedInstanceState) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (null != getArguments()) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }

                // When the channel resolves to its own DeviceItem, the player targets that item on
                // channel 0. Otherwise it targets the parent device with channelIndex as its
                // channel.
                DeviceItem channelItem = getChannelItem(channelIndex);
                if (null != channelItem) {
                    player = new DevicePlayer(channelItem, 0, 0);
                } else {
                    player = new DevicePlayer(deviceItem, 0, channelIndex);
                }
                break;
            }
            case 8: {
                // Type 8 gets an SbellPlayer that also holds the bound device. onMessage case 4
                // unwraps it to its inner DevicePlayer before switching streams.
                player = new SbellPlayer(deviceItem, deviceItem.getBindDevice());
                break;
            }
            case 3: {
                player = new DbellPlayer(deviceItem);
                break;
            }
            case 30: {
                if (null != savedInstanceState) {
                    channelIndex = savedInstanceState.getInt("dev_channel");
                } else if (null != getArguments()) {
                    channelIndex = getArguments().getInt("dev_channel", channelIndex);
                }
                player = new DevicePlayer(deviceItem, 0, channelIndex);
                break;
            }
            // Type 65535 plays getCurrentDevice() rather than deviceItem.
            case 65535: {
                player = new DevicePlayer(getCurrentDevice(), 0, 0);
                break;
            }
            default: {
                player = new DevicePlayer(deviceItem, 0, 0);
                break;
            }
        }

        // The engine always uses the parent's physical id, whichever channel the player targets.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        accSetListener = new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(final int op_type, final boolean error, final String message) {

                // Replies can arrive after the fragment stops being active, and in that case they
                // are dropped.
                if (!isActive()) {
                    return;
                }
                message.contains("{\"desc\":\"common set ok\",\"preset_add_result\":\"error\",\"result_reason\":\"OK\"}");

                if (!isActive()) return;

                // The message is parsed only when it contains the key, so one holding both keys is
                // parsed twice. For example {"battery_percent":80} sends a Message with what=80 to
                // the action bar under code 12345. Parse failures are swallowed, so the reply
                // still reaches onPlayResult.
                try {
                    if (message.contains("battery_percent")) {
                        JSONObject jsnObj = new JSONObject(message);
                        int battery_percent = jsnObj.getInt("battery_percent");
                        Message msg = new Message();
                        msg.what = battery_percent;
                        actionBarView.onMessage(12345, msg);
                    }

                    if (message.contains("wifi_level")) {
                        JSONObject jsnObj = new JSONObject(message);
                        int wifi_level = jsnObj.getInt("wifi_level");
                        Message msg = new Message();

                        msg.what = wifi_level;
                        actionBarView.onMessage(23456, msg);
                    }
                } catch (Exception e) {
                }

                // Every reply, parsed or not, is also handled as a play result with op_type as its
                // code. This is how codes 8 and 9 switch the action-bar icons.
                onPlayResult(op_type, error, message);
            }
        };

        accSetEngine.setResponseListener(accSetListener);

        if (null != mediaViewPresenter) {
            mediaViewPresenter.setPlayer(player);
        }

        return player;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        deviceStore = DeviceDataStore.getInstance();
        mediaViewPresenter = new CameraViewController();
        mediaViewPresenter.addView(cloudExpiringView);
        mediaViewPresenter.addView(actionBarView);
        mediaViewPresenter.addView(statusView);
        mediaViewPresenter.addView(portCruiseView);
        mediaViewPresenter.addView(landMediaView);
        // The play and calling views are checked for null because findView in bindViews may not
        // find them in the layout. The views above are added without a check.
        if (null != playView) {
            mediaViewPresenter.addView(playView);
        }
        if (null != callingView) {
            mediaViewPresenter.addView(callingView);
        }
        // The cast holds because each branch of createPlayer builds a DevicePlayer or one of its
        // subclasses.
        mediaViewPresenter.bind(this, (DevicePlayer) getPlayer(), this);
        // Hook for subclasses, empty here. It runs after binding, so overrides can use the
        // presenter and the player.
        setupExtras(savedInstanceState);
        if (isMultiChannel()) {
            cruiseAdapter = new ChannelAdapter(getActivity(), deviceItem);
            cruiseAdapter.setChannelSelectListener(new ChannelAdapter.ChannelSelectListener() {
                @Override
                public void onChannelSelected(View view, int channel) {
                    // Reselecting the current channel does nothing, and the grid stays open.
                    if (channelIndex != channel) {
                        channelIndex = channel;
                        FragmentActivity activity = getActivity();
                        if (activity instanceof CameraPlayActivity) {
                            ((CameraPlayActivity) activity).onChannelSelected(channel);
                        }
                        // For type 30 the selected channel's battery level and capacity bits are
                        // written onto deviceItem. dev is the same object as deviceItem, so each
                        // write changes the shared device item.
                        if (deviceItem.type() == 30) {
                            ArrayList<AccessItem> passiveDevices = deviceItem.passive_device;
                            if (passiveDevices != null && channelIndex < passiveDevices.size()) {
                                AccessItem item = deviceItem.passive_device.get(channelIndex);
                                if (item != null) {
                                    DeviceItem dev = deviceItem;
                                    dev.battery_level = item.battery_level;
                                    // copy the channel's capacity flags onto the device
                                    if ((item.device_capacity & 1) != 0) {
                                        // 0x800 is bit 11, 0x10000 is bit 16 and 0x80 is bit 7.
                                        // These are the same positions the else branch flips with
                                        // invertBitAt, and each flip happens only when
                                        // isExtendValid returns true for that index. The check for
                                        // bit 7 passes true as its second argument.
                                        dev.device_extend_capacity |= 0x800L | 0x10000L;
                                        dev.device_supply_capacity |= 0x80L;
                                    } else {
                                        if (dev.isExtendValid(11, false)) {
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
                        }
                        // Groups and NVRs go through STATUS_REFRESH_DEV_INFO, which starts play
                        // itself and then fetches device info. Other devices start play at once.
                        updateStatus(!deviceItem.isGroup() && !deviceItem.isNvr()
                                ? PlayStatus.STATUS_START_PLAY
                                : PlayStatus.STATUS_REFRESH_DEV_INFO);
                        // After a pick the grid closes, and event 401 carrying the new channel is
                        // posted on the EventBus.
                        cruiseGridContainer.setVisibility(View.GONE);
                        EventBus.post(new EventMessage(401, channel));
                    }
                }
            });
            // Two-column grid of channels.
            cruiseGridView.setAdapter(cruiseAdapter);
            cruiseGridView.setLayoutManager(new GridLayoutManager(getContext(), 2));
            cruiseGridView.setItemAnimator(new DefaultItemAnimator());
            cruiseGridContainer.setVisibility(View.GONE);
            // One listener object handles both the container's visibility changes and taps on it.
            // The line after this reports the starting channel to the host activity, the same call
            // made on each later selection.
            CruiseVisibilityListener listener = new CruiseVisibilityListener();
            cruiseGridContainer.setVisibilityListener(listener);
            cruiseGridContainer.setOnClickListener(listener);
            ((CameraPlayActivity) getActivity()).onChannelSelected(channelIndex);
        } else {
            if (cruiseGridContainer != null) {
                cruiseGridContainer.setVisibility(View.GONE);
            }
        }
        // STATUS_INITIAL does no work in the switch of updateStatus. It still goes through the
        // filter, which records it as the first status, and reaches every view.
        updateStatus(PlayStatus.STATUS_INITIAL);
    }

    @Override
    public void onSizeChanged(int width, int height) {
        if (!isActive()) return;

        if (null != mediaViewPresenter) {
            mediaViewPresenter.onSizeChanged(width, height);
        }
    }

    /**
     * @param code 播放事件代码
     * @param ok   操作是否成功
     * @param desc 操作信息
     */
    @Override
    public void onPlayResult(int code, boolean ok, String desc) {
        // Every event goes to the presenter before this method maps it to a status, so views see
        // the raw event even when the mapped status is filtered out.
        Logger.error("code = " + code + " -- ok = " + ok + " -- content = " + desc);

        if (!isActive()) {
            return;
        }

        if (null != mediaViewPresenter) {
            mediaViewPresenter.onPlayEvent(code, ok, desc);
        }

        // Code 16 with success becomes DO_PLAYING, which also reports "ok" through OpReportApi.
        // Code 2 with success becomes STOP_PLAYING, and failed codes 1 and 33 become a connection
        // status. Codes 9 and 8 only switch the action-bar icons on and off.
        switch (code) {
            case 16: {
                if (ok) {
                    updateStatus(CameraViewCallback.PlayStatus.STATUS_DO_PLAYING);
                }
                break;
            }
            case 2: {
                if (ok) {
                    updateStatus(CameraViewCallback.PlayStatus.STATUS_STOP_PLAYING);
                }
                break;
            }
            case 1:
            case 33: {
                if (!ok) {
                    // Only this description, in any letter case, means offline. For example
                    // "device is OFFLINE" gives STATUS_OFFLINE, while null, empty or any other
                    // text gives STATUS_CONNECTED_TIME_OUT. The filter drops that timeout status
                    // when the last status was camera off, permission limited, offline or open
                    // failed.
                    if (!TextUtils.isEmpty(desc)
                            && desc.equalsIgnoreCase("Device is offline")) {
                        updateStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
                    } else {
                        updateStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                    }
                }
                break;
            }

            case 9:
                Log.e("aaa", "指令打开 ##");
                setActionItemsImage(true);
                break;

            case 8:
                Log.e("aaa", "指令关闭 ##");
                setActionItemsImage(false);
                break;
        }
    }

    @Override
    public void onPlayInfo(int code, String info) {
        if (!isActive()) {
            return;
        }

        if (null != mediaViewPresenter) {
            mediaViewPresenter.onPlayError(code, info);
        }
    }

    /**
     * true and false come from event codes 9 and 8 in onPlayResult.
     */
    public void setActionItemsImage(boolean open) {

        if (actionBarView != null) {
            actionBarView.setItemsImageRes(open);
        }

    }

    /**
     * Sends {"op_type":4,"physical_id":...} through the engine. It runs on the Timer thread from
     * startStatusTimer, and its replies come back through accSetListener.
     */
    public void queryAccSetStatus() {

        JSONObject jsnObj = new JSONObject();
        try {
            jsnObj.put("op_type", 4);
            jsnObj.put("physical_id", deviceItem.physical_id);

        } catch (JSONException e) {
            e.printStackTrace();

        }
        Logger.debugTagged("aaa", "查询开始   " + jsnObj.toString());
        if (accSetEngine != null)
            accSetEngine.sendCommand(jsnObj.toString());


    }

    @Override
    public void OnAbsoluteTime(int curTime) {
        super.OnAbsoluteTime(curTime);

        if (curTime != absoluteTime) {
            absoluteTime = curTime;
        }
    }

    /**
     * Sends a ptz_reset_position message. A JSON failure while building it sends nothing.
     */
    public void resetPtzPosition() {
        JSONObject jsnObj = new JSONObject();
        try {
            jsnObj.put("msg_type", "ptz_reset_position");
            if (accSetEngine != null) {
                accSetEngine.sendCommand(jsnObj.toString());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * prepareAdd runs before the snapshot check, so it is called even when no frame can be
     * captured and nothing is sent. The captured bitmap is used here only for its size in the log,
     * and the preset_add command carries the name field.
     */
    public void saveCruisePreset() {
        CruiseManager.prepareAdd();
        Bitmap bitmap = captureSnapshot(-1, -1);
        if (bitmap == null) {
            return;
        }
        Log.e("aaa", "图片大小   " + bitmap.getWidth() + "   " + bitmap.getHeight());
        JSONObject jsnObj = new JSONObject();
        try {
            jsnObj.put("msg_type", "preset_add");
            jsnObj.put("preset_name", "");
            Log.e("aaa", "设置预置位   " + jsnObj.toString());
            if (accSetEngine != null) {
                accSetEngine.sendCommand(jsnObj.toString());
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Cancels the task and the timer and sets both to null, swallowing any exception. In this file
     * it is called only from onDestroy, and once it has run cruiseTimer is null.
     */
    public void cancelTimers() {
        try {
            if (cruiseTimerTask != null) {
                cruiseTimerTask.cancel();
            }
            cruiseTimer.cancel();
            cruiseTimerTask = null;
            cruiseTimer = null;
        } catch (Exception e) {
        }
    }


    @Override
    public void onMessage(int what, Message msg) {


        Logger.info("111111111111111111113>" + what);
        if (null != mediaViewPresenter) {
            mediaViewPresenter.onMessage(what, msg);
        }
        switch (what) {

            // share device
            case 1: {
                // Opens sharing for the parent device's physical id.
                Intent intent = new Intent(context, ShareDeviceActivity.class);
                intent.putExtra("extra_device_id", deviceItem.physical_id);
                startActivity(intent);
                break;
            }

            case 2: {
                togglePlayPause();
                break;
            }

            // switch between sub stream and main stream
            case 4: {
                // For a doorbell pair the stream switch goes to the inner DevicePlayer.
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player instanceof SbellPlayer) {
                    player = ((SbellPlayer) player).getDevicePlayer();
                }

                if (player != null){
                    // Both branches cycle the same way. Any stream other than 2 switches to 2.
                    // From 2 the play view is stopped, then a type 1 device goes to 0 and any
                    // other device goes to 1 when the current device supports full-screen play,
                    // else 0. For example, a full-screen-capable type 37 device cycles 0, 2, 1, 2,
                    // 1.
                    if(deviceItem.isExtendValid(24,false)){

                        if (player.getStreamType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (playView != null) {
                                playView.stopPlayView();
                            }
                            if (deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if(getCurrentDevice().isSupportFullScreenPlay()){
                                    player.switchStreamType(1);
                                }else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                        updateStatus(CameraViewCallback.PlayStatus.STATUS_CHANGE_STREAM);
                    }


                    else{

                        if (player.getStreamType() != 2) {
                            player.switchStreamType(2);
                        } else {
                            if (playView != null) {
                                playView.stopPlayView();
                            }
                            if (deviceItem.type() == 1) {
                                player.switchStreamType(0);
                            } else if (deviceItem.type() != 1) {
                                if(getCurrentDevice().isSupportFullScreenPlay()){
                                    player.switchStreamType(1);
                                }else {
                                    player.switchStreamType(0);
                                }
                            }
                        }
                        updateStatus(CameraViewCallback.PlayStatus.STATUS_CHANGE_STREAM);
                    }
                }
                break;
            }

            case 8: {
                // Asks the registered finish listener to close the screen, when there is one.
                if (null != finishListener) {
                    finishListener.onFinish();
                }
                break;
            }

            case 32: {
                // Code 32 asks the server to switch the camera on and then starts play.
                startCameraOpen();
                break;
            }

            case 4096: {
                // Acts only in full screen. A nonzero msg.what means mute, so what=0 calls
                // switchPlayMode(true) and what=1 calls switchPlayMode(false).
                if (isFullScreen()) {
                    boolean mute = msg.what != 0;
                    ((BaseMediaActivity) getActivity()).switchPlayMode(!mute);
                }
                break;
            }

            case 524288: {
                // The Message carries the status that was displayed, and handleStatusAction picks
                // the retry for it.
                handleStatusAction((CameraViewCallback.PlayStatus) msg.obj);
                break;
            }

            case 1048576: {
                // Type 30 opens the alarm list for the current channel. Devices that can play back
                // from the cloud and are not type 1 or 2 switch the activity to play type 2, and
                // other multi-channel devices switch to play type 1. A device that fits none of
                // these gets no action.
                if (deviceItem.type() == 30) {
                    AlarmNavigator.openDeviceAlarm(context, deviceItem, channelIndex);
                } else if (canPlaybackCloud() && deviceItem.type() != 1 && deviceItem.type() != 2) {//横屏
                    ((CameraPlayActivity) getActivity()).switchPlayType(2);
                } else if (isMultiChannel()) {
                    ((CameraPlayActivity) getActivity()).switchPlayType(1);
                }
                break;
            }

            case 67108864: {
                // Toggles between playing and stopped through the base class.
                switchPlayOrStop();
                break;
            }

            // reset the PTZ position
            case -6:
                // Offline devices get a toast and no command. return instead of break makes no
                // difference, because nothing follows the switch. The toast after the reset shows
                // as soon as the command is sent and does not wait for a reply.
                if (!deviceItem.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                resetPtzPosition();
                Toast.makeText(getContext(), R.string.txt_dialog_cruise_reset, Toast.LENGTH_SHORT).show();
                break;


            case -5: {

                Log.e("aaa", "ITEM_COURISE_E");

                // Opens the saved-preset list for this device.
                Intent i = new Intent(getContext(), CruiseFavouriteActivity.class);
                i.putExtra("physical_id", deviceItem.physical_id);
                startActivity(i);
                break;
            }


            // save the current view as a cruise preset
            case -4:

                // The checks run in this order: online, CruiseManager.checkCondition, the preset
                // count, then the press debounce. A failed checkCondition only logs
                // CruiseManager.errorCode and shows nothing to the user.
                if (!deviceItem.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!CruiseManager.checkCondition()) {
                    Log.e("aaa", "======================检查失败A  " + CruiseManager.errorCode);
                    return;
                }

                // With 6 or more presets nothing is saved. For example, at 6 presets the dialog
                // offers CruiseDeleteActivity with should_refresh set, and the user must delete
                // one first.
                if (CruiseManager.getCount() >= 6) {
                    Log.e("aaa", "======================检查失败B  ");

                    CruiseMenuDialog cruiseMenuDialog = new CruiseMenuDialog(getContext(), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent i = new Intent(getContext(), CruiseDeleteActivity.class);
                            i.putExtra("physical_id", deviceItem.physical_id);
                            i.putExtra("should_refresh", true);
                            startActivity(i);
                        }
                    });
                    cruiseMenuDialog.show();
                } else {
                    Log.e("aaa", "ITEM_COURISE_D");

                    // The stamp is recorded on every accepted press, so the 1.5 s window is
                    // measured from the last accepted press. With a press at 0 ms, a press at
                    // 1000 ms is dropped and one at 2000 ms saves a preset.
                    if (lastCruiseClickTime <= 0) {
                        lastCruiseClickTime = System.currentTimeMillis();
                    } else {
                        if ((System.currentTimeMillis() - lastCruiseClickTime) < 1500) {
                            Log.e("aaa", "======================检查失败C  ");
                            return;
                        }
                        lastCruiseClickTime = System.currentTimeMillis();
                    }
                    // The preset command is sent before a second snapshot is taken for the
                    // preview. The preview dialog closes after 1000 ms through a Handler bound to
                    // the current thread's looper.
                    saveCruisePreset();
                    Log.e("aaa", "收藏======================  ");
                    Log.e("aaa", "修改预置位   弹窗  ==");
                    Bitmap bitmap = captureSnapshot(-1, -1);
                    CruisePreviewDialog cruisePreviewDialog = new CruisePreviewDialog(getContext(), bitmap);
                    cruisePreviewDialog.show();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            cruisePreviewDialog.dismiss();
                        }
                    }, 1000);
                }
                break;


            // toggle the camera on and off
            case -3:

                // Switches the camera on and off. The target is the opposite of device_on, so 1
                // becomes 0 and any other value becomes 1.
                if (!deviceItem.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading();

                // The value is captured before the request, so the callback writes the same target
                // the request asked for. On failure only the loading dialog closes, and device_on
                // stays unchanged.
                final int deviceOn = deviceItem.device_on;
                Log.e("aaa", "AAA   " + deviceOn);
                DeviceRequests.setDeviceOnAndSchedule(deviceItem, deviceOn == 1 ? 0 : 1, 0, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int resultCode) {
                        dismissLoading();
                        if (ResultUtils.isSuccess(resultCode)) {

                            deviceItem.device_on = deviceOn == 1 ? 0 : 1;
                            Log.e("aaa", "修改成功   " + deviceItem.device_on);
                            // On 1, play restarts on the current channel and the privacy views
                            // switch off. On 0, the player stops and the views show privacy on and
                            // camera off. These statuses go straight to the views, not through
                            // updateStatus or its filter.
                            if (deviceItem.device_on == 1) {

                                startPlay(channelIndex);
                                portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                playView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                                statusView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_CAMERA_OPENING);

                            } else {
                                stopPlayer();
                                portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                playView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                                statusView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF);
                            }
                        }
                    }
                });
                break;


            // toggle motion tracing
            case -2:

                if (!deviceItem.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading();
                // For motion_trace values 0 and 1 the local target and the (motion_trace + 1) % 2
                // sent to the server agree: 0 becomes 1 and 1 becomes 0.
                final int traceOn = deviceItem.motion_trace == 0 ? 1 : 0;
                DeviceRequests.setMotionTrace(deviceItem.physical_id, (deviceItem.motion_trace + 1) % 2, new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject resultJSON) {
                        dismissLoading();
                        if (ResultUtils.isSuccess(resultCode)) {
                            if (traceOn == 0) {
                                portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_TRACE_OFF);
                            } else {
                                portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_TRACE_ON);
                            }
                            // The local field is updated before event 8 is posted, so listeners of
                            // the event see the new value.
                            deviceItem.motion_trace = traceOn;
                            EventBus.post(new EventMessage(8, deviceItem));

                            if (traceOn == 1) {
                                AppUtil.showShortToast("Human shape tracking is on.");
                            } else {
                                AppUtil.showShortToast("Human shape tracking is off.");
                            }
                        } else {
                            AppUtil.showShortToast(getResources().getString(R.string.tip_failed));
                        }
                    }
                });
                break;


            // toggle automatic cruise
            case -1:
                if (!deviceItem.isOnline()) {
                    Toast.makeText(getContext(), R.string.device_is_offline, Toast.LENGTH_SHORT).show();
                    return;
                }
                showLoading();

                // The two -1 arguments are passed unchanged to modifyDeviceCruise. A failed
                // request only closes the loading dialog, with no toast, and auto_cruise keeps its
                // old value.
                final int auto_cruise = deviceItem.auto_cruise == 0 ? 1 : 0;
                Log.e("bbb", "设置的参数A   " + auto_cruise);
                DeviceRequests.modifyDeviceCruise(deviceItem.physical_id, auto_cruise, -1, -1, new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int resultCode, JSONObject resultJson) {
                        dismissLoading();
                        if (ResultUtils.isSuccess(resultCode)) {

                            if (auto_cruise == 0) {
                                portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_OFF);
                            } else {
                                portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_ON);
                            }
                            deviceItem.auto_cruise = auto_cruise;
                            EventBus.post(new EventMessage(8, deviceItem));


                        }
                    }
                });
                break;

            default:
                break;
        }
    }

    /**
     * Returns early when a dialog is already showing. The dialog is built inside runOnUiThread, so
     * callers such as the network callbacks above need not be on the UI thread. The dialog cannot
     * be cancelled by the user.
     */
    public void showLoading() {

        if (loadingDialog != null && loadingDialog.isShowing()) {
            return;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
                loadingDialog.setCancelable(false);
            }
        });
    }

    /**
     * Does nothing unless a dialog is showing. The field is cleared after dismissal so showLoading
     * can build a fresh one.
     */
    public void dismissLoading() {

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
     * On success the "data" array is turned into DeviceItems through addDeviceToList. For a group
     * this covers every entry without a "gid" key, and for other devices only the first entry. A
     * JSON error stops the player and marks the play failed, but the online and device-on checks
     * below still run.
     */
    private void handleDeviceInfoResult(int resultCode, JSONObject resultJson) {

        if (ResultUtils.isSuccess(resultCode)) {
            try {
                if (deviceItem.isGroup()) {

                    JSONArray data = resultJson.getJSONArray("data");
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject devJson = data.getJSONObject(i);

                        if (!devJson.has("gid")) {
                            DeviceItem item = DeviceItem.createFromJson(devJson);
                            addDeviceToList(item);
                        }
                    }
                } else {
                    JSONObject json = resultJson.getJSONArray("data").getJSONObject(0);
                    DeviceItem item = DeviceItem.createFromJson(json);
                    addDeviceToList(item);

                }
            } catch (JSONException e) {
                stopPlayer();
                updateStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
            }

            // The checks run in order, and only the first that matches applies: offline, then
            // camera off, then shared video off. An online, switched-on, unrestricted device
            // leaves playback untouched.
            DeviceItem dev = getCurrentDevice();
            if (!dev.isOnline()) {
                stopPlayer();
                updateStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
            } else if (!dev.isDeviceon()) {
                stopPlayer();
                updateStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF);
            } else if (dev.isSharedVideoOff()) {
                stopPlayer();
                updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        } else if (ResultUtils.isNetworkUnavailable(resultCode)) {
            stopPlayer();
            updateStatus(CameraViewCallback.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        } else {
            stopPlayer();
            updateStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
        }
        // Sent on every path, so the views always refresh device info after a reply. The filter
        // drops it while the last status is PERMISSION_LIMITED.
        updateStatus(CameraViewCallback.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    /**
     * Returns true when the new status must be ignored.
     */
    private boolean filterStatusChange(CameraViewCallback.PlayStatus status) {
        Logger.info("mOldStatus = " + statusPresenter + " -- newStatus = " + status + " -- network = " + AppSettings.getBoolean("key_network_available", false));
        // Pause, resume and timeout statuses are dropped while the last status is camera off,
        // permission limited, offline or open failed. They are also dropped while the network is
        // marked unavailable and key_network_available is still false. For example, after OFFLINE,
        // onPause's PAUSE_PLAYING is dropped and statusPresenter stays OFFLINE.
        if (status == PlayStatus.STATUS_PAUSE_PLAYING || status == PlayStatus.STATUS_RESUME_PLAYING
                || PlayStatus.STATUS_CONNECTED_TIME_OUT == status) {
            if ((statusPresenter == PlayStatus.STATUS_CAMERA_OFF
                    || statusPresenter == PlayStatus.STATUS_PERMISSION_LIMITED
                    || statusPresenter == PlayStatus.STATUS_OFFLINE || statusPresenter == CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED)) {
                return true;
            } else if (statusPresenter == PlayStatus.STATUS_NETWORK_UNAVAILABLE) {
                if (!AppSettings.getBoolean("key_network_available", false)) {
                    return true;
                }
            }
        }

        // PERMISSION_LIMITED goes straight to the views and is recorded, but true is returned so
        // updateStatus does no reporting or switch work. After that, every status except
        // REFRESH_DEV_INFO is dropped until a refresh gets through.
        if (status == PlayStatus.STATUS_PERMISSION_LIMITED) {
            mediaViewPresenter.onStatusChanged(status);
            statusPresenter = status;
            return true;
        } else if (statusPresenter == PlayStatus.STATUS_PERMISSION_LIMITED
                && status != PlayStatus.STATUS_REFRESH_DEV_INFO) {
            return true;
        }

        statusPresenter = status;
        return false;
    }

    /**
     * Finds the first device in deviceList that matches this screen and is not hidden, and shows
     * the upgrade dialog for it. isInit is true on the first pass after a list load and false when
     * moving on after a hide. An NVR matches only itself and shows its dialog before any other
     * check.
     */
    private void selectDeviceFromList(boolean isInit) {
        boolean isSwitch = false;
        if (deviceItem.isNvr()) {
            for (DeviceItem item : deviceList) {
                if (item.physical_id.equals(deviceItem.physical_id)) {
                    if (!deviceStore.isHidden(item.physical_id)) {

                        showDeviceSwitchDialog(item);
                        return;
                    }
                }
            }
        }

        for (DeviceItem targetDevace : deviceList) {
            // For a group on the first pass, only the sub-device now playing qualifies. On a later
            // pass any visible sub-device qualifies, the first match ends the walk, and isSwitch
            // stops both loops.
            if (deviceItem.isGroup()) {
                List<DeviceItem> subDevices = deviceItem.devices;
                if (isInit) {
                    for (int j = 0; j < subDevices.size(); j++) {
                        if (targetDevace.physical_id.equals(subDevices.get(j).physical_id)) {
                            if (!deviceStore.isHidden(targetDevace.physical_id)) {

                                if (targetDevace.physical_id.equals(getCurrentDevice().physical_id)) {

                                    showDeviceSwitchDialog(targetDevace);
                                    isSwitch = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (isSwitch) {
                    return;
                }

                for (int i = 0; i < subDevices.size(); i++) {
                    if (targetDevace.physical_id.equals(subDevices.get(i).physical_id)) {
                        if (!deviceStore.isHidden(targetDevace.physical_id)) {

                            if (!isInit) {
                                showDeviceSwitchDialog(targetDevace);
                                isSwitch = true;
                                break;
                            }

                            if (targetDevace.physical_id.equals(getCurrentDevice().physical_id)) {

                                showDeviceSwitchDialog(targetDevace);
                                isSwitch = true;
                                break;
                            }
                        }
                    }
                }

                if (isSwitch) {
                    break;
                }
            } else if (deviceItem.type() == 1 && null != deviceItem.passive_device) {
                List<AccessItem> subDevices = deviceItem.passive_device;
                if (isInit) {
                    for (int j = 0; j < subDevices.size(); j++) {
                        if (targetDevace.physical_id.equals(subDevices.get(j).physical_id)) {
                            if (!deviceStore.isHidden(targetDevace.physical_id)) {
                                if (targetDevace.physical_id.equals(getCurrentDevice().physical_id)) {

                                    showDeviceSwitchDialog(targetDevace);
                                    isSwitch = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (isSwitch) {
                    return;
                }

                for (int i = 0; i < subDevices.size(); i++) {
                    if (targetDevace.physical_id.equals(subDevices.get(i).physical_id)) {
                        if (!deviceStore.isHidden(targetDevace.physical_id)) {

                            showDeviceSwitchDialog(targetDevace);
                            isSwitch = true;
                            break;
                        }
                    }
                }
                if (isSwitch) {
                    break;
                }
            } else {
                // Plain devices match only their own physical id. isSwitch is not set here, so the
                // outer walk carries on through the rest of the list.
                if (targetDevace.physical_id.equals(deviceItem.physical_id)) {
                    if (!deviceStore.isHidden(targetDevace.physical_id)) {

                        showDeviceSwitchDialog(targetDevace);
                    }
                }
            }
            if (isSwitch) {
                break;
            }
        }
    }


    /**
     * Listener for the dialog's second button. It holds the fragment and the device, asks
     * DeviceManager to remove that device, and passes the outcome to DeviceRemoveResultCallback.
     */
    static class DeviceRemoveClickListener implements DialogInterface.OnClickListener {
        final CameraLiveCruiseFragment fragment;
        final DeviceItem item;

        DeviceRemoveClickListener(CameraLiveCruiseFragment fragment, DeviceItem item) {
            this.fragment = fragment;
            this.item = item;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (null != fragment.deviceManager) {
                fragment.deviceManager.removeDevice(item.physical_id, new DeviceRemoveResultCallback(this));
            }
        }

        /**
         * On success it closes the dialog and opens the update screen for the same device. On
         * failure it shows the error message for the result code, and the dialog stays open.
         */
        static class DeviceRemoveResultCallback implements ApiCallbacks.ResultCallback {
            final DeviceRemoveClickListener listener;

            DeviceRemoveResultCallback(DeviceRemoveClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void onResult(final int resultCode) {
                if (ResultUtils.isSuccess(resultCode)) {
                    if (null != listener.fragment.removeDialog) {
                        listener.fragment.removeDialog.dismiss();
                        listener.fragment.removeDialog = null;
                    }
                    listener.fragment.openUpdateActivity(listener.item);
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        }
    }

    /**
     * Puts the device under the same "device_item" key that newInstance uses.
     */
    final void openUpdateActivity(DeviceItem deviceItem) {
        Intent intent = new Intent(context, UpdateDeviceActivity.class);
        intent.putExtra("device_item", deviceItem);
        startActivity(intent);
    }

    /**
     * Shows CAMERA_OPENING at once. On success it marks the current device on locally and starts
     * play only if the fragment is still active. On failure it sets CAMERA_OPEN_FAILED, and the
     * filter then drops later pause, resume and timeout statuses.
     */
    private void startCameraOpen() {
        updateStatus(PlayStatus.STATUS_CAMERA_OPENING);
        if (null != deviceManager) {
            deviceManager.openCamera(getCurrentDevice(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(final int resultCode) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        getCurrentDevice().device_on = 1;
                        getCurrentDevice().device_status = 1;
                        if (isActive()) {
                            startPlay(channelIndex);
                        }
                    } else {
                        updateStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED);
                        AppUtil.showShortToastRes(R.string.tip_play_failed_on_camera);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when inactive. The first button hides the device permanently in deviceStore so
     * isHidden skips it later, removes it from deviceList and moves on to the next candidate. For
     * example, with the list [A, B], dismissing A leaves [B], and selectDeviceFromList(false) may
     * then show B.
     */
    private void showDeviceSwitchDialog(DeviceItem dv) {
        if (!isActive()) {
            return;
        }

        removeDialog = DialogUtils.showForceUpgradeTwoButtonDialog(context, dv, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != removeDialog) {
                            removeDialog.dismiss();
                            removeDialog = null;
                            deviceStore.hideDevice(dv.physical_id);
                            if (null != deviceList && deviceList.size() > 0) {
                                for (int i = 0; i < deviceList.size(); i++) {
                                    if (deviceList.get(i).physical_id.equals(dv.physical_id)) {
                                        deviceList.remove(i);
                                        break;
                                    }
                                }
                            }
                            if (!AppUtils.isListEmpty(deviceList)) {
                                selectDeviceFromList(false);
                            }
                        }
                    }
                },
                new DeviceRemoveClickListener(this, dv)
        );
    }

    /**
     * Picks the retry for the status shown. Offline, limited and camera-off statuses refresh
     * device info, which is the one status the permission filter lets through. Network trouble
     * opens the Wi-Fi settings. Any other status plays again if the current device is on, else
     * refreshes.
     */
    private void handleStatusAction(CameraViewCallback.PlayStatus status) {
        switch (status) {
            case STATUS_OFFLINE:
            case STATUS_PERMISSION_LIMITED:
            case STATUS_CAMERA_OFF:
                updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                break;
            case STATUS_NETWORK_UNAVAILABLE:
                startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                break;
            default:
                if (!getCurrentDevice().isDeviceon()) {
                    updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    break;
                }
                updateStatus(PlayStatus.STATUS_START_PLAY);
                break;
        }
    }

    @Override
    public void onSwitchCamera() {
        mediaViewPresenter.onSwitchCamera();
        super.onSwitchCamera();
    }

    /**
     * Applies a status in this order: filter, outcome report, views, then any action. Failure
     * statuses report "failed" and DO_PLAYING reports "ok" to OpReportApi with action 2 and a time
     * in whole seconds, for example 12345678 ms becomes 12345. The report callback only logs.
     */
    public void updateStatus(final CameraViewCallback.PlayStatus status) {

        Logger.info("updateStatus status:" + status);

        if (filterStatusChange(status)) {
            return;
        }

        if (status == CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF
                || status == CameraViewCallback.PlayStatus.STATUS_CAMERA_OPEN_FAILED
                || status == CameraViewCallback.PlayStatus.STATUS_CONNECTION_BROKEN
                || status == CameraViewCallback.PlayStatus.STATUS_OFFLINE
                || status == CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT) {
            OpReportApi.report(deviceItem.physical_id, 2,
                    System.currentTimeMillis() / 1000, "failed", new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int resultCode, JSONObject resultJson) {
                            Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + resultCode);
                        }
                    });
        } else if (status == PlayStatus.STATUS_DO_PLAYING) {
            OpReportApi.report(deviceItem.physical_id, 2,
                    System.currentTimeMillis() / 1000, "ok", new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int resultCode, JSONObject resultJson) {
                            Logger.debugTagged("op_report", "HOME_CLICK_LIVE_VIDEO result:" + resultCode);
                        }
                    });
        }

        if (null != mediaViewPresenter) {
            mediaViewPresenter.onStatusChanged(status);
        }

        switch (status) {
            case STATUS_INITIAL: {
                break;
            }
            // Marks the fragment initialized and starts play before any fetch, so playback does
            // not wait for device info. A later handleDeviceInfoResult can still stop it. Groups
            // and NVRs always reload the upgrade list and also fetch status when on the new
            // platform. Other devices fetch status when on the new platform and reload the list
            // otherwise.
            case STATUS_REFRESH_DEV_INFO: {
                statusInitialized = true;
                updateStatus(PlayStatus.STATUS_START_PLAY);
                if (deviceItem.isGroup() || deviceItem.isNvr()) {
                    requestDeviceList();
                    DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(dev.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject resultJson) {
                                handleDeviceInfoResult(resultCode, resultJson);
                            }
                        });
                    }
                } else {

                    final DeviceItem dev = getCurrentDevice();
                    if (dev.isNewPlatformDevice()) {
                        DeviceRequests.getDeviceStatusList(dev.physical_id, new HttpCallbacks.HttpResultListener() {
                            @Override
                            public void onHttpResult(int resultCode, JSONObject resultJson) {
                                handleDeviceInfoResult(resultCode, resultJson);
                            }
                        });
                    } else {
                        requestDeviceList();
                    }
                }

                break;
            }
            case STATUS_UPDATE_DEV_INFO: {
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
            case STATUS_START_PLAY: {
                Logger.info("STATUS_START_PLAY -- mCurrChannel = " + channelIndex);
                startPlay(channelIndex);
                break;
            }
            // Stops the stream and audio but keeps the player, so RESUME_PLAYING can restart it
            // with startPlay.
            case STATUS_PAUSE_PLAYING: {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null) {
                    player.stopPlay();
                    stopAudio();
                }
                break;
            }
            case STATUS_RESUME_PLAYING: {
                startPlay(channelIndex);
                break;
            }
            case STATUS_CAMERA_OPEN_FAILED:
            case STATUS_PERMISSION_LIMITED: {
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * The status timer is scheduled before the permission check, so polling starts even when
     * playback is refused. A refused check has already set PERMISSION_LIMITED, and the method
     * returns without touching the player.
     */
    private void startPlay(int index) {
        startStatusTimer();
        if (!checkPlayPermission()) {
            return;
        }
        playView.onPreviewChanged(index);
        setChannel(index);
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (null != player) {
            int lastStreamType = player.getStreamType();
            Logger.info("---------startPlay-----mediaType:" + lastStreamType);
            Logger.info("---------startPlay----device type:" + deviceItem.type());
            // A known stream type is reused with adjustments. 0 moves up to 1 when the current
            // device supports full-screen play. 1 is kept only for a full-screen-capable device
            // that is not type 1, else it drops to 0, and any other value such as 2 is kept as is.
            if (lastStreamType != -1) {
                if (lastStreamType == 0) {
                    if (getCurrentDevice().isSupportFullScreenPlay()) {
                        player.switchStreamType(1);
                    } else {
                        player.switchStreamType(lastStreamType);
                    }
                } else if (lastStreamType == 1) {
                    if (getCurrentDevice().isSupportFullScreenPlay() && deviceItem.type() != 1) {
                        player.switchStreamType(lastStreamType);
                    } else {
                        player.switchStreamType(0);
                    }
                } else {
                    player.switchStreamType(lastStreamType);
                }

            } else {
                // With no stream yet (-1), the choice is: type 1 gets 0, type 30 gets 2, a device
                // whose isExtendValid(24, false) holds gets 2, then 1 when the current device
                // supports full-screen play, else 0. For example, a type 30 device starts on
                // stream 2.
                if (deviceItem.type() == 1) {
                    player.switchStreamType(0);
                } else if (deviceItem.type() == 30) {
                    player.switchStreamType(2);
                } else if (deviceItem.type() != 1) {
                    DeviceItem userDeviceItem = getCurrentDevice();
                    if (deviceItem.isExtendValid(24, false)) {
                        Logger.logLocation();
                        player.switchStreamType(2);
                    } else {
                        if (userDeviceItem.isSupportFullScreenPlay()) {
                            player.switchStreamType(1);
                        } else {
                            player.switchStreamType(0);
                        }
                    }
                }
            }
        }
    }


    /**
     * Stops the stream but keeps the player for later startPlay calls.
     */
    public void stopPlayer() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (null != player) {
            player.stopPlay();
        }
    }

    /**
     * Owners pass at once, and so does a null deviceItem. An NVR is checked on the parent, and
     * everything else on the current device. A failing check has already pushed
     * PERMISSION_LIMITED, so callers only need to stop.
     */
    public boolean checkPlayPermission() {
        if (null == deviceItem || deviceItem.isOwned()) {
            return true;
        }

        int result;
        if (deviceItem.isNvr()) {
            result = checkItemPermission(deviceItem);
        } else {
            result = checkItemPermission(getCurrentDevice());
        }

        return result != 0;
    }

    /**
     * Returns 0 and pushes PERMISSION_LIMITED when the item is not owned and lacks the "rb"
     * permission. Otherwise it returns 1.
     */
    public int checkItemPermission(DeviceItem item) {
        if (!item.isOwned() && !item.hasPermission("rb")) {
            updateStatus(PlayStatus.STATUS_PERMISSION_LIMITED);
            return 0;
        }

        return 1;
    }

    /**
     * A non-empty list means more devices may need the dialog, so the next one is offered. An
     * empty list reapplies the channel and pushes the given status.
     */
    private void refreshDevices(CameraViewCallback.PlayStatus status) {
        if (!AppUtils.isListEmpty(deviceList)) {
            selectDeviceFromList(false);
        } else {
            setChannel(channelIndex);
            updateStatus(status);
        }
    }

    /**
     * Returns what checkUpgrade returns, or false without a manager. The callback replaces
     * deviceList only on success with a non-empty list and then runs the first-pass selection, so
     * an empty reply leaves the old list in place.
     */
    private boolean requestDeviceList() {
        if (deviceManager != null) {
            return deviceManager.checkUpgrade(deviceItem, true, new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(final int resultCode, List<DeviceItem> deviceList) {
                    if (ResultUtils.isSuccess(resultCode)) {
                        if (!AppUtils.isListEmpty(deviceList) && deviceList.size() > 0) {
                            CameraLiveCruiseFragment.this.deviceList = deviceList;
                            selectDeviceFromList(true);
                        }
                    }
                }
            });
        } else {
            return false;
        }
    }

    /**
     * Empty hook run at the end of initData binding. Subclasses can override it.
     */
    protected void setupExtras(Bundle savedInstanceState) {

    }

    /**
     * Empty hook run in onDestroy after the timers stop and before the engine is destroyed.
     */
    protected void releaseExtras() {

    }

    @Override
    protected void bindViews() {
        Logger.logLocation();
        cruiseGridContainer = (VisibilityListenerFrameLayout) findView(R.id.fl_scroll_grid_view_multi_row);
        cruiseGridView = (RecyclerView) findView(R.id.scroll_grid_view_multi_row);
        cloudExpiringView = (CameraPlayFreeCloudExpiringView) findView(R.id.camera_play_free_cloud_expiring_view);
        portCruiseView = (CameraLiveMediaViewCruise) findView(R.id.camera_media_view_port);
        landMediaView = (CameraLiveMediaView) findView(R.id.camera_media_view_land);
        actionBarView = (CameraActionBarView) findView(R.id.camera_action_view);
        statusView = (CameraStatusView) findView(R.id.status_view);
        playView = (CameraPlayView) findView(R.id.camera_play_view);
        callingView = (CameraCallingView) findView(R.id.camera_calling_view);
        if (isFullScreen()) {
            portCruiseView.setBackgroundResource(R.drawable.gradient_reverse);
        }
    }

    @Override
    protected AbsPlayView getYuvPlayView(View piece) {
        Logger.logLocation();
        YuvPlayView yuvPlayView = (YuvPlayView) playView.getPlayView();
        if (isFullScreen()) {
            yuvPlayView.setScaleType(AbsPlayView.ScaleType.FIT_XY);
            yuvPlayView.setViewRatio(9f / 16);
            setFullScreen(false);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        return yuvPlayView;
    }

    @Override
    public void onFrameData(byte[] data, byte[] Y, byte[] UV, int fps) {
        super.onFrameData(data, Y, UV, fps);
        //更新视屏帧率
        if (playView != null) {
            playView.onVideoFrame(fps);
        }
    }

    @Override
    public void onAudioData(byte[] data, int len) {
        super.onAudioData(data, len);
        portCruiseView.setAudioPlayData(data, len);
        landMediaView.setAudioPlayData(data, len);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        Logger.logLocation();
        return inflater.inflate(R.layout.media_fragment_play_live_cruise, container, false);
    }

    @Override
    public void toggleGridVisibility() {
        if (cruiseGridContainer != null) {
            cruiseGridContainer.setVisibility(cruiseGridContainer.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        onMessage(position, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mediaViewPresenter.onDisplayConfigChanged(newConfig);
        if (isMultiChannel()) {
            cruiseGridContainer.setVisibility(View.GONE);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            landMediaView.setTalking(portCruiseView.getTalking());
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            portCruiseView.setTalking(landMediaView.getTalking());
        }
    }

    @Override
    public void onDestroy() {
        mediaViewPresenter.release();
        cancelTimers();

        AbsPlayView api = absPlayView;
        if (api instanceof YuvPlayView) {
            ((YuvPlayView) api).releaseSensor();
        }

        releaseExtras();

        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        updateStatus(PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (statusInitialized && !isPaused()) {
            updateStatus(PlayStatus.STATUS_RESUME_PLAYING);
        } else {
            updateStatus(PlayStatus.STATUS_REFRESH_DEV_INFO);
        }

        DeviceRequests.getDeviceStatusList(getCurrentDevice().physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject resultJson) {
                // The shared handler runs first. Then the first data entry sets the trace and
                // privacy views and stores device_on and device_online on deviceItem. Any missing
                // key or parse error is swallowed, which leaves those views unchanged.
                handleDeviceInfoResult(resultCode, resultJson);

                try {
                    JSONObject data = (JSONObject) resultJson.getJSONArray("data").get(0);
                    int motion_trace = data.getInt("motion_trace");
                    int device_on = data.getInt("device_on");
                    int device_online = data.getInt("device_online");
                    Log.e("aaa", "device_on  " + device_on);
                    Message message = new Message();
                    message.what = motion_trace;
                    if (motion_trace == 0) {
                        portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_TRACE_OFF);
                    } else {
                        portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_TRACE_ON);
                    }

                    deviceItem.device_on = device_on;
                    if (device_on == 1) {
                        portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);
                        playView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_OFF);

                    } else {
                        portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                        playView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_PRIVATE_ON);
                        statusView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF);
                    }

                    deviceItem.device_online = device_online;

                } catch (Exception e) {

                }


            }
        });

        // Only type 37 devices, the same type that starts CruiseManager in newInstance, refresh
        // the auto-cruise state.
        if (deviceItem.type() == 37) {
            refreshAutoMode();
        }
    }

    /**
     * Fetches the status list again and shows cruise on for any nonzero auto_cruise, off for 0.
     * Errors are swallowed. The getDevice call only logs the stored auto_cruise value.
     */
    public void refreshAutoMode() {
        Log.e("aaa", "===================  refrestAutoMode");
        DeviceRequests.getDeviceStatusList(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int resultCode, JSONObject resultJson) {
                try {
                    JSONObject data = resultJson.getJSONArray("data").getJSONObject(0);
                    int auto_cruise = data.getInt("auto_cruise");
                    Log.e("bbb", "获取的状态A    " + auto_cruise);
                    if (auto_cruise == 0) {
                        portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_OFF);
                    } else {
                        portCruiseView.onStatusChanged(CameraViewCallback.PlayStatus.STATUS_START_CRUISE_ON);
                    }
                } catch (Exception e) {

                }


            }
        });
        DeviceManager.getInstance().getDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem deviceItem) {
                int auto_cruise = deviceItem.auto_cruise;

                Log.e("aaa", "请求的参数A   " + auto_cruise);
                Log.e("aaa", "auto_cruise  " + auto_cruise);
            }
        });
    }

    /**
     * First run after 100 ms and then every 3000 ms, for example at 100, 3100 and 6100 ms. Each
     * call adds another repeating task to cruiseTimer, and they all run on the Timer's thread.
     */
    public void startStatusTimer() {
        cruiseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                queryAccSetStatus();
            }
        }, 100, 3000);
    }

    @Override
    public void onStart() {
        super.onStart();
        mediaViewPresenter.onDisplayConfigChanged(getResources().getConfiguration());
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != accSetEngine) {
            accSetEngine.sendCommand(3, channelIndex);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (null != cruiseGridContainer
                && cruiseGridContainer.getVisibility() == View.VISIBLE) {
            cruiseGridContainer.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    protected void onEventMessage(EventMessage message) {
        int msgId = message.what;
        switch (msgId) {
            case 311: {
                if (null != removeDialog) {
                    removeDialog.dismiss();
                    removeDialog = null;
                }
                if (null != deviceList && deviceList.size() > 0) {
                    DeviceItem dev = (DeviceItem) message.obj;
                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).physical_id.equals(dev.physical_id)) {
                            deviceList.remove(i);
                            break;
                        }
                    }
                }
                refreshDevices(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                break;
            }
            case 310: {
                if (null != removeDialog) {
                    removeDialog.dismiss();
                    removeDialog = null;
                }

                if (null != deviceList && deviceList.size() > 0) {

                    DeviceItem dev = (DeviceItem) message.obj;

                    for (int i = 0; i < deviceList.size(); i++) {
                        if (deviceList.get(i).physical_id.equals(dev.physical_id)) {
                            deviceList.remove(i);
                            deviceStore.hideDevice(dev.physical_id);
                            break;
                        }
                    }

                    if (deviceItem.isGroup()) {
                        for (int i = 0; i < deviceItem.devices.size(); i++) {
                            DeviceItem dc = deviceItem.devices.get(i);
                            if (dc.physical_id.equals(dev.physical_id)) {
                                dc.last_version = dev.last_version;
                                dc.update_url = dev.update_url;
                                dc.update_state = dev.update_state;
                                dc.silence_upgrade = dev.silence_upgrade;
                                // 1L << 30 sets bit 30 of the long capacity field before the item
                                // is saved through updateDevice with -1 and no callback.
                                dc.device_supply_capacity |= (1L << 30);
                                if (null != deviceManager) {
                                    deviceManager.updateDevice(dc, -1, null);
                                }
                                break;
                            }
                        }
                        refreshDevices(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else if (deviceItem.isNvr()) {
                        if (deviceItem.physical_id.equals(dev.physical_id)) {
                            deviceItem.last_version = dev.last_version;
                            deviceItem.update_url = dev.update_url;
                            deviceItem.update_state = dev.update_state;
                            deviceItem.silence_upgrade = dev.silence_upgrade;
                            deviceItem.device_supply_capacity |= (1L << 30);
                            if (null != deviceManager) {
                                deviceManager.updateDevice(deviceItem, -1, null);
                            }
                        } else {
                            // For an NVR sub-device the stored item loads asynchronously, and the
                            // fields are copied inside the callback. refreshDevices below
                            // therefore runs before that copy finishes.
                            List<AccessItem> subDevices = deviceItem.passive_device;
                            if (null != subDevices) {
                                AccessItem accessItem;
                                Iterator<AccessItem> iterator = subDevices.iterator();

                                while (iterator.hasNext()) {
                                    accessItem = iterator.next();
                                    if (accessItem.physical_id.equals(dev.physical_id)) {
                                        if (null != deviceManager) {
                                            deviceManager.getDevice(accessItem.physical_id, new DeviceManager.DeviceCallback() {
                                                @Override
                                                public void onDeviceLoaded(DeviceItem deviceItem) {
                                                    if (null != deviceItem) {
                                                        deviceItem.last_version = dev.last_version;
                                                        deviceItem.update_url = dev.update_url;
                                                        deviceItem.update_state = dev.update_state;
                                                        deviceItem.silence_upgrade = dev.silence_upgrade;
                                                        deviceItem.device_supply_capacity |= (1L << 30);
                                                        deviceManager.updateDevice(deviceItem, -1, null);
                                                    }
                                                }
                                            });
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        refreshDevices(PlayStatus.STATUS_REFRESH_DEV_INFO);
                    } else {
                        // A plain device is reloaded, the loaded copy replaces deviceItem, and the
                        // refresh runs inside the callback. A null result still refreshes, using
                        // the old item.
                        if (null != deviceManager) {
                            deviceManager.getDevice(deviceItem.physical_id, new DeviceManager.DeviceCallback() {
                                @Override
                                public void onDeviceLoaded(DeviceItem device) {
                                    if (null != device) {
                                        deviceItem = device;
                                        deviceItem.device_supply_capacity |= (1L << 30);
                                        deviceManager.updateDevice(deviceItem, -1, null);
                                    }

                                    refreshDevices(PlayStatus.STATUS_REFRESH_DEV_INFO);
                                }
                            });
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    protected boolean isLandscapeSupported() {
        return true;
    }

    /**
     * Keeps the title arrow in step with the grid and calls onGridShown or onGridHidden on each
     * change. A tap on the container or on the grid itself closes the grid, so taps outside the
     * channel items dismiss it.
     */
    private class CruiseVisibilityListener implements VisibilityListenerFrameLayout.VisibilityListener, View.OnClickListener {
        @Override
        public void onVisibilityChanged(int visibility) {
            ((CameraPlayActivity) getActivity()).updateTitleArrow(visibility == View.VISIBLE);
            if (visibility == View.VISIBLE) {
                onGridShown();
            } else {
                onGridHidden();
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.fl_scroll_grid_view_multi_row
                    || v.getId() == R.id.scroll_grid_view_multi_row) { //面板取消
                cruiseGridContainer.setVisibility(View.GONE);
            }
        }
    }

}
