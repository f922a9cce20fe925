package com.cydedex.api;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.CloudStatus;
import com.cydedex.helper.LoginManager2;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cloud recording service: which devices have it (and in what state), opening it for a device,
 * and the address a device's cloud recordings play from.
 */
public class CloudUrlBuilder {

    public interface CloudDeviceCallback {
        /**
         * The list is null when the request failed.
         */
        void onResult(int result, List<CloudDeviceItem> devices, String clientTime);
    }

    public interface CloudDataCallback {
        /**
         * Also gets the user's cloud service state, null when the reply has none.
         */
        void onResult(int result, List<CloudDeviceItem> devices, CloudStatus status, String clientTime);
    }

    public interface CloudServiceCallback {
        void onResult(int result, JSONObject body);
    }

    /**
     * The cloud service entries of one device, or of every device of the user when physicalId
     * is null.
     */
    public static boolean queryCloudDevices(String physicalId, final CloudDeviceCallback callback) {
        return HttpCallbacks.send(cloudDevicesRequest(physicalId), new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                callback.onResult(result, parseDevices(result, body), body.optString("client_time"));
            }
        });
    }

    public static boolean queryCloudDevices(String physicalId, final CloudDataCallback callback) {
        return HttpCallbacks.send(cloudDevicesRequest(physicalId), new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                JSONObject status = body.optJSONObject("cloud_status_info");
                callback.onResult(result, parseDevices(result, body),
                        status != null ? new Gson().fromJson(status.toString(), CloudStatus.class) : null,
                        body.optString("client_time"));
            }
        });
    }

    /**
     * Opens the cloud service for a device.
     */
    public static boolean enableCloudService(String physicalId, int channelId, int isTrial, int planType, int months, final CloudServiceCallback callback) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.cloudServiceOpen, true);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("physical_id", physicalId);
        req.addIntParam("channel_id", channelId);
        req.addIntParam("is_trial", isTrial);
        req.addIntParam("plan_type", planType);
        req.addIntParam("months", months);
        return HttpCallbacks.send(req, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                callback.onResult(result, body);
            }
        });
    }

    /**
     * The address the player asks for a device's cloud recordings: the device's cloud server
     * with the user, device and channel.
     */
    public static String buildCloudUrl(String cvrAddr, String physicalId, int channelId) {
        return cvrAddr + "?token=" + LoginManager2.getToken() + "&physical_id=" + physicalId + "&channel_id=" + channelId;
    }

    private static ApiRequest cloudDevicesRequest(String physicalId) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.cloudDeviceList);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("physical_id", physicalId);
        return req;
    }

    private static List<CloudDeviceItem> parseDevices(int result, JSONObject body) {
        if (!ResultUtils.isSuccess(result)) {
            return null;
        }
        List<CloudDeviceItem> devices = new ArrayList<>();
        JSONArray data = body.optJSONArray("data");
        Gson gson = new Gson();
        for (int i = 0; data != null && i < data.length(); i++) {
            devices.add(gson.fromJson(data.optJSONObject(i).toString(), CloudDeviceItem.class));
        }
        return devices;
    }
}
