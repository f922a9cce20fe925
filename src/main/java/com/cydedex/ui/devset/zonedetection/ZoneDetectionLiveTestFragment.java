/*
 * Shows the device's live video under three overlaid polygon views, A, B and C, to edit up to
 * three areas stored as area type 2. onCreate requests the stored areas, parses them with Gson,
 * and shows and fills one view per area in order. Taps reported through onRecv are normalized and
 * tested against the visible polygons. The hit view is selected and brought to the top by
 * selectArea. Add reveals hidden views and Delete hides the selected one; the Save button then
 * serializes the visible views' nodes, uploads them and leaves on success.
 */
package com.cydedex.ui.devset.zonedetection;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.engine.VideoPlayer;
import com.cydedex.helper.ImageDisplayManager;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PolygonUtil;
import com.cydedex.support.widget.cropper.AreaView;
import com.cydedex.support.widget.cropper.Node;
import com.cydedex.support.widget.cropper.util.AreaBean;
import com.cydedex.support.widget.cropper.util.AreaInfo;
import com.cydedex.support.widget.playview.YuvImgView;
import com.cydedex.support.widget.playview.YuvPlayView;
import com.cydedex.ui.media.play.BasePlayFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZoneDetectionLiveTestFragment extends BasePlayFragment
        implements View.OnClickListener ,AreaView.PosListener {

    /**
     * Filled in A, B, C order in initViews.
     */
    private ArrayList<AreaView> areaViews = new ArrayList<>();

    // 新检测区用到的
    private TextView addText;
    private TextView deleteText;
    /**
     * Index 0, 1 and 2 stand for A, B and C in selectArea, getSelectedIndex and onRecv.
     */
    private AreaView areaA;
    private AreaView areaB;
    private AreaView areaC;
    private ViewGroup areaContainer;

    private Dialog dialog;
    private YuvImgView previewImage;
    private DeviceItem deviceItem;

    private TextView cancelText;
    private TextView saveText;

    /**
     * Set to true by the save button. Code 7 leaves when it is true and posts code 4 otherwise.
     */
    private boolean saveRequested = true; // 当前按下的是否为保存按钮

    /**
     * Code 1 sets the play mode and code 5 shows cancel/save. Code 7 leaves or reposts depending
     * on saveRequested. Codes with no case, such as 2 from onPlayEvent, do nothing.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // 初始化推流
                    refreshPlayerMode();
                    break;
                case 5:
                    cancelText.setVisibility(View.VISIBLE);
                    saveText.setVisibility(View.VISIBLE);
                    break;
                case 7:
                    if (saveRequested) {
                        goBack();
                    } else {
                        handler.sendEmptyMessage(4);
                    }
                    break;
            }
        }
    };

    /**
     * Retries the play-mode setup after a failed play event. onStop stops it.
     */
    final CountdownTimer.TimerCallback refreshTimer = new CountdownTimer.TimerCallback() {
        @Override
        public void onTimer(int remaining) {
            refreshPlayerMode();
        }
    };
    /**
     * Chooses which branch of submitAreas builds the payload. onClick sets it before acting.
     */
    EditMode mode = EditMode.Save;// Add Delete

    /**
     * Node lists are read from all three views up front, even hidden ones. The chosen branch
     * decides which of them are written.
     */
    private void submitAreas() {
        List<Node> nodesA = areaA.getNodes();
        List<Node> nodesB = areaB.getNodes();
        List<Node> nodesC = areaC.getNodes();
        JSONArray jsonArrayA = new JSONArray();
        JSONArray jsonArrayB = new JSONArray();
        JSONArray jsonArrayC = new JSONArray();
        try {
            switch (mode) {
                // Each visible view becomes one inner array of {x,y} string objects, in A, B, C
                // order, and hidden views are skipped. With A and C visible the payload is [[A
                // nodes],[C nodes]]; with none visible it is [].
                case Save:
                    // 1.设置
                    JSONArray jsonArrayAreaData = new JSONArray();
                    if (areaA.getVisibility() == View.VISIBLE) {
                        for (Node n : nodesA) {
                            JSONObject jsonObjectA = new JSONObject();
                            // Locale.US keeps a dot as the decimal separator, with 8 decimals per
                            // coordinate.
                            jsonObjectA.put("x", String.format(Locale.US, "%.8f",n.x));
                            jsonObjectA.put("y", String.format(Locale.US, "%.8f",n.y));
                            jsonArrayA.put(jsonObjectA);
                        }
                        jsonArrayAreaData.put(jsonArrayA);
                    }
                    if (areaB.getVisibility() == View.VISIBLE) {
                        for (Node n : nodesB) {
                            JSONObject jsonObjectB = new JSONObject();
                            jsonObjectB.put("x", String.format(Locale.US, "%.8f", n.x));
                            jsonObjectB.put("y", String.format(Locale.US, "%.8f",n.y));
                            jsonArrayB.put(jsonObjectB);
                        }
                        jsonArrayAreaData.put(jsonArrayB);
                    }
                    if (areaC.getVisibility() == View.VISIBLE) {
                        for (Node n : nodesC) {
                            JSONObject jsonObjectC = new JSONObject();
                            jsonObjectC.put("x", String.format(Locale.US, "%.8f",n.x));
                            jsonObjectC.put("y", String.format(Locale.US, "%.8f",n.y));
                            jsonArrayC.put(jsonObjectC);
                        }
                        jsonArrayAreaData.put(jsonArrayC);
                    }

                    Log.e("aaa", "修改区域数据   " + jsonArrayAreaData.toString());
                    saveAreaData(jsonArrayAreaData.toString());
                    break;
                // Only areaA's nodes are written, whatever its visibility, as a single inner
                // array.
                case Add:
                    JSONArray jsonArrayAreaDataAdd = new JSONArray();
                    for (Node n : nodesA) {
                        JSONObject jsonObjectA = new JSONObject();
                        jsonObjectA.put("x", String.format("%.8f",n.x));
                        jsonObjectA.put("y", String.format("%.8f",n.y));
                        jsonArrayA.put(jsonObjectA);
                    }
                    jsonArrayAreaDataAdd.put(jsonArrayA);
                    Log.e("aaa", "添加区域数据   " + jsonArrayAreaDataAdd.toString());
                    saveAreaData(jsonArrayAreaDataAdd.toString());
                    break;
                // Builds the same shape as Save from fresh arrays: one inner array per visible
                // view, in A, B, C order.
                case Delete:
                    JSONArray jsonArrayAreaDataDel = new JSONArray();
                    JSONArray jsonArrayADel = new JSONArray();
                    JSONArray jsonArrayBDel = new JSONArray();
                    JSONArray jsonArrayCDel = new JSONArray();

                    if (areaA.getVisibility() == View.VISIBLE) {
                        for (Node n : nodesA) {
                            JSONObject jsonObjectA = new JSONObject();
                            jsonObjectA.put("x", String.format("%.8f",n.x));
                            jsonObjectA.put("y", String.format("%.8f",n.y));
                            jsonArrayADel.put(jsonObjectA);
                        }
                        jsonArrayAreaDataDel.put(jsonArrayADel);
                    }
                    if (areaB.getVisibility() == View.VISIBLE) {
                        for (Node n : nodesB) {
                            JSONObject jsonObjectB = new JSONObject();
                            jsonObjectB.put("x", String.format("%.8f", n.x));
                            jsonObjectB.put("y", String.format("%.8f",n.y));
                            jsonArrayBDel.put(jsonObjectB);
                        }
                        jsonArrayAreaDataDel.put(jsonArrayBDel);
                    }
                    if (areaC.getVisibility() == View.VISIBLE) {
                        for (Node n : nodesC) {
                            JSONObject jsonObjectC = new JSONObject();
                            jsonObjectC.put("x", String.format("%.8f",n.x));
                            jsonObjectC.put("y", String.format("%.8f",n.y));
                            jsonArrayCDel.put(jsonObjectC);
                        }
                        jsonArrayAreaDataDel.put(jsonArrayCDel);
                    }
                    Log.e("aaa", "删除区域数据   " + jsonArrayAreaDataDel.toString());
                    saveAreaData(jsonArrayAreaDataDel.toString());
                    break;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Picks mode 2 when the device's extend flag 24 is valid, otherwise mode 1. It does nothing
     * before the player exists.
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
     * The device is stored under "device_item", which onCreate reads back.
     */
    public static ZoneDetectionLiveTestFragment newInstance(DeviceItem item) {
        ZoneDetectionLiveTestFragment mFragment = new ZoneDetectionLiveTestFragment();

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

    public void saveAreaData(String areaData) {
        // The string replaces the area type 2 configuration. Success leaves the screen; any other
        // status only logs the response.
        DeviceRequests.setAreaConfig(deviceItem.physical_id, 2, areaData, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int status, JSONObject jsonObject) {
                Log.e("aaa", "数据保存结果   " + jsonObject.toString());
                if (ResultUtils.isSuccess(status)) {
                    goBack();
                }
            }
        });
    }

    /**
     * 区域选择切换
     */
    public void selectArea(int index) {

        Log.e("aaa", "switchArea  " + index);
        // index 0 1 2
        areaContainer.removeAllViews();
        // Children are removed and added again so the chosen view is added last. A ViewGroup draws
        // its last child on top and offers touches to it first. Any index other than 0 to 2 leaves
        // the container empty.
        switch (index) {
            case 0:
                areaContainer.addView(areaB);
                areaContainer.addView(areaC);
                areaContainer.addView(areaA);
                // Exactly one view ends up selected, which getSelectedIndex relies on.
                areaA.setSelect(true);
                areaB.setSelect(false);
                areaC.setSelect(false);
                break;
            case 1:
                areaContainer.addView(areaA);
                areaContainer.addView(areaC);
                areaContainer.addView(areaB);
                areaA.setSelect(false);
                areaB.setSelect(true);
                areaC.setSelect(false);
                break;
            case 2:
                areaContainer.addView(areaA);
                areaContainer.addView(areaB);
                areaContainer.addView(areaC);
                areaA.setSelect(false);
                areaB.setSelect(false);
                areaC.setSelect(true);
                break;
        }
        // Requests a redraw so the new stacking and selection show at once.
        areaContainer.invalidate();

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
        cancelText = (TextView) findView(R.id.tv_cancel);
        saveText = (TextView) findView(R.id.tv_save);
        addText = (TextView) findView(R.id.tv_add);
        deleteText = (TextView) findView(R.id.tv_delete);

        areaA = (AreaView) findView(R.id.mAreaA);
        areaB = (AreaView) findView(R.id.mAreaB);
        areaC = (AreaView) findView(R.id.mAreaC);
        areaContainer = (ViewGroup) findView(R.id.mViewGroup);
        // Each area view reports taps to onRecv.
        areaA.setPosListener(this);
        areaB.setPosListener(this);
        areaC.setPosListener(this);

        areaViews.add(areaA);
        areaViews.add(areaB);
        areaViews.add(areaC);

        cancelText.setOnClickListener(this);
        saveText.setOnClickListener(this);
        addText.setOnClickListener(this);
        deleteText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back and cancel leave without uploading. Save uploads the current layout, and add and
        // delete only change which views are visible.
        switch (v.getId()) {
            case R.id.button_back:
            case R.id.tv_cancel:
                goBack();
                break;
            case R.id.tv_save: // 保存当前区域 保存整个布局
                mode = EditMode.Save;
                saveRequested = true;
                submitAreas();
                break;
            case R.id.tv_add:
                // If A is hidden, only A is shown. Otherwise, if B is hidden, A and B are shown
                // and C is hidden; otherwise, if C is hidden, all three are shown. With all
                // visible nothing changes. For example, A visible, B hidden and C visible becomes
                // A and B visible, C hidden.
                mode = EditMode.Add;
                if (areaA.getVisibility() == View.GONE) {
                    areaA.setVisibility(View.VISIBLE);
                    areaB.setVisibility(View.GONE);
                    areaC.setVisibility(View.GONE);
                } else if (areaB.getVisibility() == View.GONE) {
                    areaA.setVisibility(View.VISIBLE);
                    areaB.setVisibility(View.VISIBLE);
                    areaC.setVisibility(View.GONE);
                } else if (areaC.getVisibility() == View.GONE) {
                    areaA.setVisibility(View.VISIBLE);
                    areaB.setVisibility(View.VISIBLE);
                    areaC.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.tv_delete:
                mode = EditMode.Delete;
                // Only the selected view is hidden, and it stays selected. Nothing is uploaded
                // until Save, and with no selection nothing changes.
                int selectedIndex = getSelectedIndex(); // A B C 有一个是选中的
                if (selectedIndex < 0) {
                } else if (selectedIndex == 0) {
                    areaA.setVisibility(View.GONE);
                } else if (selectedIndex == 1) {
                    areaB.setVisibility(View.GONE);
                } else if (selectedIndex == 2) {
                    areaC.setVisibility(View.GONE);
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Areas are requested as soon as the device is known. The callback then fills areaA to
        // areaC when the response arrives.
        loadAreas();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onRecv(int action, float x, float y) {
        Node touchNode = new Node(x / areaA.getWidth(), y / areaA.getHeight()); // 点击的坐标点
        // 先判断 点击的焦点位于哪个检测区域 ,跳转到对应区域
        boolean isA = areaA.getVisibility() == View.VISIBLE && PolygonUtil.isPointInPolygon(areaA.getNodes(), touchNode);
        boolean isB = areaB.getVisibility() == View.VISIBLE && PolygonUtil.isPointInPolygon(areaB.getNodes(), touchNode);
        boolean isC = areaC.getVisibility() == View.VISIBLE && PolygonUtil.isPointInPolygon(areaC.getNodes(), touchNode);
        Log.e("aaa", "onRecv  " + isA + "  " + isB + "  " + isC);
        if (isA) {
            selectArea(0);
        } else if (isB) {
            selectArea(1);
        } else if (isC) {
            selectArea(2);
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
        // Playback and the retry timer stop together, so no retry runs while the fragment is
        // stopped.
        if (getPlayer() != null) {
            getPlayer().stopPlay();
        }
        stopTimer(refreshTimer);
        super.onStop();
    }

    @Override
    public boolean onBackPressed() {
        goBack();
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        // Hides the title bar and inflates the layout with no parent.
        setTitleBarVisible(false);
        return inflater.inflate(R.layout.fragment_zong_detection_live_test, null);
    }

    @Override
    public void onAfterCreate() {

    }

    /**
     * The save button uses Save; the add and delete buttons set Add and Delete.
     */
    enum EditMode {
        Save, // 唯一的保存提交按钮，
        Add,
        Delete
    }

    /**
     * Checks A, B, C in order and returns the first selected index, or -1 when none is selected.
     */
    public int getSelectedIndex() {
        if (areaA.isSelect()) {
            return 0;
        }
        if (areaB.isSelect()) {
            return 1;
        }
        if (areaC.isSelect()) {
            return 2;
        }
        return -1;
    }

    public void loadAreas() {
        // The whole response is mapped to AreaBean with Gson, and only the first data entry is
        // used. Its areas fill A, B and C in order, and any beyond three are ignored. Views
        // without an area keep their current visibility. An empty list logs and returns, and any
        // exception is logged.
        DeviceRequests.getAreaData(deviceItem.physical_id, 2, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int status, JSONObject jsonObject) {
                Log.e("aaa", "get Area:  " + jsonObject.toString());
                try {
                    Gson gson = new Gson();
                    AreaBean bean = gson.fromJson(jsonObject.toString(), AreaBean.class);
                    if (bean.getList().isEmpty()) {
                        Log.e("aaa", "数据为空======================= ");
                        return;
                    }
                    AreaBean.Data data = bean.getList().get(0);
                    AreaInfo areaInfo = data.getAreaInfo();
                    List<AreaInfo.Area> areaList = areaInfo.getList();
                    int size = areaList.size();
                    if (size > 0) {
                        areaA.setVisibility(View.VISIBLE);
                        AreaInfo.Area area = areaList.get(0);
                        List<Node> nodesA = area.getNodes();
                        areaA.updateDatas(nodesA);
                    }
                    if (size > 1) {
                        areaB.setVisibility(View.VISIBLE);
                        AreaInfo.Area area = areaList.get(1);
                        List<Node> nodesB = area.getNodes();
                        areaB.updateDatas(nodesB);
                    }
                    if (size > 2) {
                        areaC.setVisibility(View.VISIBLE);
                        AreaInfo.Area area = areaList.get(2);
                        List<Node> nodesC = area.getNodes();
                        areaC.updateDatas(nodesC);
                    }

                } catch (Exception e) {
                    Log.e("aaa", "Exception  " + e.toString());
                }

            }
        });
    }
}
