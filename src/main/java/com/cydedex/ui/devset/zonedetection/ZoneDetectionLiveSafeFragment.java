/*
 * Shows the device's live video under a crop rectangle so the user can set one rectangular area
 * and upload it as area type 1. When the views are set up, loadSafeArea fetches the stored area
 * and turns its corner points into x, y, width and height. applyAreaJson then places that
 * rectangle in the crop view if every value passes the 0..1 checks. Lifecycle, player and touch
 * events post codes to a Handler that switches between the back button and the cancel/save pair.
 * Saving divides the crop rectangle by the picture size, uploads its four corners and closes the
 * screen on success.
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
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.cropper.CropImageView;
import com.cydedex.support.widget.cropper.CropTouchStatus;
import com.cydedex.support.widget.cropper.Node;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZoneDetectionLiveSafeFragment extends BasePlayFragment
        implements View.OnClickListener {

    private Dialog dialog;
    private YuvImgView previewImage;
    private DeviceItem deviceItem;

    private ImageButton backButton;
    private TextView cancelText;
    private TextView saveText;
    private CropImageView cropView;

    /**
     * Created at field initialization, so it uses the looper of the thread that constructs the
     * fragment. Codes 1, 2 and 4 show only the back button, and code 1 also sets the play mode.
     * Code 5 swaps in cancel/save, code 7 leaves, and codes 8 and 9 hide and restore cancel/save
     * around touches.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // 初始化推流
                    refreshPlayerMode();
                    backButton.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.GONE);
                    saveText.setVisibility(View.GONE);
                    break;
                case 2:
                    backButton.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.GONE);
                    saveText.setVisibility(View.GONE);
                    break;
                case 4:
                    backButton.setVisibility(View.VISIBLE);
                    cancelText.setVisibility(View.GONE);
                    saveText.setVisibility(View.GONE);
                    break;
                case 5:
                    backButton.setVisibility(View.GONE);
                    cancelText.setVisibility(View.VISIBLE);
                    saveText.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    goBack();
                    break;
                case 8: // 触屏状态
                    cancelText.setVisibility(View.GONE);
                    saveText.setVisibility(View.GONE);
                    break;
                case 9: // 离开触屏状态
                    cancelText.setVisibility(View.VISIBLE);
                    saveText.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Retries the play-mode setup when a play event fails. onPlayEvent starts it with 800 and
     * onStop stops it.
     */
    final CountdownTimer.TimerCallback refreshTimer = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int remaining) {
            refreshPlayerMode();
        }
    };

    /**
     * A touch hides cancel/save at once. Each release cancels any pending code 9 and schedules a
     * new one 2000 ms later, so quick repeated drags keep the buttons hidden until 2 s after the
     * last release.
     */
    private CropTouchStatus touchStatus = new CropTouchStatus() {
        @Override
        public void onTouchDown() {
            handler.sendEmptyMessage(8);
        }

        @Override
        public void onTouchUp() {
            handler.removeMessages(9);
            handler.sendEmptyMessageDelayed(9, 2000);
        }
    };

    /**
     * Picks mode 2 when the device's extend flag 24 is valid, otherwise mode 1. It does nothing
     * while no player exists.
     */
    private void refreshPlayerMode() {
        DevicePlayer player = (DevicePlayer) getPlayer();
        if (player != null) {
            if (deviceItem.isExtendValid(24, false)) {
                player.setPlayMode(2);
            } else {
                player.setPlayMode(1);
            }
        }
    }

    /**
     * The device is stored under "device_item", the same key onCreate reads back.
     */
    public static ZoneDetectionLiveSafeFragment newInstance(DeviceItem item) {
        ZoneDetectionLiveSafeFragment mFragment = new ZoneDetectionLiveSafeFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        mFragment.setArguments(bundle);

        return mFragment;
    }

    @Override
    protected YuvPlayView findPlayView(View view) {
        YuvPlayView player = view.findViewById(R.id.yuv_player_view);
        // Keeps the still preview, which stays until a successful event 16 hides it.
        previewImage = view.findViewById(R.id.yuv_play_image);
        return player;
    }

    /**
     * Fields are read with getString and Float.parseFloat. A missing key or a bad number is
     * printed and changes nothing. The crop area is set only when x and y are in [0,1] and width
     * and height are in (0,1]. Cancel/save are shown through code 5 even when a value fails, e.g.
     * width 0.
     */
    private void applyAreaJson(JSONObject areaData) {
        try {
            // 如果 x>1 y>1 不显示
            float x = Float.parseFloat(areaData.getString("x"));
            float y = Float.parseFloat(areaData.getString("y"));
            float w = Float.parseFloat(areaData.getString("width"));
            float h = Float.parseFloat(areaData.getString("height"));
            // A negative left edge becomes 0 before validation, so x = -0.01 with the other values
            // in range still sets the area.
            if (x < 0) {
                x = 0; // 归零
            }
            if (x < 0) {
                handler.sendEmptyMessage(4);
            } else {
                // 需要归一化 x,y,w,h
                if (isNormalized(x) && isNormalized(y) && isPositiveNormalized(w) && isPositiveNormalized(h)) {
                    cropView.setDetectionAera(x, y, w, h);
                }
                handler.sendEmptyMessage(5);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 保存中间矩形区域
    private void saveCropArea() {
        // The loading dialog is dismissed on both failure paths. After a successful save it is
        // left to onDestroy.
        dialog = DialogUtils.showDefaultLoadingDialog(getContext());
        // The rectangle is in picture pixels and comes back null when no crop is available.
        float[] rect = cropView.getCroppedImageScale(); // x,y,w,h
        if (rect != null) {
            // 取得图片大小
            int[] pic = cropView.getPicSize();
            // Horizontal values divide by the picture width and vertical values by the height. For
            // example, {160, 90, 320, 180} on a 640x360 picture gives 0.25, 0.25, 0.5, 0.5.
            float x = rect[0] / pic[0];
            float y = rect[1] / pic[1];
            float w = rect[2] / pic[0];
            float h = rect[3] / pic[1];
            submitRectangle(x, y, w, h);

        } else {
            // Without a rectangle nothing is sent, and the user sees the failure toast.
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            AppUtil.showShortToastRes(R.string.operate_failed);
        }
    }

    /**
     * Both ends are inclusive, so a start point may lie on the edge.
     */
    private boolean isNormalized(float v) {
        return v >= 0 && v <= 1;
    }

    // width/height can't be 0, but start x,y can
    private boolean isPositiveNormalized(float v) {
        return v > 0 && v <= 1;
    }

    public void submitRectangle(float x, float y, float w, float h) {

        // Corners go in the order top-left, bottom-left, bottom-right, top-right. loadSafeArea
        // treats indexes 0 and 2 as opposite corners, so this order must be kept.
        List<Node> nodes = new ArrayList<>();
        nodes.add(new Node(x, y)); // 左上
        nodes.add(new Node(x, y + h)); // 左下
        nodes.add(new Node(x + w, y + h)); // 右下
        nodes.add(new Node(x + w, y)); // 右上

        JSONArray jsonArrayA = new JSONArray();
        try {
            for (Node n : nodes) {
                JSONObject jsonObjectA = new JSONObject();
                // Locale.US keeps a dot as the decimal separator. Each coordinate is sent as a
                // string with 8 decimals.
                jsonObjectA.put("x", String.format(Locale.US, "%.8f", n.x));
                jsonObjectA.put("y", String.format(Locale.US, "%.8f", n.y));
                jsonArrayA.put(jsonObjectA);
            }
        } catch (Exception e) {
        }
        // The polygon is wrapped in an outer array, so the payload is [[{x,y} x4]]: a list that
        // holds one area.
        JSONArray jsonArrayAreaData = new JSONArray();
        jsonArrayAreaData.put(jsonArrayA);
        DeviceRequests.setAreaConfig(deviceItem.physical_id, 1, jsonArrayAreaData.toString(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int status, JSONObject jsonObject) {
                // Success leaves the screen. Failure closes the loading dialog and shows a toast,
                // so the user can try again.
                if (ResultUtils.isSuccess(status)) {
                    goBack();
                } else {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                    AppUtil.showShortToastRes(R.string.operate_failed);
                }
            }
        });

    }

    // Reads the first area and turns its top-left and bottom-right points into x, y, width, height
    public void loadSafeArea() {
        // Any missing key, empty array, non-JSON area_data or too few points throws inside the
        // callback. The error is swallowed and the crop view keeps its default.
        DeviceRequests.getAreaData(deviceItem.physical_id, 1, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int status, JSONObject jResult) {
                try {
                    JSONObject jsonObject = (JSONObject) jResult.getJSONArray("data").get(0);
                    String areaData = jsonObject.getString("area_data");
                    // area_data is itself a JSON string, so it is parsed a second time.
                    JSONArray areaDataArray = new JSONArray(areaData);
                    JSONArray areaPoints = (JSONArray) areaDataArray.get(0);
                    JSONObject first = (JSONObject) areaPoints.get(0);
                    // Points 0 and 2 are the corners that submitRectangle writes first and third.
                    // For example, (0.1, 0.2) and (0.6, 0.7) give x 0.1, y 0.2, width 0.5, height
                    // 0.5.
                    JSONObject third = (JSONObject) areaPoints.get(2);
                    float x1 = (float) first.getDouble("x");
                    float y1 = (float) first.getDouble("y");
                    float x2 = (float) third.getDouble("x");
                    float y2 = (float) third.getDouble("y");
                    float x = x1;
                    float y = y1;
                    float width = x2 - x1;
                    float height = y2 - y1;
                    // The values are repacked as JSON so they go through the same parsing and
                    // range checks as applyAreaJson's other input.
                    JSONObject root = new JSONObject();
                    root.put("x", x);
                    root.put("y", y);
                    root.put("width", width);
                    root.put("height", height);
                    applyAreaJson(root);
                } catch (Exception e) {

                }
            }
        });
    }


    @Override
    protected VideoPlayer createPlayer(Bundle savedInstanceState) {
        return new DevicePlayer(deviceItem, 0);
    }

    @Override
    public void onPlayEvent(int event, boolean result, String deviceId) {
        if (!isActive()) {
            return;
        }
        switch (event) {
            case 1: {
                if (!result) {
                    startTimer(refreshTimer, 800);
                }
                break;
            }
            case 16: {
                if (result) {
                    previewImage.setVisibility(View.GONE);
                    Logger.info("Step 2: 获取点的坐标信息");
                    handler.sendEmptyMessage(2);
                } else {
                    startTimer(refreshTimer, 800);
                }
                break;
            }
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Fills the still preview for the device until live frames arrive.
        ImageDisplayManager.getInstance().displayImage(previewImage, deviceItem, 0);
    }

    @Override
    protected void initViews() {
        // The request is sent before the views are looked up. Its callback later reaches cropView
        // through applyAreaJson.
        loadSafeArea();

        backButton = (ImageButton) findView(R.id.button_back);
        cancelText = (TextView) findView(R.id.tv_cancel);
        saveText = (TextView) findView(R.id.tv_save);
        cropView = (CropImageView) findView(R.id.crop_image_view);
        cropView.setFullScreen(true);
        // Touch callbacks post codes 8 and 9 to toggle cancel/save.
        cropView.setTouchStatus(touchStatus);

        backButton.setOnClickListener(this);
        cancelText.setOnClickListener(this);
        saveText.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Back and cancel both leave without saving, and save uploads the crop rectangle.
        switch (id) {
            case R.id.button_back:
            case R.id.tv_cancel:
                goBack();
                break;
            case R.id.tv_save: // 保存当前 中间矩形框 的区域
                saveCropArea();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device set by newInstance supplies the player and physical_id for both area
        // requests.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the loading dialog left open after a successful save.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (handler != null) {
            // Clears pending codes, such as a delayed 9, so none run after the fragment is
            // destroyed.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posted to the handler, so the play mode is set after onStart returns.
        handler.sendEmptyMessage(1); // 开始推流
    }

    @Override
    public void onStop() {
        // Playback and the retry timer stop together, so no retry restarts the mode while the
        // fragment is stopped.
        if (getPlayer() != null) {
            getPlayer().stopPlay();
        }
        stopTimer(refreshTimer);
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        // Returns true so the host does not also run its default back handling.
        goBack();
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        setTitleBarVisible(false);
        // Inflated with no parent, and the title bar is hidden first.
        return inflater.inflate(R.layout.fragment_zong_detection_live_safe, null);
    }

    @Override
    public void onAfterCreate() {

    }

}
