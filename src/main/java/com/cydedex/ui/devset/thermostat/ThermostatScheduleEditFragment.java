/*
 * Lets the user pick points to remove from one mode's schedule and sends the removal as one batch.
 * setupViews loads the cached list for that mode from ScheduleManager, turns it into points for
 * TimePointView, and records each clicked point in changedPoints, keyed by week * 24 + hour. The
 * right title button splits the points into kept and removed ones and has
 * ThermostatScheduleUtils.buildDeleteJson build the request while rewriting schedulePoints. On
 * success it stores that list back into ScheduleManager and posts event 313.
 */
package com.cydedex.ui.devset.thermostat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.timeview.TimePointView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Schedule 重新编辑页面
 */
@SuppressLint("ValidFragment")
public class ThermostatScheduleEditFragment extends TitleBarFragment {
    private DeviceItem deviceItem;
    private TimePointView timePointView;
    /**
     * The list for mode as read in setupViews; buildDeleteJson writes into it, and the success
     * callback saves it.
     */
    private List<Integer> schedulePoints;
    private int mode;
    /**
     * Clicked points keyed by week * 24 + hour. The map is created on the first click, so it stays
     * null when nothing was touched.
     */
    private HashMap<Integer, ThermoSchedulePoint> changedPoints;
    private Dialog loadingDialog;

    public static ThermostatScheduleEditFragment newInstance(DeviceItem item, int mode) {
        ThermostatScheduleEditFragment fragment = new ThermostatScheduleEditFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putInt("extra_mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void setupViews() {
        setTitle(R.string.txt_setting_item_thermostat_schedule);
        timePointView = (TimePointView) findView(R.id.time_point_view);
        timePointView.setScrollEnable(true);
        timePointView.setEditable(true);
        timePointView.setOnItemClickListener(new TimePointView.OnPointItemClickListener() {
            @Override
            public void onClickItem(ThermoSchedulePoint timePoint) {
                Logger.logLocation();
                if (changedPoints == null) {
                    changedPoints = new HashMap<>();
                }
                int position = ThermostatScheduleUtils.encodeTimePosition(timePoint.week, timePoint.timePosition);
                // Only the first click on a slot is recorded; clicking the same slot again neither
                // replaces nor removes the entry.
                if (!changedPoints.containsKey(position)) {
                    changedPoints.put(position, timePoint);
                }
            }
        });
        // Mode 0 draws points in blue and any other mode in golden rod.
        timePointView.setPointColor(mode == 0 ? R.color.blue : R.color.golden_rod);
        schedulePoints = ScheduleManager.getInstance().getScheduleList(mode);// 原始的schedule list
        List<ThermoSchedulePoint> points = ThermostatScheduleUtils.toSchedulePoints(schedulePoints, mode);
        timePointView.setData(points);
    }

    @Override
    protected void onViewCreated(Bundle bundle) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Defaults to 0 when no mode was passed.
        mode = intFromArguments("extra_mode", 0);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_schedule_edit, null);
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        // With no clicks there is nothing to send, so the screen just closes.
        if (AppUtils.isMapEmpty(changedPoints)) {
            goBack();
            return;
        }
        // 待删除点
        List<ThermoSchedulePoint> deletePointList = new ArrayList<>();
        // 保存点
        List<ThermoSchedulePoint> savePointList = ThermostatScheduleUtils.toSchedulePoints(schedulePoints, mode);
        // 查找在删除列表的点
        for (int i = 0; i < savePointList.size(); i++) {
            ThermoSchedulePoint timePoint = savePointList.get(i);
            int position = ThermostatScheduleUtils.encodeTimePosition(timePoint.week, timePoint.timePosition);
            if (changedPoints != null && changedPoints.containsKey(position)) {
                // remove returns the point for the delete list, and i-- keeps the loop on the
                // element that shifted into slot i.
                deletePointList.add(savePointList.remove(i));
                i--;
            }
        }
        Logger.info("remain points = " + savePointList.size() + " -- del points = " + deletePointList.size());
        // 组装删除JSON
        String json = ThermostatScheduleUtils.buildDeleteJson(schedulePoints, deletePointList, savePointList, mode);
        // The json above came from buildDeleteJson working on schedulePoints directly, so the list
        // read in setupViews is already rewritten before this request is sent.
        if (!TextUtils.isEmpty(json)) {
            loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            // All three day arguments are -1 here, unlike the add screen's 0, 1 or 3.
            DeviceRequests.setSpecialDay(deviceItem, json, -1, -1, -1,
                    new HttpCallbacks.HttpResultListener() {
                        @Override
                        public void onHttpResult(int result, JSONObject json) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                            }
                            if (ResultUtils.isSuccess(result)) {
                                // Saves the list that buildDeleteJson rewrote, not one parsed from
                                // the reply.
                                ScheduleManager.getInstance().updateSchedule(mode, schedulePoints);
                                ThermostatScheduleUtils.printPointList(schedulePoints);
                                EventBus.post(new EventMessage(313));
                                goBack();
                            } else {
                                // On failure only a toast is shown, and the screen stays open.
                                AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                            }
                        }
                    });
        }
    }
}
