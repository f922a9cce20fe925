package com.cydedex.support.util;

import android.text.TextUtils;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.engine.ServerEngine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Devices on the phone's local network: a LAN scan whose results carry their binding state from
 * the cloud (/device/checkbind), an online check for one device, and the command that puts a
 * device's Bluetooth speaker into pairing.
 */
public class BluetoothHelper {

    public interface ScanResultCallback {
        void onResult(List<AddDevInfo> devices);
    }

    public interface DeviceStateListener {
        /** result is 0 when the scan ran; isLanOnline tells whether the device answered it. */
        void onDeviceState(int result, boolean isLanOnline);
    }

    public interface ConnectCallback {
        void onConnectResult(int result, JSONObject data);
    }

    private boolean stopped = false;
    private DeviceAccSetEngine engine = null;

    /** Scans the LAN; each found device gets its bindStatus from the cloud before the callback. */
    public void startScan(final ScanResultCallback callback) {
        stopped = false;
        ServerEngine.getInstance().scanLanDevices(new ServerEngine.ScanResultCallback() {
            @Override
            public void onScanResult(final List<AddDevInfo> results, String subMsg) {
                if (stopped) {
                    return;
                }
                if (AppUtils.isListEmpty(results)) {
                    callback.onResult(results);
                    return;
                }
                StringBuilder ids = new StringBuilder();
                for (AddDevInfo dev : results) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(dev.device_id);
                }
                boolean sent = DeviceRequests.getDevicesByIds(ids.toString(), new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int code, JSONObject body) {
                        if (stopped) {
                            return;
                        }
                        if (ResultUtils.isSuccess(code)) {
                            applyBindStatus(results, body.optJSONArray("data"));
                        }
                        callback.onResult(results);
                    }
                });
                if (!sent) {
                    callback.onResult(results);
                }
            }
        });
    }

    /** Entries of data are {physical_id, bind_status}, bind_status one of AddDevInfo.STATUS_*. */
    private static void applyBindStatus(List<AddDevInfo> devices, JSONArray data) {
        if (data == null) {
            return;
        }
        for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) {
                continue;
            }
            String id = item.optString("physical_id");
            for (AddDevInfo dev : devices) {
                if (TextUtils.equals(id, dev.device_id)) {
                    dev.bindStatus = item.optInt("bind_status", AddDevInfo.STATUS_UNBIND);
                }
            }
        }
    }

    /** Drops the results of a scan still running. */
    public void stopScan() {
        stopped = true;
    }

    /** Scans the LAN and tells whether the device with this physical id answered. */
    public void checkLanOnline(final String physicalId, final DeviceStateListener listener) {
        stopped = false;
        ServerEngine.getInstance().scanLanDevices(new ServerEngine.ScanResultCallback() {
            @Override
            public void onScanResult(List<AddDevInfo> results, String subMsg) {
                if (stopped) {
                    return;
                }
                boolean found = false;
                if (results != null) {
                    for (AddDevInfo dev : results) {
                        found |= TextUtils.equals(physicalId, dev.device_id);
                    }
                }
                listener.onDeviceState(0, found);
            }
        });
    }

    /**
     * Sends {"bluetooth_switch":1} to the device; the callback gets 0 and the device's answer, or
     * -1 and an empty object.
     */
    public void startBluetooth(String physicalId, final ConnectCallback callback) {
        if (engine != null) {
            engine.destroy();
        }
        engine = new DeviceAccSetEngine(physicalId);
        engine.setResponseListener(new DeviceAccSetEngine.ResponseListener() {
            @Override
            public void onResponse(int cmd, boolean success, String data) {
                JSONObject answer;
                try {
                    answer = TextUtils.isEmpty(data) ? new JSONObject() : new JSONObject(data);
                } catch (JSONException e) {
                    answer = new JSONObject();
                }
                engine.destroy();
                engine = null;
                callback.onConnectResult(success ? 0 : -1, answer);
            }
        });
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("bluetooth_switch", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        engine.sendCommand(cmd.toString());
    }
}
