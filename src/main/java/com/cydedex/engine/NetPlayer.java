/*
 * Base for players that stream from a device and may need the access server. createHandle opens a
 * device handle, picking the decoder from the device item and stream type, passes an AES key when
 * one is set, and registers serverObserver with ServerEngine; release removes it. connectAndPlay
 * starts at once when the server is connected or the request carries a direct IP and port;
 * otherwise it stores the request in pendingRequest and starts a login, and serverObserver later
 * sends or cancels it. handleEvent sends PTZ results to the callback stored by setPtzConfig, and
 * notifyPlayFailed reports failures to StatReporter when playType is 0.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.api.StatReporter;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时或回放播放类，播放设备实时视频或回放设备录像
 *
 */
public abstract class NetPlayer extends VideoPlayer {
    /**
     * A request that carries a direct IP and port; connectAndPlay uses one with a non-empty IP and
     * non-zero port without waiting for the server login.
     */
    static class AddressedRequest extends StreamConfig {
        private static final long serialVersionUID = 1L;

        protected String ip = "";// IP地址
        public int port = 0;// 端口，IP和端口均有效时无需等待接入服务器登录即可播放

        public AddressedRequest() {

        }

        /**
         * Turns a null ip into "" so callers can build strings without a null check.
         */
        public String getIp() {
            if (ip == null) {
                return "";
            }

            return ip;
        }

        /**
         * Applies both values only when ip is non-null and port is non-zero; for example set(null,
         * 80) keeps the previous "" and 0.
         */
        public void set(String ip, int port) {
            if (ip != null && port != 0) {
                this.ip = ip;
                this.port = port;
            }
        }
    }

    /**
     * 监听服务器登录回调接口
     */
    GlobalObserver.OnServerObserver serverObserver = new GlobalObserver.OnServerObserver() {
        @Override
        public void onEvent(ZEventCode ecode, String desc) {
            switch (ecode) {
                // Sends the stored request once login succeeds and clears it so it is not sent
                // twice; if several requests were queued during login, only the last one stored is
                // sent.
                case Z_CONN_ACC_SRV_OK:
                    // 接入服务器登录成功
                    if (pendingRequest != null) {
                        startPlay(pendingRequest);
                        pendingRequest = null;
                    }
                    break;
                // Acts only while playState is 1, and the callback is told (1, false, reason) only
                // when a request was actually waiting.
                case Z_CONN_ACC_SRV_FAILED:
                    // 取消播放
                    if (playState == 1) {
                        playState = 0;
                        if ((pendingRequest != null) && (callback != null)) {
                            String reason = JsonUtil.getString(desc, "reason");
                            callback.onPlayStateChanged(1, false, reason);
                        }
                        pendingRequest = null;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    protected final String deviceId;
    protected final DeviceItem deviceItem;

    /**
     * Holds just one request; a newer call to connectAndPlay during login overwrites it.
     */
    protected StreamConfig pendingRequest = null;// 接入服务器登录期间，暂存最后一次播放请求
    /**
     * Starts at -1 and is written into the saved bundle by saveAudioState.
     */
    protected int mediaType = -1;
    protected final int channel;
    protected final int playType;

    /**
     * Only the latest callback is kept; a second setPtzConfig before the first result arrives
     * sends both results to the newer callback.
     */
    PtzResultCallback ptzCallback = null;

    /**
     * 构造函数
     *
     * @param deviceId 设备ID
     * @param pType    播放类型
     */
    NetPlayer(String deviceId, int pType) {
        this(deviceId, pType, 0);
    }

    /**
     * 构造函数
     *
     * @param devItem 设备对象
     * @param pType   播放类型
     */
    NetPlayer(DeviceItem devItem, int pType) {
        this(devItem, pType, 0);
    }

    /**
     * 构造函数
     *
     * @param deviceId 设备ID
     * @param pType    播放类型
     * @param channel  设备通道号
     */
    NetPlayer(String deviceId, int pType, int channel) {
        super();

        deviceItem = null;
        this.deviceId = deviceId;
        this.playType = pType;
        this.channel = channel;
    }

    /**
     * 构造函数
     *
     * @param devItem 设备对象
     * @param pType   播放类型
     * @param channel 设备通道号
     */
    NetPlayer(DeviceItem devItem, int pType, int channel) {
        super();

        deviceItem = devItem;
        // devItem must be non-null here, since the device ID is read from its physical_id.
        deviceId = devItem.physical_id;
        this.playType = pType;
        this.channel = channel;
    }

    public static ServerEngine server() {
        return ServerEngine.getInstance();
    }

    @Override
    protected int createHandle(int streamType) {
        int res = -1;

        if (deviceId != null) {
            // 1 only when a device item is present and reports H.265 support; a player built from
            // a bare ID always gets 0.
            int dec_type = (deviceItem != null && deviceItem.isSupportH265()) ? 1 : 0;
            // 1 only when a device item is present and is not a new-platform device; a bare ID is
            // treated as new-platform (0).
            int isOldPlatform = (deviceItem != null && !deviceItem.isNewPlatformDevice()) ? 1 : 0;
            Logger.info("CreateDeviceHandle() -- isOldPlatform = " + isOldPlatform + " -- mDeviceId = " + deviceId + " -- mChannel =  " + channel + " -- mPlayType = " + playType + " -- dec_type = " + dec_type + "  type=" + streamType);
            // Stream type 0 uses the device-derived dec_type, 1 forces 0 and 2 forces 1; any other
            // value leaves res at -1.
            switch (streamType) {
                case 0:
                    res = ClientCore.CreateDeviceHandle(isOldPlatform, deviceId, channel, this, playType, dec_type);
                    break;
                case 1:
                    res = ClientCore.CreateDeviceHandle(isOldPlatform, deviceId, channel, this, playType, 0);
                    break;
                case 2:
                    res = ClientCore.CreateDeviceHandle(isOldPlatform, deviceId, channel, this, playType, 1);
                    break;
            }

            if (deviceItem != null && !AppUtils.isEmptyString(deviceItem.aes_key)) {
                // Builds a one-field JSON object, for example key "abc" gives {"aes_key":"abc"},
                // applied to the handle just created.
                String params = String.format("{\"aes_key\":\"%s\"}", deviceItem.aes_key);
                ClientCore.SetParams(res, params);
            }

            // Registered on every createHandle call with a device ID and removed again in release.
            server().addObserver(serverObserver);
        }

        return res;
    }

    @Override
    protected void release() {
        if (server() != null) {
            // Unregistered before the base release so no login event can reach a released player.
            server().removeObserver(serverObserver);
        }

        super.release();
    }

    @Override
    protected void handleEvent(ZEventCode ecode, String desc) {
        switch (ecode) {
            // PTZ command and preset query results share one callback and are told apart only by
            // the success flag.
            case Z_PTZ_CONFIG_OK:
                if (ptzCallback != null) {
                    ptzCallback.onResult(true, desc);
                }
                break;
            case Z_PTZ_CONFIG_FAILED:
                if (ptzCallback != null) {
                    ptzCallback.onResult(false, desc);
                }
                break;
            case Z_QUERY_PTZ_PRESET_OK:
                if (ptzCallback != null) {
                    ptzCallback.onResult(true, desc);
                }
                break;
            case Z_QUERY_PTZ_PRESET_FAILED:
                if (ptzCallback != null) {
                    ptzCallback.onResult(false, desc);
                }
                break;
            default:
                super.handleEvent(ecode, desc);
                break;
        }
    }

    /**
     * Play may begin only from state 0 or 4.
     */
    protected boolean canStartPlay() {
        return (playState == 0) || (playState == 4);
    }

    /**
     * Without a handle or a server connection the callback fails at once with an empty string and
     * no command is sent.
     */
    public void setPtzConfig(int ptzCmd, int ptzParams, int speed, PtzResultCallback callback) {
        if ((handle != -1) && server().isConnected()) {
            ptzCallback = callback;
            ClientCore.PtzConfig(handle, ptzCmd, ptzParams, speed);
        } else if (callback != null) {
            callback.onResult(false, "");
        }
    }

    public int getChannel() {
        return channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public void saveAudioState(Bundle bundle) {

        bundle.putInt("play_type", playType);
        bundle.putInt("dev_channel", channel);
        bundle.putInt("media_type", mediaType);

        bundle.putString("device_id", deviceId);

        bundle.putSerializable("device_item", deviceItem);

        super.saveAudioState(bundle);
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getPlayType() {
        return playType;
    }

    /**
     * Ignored unless a handle exists and canStartPlay holds; for example, with the server offline
     * and a request whose port is 0, the request is stored and a login starts instead of playing.
     */
    protected void connectAndPlay(StreamConfig config) {
        if ((handle != -1) && canStartPlay()) {
            if (!server().isConnected()) {
                if ((config instanceof AddressedRequest) && !TextUtils.isEmpty(((AddressedRequest) config).ip) && ((AddressedRequest) config).port != 0) {
                    startPlay(config);
                } else {
                    pendingRequest = config;
                    server().connect(LoginManager2.getOrLoadLoginInfo());
                }
            } else {
                startPlay(config);

            }

            // playState becomes 1 on all three paths, so the player counts as starting even while
            // waiting for login.
            int prePlayState = playState;
            playState = 1;
            if (callback != null && prePlayState != playState) {
                callback.onPlayStateChanged(1, 1);
            }
        }
    }

    @Override
    protected void notifyPlayFailed(ZEventCode ecode, String desc) {
        // Only play type 0 is reported; desc is wrapped in a one-element JSON array, and if desc
        // is not valid JSON the array is sent empty.
        if (getPlayType() == 0) {
            JSONArray array = new JSONArray();
            try {
                array.put(new JSONObject(desc));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            StatReporter.report("VOD_FAILED", getDeviceId(), ecode.ordinal(), array);
        }
    }

    /**
     * Receives results of both setPtzConfig commands and PTZ preset queries.
     */
    public interface PtzResultCallback {
        /**
         * @param bOk   操作结果成功与否
         * @param param 返回参数
         */
        void onResult(boolean bOk, String param);
    }

}
