/*
 * Plays a recorded video file through ClientCore and looks up that file's begin and end times. The
 * static requestVideoInfo registers a VideoInfoObserver with ServerEngine and then asks ClientCore
 * for the file's info. The observer parses the JSON reply, matches it to its own path, reports the
 * times to the caller and unregisters itself. Playback needs a handle from createHandle first;
 * startPlaybackFrom then sends a LocalPlayRequest holding the start offset through startPlay.
 * handleEvent moves the shared playState on pause, resume and finish events and passes every other
 * event to VideoPlayer.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.common.ClockTime;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 回放录像播放类，按文件名播放录像
 *
 */
public class LocalPlayer extends VideoPlayer
{
    /**
     * 录像信息获取回调接口
     */
    public interface VideoInfoCallback
    {
        /**
         * 录像信息回调
         *
         * @param bExists          是否成功获取到录像信息
         * @param beginTime        录像开始时间
         * @param endTime          录像结束时间，如果bExists==false,此参数为空
         */
        public void onResult(boolean bExists, ClockTime beginTime, ClockTime endTime);
    }

    /**
     * Adds only the start offset to StreamConfig; startPlay casts its argument back to this type,
     * so any other StreamConfig passed there throws ClassCastException.
     */
    class LocalPlayRequest extends StreamConfig
    {
        private static final long serialVersionUID = 1L;

        public String starttime = "";           // 开始播放时间点

        public LocalPlayRequest(String starttime)
        {
            this.starttime = starttime;
        }

    }

    /**
     * Static, so requestVideoInfo can create it without a player instance; it keeps the requested
     * path so that info replies for other files are ignored.
     */
    static class VideoInfoObserver implements GlobalObserver.OnServerObserver
    {
        String filePath;

        VideoInfoCallback callback = null;

        public VideoInfoObserver(String filePath, VideoInfoCallback callback)
        {
            this.filePath = filePath;
            this.callback = callback;
        }

        @Override
        public void onEvent(ZEventCode ecode, String desc)
        {
            switch (ecode)
            {
                case Z_GET_VIDEO_INFO_OK:
                    // An OK event with an empty desc calls nothing and leaves the observer
                    // registered, still waiting for a later reply.
                    if (!TextUtils.isEmpty(desc))
                    {
                        String fpath = null;
                        ClockTime stime = null, etime = null;
                        boolean bExists = false;

                        try
                        {
                            // Expects an object with "file_path" and a "data" object holding six
                            // integer fields, for example begin_hour 1, begin_minute 2,
                            // begin_second 3 becoming ClockTime.fromHMS(1, 2, 3).
                            JSONObject obj = (JSONObject) new JSONTokener(desc).nextValue();
                            fpath = obj.getString("file_path");
                            JSONObject dobj = obj.getJSONObject("data");
                            int bh = dobj.getInt("begin_hour");
                            int bm = dobj.getInt("begin_minute");
                            int bs = dobj.getInt("begin_second");
                            int eh = dobj.getInt("end_hour");
                            int em = dobj.getInt("end_minute");
                            int es = dobj.getInt("end_second");
                            stime = ClockTime.fromHMS(bh, bm, bs);
                            etime = ClockTime.fromHMS(eh, em, es);
                            // Set only after every field has parsed; a missing key or a top value
                            // that is not an object throws first and leaves it false.
                            bExists = true;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            // Runs even when parsing failed; if file_path itself was never read,
                            // fpath is null, equalsIgnoreCase returns false, and the observer
                            // stays registered; the path match ignores letter case.
                            if (filePath.equalsIgnoreCase(fpath))
                            {
                                if (callback != null)
                                {
                                    callback.onResult(bExists, stime, etime);
                                }

                                ServerEngine.getInstance().removeObserver(this);
                            }
                        }
                    }
                    break;
                // The failure event carries no path check, so it reports false and removes this
                // observer whichever file the failure was for.
                case Z_GET_VIDEO_INFO_FAILED:
                    if (callback != null)
                    {
                        callback.onResult(false, null, null);
                    }

                    ServerEngine.getInstance().removeObserver(this);
                    break;
                default:
                    break;
            }
        }

    };

    protected String videoPath;

    /**
     * A value of 1 passes 1 as the last argument of CreateLocalPlayHandle; any other value passes
     * 0.
     */
    private int videoType = 0;

    /**
     * 构造函数
     */
    public LocalPlayer(String path, int vType)
    {
        super();

        videoPath = path;
        videoType = vType;
    }

    /**
     * The observer is added before GetVideoInfo so a fast reply cannot arrive unobserved; with an
     * empty path nothing is sent and the callback is never called.
     */
    public static void requestVideoInfo(String videoPath, VideoInfoCallback callback)
    {
        Logger.logLocation();

        if (!TextUtils.isEmpty(videoPath))
        {
            ServerEngine.getInstance().addObserver(new VideoInfoObserver(videoPath, callback));
            ClientCore.GetVideoInfo(videoPath);
        }
    }

    @Override
    protected int createHandle(int playType)
    {
        // Stays -1 when videoPath is empty; -1 is the value other methods test as "no handle".
        int res = -1;

        if (!TextUtils.isEmpty(videoPath))
        {
            Logger.info("mVideoPath:" + videoPath + " vType:" + videoType);
            if (videoType == 1)
            {
                res = ClientCore.CreateLocalPlayHandle(0, videoPath, this, 1);
            }
            else
            {
                res = ClientCore.CreateLocalPlayHandle(0, videoPath, this, 0);
            }
        }

        return res;
    }

    @Override
    protected void handleEvent(ZEventCode ecode, String desc)
    {
        switch (ecode)
        {
            // The base class handles the start first, then sound is opened for local playback.
            case Z_START_PLAY_OK:
                super.handleEvent(ecode, desc);

                openSound();
                break;
            case Z_PAUSE_PLAY_OK:
                // Pause moves playState from 5 to 4 only if it was 5, but the callback gets (3,
                // true) in every case.
                if (playState == 5)
                {
                    playState = 4;
                }
                if (callback != null)
                {
                    callback.onPlayStateChanged(3, true, desc);
                }
                break;
            // A failed resume returns playState from 6 to 4, and only the "reason" field of the
            // JSON desc reaches the callback.
            case Z_RESUME_PLAY_FAILED:
                if (playState == 6)
                {
                    playState = 4;
                }
                if (callback != null)
                {
                    String reason = JsonUtil.getString(desc, "reason");
                    callback.onPlayStateChanged(4, false, reason);
                }
                break;
            // A successful resume moves playState from 6 to 3.
            case Z_RESUME_PLAY_OK:
                if (playState == 6)
                {
                    playState = 3;
                }
                if (callback != null)
                {
                    callback.onPlayStateChanged(4, true, desc);
                }
                break;
            // Both states reset to 0 regardless of their previous values, which lets
            // startPlaybackFrom run again afterwards.
            case Z_PLAY_FINISH:
                playState = 0;
                audioState = 0;
                if (callback != null)
                {
                    callback.onTerminated(2, desc);
                }
                break;
            default:
                super.handleEvent(ecode, desc);
                break;
        }
    }

    /**
     * Left empty, so failed local playback is reported only through the events handled above.
     */
    @Override
    protected void notifyPlayFailed(ZEventCode ecode, String desc)
    {
    }
    
    /**
     * Does nothing without a handle or unless playState is 0 or 4; otherwise sends the request,
     * sets playState to 1 and notifies (1, 1).
     */
    public void startPlaybackFrom(String offset)
    {
        if (handle != -1)
        {
            if ((playState == 0) || (playState == 4))
            {
                startPlay(new LocalPlayRequest(offset));
                playState = 1;
                if (callback != null)
                {
                    callback.onPlayStateChanged(1, 1);
                }
            }
        }
    }

    @Override
    protected void startPlay(StreamConfig req)
    {
        LocalPlayRequest aReq = (LocalPlayRequest) req;
        // The offset string is passed unchanged to ClientCore as the start time.
        ClientCore.StartLocalPlay(handle, aReq.starttime);
    }
}
