package com.cydedex.api;

import com.cydedex.CydedexApp;
import com.cydedex.config.ApiEndpoints.HostType;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.support.util.AppUtils;

import org.json.JSONObject;

/**
 * Requests to a device over its own access point (Zink / SoftAP adding): the phone is joined to
 * the device's Wi-Fi, and the device answers HTTP at the gateway address of that network.
 */
public class DeviceApi {
    private static final String PATH_POLL = "/device_poll";
    private static final String PATH_WIFI_CONFIG = "/wifi_config";

    private static String deviceUrl(String path) {
        return "http://" + AppUtils.getGatewayIp(CydedexApp.getAppContext()) + path;
    }

    /**
     * Asks the device for the data it holds for the app. Blocks, so it must run off the main
     * thread; null when the device does not answer.
     */
    public static JSONObject getPollResult() {
        return HttpCallbacks.sendNow(new ApiRequest(HostType.HOST_TYPE_NULL, deviceUrl(PATH_POLL)));
    }

    /**
     * Gives the device the home Wi-Fi to join, the token that binds it to the user and the
     * number of devices being added. The reply says with "is_new" which platform it joins.
     */
    public static boolean sendWifiConfig(String ssid, String password, String token, int deviceCount, HttpResultListener listener) {
        return HttpCallbacks.send(wifiConfigRequest(ssid, password, token, deviceCount), listener);
    }

    /**
     * The same, passing back the data the device gave in getPollResult.
     */
    public static boolean sendWifiConfigWithData(String ssid, String password, String token, int deviceCount, String data, HttpResultListener listener) {
        ApiRequest req = wifiConfigRequest(ssid, password, token, deviceCount);
        req.addParam("data", data);
        return HttpCallbacks.send(req, listener);
    }

    private static ApiRequest wifiConfigRequest(String ssid, String password, String token, int deviceCount) {
        ApiRequest req = new ApiRequest(HostType.HOST_TYPE_NULL, deviceUrl(PATH_WIFI_CONFIG), true);
        req.addParam("ssid", ssid);
        req.addParam("password", password);
        req.addParam("token", token);
        req.addIntParam("device_count", deviceCount);
        return req;
    }
}
