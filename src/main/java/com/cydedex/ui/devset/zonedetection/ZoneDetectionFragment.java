/*
 * Lets the user view a device's live picture, edit its detection zone as a rectangle or as an
 * eight-point polygon, and save the zone back to the device. onStart posts a message that sets the
 * player mode and shows a loading state. When the player reports a valid frame (result 16), the
 * fragment asks the engine for the stored area. Engine response 28 carries JSON that is drawn in
 * either the rectangle editor or the polygon editor. Save converts the shape into fractions of the
 * picture and sends it, and response 27 confirms the save and closes the screen.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.cropper.CropImageView;
import com.cydedex.support.widget.cropper.CropImageViewEx;
import com.cydedex.support.widget.cropper.CropTouchStatus;
import com.cydedex.support.widget.cropper.Node;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ****************************************************************************
 ** FileName: ZoneDetectionFragment
 ** Description: 裁剪侦测区域
 ******************************************************************************
 */
public class ZoneDetectionFragment extends BasePlayFragment implements View.OnClickListener
{
    /**
     * Message codes for the handler below; each value only needs to differ from the others within
     * that handler.
     */
    private final static int message_request_new_pic = 0x01;
    private final static int message_get_detection_area = 0x02;
    private final static int message_handle_content = 0x03;
    private final static int message_area_invalid = 0x04;
    private final static int message_display_crop_imgview = 0x05;
    private final static int message_display_crop_imgviewex = 0x06;
    private final static int message_try_finish = 0x07;
    private final static int message_top_bar_hide = 0x08;
    private final static int message_top_bar_show = 0x09;

    /**
     * Still image shown for the device's channel 0 until the live player reports a valid frame,
     * then hidden.
     */
    private YuvImgView playImageView;
    private ImageButton backButton;
    private TextView cancelView;
    private TextView saveView;
    private ProgressBar loadingBar;

    /**
     * cropImageView edits a rectangle and cropImageViewEx edits a list of polygon nodes; the
     * handler makes at most one of them visible at a time.
     */
    private CropImageView cropImageView;
    private CropImageViewEx cropImageViewEx;

    private DeviceItem deviceItem;
    /**
     * True while the rectangle editor is shown and false for the polygon editor; the Save button
     * reads it to choose between submitCropRegion and submitPoints.
     */
    private boolean cropMode = true;
    /**
     * Read when the device confirms a save: true closes the fragment, false switches to the
     * invalid-area screen instead. Save sets it to true on every press.
     */
    private boolean exitPending = true;
    /**
     * Created by each submit call and dismissed on failure, on the save response, or in onDestroy.
     */
    private Dialog loadingDialog;
    private DeviceAccSetEngine accSetEngine;

    /**
     * Stores the item under "device_item", the same key onCreate reads back, so the two keys must
     * change together.
     */
    public static ZoneDetectionFragment newInstance(DeviceItem item)
    {
        ZoneDetectionFragment fragment = new ZoneDetectionFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Fires after the 800 ms retry delay set in onEngineResult and re-applies the play mode so the
     * player tries again.
     */
    final CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {

        @Override
        public void onTimer(int timerId) {
            updatePlayerMode();
        }
    };

    /**
     * Switches between the screen states (loading, rectangle editing, polygon editing, invalid
     * area). It also receives the engine's JSON so that parsing and view updates run on this
     * handler's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Initial state: both editors hidden, spinner and back button shown, and Cancel
                // and Save hidden until an area has been drawn.
                case message_request_new_pic:
                    updatePlayerMode();
                    cropImageView.setVisibility(View.INVISIBLE);
                    cropImageViewEx.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                case message_get_detection_area:
                    // Asks for the stored area of channel 0; the answer arrives as response 28 in
                    // engineListener.
                    accSetEngine.requestDetectionArea(0, deviceItem.physical_id);
                    loadingBar.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                case message_top_bar_hide:
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                case message_top_bar_show:
                    cancelView.setVisibility(View.VISIBLE);
                    saveView.setVisibility(View.VISIBLE);
                    break;
                case message_display_crop_imgview:
                    cropImageView.setVisibility(View.VISIBLE);
                    cropImageViewEx.setVisibility(View.GONE);
                    cropMode = true;
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    cancelView.setVisibility(View.VISIBLE);
                    saveView.setVisibility(View.VISIBLE);
                    break;
                case message_display_crop_imgviewex:
                    cropImageView.setVisibility(View.GONE);
                    cropImageViewEx.setVisibility(View.VISIBLE);
                    cropMode = false;
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.GONE);
                    cancelView.setVisibility(View.VISIBLE);
                    saveView.setVisibility(View.VISIBLE);
                    break;
                // Posted after the device acknowledges a save with response 27.
                case message_try_finish:
                    if (exitPending) {
                        finish();
                    } else {
                        handler.sendEmptyMessage(message_area_invalid);
                    }
                    break;
                // Error state: no editor and no spinner, only the back button, so the user can
                // leave but cannot save.
                case message_area_invalid:
                    cropImageView.setVisibility(View.INVISIBLE);
                    cropImageViewEx.setVisibility(View.INVISIBLE);
                    loadingBar.setVisibility(View.GONE);
                    backButton.setVisibility(View.VISIBLE);
                    cancelView.setVisibility(View.GONE);
                    saveView.setVisibility(View.GONE);
                    break;
                case message_handle_content:
                    String content = (String) msg.obj;
                    handleContent(content);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void initEngine(Bundle savedInstanceState)
    {
        ImageDisplayManager.getInstance().displayImage(playImageView, deviceItem, 0);
        // Engine bound to the device's physical id; its responses arrive in engineListener.
        accSetEngine = new DeviceAccSetEngine(deviceItem.physical_id);
        if (deviceItem.isExtendValid(24, false)) {
            accSetEngine.setResponseListener(engineListener);
        } else {
            accSetEngine.setResponseListener(engineListener);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container)
    {
        // The layout supplies its own back, cancel and save controls in place of the title bar.
        setTitleBarVisible(false);
        return inflater.inflate(R.layout.fragment_zong_detection_live, null);
    }
    
    @Override
    protected void bindViews()
    {
        backButton = findView(R.id.button_back);
        cancelView = findView(R.id.tv_cancel);
        saveView = findView(R.id.tv_save);
        loadingBar = findView(R.id.player_loading);
        cropImageView = findView(R.id.crop_image_view);
        cropImageViewEx = findView(R.id.crop_image_view_ex);

        cropImageView.setFullScreen(true);
        // Both editors report touches to the same touchListener, so Cancel and Save hide during
        // drags in either mode.
        cropImageViewEx.setFullScreen(true);

        cropImageView.setTouchStatus(touchListener);
        cropImageViewEx.setTouchStatus(touchListener);

        backButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        saveView.setOnClickListener(this);
    }

    @Override
    protected YuvPlayView initPlayView(View view)
    {
        YuvPlayView wallPlayer = (YuvPlayView)view.findViewById(R.id.yuv_player_view);
        playImageView = (YuvImgView)view.findViewById(R.id.yuv_play_image);
        return wallPlayer;
    }

    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState)
    {
        // Plays channel 0, the same channel whose area is requested and saved.
        return new DevicePlayer(deviceItem, 0);
    }

    @Override
    public void onEngineResult(int resultId, boolean dataValid, String content) {
        // Drops results once the fragment is no longer active, because the views may already be
        // gone.
        if (!isActive()) return;

        // An invalid result 1 or 16 keeps the spinner up and retries through timerCallback after
        // 800 ms. A valid result 16 means the live picture is available, so the still image is
        // hidden and the stored area is requested.
        if (resultId == 1) {
            if (!dataValid) {
                loadingBar.setVisibility(View.VISIBLE);
                startTimer(timerCallback, 800);
            }
        } else if (resultId == 16) {
            if (dataValid) {
                playImageView.setVisibility(View.GONE);
                loadingBar.setVisibility(View.INVISIBLE);
                Logger.info("Step 2: 获取点的坐标信息");
                handler.sendEmptyMessage(message_get_detection_area);
            } else {
                loadingBar.setVisibility(View.VISIBLE);
                startTimer(timerCallback, 800);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_back:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_save:
                // Marks that a successful save should close the screen; see message_try_finish.
                exitPending = true;
                if (cropMode)
                    submitCropRegion();
                else
                    submitPoints();
                break;
        }
    }

    @Override
    public void onPreviewReset() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initEngine, createPlayer, updatePlayerMode and the handler all dereference deviceItem,
        // so it must be read here.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the engine, any visible dialog and every queued handler message, including a
        // pending delayed top-bar show.
        if (accSetEngine != null) {
            accSetEngine.destroy();
            accSetEngine = null;
        }

        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.info("Step 1：加载视频");
        // Starts in the loading state; the area is requested only after the player reports a valid
        // frame.
        handler.sendEmptyMessage(message_request_new_pic);
    }

    @Override
    public void onStop()
    {
        // Stops and releases the player before calling super, so updatePlayerMode then finds no
        // player and does nothing.
        if (getPlayer() != null)
            getPlayer().stopPlay();

        releasePlayer();

        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        // Back always closes the screen, like the back button and Cancel, and discards unsaved
        // edits.
        finish();
        return true;
    }

    /**
     * Reads one polygon node from string fields. Any value outside 0..1 throws, and so does a
     * non-numeric string; handlePointsData turns both into the invalid-area screen. Example: x
     * "0.25" and y "1.0" give Node(0.25, 1.0), but x "1.2" throws.
     */
    private Node parseNode(JSONObject jsonObject) throws Exception {
        float nodeX = Float.parseFloat(jsonObject.getString("x"));
        float nodeY = Float.parseFloat(jsonObject.getString("y"));

        if (!isNormalized(nodeX) || !isNormalized(nodeY)) {
            throw new Exception("数据异常");
        }
        
        return new Node(nodeX, nodeY);
    }

    /**
     * Inclusive range 0..1, used for positions.
     */
    private boolean isNormalized(float value) {
        return value >= 0 && value <= 1.0f;

    }

    /**
     * Like isNormalized but excludes 0, so a zero-width or zero-height rectangle is rejected.
     */
    private boolean isPositiveNormalized(float value) {
        return value > 0 && value <= 1.0f;
    }


    //xy,宽高 均用到
    private void handleRectData(JSONObject obj) {
        try {
            // The rectangle arrives as string fields x, y, width and height, each a fraction of
            // the picture size.
            float detectAreaX = Float.parseFloat(obj.getString("x"));
            float detectAreaY = Float.parseFloat(obj.getString("y"));
            float detectAreaReleWidth = Float.parseFloat(obj.getString("width"));
            float detectAreaReleHeight = Float.parseFloat(obj.getString("height"));

            // A negative x is clamped to 0 rather than rejected.
            if (detectAreaX < 0)
                detectAreaX = 0;

            if (detectAreaX < 0) {
                handler.sendEmptyMessage(message_area_invalid);

            } else {
                // If any value is out of range, the stored area is not applied, but the rectangle
                // editor is still shown with whatever rectangle it already held. Example: x=0.1,
                // y=0.2, w=0.5, h=0 fails on h.
                if ((isNormalized(detectAreaX) && isNormalized(detectAreaY)
                        && isPositiveNormalized(detectAreaReleWidth)
                        && isPositiveNormalized(detectAreaReleHeight))) {
                    cropImageView.setDetectionAera(detectAreaX, detectAreaY, detectAreaReleWidth, detectAreaReleHeight); // 侦测区域根据相应的宽高显示相应尺寸
                }
                handler.sendEmptyMessage(message_display_crop_imgview);
            }

        } catch (Exception e) {
            // A missing key or an unparsable number lands here, showing the invalid-area screen
            // and a failure toast.
            e.printStackTrace();
            handler.sendEmptyMessage(message_area_invalid);
            AppUtil.showShortToastRes(R.string.operate_failed);
        }
    }

    private void handlePointsData(JSONObject obj) {
        try {
            // Expects exactly eight nodes, point0 to point7; one missing key makes getJSONObject
            // throw and sends the whole read to the error path.
            final int POINT_COUNT = 8;
            List<Node> nodes = new ArrayList<>(POINT_COUNT);
            for (int i = 0; i < POINT_COUNT; i++) {
                JSONObject jsonObject = obj.getJSONObject("point" + i);
                nodes.add(parseNode(jsonObject));
            }

            if(nodes.get(0).x < 0) {
                handler.sendEmptyMessage(message_area_invalid);

            } else {
                // The polygon editor gets its nodes before it is made visible.
                cropImageViewEx.updateDatas(nodes);
                handler.sendEmptyMessage(message_display_crop_imgviewex);
            }

        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(message_area_invalid);
            AppUtil.showShortToastRes(R.string.operate_failed);
        }
    }

    private void handleContent(String content) {
        Logger.info("content = " + content);
        try {
            JSONObject jsonObject = new JSONObject(content);
            // data_type 1 means a polygon; a missing data_type or any other value is treated as a
            // rectangle. Content that fails to parse is only logged, and the loading screen stays
            // up.
            if (jsonObject.has("data_type") && jsonObject.getInt("data_type") == 1) {
                // point
                handlePointsData(jsonObject);
            } else {
                //rect
                handleRectData(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 提交矩形区域
     */
    private void submitCropRegion() {
        // The dialog stays up until response 27 arrives or until no rectangle can be read.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());

        float[] detectAreaScaleData = cropImageView.getCroppedImageScale();
        if (detectAreaScaleData != null) {
            /**
             * 保存的是x,y,w,h的比例值：
             * 这个值（croppedImageScale） / 图片宽高.
             */
            Logger.info("sacel x = " + detectAreaScaleData[0]
                    + ", y = " + detectAreaScaleData[1]
                    + ", w = " + detectAreaScaleData[2]
                    + ", h = " + detectAreaScaleData[3]);

            // 图片宽高
            int[] detectAreaWidthHeight = cropImageView.getPicSize();

            // Divides the crop values by the picture size to get fractions, using width for x and
            // w and height for y and h. Example: a 1920x1080 picture with crop 480, 270, 960, 540
            // gives 0.25, 0.25, 0.5, 0.5.
            float detectAreaX = detectAreaScaleData[0] / detectAreaWidthHeight[0];
            float detectAreaY = detectAreaScaleData[1] / detectAreaWidthHeight[1];
            float detectAreaWidth = detectAreaScaleData[2] / detectAreaWidthHeight[0];
            float detectAreaHeight = detectAreaScaleData[3] / detectAreaWidthHeight[1];
            Logger.info("x = " + detectAreaX + ", y = " + detectAreaY + ", width = " + detectAreaWidth + ", height = " + detectAreaHeight);
            // Saves for channel 0; the result comes back as response 27.
            accSetEngine.setDetectionRect(detectAreaX, detectAreaY, detectAreaWidth, detectAreaHeight, 0, "");
        } else {
            // No rectangle to send, so the dialog closes at once and a failure is reported.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            AppUtil.showShortToastRes(R.string.operate_failed);
        }
    }

    /**
     * 提交多边形区域
     */
    private void submitPoints() {
        loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());

        // Nodes are written in list order as point0, point1 and so on, matching the keys
        // handlePointsData reads back; the count is whatever the editor returns.
        List<Node> nodes = cropImageViewEx.getNodes();
        if (nodes != null) {
            JSONObject obj = new JSONObject();
            try {
                // Marks the payload as a polygon, the same flag that handleContent checks.
                obj.put("data_type", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            for (int i = 0; i < nodes.size(); i++) {
                Node node = nodes.get(i);

                JSONObject o = new JSONObject();
                try {
                    o.put("x", node.x);
                    o.put("y", node.y);
                    obj.put("point" + i, o);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The result arrives as response 27.
            accSetEngine.setDetectionPoints(obj.toString());
        } else {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            AppUtil.showShortToastRes(R.string.operate_failed);
        }
    }

    private CropTouchStatus touchListener = new CropTouchStatus() {
        @Override
        public void onTouchDown() {
            // Hides Cancel and Save while the user drags so they do not cover the shape.
            handler.sendEmptyMessage(message_top_bar_hide);
        }

        @Override
        public void onTouchUp() {
            // Clearing any pending show first makes the buttons reappear 2000 ms after the last
            // release, not after the first.
            handler.removeMessages(message_top_bar_show);
            handler.sendEmptyMessageDelayed(message_top_bar_show, 2000);
        }
    };

    private DeviceAccSetEngine.ResponseListener engineListener=new DeviceAccSetEngine.ResponseListener() {
        @Override
        public void onResponse(int what, boolean arg1, String arg2) {
            switch (what) {
                // Response 28 carries the stored-area JSON, which is handed to the handler rather
                // than parsed here.
                case 28: {
                    if (arg1) {
                        Logger.info("Step 3：绘制侦测区域");
                        Message message = new Message();
                        message.what = message_handle_content;
                        message.obj = arg2;
                        handler.sendMessage(message);
                    } else {
                        // On failure only a toast is shown; the loading state stays on screen.
                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                    }
                    break;
                }
                case 27: {
                    // Response 27 acknowledges a save. The dialog is dismissed whether the save
                    // succeeded or failed, but the field keeps its reference.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                    }
                    if (arg1) {
                        AppUtil.showShortToastRes(R.string.errcode_100100074);
                        handler.sendEmptyMessage(message_try_finish);
                    } else {
                        AppUtil.showShortToastRes(R.string.errcode_100100107);
                    }
                    break;
                }
            }
        }
    };

    /**
     * Uses play mode 2 when the device's extend flag 24 is set and 1 otherwise; it does nothing if
     * the player does not exist.
     */
    private void updatePlayerMode() {
        DevicePlayer devicePlayer = (DevicePlayer) getPlayer();
        if (devicePlayer != null) {
            if (deviceItem.isExtendValid(24, false)) {
                devicePlayer.setPlayMode(2);
            } else {
                devicePlayer.setPlayMode(1);
            }
        }
    }
}
