/*
 * Lets the user add a preset or edit one for a device. The screen shows the device's live video
 * with arrow buttons that send pan and tilt commands, and lists the hub's access devices so one
 * can be bound to the preset. newInstance packs the arguments and onCreate reads them back;
 * initViews wires the views, and initData fetches the hub detail and fills the grid through
 * showAccessList. Save sends the name and the chosen device's trigger_id through
 * DeviceAccSetEngine or DeviceLanSetEngine, and the engine listener finishes the screen. The
 * engine fields and the loading dialog are shared state: releaseEngines clears them before each
 * save, on each final result and in onStop.
 */
package com.cydedex.ui.devset.preset;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.PresetItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DeviceLanSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.ScrollableGridView;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.adapter.BaseAdapter2;
import com.cydedex.ui.adapter.ViewHolder;
import com.cydedex.ui.media.play.BasePlayFragment;
import com.cydedex.ui.media.view.SimpleCameraPlayView;
import com.cydedex.ui.media.view.CameraPlayView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 预设位编辑
 */
public class PresetEditFragment extends BasePlayFragment implements View.OnClickListener {
    /**
     * Device whose presets are edited. It comes from the arguments and is used by the player, the
     * hub request, the delete request and both engines.
     */
    private DeviceItem deviceItem;
    /**
     * True when creating a new preset. It hides the delete button and turns on save-button gating
     * in showAccessList, updateSaveButton and nameWatcher. It also allows auto-selection in
     * AccessAdapter.setItems.
     */
    private boolean isAdd;

    private TextView     titleText;           // 标题
    private TextView     leftText;            // 左按钮-返回
    private TextView     rightText;           // 右按钮-保存
    private EditText     nameEdit;            // 预设位名称

    private ScrollableGridView accessGrid;    // 接入设备列表
    private View emptyView;

    private View deleteView;                  // 删除按钮
    private ProgressBar loadingBar;
    private ImageView leftArrow;
    private ImageView topArrow;
    private ImageView rightArrow;
    private ImageView bottomArrow;
    /**
     * Stays null until findPlayView assigns it. initData draws the still image into it, and
     * onPlayStateChanged hides it once video plays.
     */
    private YuvImgView playImage = null;

    /**
     * Preset being edited. In edit mode initViews reads its name at once, so it must be non-null
     * then. In add mode it may be null, and every adapter use checks for that.
     */
    private PresetItem presetItem;
    /**
     * Each save request calls releaseEngines before creating a new engine, so at most one engine
     * from this fragment is kept in these fields at a time.
     */
    private DeviceLanSetEngine lanEngine = null;
    private DeviceAccSetEngine accEngine = null;
    /**
     * Loading dialog of the current save or delete request. releaseEngines dismisses it only while
     * it is showing.
     */
    private Dialog dialog;

    private AccessAdapter accessAdapter;      // 接入设备列表适配器

    /**
     * The keys used here must match the ones onCreate reads back; presetItem may be passed as null
     * when adding.
     */
    public static PresetEditFragment newInstance(DeviceItem deviceItem, boolean isAdd, PresetItem presetItem) {
        PresetEditFragment fragment = new PresetEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putBoolean("extra_is_add", isAdd);
        bundle.putSerializable("extra_edit_preset_item", presetItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onPlayerRefresh() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are read here, before initViews, because initViews already uses isAdd and
        // presetItem.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        isAdd = booleanFromArguments("extra_is_add", false);
        presetItem = (PresetItem)serializeFromArguments("extra_edit_preset_item");
    }

    @Override
    protected View inflateView(LayoutInflater inflater, ViewGroup container) {
        // Autoplay is turned off. onStart instead calls resetPlayerControls, which calls
        // switchStreamType(0) on the player.
        setAutoPlay(false);
        return inflater.inflate(R.layout.fragment_preset_edit, null);
    }

    @Override
    protected void initViews() {
        titleText = (TextView) findView(R.id.text_title);
        leftText = (TextView) findView(R.id.text_left);
        rightText = (TextView) findView(R.id.text_right);
        nameEdit = (EditText) findView(R.id.et_preset_name);

        accessGrid = (ScrollableGridView) findView(R.id.access_conatiner);
        emptyView = findView(R.id.tv_access_empty);
        deleteView = findView(R.id.tv_preset_delete);

        View video_container = findView(R.id.video_container);
        loadingBar = (ProgressBar)video_container.findViewById(R.id.player_loading);
        leftArrow = (ImageView)video_container.findViewById(R.id.iv_direction_left);
        topArrow = (ImageView) video_container.findViewById(R.id.iv_direction_top);
        rightArrow = (ImageView)video_container.findViewById(R.id.iv_direction_right);
        bottomArrow = (ImageView)video_container.findViewById(R.id.iv_direction_bottom);

        bindListeners();

        // In add mode the delete button is hidden. In edit mode the name field is prefilled with
        // the current preset name.
        if (isAdd) {
            deleteView.setVisibility(View.GONE);
        } else {
            nameEdit.setText(presetItem.preset_name);
            deleteView.setVisibility(View.VISIBLE);
        }
        // 显示方向按钮
        updateDirectionVisibility();
        // The adapter starts with a null list. showAccessList fills it once the hub detail request
        // returns.
        accessAdapter = new AccessAdapter(hostActivity, null);
        accessGrid.setAdapter(accessAdapter);
        hostActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        nameEdit.setOnEditorActionListener(new AppUtil.EditorDoneListener());
        nameEdit.addTextChangedListener(nameWatcher);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        titleText.setText(R.string.title_devset_pivot_preset_edit);

        // The empty view stays visible until the hub detail request completes.
        accessGrid.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
        DeviceRequests.getHubDetail(deviceItem, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int what, JSONObject results) {
                // A result that arrives after the fragment stops being active is ignored entirely.
                if (!isActive()) return;

                loadingDialog.dismiss();
                if (ResultUtils.isSuccess(what)) {
                    List<AccessItem2> accessList = new ArrayList<AccessItem2>();
                    try {
                        JSONArray jsonArray = results.getJSONArray("data");
                        // Each entry is parsed in its own try block, so one bad entry is skipped
                        // and the rest are kept. createFromJson returns null when hub_id or
                        // device_type is missing.
                        for (int i=0; i<jsonArray.length(); i++) {
                            AccessItem2 item = null;
                            try {
                                item = AccessItem2.createFromJson(jsonArray.getJSONObject(i));
                                if (item != null) {
                                    accessList.add(item);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The finally block runs even when "data" is absent, so the list shown is
                        // whatever was parsed; it may be empty, which shows the empty view.
                        showAccessList(accessList);
                    }
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(what));
                }
            }
        });
        // A still image for the channel is shown while the video stream is still loading.
        ImageDisplayManager.getInstance().displayImage(playImage, deviceItem, getChannel());
    }

    @Override
    protected YuvPlayView findPlayView(View v) {
        // This method also captures playImage, the only place that field is assigned.
        YuvPlayView playView = (YuvPlayView)v.findViewById(R.id.yuv_player_view);
        playImage = (YuvImgView)v.findViewById(R.id.yuv_play_image);
        return playView;
    }

    /**
     * Switches between the grid and the empty view and sizes the grid to fit all rows. It then
     * rechecks the save button, because setItems may have auto-selected the only free device.
     */
    private void showAccessList(List<AccessItem2> accessList) {
        if (!AppUtils.isListEmpty(accessList)) {
            accessAdapter.setItems(accessList);
            accessAdapter.notifyDataSetChanged();

            emptyView.setVisibility(View.GONE);
            accessGrid.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams layoutParams = accessGrid.getLayoutParams();
            // The grid gets an explicit height for all rows; for example, 5 items in 3 columns
            // gives 2 rows.
            layoutParams.height = calcGridHeight(accessList.size(), accessGrid.getNumColumns());
            accessGrid.setLayoutParams(layoutParams);
        } else {
            accessGrid.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        if (isAdd) {
            String name = nameEdit.getText().toString();
            AccessItem2 accessItem = accessAdapter.getSelected();
            rightText.setEnabled(!TextUtils.isEmpty(name) && accessItem != null);
        }
    }

    /**
     * Only result codes 22 and 23 end the request; any other code is ignored. The engine and
     * dialog are released first, then success posts EventMessage(210) and leaves the screen, while
     * failure shows a default error toast.
     */
    private DeviceLanSetEngine.LanSetListener lanListener = new DeviceLanSetEngine.LanSetListener() {
        @Override
        public void onSetResult(int what, boolean successful, String json) {
            if (!isActive()) return;

            if (what == 22 || what == 23) {
                releaseEngines();

                if (successful) {
                    EventBus.post(new EventMessage(210));
                    goBack();
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_default_tip);
                }
            }
        }
    };

    /**
     * Same flow as lanListener, but for result codes 24 and 25 from DeviceAccSetEngine.
     */
    private DeviceAccSetEngine.ResponseListener accListener = new DeviceAccSetEngine.ResponseListener() {
        @Override
        public void onResponse(int what, boolean successful, String json) {
            if (!isActive()) return;

            if (what == 24 || what == 25) {
                releaseEngines();

                if (successful) {
                    EventBus.post(new EventMessage(210));
                    goBack();
                } else {
                    AppUtil.showShortToastRes(R.string.errcode_default_tip);
                }
            }
        }
    };

    /**
     * 编辑预设位
     */
    private boolean editPreset(String newName, AccessItem2 accessItem) {
        // Releasing first keeps a repeated save from leaving an earlier engine or dialog alive.
        releaseEngines();
        // When deviceItem.isExtendValid(5, true) holds, the request goes through
        // DeviceAccSetEngine; otherwise it goes through DeviceLanSetEngine.
        if (deviceItem.isExtendValid(5, true)) {
            accEngine = new DeviceAccSetEngine(deviceItem.physical_id);
            if (null != accEngine) {
                accEngine.setResponseListener(accListener);
                // 网络请求提交设置
                accEngine.editPreset(accessItem.trigger_id, presetItem.preset_name, newName);
                // On this path the dialog is shown and true is returned without checking whether
                // the engine accepted the request.
                dialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
                return true;
            }
        } else {
            lanEngine = new DeviceLanSetEngine(deviceItem.physical_id);
            if (null != lanEngine) {
                lanEngine.setLanSetListener(lanListener);
                // The body carries the old name as "name", the new name as "new_name" and the
                // chosen device's trigger_id as "bindDevice".
                JSONObject object = new JSONObject();
                try {
                    object.put("name", presetItem.preset_name);
                    object.put("new_name", newName);
                    object.put("bindDevice", accessItem.trigger_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The dialog appears only if the engine accepts the body. On false, the engine
                // stays in lanEngine until the next releaseEngines call.
                if (lanEngine.editPreset(object.toString())) {
                    dialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 添加预设位
     */
    private boolean addPreset(String newName, AccessItem2 accessItem) {
        // Same two paths as editPreset, but only the new name and the trigger_id are sent.
        releaseEngines();
        if (deviceItem.isExtendValid(5, true)) {
            accEngine = new DeviceAccSetEngine(deviceItem.physical_id);
            if (null != accEngine) {
                accEngine.setResponseListener(accListener);
                // 网络请求提交设置
                accEngine.addPreset(accessItem.trigger_id, newName);
                dialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
                return true;
            }
        } else {
            lanEngine = new DeviceLanSetEngine(deviceItem.physical_id);
            if (null != lanEngine) {
                lanEngine.setLanSetListener(lanListener);
                JSONObject object = new JSONObject();
                try {
                    object.put("name", newName);
                    object.put("bindDevice", accessItem.trigger_id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (lanEngine.addPreset(object.toString())) {
                    dialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps arrow ids to orientation codes: left 1, right 2, top 3, bottom 4. Any other id gives 0.
     */
    private static int directionOf(int id) {
        int orientation = 0;
        switch(id) {
            case R.id.iv_direction_left:
                orientation = 1;
                break;
            case R.id.iv_direction_top:
                orientation = 3;
                break;
            case R.id.iv_direction_right:
                orientation = 2;
                break;
            case R.id.iv_direction_bottom:
                orientation = 4;
                break;
        }

        return orientation;
    }

    /**
     * Shared by all four arrows. Down and move events resend the arrow's direction, and up or
     * cancel sends 0. It always returns true, consuming the event, and any exception is swallowed.
     */
    class PresetTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        sendDirection(directionOf(v.getId()));
                        // The pressed state is set by hand so the arrow shows as held for as long
                        // as the finger stays down.
                        v.setPressed(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        sendDirection(directionOf(v.getId()));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        sendDirection(0);
                        v.setPressed(false);
                        break;
                }
            } catch (Exception e) {
            }
            return true;
        }
    }

    private void bindListeners() {
        // One listener serves all four arrows; directionOf tells them apart by view id.
        PresetTouchListener listener = new PresetTouchListener();
        leftArrow.setOnTouchListener(listener);
        topArrow.setOnTouchListener(listener);
        rightArrow.setOnTouchListener(listener);
        bottomArrow.setOnTouchListener(listener);

        leftArrow.setOnClickListener(this);
        topArrow.setOnClickListener(this);
        rightArrow.setOnClickListener(this);
        bottomArrow.setOnClickListener(this);

        deleteView.setOnClickListener(this);
        leftText.setOnClickListener(this);
        rightText.setOnClickListener(this);
    }

    /**
     * Each call schedules one setPtzConfig on the player through startTimer with a delay argument
     * of 10, so every move event queues another command. A missing or non-DevicePlayer player only
     * logs the exception.
     */
    protected void sendDirection(final int orient) {
        startTimer(new CountdownTimer.TimerCallback() {
            @Override
            public void onTimer(int timerID) {
                try {
                    ((DevicePlayer)getPlayer()).setPtzConfig(orient, 0, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 10L);
    }

    /**
     * Devices without PTZ support show no arrows. Doorbells show left and right only, and other
     * PTZ devices show all four.
     */
    private void updateDirectionVisibility() {
        if (SimpleCameraPlayView.isPtzSupported(deviceItem)) {
            if (SimpleCameraPlayView.isDoorbell(deviceItem)) {
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.GONE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.GONE);
            } else {
                leftArrow.setVisibility(View.VISIBLE);
                topArrow.setVisibility(View.VISIBLE);
                rightArrow.setVisibility(View.VISIBLE);
                bottomArrow.setVisibility(View.VISIBLE);
            }
        } else {
            leftArrow.setVisibility(View.GONE);
            topArrow.setVisibility(View.GONE);
            rightArrow.setVisibility(View.GONE);
            bottomArrow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_left:
                goBack();
                break;
            case R.id.text_right:
                // The name is trimmed, so a name made only of whitespace counts as empty and
                // nothing is sent.
                String name = nameEdit.getText().toString().trim();
                AccessItem2 selectItem = accessAdapter.getSelected();

                // 预设位名称不能为空，且须选中接入设备
                if (!TextUtils.isEmpty(name) && selectItem != null) {
                    // Edit mode also needs presetItem, since editPreset sends its current name.
                    if (isAdd) {
                        addPreset(name, selectItem);
                    } else {
                        if (null != presetItem) {
                            editPreset(name, selectItem);
                        }
                    }
                }
                break;
            case R.id.tv_preset_delete:
                // The delete request uses the preset's current name. On success it posts
                // EventMessage(211) carrying presetItem and leaves the screen; otherwise it shows
                // the server's error message.
                dialog = DialogUtils.showDefaultLoadingDialog(hostActivity);
                DeviceRequests.deletePreset(deviceItem, presetItem.preset_name, new ApiCallbacks.ResultCallback() {
                    @Override
                    public void onResult(int what) {
                        if (null != dialog) dialog.dismiss();

                        if (ResultUtils.isSuccess(what)) {
                            EventBus.post(new EventMessage(211, presetItem));
                            goBack();
                        } else { // 提示给用户
                            AppUtil.showShortToast(ResultUtils.getErrorMessage(what));
                        }
                    }
                });
            default:
                break;
        }
    }

    @Override
    public void onPlayStateChanged(int type, boolean successful, String json) {
        if (!isActive()) return;

        switch(type) {
            case 1:
            case 16:
                // 类型1只处理失败的情况
                if (type == 1 && successful) {
                    break;
                }
            {
                leftArrow.setEnabled(successful);
                rightArrow.setEnabled(successful);

                if (successful) {
                    playImage.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.INVISIBLE);
                } else {
                    loadingBar.setVisibility(View.VISIBLE);
                    startTimer(timerCallback, 800L);
                }
            } break;
        }
    }

    @Override
    protected VideoPlayer createPlayer(Bundle bundle) {
        // The player is created for this device with 0 as its second argument, the same value
        // passed to switchStreamType.
        return new DevicePlayer(deviceItem, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start resets the controls and requests the stream again, so video resumes after
        // onStop.
        resetPlayerControls();
    }

    @Override
    public void onStop() {
        // Playback is stopped and the engines released before super.onStop, so a stopped fragment
        // keeps no engine or loading dialog.
        if (getPlayer() != null) {
            getPlayer().stopPlay();
        }
        releaseEngines();

        super.onStop();
    }

    /**
     * Does nothing when there is no player. Otherwise it disables the left and right arrows and
     * shows the spinner until onPlayStateChanged reports success, then calls switchStreamType(0).
     * It runs from onStart and again after each failure through timerCallback.
     */
    private void resetPlayerControls() {
        DevicePlayer player = (DevicePlayer)getPlayer();
        if (player != null) {
            leftArrow.setEnabled(false);
            rightArrow.setEnabled(false);

            loadingBar.setVisibility(View.VISIBLE);
            player.switchStreamType(0);
        }
    }

    @Override
    protected boolean isFullScreenSupported() {
        return false;
    }

    /**
     * Each engine is destroyed and nulled, so a second call does nothing.
     */
    protected void releaseEngines() {
        if (null != lanEngine) {
            lanEngine.destroy();
            lanEngine = null;
        }

        if (null != accEngine) {
            accEngine.destroy();
            accEngine = null;
        }

        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Retry hook that onPlayStateChanged schedules after a playback failure.
     */
    final CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int timerID) {
            resetPlayerControls();
        }
    };

    /**
     * 保存按钮交互更新
     */
    protected void updateSaveButton(AccessItem2 selectItem) {
        if (isAdd) {
            String name = nameEdit.getText().toString().trim();
            rightText.setEnabled(!TextUtils.isEmpty(name) && selectItem != null);
        }
    }


    /**
     * Rechecks the save button after every edit in add mode, so the button follows the name field
     * as it is typed.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // 编辑
            if (isAdd) {
                String name = s.toString().trim();
                AccessItem2 selectItem = accessAdapter.getSelected();
                rightText.setEnabled(!TextUtils.isEmpty(name) && selectItem != null);
            }
        }
    };

    /**
     * 计算GridView高度
     */
    private int calcGridHeight(int itemCount, int colunmCount) {
        if (colunmCount <= 0) {
            colunmCount = 3;
        }
        int row = (itemCount + colunmCount - 1) / colunmCount;
        return getDimen(R.dimen.setting_item_height_preset) * row +
                getDimen(R.dimen.one_dip) * row;
    }

    // ******************************************************************************
    // 接入设备列表Item
    // ******************************************************************************

    private static class AccessItem2 implements Serializable {
        private static final long serialVersionUID = 1L;
        public static final int STATE_OFF = 0;
        public static final int STATE_ON  = 1;

        public final String hub_id;
        public final int device_type;
        public String device_name;
        public String trigger_id;
        /**
         * Here 0 means the device is in use, as isUsed shows. An entry without "free" keeps the
         * default 0 and so counts as in use.
         */
        public int free = 0;     // 空闲

        public AccessItem2(String hub_id, int device_type) {
            this.hub_id = hub_id;
            this.device_type = device_type;
        }

        /**
         * hub_id and device_type are required; if either is missing, the exception is caught and
         * null is returned. If an optional field fails after construction, a partly filled item is
         * returned.
         */
        public static AccessItem2 createFromJson(JSONObject body) {
            AccessItem2 accessItem = null;
            try {
                String hub_id = body.getString("hub_id");
                int device_type = body.getInt("device_type");
                accessItem = new AccessItem2(hub_id, device_type);

                if (body.has("device_name")) {
                    accessItem.device_name = body.getString("device_name");
                }

                if (body.has("trigger_id")) {
                    accessItem.trigger_id = body.getString("trigger_id");
                }

                if (body.has("free")) {
                    accessItem.free = body.getInt("free");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return accessItem;
        }

        public boolean isUsed() {
            return free == 0;
        }
    }

    /**
     * Holds a single selection that the fragment reads through getSelected and that clicks,
     * setItems and bindView can change.
     */
    private class AccessAdapter extends BaseAdapter2<AccessItem2> {
        private AccessItem2 selectedItem = null;

        public AccessAdapter(Context context, List<AccessItem2> list) {
            super(context, list, R.layout.item_pivot_preset_access);
        }

        /**
         * In add mode with exactly one device, that device is auto-selected if it is free and
         * nothing is selected yet; a used single device is never auto-selected.
         */
        @Override
        public void setItems(List<AccessItem2> list) {
            super.setItems(list);
            if (isAdd && getCount() == 1) {
                AccessItem2 item = getItem(0);
                if (selectedItem == null && !item.isUsed()) {
                    selectedItem = item;
                }
            }
        }

        /**
         * A free device is drawn without shading, and so is a used device whose trigger_id matches
         * the edited preset. Every other device is shaded. Selection marks compare trigger_id
         * ignoring case.
         */
        @Override
        public void bindView(ViewHolder holder, final AccessItem2 item, AccessItem2 prevItem) {
            holder.setText(R.id.tv_access_name, item.device_name);

            ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrlById(item.device_type)),
                    (SimpleDraweeView) holder.getView(R.id.iv_access_icon));

            if (!item.isUsed()) {
                holder.setVisibility(R.id.item_shading, View.GONE);
            } else {
                if (presetItem != null && presetItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
                    holder.setVisibility(R.id.item_shading, View.GONE);
                } else {
                    holder.setVisibility(R.id.item_shading, View.VISIBLE);
                }
            }

            // 是否选中
            if (selectedItem == null) {
                if (presetItem == null) {
                    holder.setVisibility(R.id.iv_select, View.INVISIBLE);
                } else {
                    // In edit mode with nothing selected yet, the first bound device that matches
                    // the preset's trigger_id becomes the selection. This means the selection is
                    // set while the list is drawn.
                    if (presetItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
                        selectedItem = item;
                        holder.setVisibility(R.id.iv_select, View.VISIBLE);
                    } else {
                        holder.setVisibility(R.id.iv_select, View.INVISIBLE);
                    }
                }
            } else {
                if (selectedItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
                    holder.setVisibility(R.id.iv_select, View.VISIBLE);
                } else {
                    holder.setVisibility(R.id.iv_select, View.INVISIBLE);
                }
            }

            holder.setClickable(R.id.item_container, true);
            // The tag is how clickListener finds the item behind a tapped cell.
            holder.setTag(R.id.item_container, item);
            holder.setOnClickListener(R.id.item_container, clickListener);
        }

        /**
         * 点击事件监听
         */
        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中
                AccessItem2 item = (AccessItem2)v.getTag();
                if (selectedItem != item) {
                    // 未被占用
                    if (!item.isUsed()) {
                        selectedItem = item;
                        getOuter().updateSaveButton(selectedItem);
                        notifyDataSetChanged();
                    } else {
                        // 对于编辑，且此item的trigger_id与编辑的对象id相同
                        if (presetItem != null && presetItem.trigger_id.equalsIgnoreCase(item.trigger_id)) {
                            selectedItem = item;
                            getOuter().updateSaveButton(selectedItem);
                            notifyDataSetChanged();
                        }
                    }
                }
            }
        };

        final PresetEditFragment getOuter() {
            return PresetEditFragment.this;
        }

        /**
         * Returns null until a device is auto-selected, adopted while binding, or tapped.
         */
        public AccessItem2 getSelected() {
            return selectedItem;
        }
    }
}
