package com.cydedex.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.Logger;
import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;

/**
 * Settings sent to a device straight over the local network, at its LAN address (upnp_ip and
 * upnp_port of the device list, or the address given to connectDevice). Each request is a JSON
 * text with a "msg_type" sent over a device handle of play type 3 that is pointed at that
 * address; the device answers the requests in order, and each answer is handed to the listener
 * on the main thread as (kind, success, answer text).
 */
public class DeviceLanSetEngine implements ChannelObserver {

    public interface LanSetListener {
        void onSetResult(int what, boolean success, String json);
    }

    /** ClientCore.RemoteOperation code for a JSON device command. */
    static final int OP_DEVICE_COMMAND = 12;

    public static final int CMD_LIGHT_SET = 21;
    public static final int CMD_PRESET_ADD = 22;
    public static final int CMD_PRESET_EDIT = 23;

    private final String physicalId;
    private int handle = -1;
    private LanSetListener listener;
    /** kinds of the requests not answered yet, oldest first */
    private final LinkedList<Integer> pending = new LinkedList<>();

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            ZEventCode code = ZEventCode.values()[msg.arg1];
            if (code != ZEventCode.Z_REMOTE_OPERATION_OK && code != ZEventCode.Z_REMOTE_OPERATION_FAILED) {
                return;
            }
            if (pending.isEmpty()) {
                return;
            }
            int what = pending.removeFirst();
            if (listener != null) {
                listener.onSetResult(what, code == ZEventCode.Z_REMOTE_OPERATION_OK, msg.obj == null ? "" : (String) msg.obj);
            }
        }
    };

    public DeviceLanSetEngine(String physicalId) {
        this.physicalId = physicalId;
    }

    public void setLanSetListener(LanSetListener listener) {
        this.listener = listener;
    }

    /** Adds a preset ({"name","bindDevice"}); false when the device has no known LAN address. */
    public boolean addPreset(String json) {
        return send(CMD_PRESET_ADD, "preset_add", json);
    }

    /** Renames or rebinds a preset ({"name","new_name","bindDevice"}); false without a LAN address. */
    public boolean editPreset(String json) {
        return send(CMD_PRESET_EDIT, "preset_edit", json);
    }

    /** Connects to the device at this address and sends it its light settings as the list holds them. */
    public void connectDevice(DeviceItem device, String ip, int port) {
        if (!open(ip, port)) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            obj.put("light_switch", device.light_switch);
            obj.put("white_switch", device.white_switch);
            obj.put("breathe_switch", device.breathe_switch);
            obj.put("rgb", device.rgb);
            obj.put("color_template_id", device.color_template_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(CMD_LIGHT_SET, "light_set", obj.toString());
    }

    private boolean send(int what, String msgType, String json) {
        if (handle == -1) {
            DeviceItem device = DeviceManager.getInstance().getDevice(physicalId);
            if (device == null || !open(device.upnp_ip, device.upnp_port)) {
                return false;
            }
        }
        JSONObject obj;
        try {
            obj = new JSONObject(json);
            obj.put("msg_type", msgType);
            obj.put("physical_id", physicalId);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        Logger.info("lan command " + physicalId + ": " + obj);
        pending.addLast(what);
        if (ClientCore.RemoteOperation(OP_DEVICE_COMMAND, handle, obj.toString()) < 0) {
            pending.removeLast();
            return false;
        }
        return true;
    }

    /** Makes the handle and points it at ip:port; false when the address is not known. */
    private boolean open(String ip, int port) {
        if (TextUtils.isEmpty(ip) || port <= 0) {
            return false;
        }
        if (handle == -1) {
            handle = ClientCore.CreateDeviceHandle(0, physicalId, 0, this, 3, 0);
        }
        JSONObject params = new JSONObject();
        try {
            params.put("lan_ip", ip);
            params.put("lan_port", port);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ClientCore.SetParams(handle, params.toString()) == 0;
    }

    public void destroy() {
        listener = null;
        pending.clear();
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
