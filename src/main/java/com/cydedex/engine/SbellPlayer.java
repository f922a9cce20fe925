/*
 * Plays a doorbell device's stream for its audio and can drive a second DevicePlayer for a paired
 * camera. Bell audio reaches the callback while both playState and audioState are 3, and a handler
 * message marks the first frame; the bell's own video, raw and RGB data are dropped. setListener
 * hands bridgeListener to the camera player so its video and events reach this player's callback,
 * with some state codes filtered out. startRealPlay builds a BellPlayRequest and calls startPlay,
 * which chooses live, playback or cloud calls by playType using the device's upnp address.
 * switchStreamType, resetPlayer and destroy each act on both players.
 */
package com.cydedex.engine;

import android.os.Bundle;
import android.os.Message;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.callback.PlayerCallback;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

public class SbellPlayer extends DbellPlayer
{
    
    /**
     * Null when no camera item was given; every method that uses it checks for null first.
     */
    protected DevicePlayer devicePlayer;

    @Override
    public void OnAudioData(byte[] data, int size)
    {
        // Audio is forwarded only while playing, with audio open and a callback set; frames
        // arriving at other times are dropped.
        if (playState == 3 && callback != null && audioState == 3)
        {
            // The flag makes the first-frame message go out once, not for every following frame.
            if (!firstFrameReceived)
            {
                firstFrameReceived = true;
                // 收到第一帧音频数据
                Message msg = handler.obtainMessage(2, "j_receive_first_audio_frame");
                // The message carries what 2 with arg1 16 and the text
                // "j_receive_first_audio_frame" to the handler.
                msg.arg1 = 16;
                handler.sendMessage(msg);
            }
            
            callback.onAudioData(data, size);
        }
    }

    @Override
    public void OnVideoData(byte[] yData, byte[] uData, byte[] vData, int stride, int height,
            int rotate)
    {
        // do not disturb
    }

    @Override
    public void OnRawData(byte[] data, int size, int mediaType)
    {
        // do not disturb
    }

    @Override
    public void OnRGBData(int[] pixel, int stride, int height, int pixelBytes)
    {
    }

    /**
     * Adds a connection mode, which startPlay passes as the last argument of StartRealPlay;
     * startRealPlay sets it to 4.
     */
    private class BellPlayRequest extends AddressedRequest
    {
        private static final long serialVersionUID = 1L;

        public int requestConnectType = 0;   // 媒体数据连接方式

        public BellPlayRequest(int streamType)
        {
            this.streamType = streamType;
        }

    }

    public SbellPlayer(DeviceItem devItem, DeviceItem ipcDevItem)
    {
        this(devItem, ipcDevItem, 0);
    }

    /**
     * With a camera item, a DevicePlayer of the same playType is created alongside the bell
     * player.
     */
    public SbellPlayer(DeviceItem devItem, DeviceItem ipcDevItem, int playType)
    {
        super(devItem, playType);
        if (ipcDevItem == null)
        {
            devicePlayer = null;
        }
        else
        {
            devicePlayer = new DevicePlayer(ipcDevItem, playType);
        }
    }
    
    /**
     * Relays the camera player's output to this player's callback, reading the callback at call
     * time so a later setListener change takes effect.
     */
    final PlayerCallback bridgeListener = new PlayerCallback() {
        
        @Override
        public void onVideoData(byte[] yData, byte[] uData, byte[] vData, int rotate)
        {
             if (callback != null)
                {
                    callback.onVideoData(yData, uData, vData, rotate);
                }
        }
        
        @Override
        public void onPlayStateChanged(int mediaStatus, int mediaType)
        {
            if (null != callback)
            {
                // Status codes 2, 4 and 32 from the camera player are not forwarded in this
                // two-integer form.
                if((mediaStatus != 2) && 
                        (mediaStatus != 4) && 
                        (mediaStatus != 32))
                {
                    callback.onPlayStateChanged(mediaStatus, mediaType);
                }
            }
            
        }
        
        @Override
        public void onPlayStateChanged(int mediaStatus, boolean result, String desc)
        {
            if (null == callback)
            {
                return;
            }
            switch (mediaStatus)
            {
                // These codes from the camera player are dropped, and status 1 is forwarded only
                // on success, so a camera start failure never reaches the callback.
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 15:
                case 17:
                    break;
                case 1:
                    if (!result)
                    {
                        return;
                    }
                    callback.onPlayStateChanged(mediaStatus, result, desc);
                    break;
                default:
                    callback.onPlayStateChanged(mediaStatus, result, desc);
                    break;
            }
        }
        
        @Override
        public void onVideoSizeChanged(int AddressLayoutWidth, int AddressLayoutHeight)
        {
            if (null != callback)
            {
                callback.onVideoSizeChanged(AddressLayoutWidth, AddressLayoutHeight);
            }
        }
        
        @Override
        public void onRawData(byte[] data, int len, int mediaType)
        {
            if (null != callback)
            {
                callback.onRawData(data, len, mediaType);
            }
        }
        
        @Override
        public void onRenderRgb(int[] data, int stride)
        {
            if (null != callback)
            {
                callback.onRenderRgb(data, stride);
            }
        }
        
        @Override
        public void onTerminated(int mediaEvent, String desc)
        {
            if (null != callback)
            {
                callback.onTerminated(mediaEvent, desc);
            }
        }
        
        @Override
        public void onAudioData(byte[] encodeAudioData, int encode)
        {
           
        }

        @Override
        public void OnAbsoluteTime(int arg0)
        {
            if (null != callback)
            {
                callback.OnAbsoluteTime(arg0);
            }
        }
    };

    @Override
    protected void release()
    {
        super.release();
    }

    @Override
    protected void handleEvent(ZEventCode ecode, String desc)
    {
        switch (ecode)
        {
            case Z_START_PLAY_OK:
                // Only a pending start (state 1) becomes playing and reports status 33; sound is
                // still opened if it was pending or enabled even when the state did not change.
                if (playState == 1)
                {
                    playState = 3;
                    
                    String connDesc = JsonUtil.getString(desc, "desc");
                    
                    // The numeric "conn_type" field of desc is mapped through convertConnType, and
                    // reset to -1 on failure, break or finish.
                    connType = convertConnType(JsonUtil.getInt(desc, "conn_type"));
                    if (callback != null)
                    {
                        callback.onPlayStateChanged(33, true, connDesc);
                    }
                }
                if (soundPending || soundEnabled)
                {
                    soundPending = false;
                    ClientCore.OpenSound(handle);
                    audioState = 1;
                }
                break;
            case Z_START_PLAY_FAILED:
                // A failure is reported only while a start was pending, returning the state to 0.
                if (playState == 1)
                {
                    playState = 0;
                    connType = -1;
                    if (callback != null)
                    {
                        String reason = JsonUtil.getString(desc, "reason");
                        callback.onPlayStateChanged(33, false, reason);
                    }
                }
                break;
            case Z_PLAY_BROKEN:
                // A broken stream goes back to 1, meaning starting, with the retry count reset,
                // and is reported as terminated with code 4.
                if (playState == 3)
                {
                    playState = 1;
                    retryCount = 0;
                    connType = -1;
                    if (callback != null)
                    {
                        String reason = JsonUtil.getString(desc, "desc");
                        callback.onTerminated(4, reason);
                    }
                }
                break;
            case Z_PLAY_FINISH:
                // Normal end of stream is reported as terminated with code 5 and leaves the state
                // at 0.
                if (playState == 3)
                {
                    playState = 0;
                    connType = -1;
                    if (callback != null)
                    {
                        String reason = JsonUtil.getString(desc, "desc");
                        callback.onTerminated(5, reason);
                    }
                }
                break;
            case Z_STOP_PLAY_OK:
                // Completes a stopPlay: state 2 becomes 0 and status 34 is reported with the
                // "desc" field.
                if (playState == 2)
                {
                    playState = 0;
                    retryCount = 0;
                    if (callback != null)
                    {
                        String reason = JsonUtil.getString(desc, "desc");
                        callback.onPlayStateChanged(34, true, reason);
                    }
                }
                break;
            default:
                super.handleEvent(ecode, desc);
                break;
        }
    }

    /**
     * The camera player gets the bridge before the base class stores the caller's listener.
     */
    @Override
    public void setListener(PlayerCallback listener)
    {
        if (null != devicePlayer)
        {
            devicePlayer.setListener(bridgeListener);
        }
        super.setListener(listener);
    }

    @Override
    public void destroy()
    {
        // The base player is destroyed first, then the camera player, which is set to null so
        // getDevicePlayer returns null afterwards.
        super.destroy();
        if (null != devicePlayer)
        {
            devicePlayer.destroy();
            devicePlayer = null;
        }
    }

    @Override
    public void saveAudioState(Bundle bundle)
    {
        super.saveAudioState(bundle);
    }

    /**
     * Restarts the bell stream with the new type, then switches the camera player to the same
     * type.
     */
    @Override
    public void switchStreamType(int streamType)
    {
        startRealPlay(streamType);
        forwardToDevicePlayer(streamType);
    }

    @Override
    protected void startPlay(StreamConfig config)
    {
        // deviceItem must be non-null; the address comes from its upnp fields, not from the
        // request, and a null IP or zero port sends "" and 0.
        DeviceItem devItem = deviceItem;
        String ip = devItem.upnp_ip;
        int port = devItem.upnp_port;
        if (ip == null || port == 0)
        {
            ip = "";
            port = 0;
        }
        
        // Only a BellPlayRequest may be passed; any other StreamConfig throws ClassCastException.
        BellPlayRequest aReq = (BellPlayRequest)config;
        
        // playType 0 starts live play with the connection mode, 1 starts playback with an empty
        // start string, 2 starts cloud play, and any other value sends nothing.
        switch (playType)
        {
            case 0:    // 直播
                ClientCore.StartRealPlay(handle, aReq.timeout, aReq.streamType, ip, port, aReq.requestConnectType);
                break;
            case 1:  // 回放
                ClientCore.StartPlayBack(handle, aReq.timeout, "", ip, port, aReq.streamType, 0);
                break;
            case 2:
                ClientCore.StartCloudPlay(handle, aReq.timeout, "");
                break;
            default:
                break;
        }
    }

    public DevicePlayer getDevicePlayer()
    {
        return devicePlayer;
    }

    @Override
    public void resetPlayer()
    {
        // Sound is closed and the bell stream stopped before the camera player is reset.
        closeSound();

        stopPlay();
        
        switchDevicePlayer();
    }

    public void forwardToDevicePlayer(int type)
    {
        if (devicePlayer != null)
        {
            devicePlayer.switchStreamType(type);
        }
    }
    
    /**
     * Sends at once without checking the handle or playState, then sets state 1 and reports status
     * 32768 only if the state actually changed.
     */
    public void startRealPlay(int type)
    {
        Logger.logLocation();
        
        BellPlayRequest req = new BellPlayRequest(type);
        req.requestConnectType = 4;
        // Copies the upnp address into the request only when the IP is non-null and the port
        // non-zero.
        req.set(deviceItem.upnp_ip, deviceItem.upnp_port);
        
        startPlay(req);
        int prePlayState = playState;
        playState = 1;
        if (callback != null && prePlayState != playState)
        {
            callback.onPlayStateChanged(32768, 1);
        }
    }
    
    public void switchDevicePlayer()
    {
        if (devicePlayer != null)
        {
            devicePlayer.resetPlayer();
        }
    }

    public void stopPlay()
    {
        // Acts only from state 3 or 4; state 2 then waits for Z_STOP_PLAY_OK to finish the stop.
        if ((playState == 3) || (playState == 4))
        {
            ClientCore.StopPlay(handle);
            playState = 2;
            if (callback != null)
            {
                callback.onPlayStateChanged(32768, 2);
            }
        }
    }
}
