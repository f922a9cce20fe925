/*
 * Live camera screen for adding a new PTZ preset, or for renaming or deleting an existing one,
 * built on BasePlayFragment's player. The static factory methods store the device and preset in
 * static fields and set isEDIT. initViews, initAccSetEngine and savePreset read those fields
 * later, so only one set of preset data is held at a time. Play status flows through setStatus,
 * which forwards each status to the CameraViewController and drives the player, while device
 * status replies go through handleDeviceInfo. Preset commands are sent as JSON over a
 * DeviceAccSetEngine created in createPlayView, and its listener closes the screen when the device
 * confirms an add or rename. Deletion goes through an HTTP request instead.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.cruise.preset.PresetStore;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.playview.AbsPlayView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.CameraPlayView;
import com.cydedex.ui.media.view.CameraStatusView;
import com.cydedex.ui.media.view.CameraViewController;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CruiseEditFragment extends BasePlayFragment implements ActionListener
{
    /**
     * Created in initController. setStatus, the player callbacks and onDestroy all reach it, and
     * every caller except onBreak and onDestroy checks it for null first.
     */
    protected CameraViewController mPlayController;
    protected CameraPlayView mCameraPlayView;
    private InputEditTextView mEditName;
    private CameraStatusView mStatusView;
    /**
     * False until the first STATUS_REFRESH_DEV_INFO. After that, onResume takes the resume path
     * instead of refreshing device info.
     */
    private boolean mRefresh = false;
    private int mTime = 0;
    private DeviceAccSetEngine deviceAccSetEngine;
    /**
     * These are static, so every instance shares them. The factory methods set them before the
     * fragment is shown, and a later factory call overwrites them.
     */
    private static String presetId;
    private static String presetName;
    private static String presetType;
    private static String coord;
    private static DeviceItem mDevInfo;
    /**
     * True only when the fragment is made by createEditInstance. It picks the title, shows the
     * delete row, sends ptz_move_to when the engine is created, and makes savePreset send
     * preset_set instead of preset_add.
     */
    static boolean isEDIT = false;
    private DeviceAccSetEngine.ResponseListener listener;

    public void stopPlayer()
    {
        DevicePlayer player = (DevicePlayer)getPlayer();
        if (player != null)
            player.stopPlay();
    }

    /**
     * Handles a device status reply. On success the first item of data replaces the device item.
     * The checks then run in order, so offline wins over camera-off, and camera-off wins over
     * shared video being off. Every path ends by posting STATUS_UPDATE_DEV_INFO.
     */
    private void handleDeviceInfo(int code, JSONObject data)
    {
        if (ResultUtils.isSuccess(code))
        {
            try
            {
                DeviceItem item = DeviceItem.createFromJson(data.getJSONArray("data").getJSONObject(0));
                setDeviceItem(item);
            }
            catch (JSONException e)
            {
                // If the reply cannot be parsed, the item is not replaced, and the checks below
                // run on the device item already held.
                stopPlayer();
                setStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
            }

            DeviceItem devInfo = getDeviceItem();
            if (!devInfo.isOnline())
            {
                stopPlayer();
                setStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
            }
            else if (!devInfo.isDeviceon())
            {
                stopPlayer();
                setStatus(CameraViewCallback.PlayStatus.STATUS_CAMERA_OFF);
            }
            else if (devInfo.isSharedVideoOff())
            {  //用户没有观看权限
                stopPlayer();
                setStatus(CameraViewCallback.PlayStatus.STATUS_PERMISSION_LIMITED);
            }
        }
        else if (ResultUtils.isNetworkUnavailable(code))
        {
            stopPlayer();
            setStatus(CameraViewCallback.PlayStatus.STATUS_NETWORK_UNAVAILABLE);
        }
        else
        {
            stopPlayer();
            setStatus(CameraViewCallback.PlayStatus.STATUS_PLAY_FAILED);
        }
        setStatus(CameraViewCallback.PlayStatus.STATUS_UPDATE_DEV_INFO);
    }

    public static CruiseEditFragment createAddInstance(DeviceItem device)
    {
        // Add mode clears presetName so the name box starts empty, and sets isEDIT false.
        // presetId, presetType and coord keep any values left by an earlier edit call.
        CruiseEditFragment fragment = new CruiseEditFragment();
        Bundle b = new Bundle();
        b.putSerializable("device_item", device);
        fragment.setArguments(b);
        presetName = "";
        isEDIT = false;
        mDevInfo = device;
        return fragment;
    }

    //编辑
    public static CruiseEditFragment createEditInstance(DeviceItem device,String preID,String preTYP,String preNAM,String preIMG)
    {
        // Edit mode stores the preset id, type and name, and keeps preIMG as coord, which
        // initAccSetEngine later sends to the camera. It also switches auto cruise off at once,
        // before the fragment is shown.
        CruiseEditFragment fragment = new CruiseEditFragment();
        Bundle b = new Bundle();
        b.putSerializable("device_item", device);
        fragment.setArguments(b);
        presetId = preID;
        presetType = preTYP;
        presetName = preNAM;
        coord = preIMG;
        isEDIT = true;
        mDevInfo = device;
        disableAutoCruise();
        return fragment;
    }

    //关闭自动巡航
    public static void disableAutoCruise()
    {
        // Sends modifyDeviceCruise with 0, -1, -1 for the device held in mDevInfo, so mDevInfo
        // must be set first. Only on success is the local copy marked auto_cruise = 0 and posted
        // as event 8.
        DeviceRequests.modifyDeviceCruise(mDevInfo.physical_id, 0, -1, -1,new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject result) {
                if(ResultUtils.isSuccess(code)){
                    mDevInfo.auto_cruise = 0;
                    EventBus.post(new EventMessage(8, mDevInfo));
                }
            }
        });
    }

    /**
     * Points the play view and the base class at the channel, then settles the player's play mode
     * from what the device supports.
     */
    private void applyPlayMode(int position)
    {
        mCameraPlayView.onPreviewChanged(position);
        onChannelChanged(position);
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null)
        {
            int playmode = player.getPlayMode();
            // For mode -1 and a device whose type() is not 1: extend flag 24 gives mode 2,
            // otherwise full-screen support gives 1, otherwise 0. A type 1 device stays at -1.
            if (playmode == -1)
            {
                if (deviceItem.type() != 1)
                {
                    DeviceItem dev_info = getDeviceItem();

                    if(deviceItem.isExtendValid(24, false)) {
                        Logger.logLocation();
                        player.setPlayMode(2);
                    }else if (dev_info.isSupportFullScreenPlay()) {
                        player.setPlayMode(1);
                    } else {
                        player.setPlayMode(0);
                    }
                }
            }
            else if (playmode == 0)
            {
                // Mode 0 is raised to 1 when the device supports full-screen play.
                DeviceItem dev_info = getDeviceItem();
                if (dev_info.isSupportFullScreenPlay())
                    player.setPlayMode(1);
                else
                    player.setPlayMode(playmode);
            }
            else if (playmode == 1)
            {
                // Mode 1 is kept only for a full-screen-capable device whose type() is not 1.
                // Otherwise it drops to 0.
                DeviceItem dev_info = getDeviceItem();
                if ((dev_info.isSupportFullScreenPlay()) && deviceItem.type() != 1)
                {
                    player.setPlayMode(playmode);
                }
                else
                {
                    player.setPlayMode(0);
                }
            }
            else
            {
                // Any other mode, such as 2, is set again unchanged.
                player.setPlayMode(playmode);
            }
        }
    }

    @Override
    public void OnAbsoluteTime(int time)
    {
        super.OnAbsoluteTime(time);
        if (time != mTime)
            mTime = time;
    }

    @Override
    public void onBreak()
    {
        // The controller is told before the base class handles the break.
        mPlayController.onStatusChanged(com.cydedex.ui.media.callback.CameraViewCallback.PlayStatus.STATUS_CONNECTION_BROKEN);
        super.onBreak();
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState)
    {
        // The controller may not exist yet when this runs. In that case initController binds the
        // player itself through getPlayer().
        VideoPlayer player = new DevicePlayer(deviceItem, 0, 0);
        if (mPlayController != null)
            mPlayController.setPlayer((DevicePlayer)player);
        return player;
    }

    @Override
    public void onPlayProgress(int total, int progress)
    {
        // Player callbacks are ignored once the fragment is no longer active.
        if (!isActive())
            return;

        if (mPlayController != null)
            mPlayController.onProgress(total, progress);
    }

    @Override
    public void onPlayStateChanged(int state, boolean succeed, String reason)
    {
        if (!isActive())
            return;

        if (mPlayController != null)
            mPlayController.onPlayEvent(state, succeed, reason);

        switch (state)
        {
            // For states 1 and 33 only a failure changes the status. A reason equal to "Device is
            // offline", ignoring case, shows offline. Any other reason, including an empty one,
            // shows a connection timeout.
            case 1:
            case 33:
                if (succeed)
                    break;

                if (!TextUtils.isEmpty(reason) && reason.equalsIgnoreCase("Device is offline"))
                    setStatus(CameraViewCallback.PlayStatus.STATUS_OFFLINE);
                else
                    setStatus(CameraViewCallback.PlayStatus.STATUS_CONNECTED_TIME_OUT);
                break;
            // States 16 and 2 change the status only when succeed is true.
            case 16:
                if (succeed)
                    setStatus(CameraViewCallback.PlayStatus.STATUS_DO_PLAYING);
                break;
            case 2:
                if (succeed)
                    setStatus(CameraViewCallback.PlayStatus.STATUS_STOP_PLAYING);
                break;
        }
    }

    @Override
    public void onMessage(int arg1, Message msg)
    {
        if (mPlayController != null)
            mPlayController.onMessage(arg1,msg);
    }

    @Override
    protected void initController(Bundle savedInstanceState)
    {
        // mStatusView and mCameraPlayView are assigned in initViews, so initViews must have run
        // before this.
        mPlayController = new CameraViewController();

        mPlayController.addView(mStatusView);
        if (mCameraPlayView != null)
            mPlayController.addView(mCameraPlayView);

        mPlayController.bind(this, (DevicePlayer)getPlayer(), this);

        setStatus(CameraViewCallback.PlayStatus.STATUS_INITIAL);
    }

    @Override
    public void onPlayError(int state, String reason)
    {
        if (!isActive())
            return;
        if (mPlayController != null)
            mPlayController.onPlayError(state, reason);
    }

    @Override
    public void onStreamInfo(byte[] videoInfo, byte[] audioInfo, byte[] privateInfo, int frameRate)
    {
        super.onStreamInfo(videoInfo, audioInfo, privateInfo, frameRate);
        // The frame rate from the stream info is passed on to the play view.
        if (mCameraPlayView != null)
            mCameraPlayView.onVideoFrame(frameRate);
    }

    @Override
    public void onStreamData(byte[] streamData, int type)
    {
        super.onStreamData(streamData, type);
    }

    @Override
    protected void initViews()
    {
        // Installs the layout's toolbar as the action bar. Its left text goes back and its right
        // text saves the preset.
        Toolbar toolbar = (Toolbar)findView(R.id.common_toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        View btnLeft = toolbar.findViewById(R.id.text_left);
        View btnrihgt = toolbar.findViewById(R.id.text_right);
        TextView title = (TextView) toolbar.findViewById(R.id.text_title);
        title.setVisibility(View.VISIBLE);
        if(isEDIT){
            title.setText("Edit Position");
        }else {
            title.setText(getResources().getString(R.string.txt_activity_cruise_add));
        }
        btnLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        btnrihgt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePreset();
            }
        });
        // The delete row is shown only when editing.
        findView(R.id.mRlDelete).setVisibility(isEDIT?View.VISIBLE:View.GONE);
        findView(R.id.mRlDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two or fewer stored presets a different warning text is shown. In either
                // case deletion happens only on the positive button.
                if(PresetStore.getCount()<=2){
                    DialogUtils.showConfirmTextDialog(getContext(), getResources().getString(R.string.txt_tip_cruise_position_more_than2), getResources().getString(R.string.cancel), getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                deletePreset();
                            }
                        }
                    });
                }else
                DialogUtils.showConfirmTextDialog(getContext(), getResources().getString(R.string.txt_dialog_cruise_tip2), getResources().getString(R.string.cancel), getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            deletePreset();
                        }
                    }
                });
            }
        });
        mStatusView = (CameraStatusView)findView(R.id.status_view);
        mCameraPlayView = (CameraPlayView)findView(R.id.camera_play_view);
        mEditName = (InputEditTextView)findView(R.id.mEditName);
        // Fills in the name in edit mode. Add mode has already cleared presetName, so the box
        // stays empty.
        if(!TextUtils.isEmpty(presetName)){
            mEditName.setText(presetName);
        }
    }

    @Override
    protected AbsPlayView createPlayView(View cameraView)
    {
        // Building the play view also creates the command engine and, in edit mode, sends the
        // move-to command. mCameraPlayView must already be set by initViews.
        initAccSetEngine();
        return ((YuvPlayView) mCameraPlayView.getPlayView());
    }

    @Override
    public void onItemClick(int position)
    {
        // Item clicks are forwarded to the controller as a message with no Message object.
        onMessage(position, null);
    }

    @Override
    public void onBreakPlaceholder() {

    }

    @Override
    public void onDestroy()
    {
        // Teardown runs in this order: controller, the YUV view's sensor, command engine, base
        // class, then any loading dialog.
        mPlayController.release();
        if (absPlayView instanceof YuvPlayView)
            ((YuvPlayView) absPlayView).releaseSensor();
        if(deviceAccSetEngine!=null){
            deviceAccSetEngine.destroy();
            deviceAccSetEngine = null;
        }
        super.onDestroy();
        releaseDialog();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Pausing stops the player and audio through setStatus.
        setStatus(CameraViewCallback.PlayStatus.STATUS_PAUSE_PLAYING);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The first resume has mRefresh false and goes through STATUS_REFRESH_DEV_INFO. Later
        // resumes restart play unless isPaused() is true.
        if (mRefresh && !isPaused())
        {
            setStatus(CameraViewCallback.PlayStatus.STATUS_RESUME_PLAYING);
        }
        else
        {
            setStatus(CameraViewCallback.PlayStatus.STATUS_REFRESH_DEV_INFO);
        }
        // This status request runs on every resume. For a new-platform device the refresh path has
        // already sent one, so two replies reach handleDeviceInfo.
        DeviceRequests.getDeviceStatusList(getDeviceItem().physical_id,new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject data) {
                handleDeviceInfo(code,data);

            }
        });
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container)
    {
        return inflater.inflate(R.layout.media_fragment_play_live_cruise_edit, container, false);
    }

    public void releaseDialog() {
        // Does nothing when no dialog is held, so it can be called more than once.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
    /**
     * 设置界面状态显示
     */
    public void setStatus(CameraViewCallback.PlayStatus status)
    {
        // The controller sees every status first. Only the cases below also act on the player.
        if (mPlayController != null)
            mPlayController.onStatusChanged(status);
        switch (status)
        {
            case STATUS_PAUSE_PLAYING:
            {
                DevicePlayer player = (DevicePlayer) getPlayer();
                if (player != null)
                {
                    player.stopPlay();
                    stopAudio();
                }
            }
            break;
            case STATUS_RESUME_PLAYING:
            case STATUS_START_PLAY:
            {
                // Resume and start both apply the play mode again for the current channelIndex.
                applyPlayMode(channelIndex);
            }
            break;
            case STATUS_REFRESH_DEV_INFO:
            {
                // Marks that a refresh has happened, so later resumes go to the resume path. It
                // then starts play through the recursive call and, for new-platform devices, also
                // fetches fresh device status.
                mRefresh = true;
                setStatus(CameraViewCallback.PlayStatus.STATUS_START_PLAY);
                DeviceItem devInfo = getDeviceItem();

                if (devInfo.isNewPlatformDevice())
                {
                    DeviceRequests.getDeviceStatusList(devInfo.physical_id,new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int code, JSONObject data) {
                            handleDeviceInfo(code,data);
                        }
                    });

                }
            }
            break;
        }
    }
    public void  initAccSetEngine(){
        // Replaces any engine held before. The listener checks replies by raw substring, so keys
        // and values must appear exactly as written, with no spaces between them.
        deviceAccSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        listener = new DeviceAccSetEngine.ResponseListener()
        {
            @Override
            public void onResponse(int seq, boolean completed, String data)
            {
                if (!isActive())
                    return;
                Log.e("aaa","查询结果a   "+data);
                // Any reply that mentions preset_add_result closes the loading dialog, whether or
                // not the add succeeded.
                if(data.contains("\"preset_add_result\""))
                    releaseDialog();
                // Each reply is also passed on as a play state, with seq as the state and
                // completed as succeed.
                onPlayStateChanged(seq, completed, data);
                if(data.contains("\"preset_add_result\":\"ok\"")){
                    Toast.makeText(getContext(), getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                    goBack();
                }
                // When a rename succeeds, mPresetName, captured in savePreset, is stored into
                // PresetStore before the screen closes.
                if(data.contains("\"preset_set_result\":\"ok\",\"result_reason\":\"OK\"")){
                    Toast.makeText(getContext(), getString(R.string.tip_success),Toast.LENGTH_SHORT).show();
                    PresetStore.updateName(presetId,mPresetName);
                    goBack();
                }
            }
        };
        deviceAccSetEngine.setResponseListener(listener);
        // In edit mode the camera is moved to the stored coord, so the preview shows the preset
        // being edited.
        if(isEDIT){
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg_type","ptz_move_to");
                jsonObject.put("coord",coord);
                Log.e("aaa","转到某个位置   "+jsonObject.toString());
                deviceAccSetEngine.sendCommand(jsonObject.toString());
            } catch (JSONException e) {
            }


        }

    }
    public void deletePreset(){
        // The callback does not look at code. The preset is removed from PresetStore and the
        // screen closed on any reply.
        DeviceRequests.deletePresetPositions(deviceItem.physical_id, presetId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject data) {
                Log.e("aaa","删除结果   "+data.toString());
               ArrayList<String> list = new ArrayList<>();
                list .add(presetId);
                PresetStore.removePresets(list);
                goBack();
            }
        });

    }
    /**
     * Name last sent in a preset_set, kept for the PresetStore update when the device confirms.
     */
    String mPresetName="";
    public void savePreset(){
        String name = mEditName.getText().toString();
        if(TextUtils.isEmpty(name)){
            Toast.makeText(getContext(), getResources().getString(R.string.txt_fragment_cruise_name1),Toast.LENGTH_SHORT).show();
            return ;
        }
        // The limit counts encoded bytes, not characters. Android's default charset is UTF-8, so
        // 20 ASCII letters pass but 7 Chinese characters (21 bytes) are rejected.
        if(name.getBytes().length>20){
            Toast.makeText(getContext(), getResources().getString(R.string.txt_fragment_cruise_name2),Toast.LENGTH_SHORT).show();
            return ;
        }
        // Editing sends preset_set with the stored presetId. No loading dialog is shown for it.
        if(isEDIT){//修改
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("msg_type","preset_set");
                jsonObject.put("preset_id",presetId);
                jsonObject.put("preset_name",name);
                mPresetName = name;
                Log.e("aaa","修改预置位   "+jsonObject.toString());
                deviceAccSetEngine.sendCommand(jsonObject.toString());
            } catch (JSONException e) {
            }
        }else {//设置
            JSONObject jsonObject = new JSONObject();
            try {
                // Adding sends only a name. The listener handles the device's reply and closes the
                // loading dialog shown below.
                jsonObject.put("msg_type","preset_add");
                jsonObject.put("preset_name",name);
                Log.e("aaa","设置预置位   "+jsonObject.toString());
                deviceAccSetEngine.sendCommand(jsonObject.toString());
                showLoading();
            } catch (JSONException e) {
            }
        }
    }
    Dialog loadingDialog;
    /**
     * Dismisses any earlier dialog first, so loadingDialog holds at most one loading dialog.
     */
    public void showLoading() {
        releaseDialog();
        loadingDialog = DialogUtils.showLoadingDialogRes(getContext(),
                R.string.txt_wait_loading);
    }

}
