package com.cydedex.data.setting;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.schedule.LowPowerPlan;
import com.cydedex.data.schedule.PlanListResponse;
import com.cydedex.helper.LoginManager2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of a low-power camera: detection switches and sensitivities, alarm interval and clip
 * length, night vision, storage state, and its alert plans (the schedule_type 6 list). The plans
 * last loaded are kept, and the add/edit/delete calls build the whole list to send from them.
 */
public class DeviceSettingApi {
    private static final DeviceSettingApi instance = new DeviceSettingApi();

    private PlanListResponse plans = new PlanListResponse();

    public interface SettingCallback {
        void onResult(int result);
    }

    public interface PlanListCallback {
        void onResult(PlanListResponse response);
    }

    public static DeviceSettingApi getInstance() {
        return instance;
    }

    /** Without a valid token nothing is sent and the listener gets -1. */
    private static void modify(String physicalId, String key, int value, HttpResultListener listener) {
        if (!LoginManager2.hasValidToken()) {
            if (listener != null) {
                listener.onHttpResult(-1, null);
            }
            return;
        }
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("physical_id", physicalId);
        req.addIntParam(key, value);
        HttpCallbacks.send(req, listener);
    }

    /** Calls back value on success, -1 on failure. */
    private static void modify(String physicalId, String key, final int value, final SettingCallback callback) {
        modify(physicalId, key, value, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                if (callback != null) {
                    callback.onResult(ResultUtils.isSuccess(result) ? value : -1);
                }
            }
        });
    }

    public void setMotionDetection(String physicalId, int state, HttpResultListener listener) {
        modify(physicalId, "motion_detection", state, listener);
    }

    public void setHumanDetection(String physicalId, int state, HttpResultListener listener) {
        modify(physicalId, "human_detection", state, listener);
    }

    public void setNightVision(String physicalId, int mode, HttpResultListener listener) {
        modify(physicalId, "nightvision", mode, listener);
    }

    public void setMotionSensitivity(String physicalId, int sensitivity, SettingCallback callback) {
        modify(physicalId, "motion_sensitivity", sensitivity, callback);
    }

    public void setHumanSensitivity(String physicalId, int sensitivity, SettingCallback callback) {
        modify(physicalId, "human_sensitivity", sensitivity, callback);
    }

    /** Seconds between two alarms. */
    public void setAlarmInterval(String physicalId, int seconds, SettingCallback callback) {
        modify(physicalId, "alarm_interval", seconds, callback);
    }

    /** Seconds of the clip recorded on an alarm. */
    public void setAlarmDuration(String physicalId, int seconds, SettingCallback callback) {
        modify(physicalId, "alarm_duration", seconds, callback);
    }

    /** Calls back the device's sd_card state (1 when a card is in), or -1 when it can't be read. */
    public void queryDeviceSetting(String physicalId, final SettingCallback callback) {
        boolean sent = DeviceRequests.getDeviceStatusList(physicalId, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                int state = -1;
                if (ResultUtils.isSuccess(result) && body != null) {
                    JSONArray data = body.optJSONArray("data");
                    JSONObject device = data != null ? data.optJSONObject(0) : null;
                    if (device != null) {
                        state = device.optInt("sd_card", -1);
                    }
                }
                callback.onResult(state);
            }
        });
        if (!sent) {
            callback.onResult(-1);
        }
    }

    /** Loads and keeps the alert plans; calls back null when they can't be read. */
    public void getPlanList(String physicalId, final PlanListCallback callback) {
        boolean sent = DeviceRequests.getScheduleSettings(physicalId, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                PlanListResponse response = null;
                if (ResultUtils.isSuccess(result) && body != null) {
                    try {
                        response = new Gson().fromJson(body.toString(), PlanListResponse.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (response != null) {
                    plans = response;
                }
                callback.onResult(response);
            }
        });
        if (!sent) {
            callback.onResult(null);
        }
    }

    /** The kept plan with this id, or null. */
    public LowPowerPlan getPlan(String scheduleId) {
        for (LowPowerPlan plan : plans.getPlans()) {
            if (plan.getScheduleId() != null && plan.getScheduleId().equals(scheduleId)) {
                return plan;
            }
        }
        return null;
    }

    /** The list to send: the kept plans and a new one (on, with the next free id). */
    public String addPlan(String startTime, String endTime, int repeatMask) {
        List<LowPowerPlan> list = new ArrayList<LowPowerPlan>(plans.getPlans());
        list.add(new LowPowerPlan(nextId(), startTime, endTime, repeatMask, 1));
        return toJson(list);
    }

    /** The list to send: the kept plans with this one changed. */
    public String updatePlan(String scheduleId, String startTime, String endTime, int repeatMask) {
        List<LowPowerPlan> list = new ArrayList<LowPowerPlan>();
        for (LowPowerPlan plan : plans.getPlans()) {
            if (plan.getScheduleId() != null && plan.getScheduleId().equals(scheduleId)) {
                plan = new LowPowerPlan(scheduleId, startTime, endTime, repeatMask, plan.getEnabled());
            }
            list.add(plan);
        }
        return toJson(list);
    }

    /** The list to send: only the kept plans whose ids are in keptIds. */
    public String deletePlans(List<String> keptIds) {
        List<LowPowerPlan> list = new ArrayList<LowPowerPlan>();
        for (LowPowerPlan plan : plans.getPlans()) {
            if (keptIds.contains(plan.getScheduleId())) {
                list.add(plan);
            }
        }
        return toJson(list);
    }

    /**
     * Sends the kept plans with this one switched on or off (the kept plan itself is left for the
     * caller to flip) and calls back 0 on success, -1 on failure.
     */
    public void deletePlan(String physicalId, String scheduleId, final SettingCallback callback) {
        List<LowPowerPlan> list = new ArrayList<LowPowerPlan>();
        for (LowPowerPlan plan : plans.getPlans()) {
            if (plan.getScheduleId() != null && plan.getScheduleId().equals(scheduleId)) {
                plan = new LowPowerPlan(scheduleId, plan.getStartTime(), plan.getEndTime(), plan.getRepeatMask(),
                        plan.getEnabled() == 1 ? 0 : 1);
            }
            list.add(plan);
        }
        boolean sent = DeviceRequests.setScheduleList(physicalId, toJson(list), new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                callback.onResult(ResultUtils.isSuccess(result) ? 0 : -1);
            }
        });
        if (!sent) {
            callback.onResult(-1);
        }
    }

    private String nextId() {
        int max = 0;
        for (LowPowerPlan plan : plans.getPlans()) {
            try {
                max = Math.max(max, Integer.parseInt(plan.getScheduleId()));
            } catch (NumberFormatException e) {
                // ids that are not numbers take no part
            }
        }
        return String.valueOf(max + 1);
    }

    private static String toJson(List<LowPowerPlan> list) {
        JSONArray array = new JSONArray();
        try {
            for (LowPowerPlan plan : list) {
                JSONObject item = new JSONObject();
                item.put("id", plan.getScheduleId());
                item.put("start_time", plan.getStartTime());
                item.put("end_time", plan.getEndTime());
                item.put("repeat_day", plan.getRepeatMask());
                item.put("enable", plan.getEnabled());
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return array.toString();
    }
}
