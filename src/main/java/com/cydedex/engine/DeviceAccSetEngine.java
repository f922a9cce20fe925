package com.cydedex.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command channel to one device: each request is a JSON text sent over a device handle of play
 * type 3 (ClientCore.RemoteOperation); the device's answer comes back as a channel event and is
 * handed to the listener on the main thread as (cmd, success, answer text).
 * Typed requests carry a "cmd" number that names the request kind; the answer carries the same
 * "cmd", and a request without one is answered under CMD_COMMAND.
 */
public class DeviceAccSetEngine implements ChannelObserver {

    public interface ResponseListener {
        void onResponse(int cmd, boolean success, String data);
    }

    /** ClientCore.RemoteOperation code for a JSON device command. */
    static final int OP_DEVICE_COMMAND = 12;

    public static final int CMD_COMMAND = 20;
    public static final int CMD_SD_STATUS = 21;
    public static final int CMD_SD_RESET = 22;
    public static final int CMD_DEVICE_CONTROL = 23;
    public static final int CMD_PRESET_ADD = 24;
    public static final int CMD_PRESET_EDIT = 25;
    public static final int CMD_DETECT_AREA_GET = 28;
    public static final int CMD_DETECT_AREA_SET = 27;
    public static final int CMD_WATER_HOLE = 29;

    private final String physicalId;
    private int handle = -1;
    private ResponseListener listener;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String content = (String) msg.obj;
            ZEventCode code = ZEventCode.values()[msg.arg1];
            boolean ok;
            if (code == ZEventCode.Z_REMOTE_OPERATION_OK) {
                ok = true;
            } else if (code == ZEventCode.Z_REMOTE_OPERATION_FAILED) {
                ok = false;
            } else {
                return;
            }
            int cmd = CMD_COMMAND;
            try {
                cmd = new JSONObject(content).optInt("cmd", CMD_COMMAND);
            } catch (JSONException | NullPointerException e) {
                // an answer that is not JSON keeps the generic kind
            }
            if (listener != null) {
                listener.onResponse(cmd, ok, content == null ? "" : content);
            }
        }
    };

    public DeviceAccSetEngine(String physicalId) {
        this.physicalId = physicalId;
    }

    public void setResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /** Sends a JSON command as given; the handle is made on the first send. */
    public void sendCommand(String json) {
        if (handle == -1) {
            handle = ClientCore.CreateDeviceHandle(0, physicalId, 0, this, 3, 0);
        }
        Logger.info("device command " + physicalId + ": " + json);
        ClientCore.RemoteOperation(OP_DEVICE_COMMAND, handle, json);
    }

    private void send(int cmd, Object... keyValues) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("cmd", cmd);
            obj.put("physical_id", physicalId);
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                obj.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendCommand(obj.toString());
    }

    /** A control action on one channel: 2 restarts the device, 3 ends the live session. */
    public void sendCommand(int action, int channel) {
        send(CMD_DEVICE_CONTROL, "action", action, "channel", channel);
    }

    /** Asks for the SD card state. */
    public void requestStatus() {
        send(CMD_SD_STATUS);
    }

    /** Resets the SD card; mode 1 formats it. */
    public void setMode(int mode) {
        send(CMD_SD_RESET, "mode", mode);
    }

    public void addPreset(String presetId, String name) {
        send(CMD_PRESET_ADD, "preset_id", presetId, "preset_name", name);
    }

    public void editPreset(String presetId, String oldName, String newName) {
        send(CMD_PRESET_EDIT, "preset_id", presetId, "old_name", oldName, "preset_name", newName);
    }

    public void requestDetectionArea(int areaType, String deviceId) {
        send(CMD_DETECT_AREA_GET, "area_type", areaType, "device_id", deviceId);
    }

    /** A rectangle given as 0..1 ratios of the picture. */
    public void setDetectionRect(float x, float y, float width, float height, int areaType, String points) {
        send(CMD_DETECT_AREA_SET, "area_type", areaType, "x", x, "y", y, "width", width, "height", height, "points", points);
    }

    /** A polygon given as JSON ({"data_type":1,"point0":{"x","y"},...}), sent with its keys as they are. */
    public void setDetectionPoints(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            obj.put("cmd", CMD_DETECT_AREA_SET);
            obj.put("physical_id", physicalId);
            sendCommand(obj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Watering of one hole of a hub valve: 1 start (for seconds), 2 stop, 3 query. */
    public void sendHoleCommand(int action, String accessId, int holeId, int seconds) {
        send(CMD_WATER_HOLE, "action", action, "passive_id", accessId, "hole_id", holeId, "water_time", seconds);
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
        if (handle != -1) {
            ClientCore.DestroyHandle(handle);
            handle = -1;
        }
    }

    @Override
    public void OnChannelEvent(int code, String content, int channel) {
        Message msg = handler.obtainMessage(1, content);
        msg.arg1 = code;
        handler.sendMessage(msg);
    }

    @Override
    public void OnVideoData(byte[] y, byte[] u, byte[] v, int width, int height, int linesize) {
    }

    @Override
    public void OnRGBData(int[] data, int width, int height, int linesize) {
    }

    @Override
    public void OnAudioData(byte[] data, int size) {
    }

    @Override
    public void OnRawData(byte[] data, int width, int height) {
    }

    @Override
    public void OnAbsoluteTime(int time) {
    }
}
