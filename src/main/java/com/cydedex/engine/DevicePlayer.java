package com.cydedex.engine;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.callback.PlayerCallback;
import com.cydedex.common.TimeRange;
import com.cydedex.data.LocalRecordSlice;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Plays one device channel: live (play type 0), SD-card playback (1), cloud playback (2), a clip
 * (3), a segment (4) or a file (5). It also carries the device's talkback and the record list of
 * the playback day.
 */
public class DevicePlayer extends NetPlayer {

    public interface PlaybackRecordCallback {
        void onRecordsLoaded(TimeRange range, List<LocalRecordSlice> records, long latestTime, String error);
    }

    /** ClientCore.RemoteOperation codes over the play handle. */
    static final int OP_TALK = 13;
    static final int OP_QUERY_RECORDS = 14;

    static final int CMD_TALK_OPEN = 8;
    static final int CMD_TALK_CLOSE = 9;
    static final int CMD_RECORDS = 30;

    protected int retryCount = 0;

    private int playMode = -1;
    private boolean autoPlay = false;
    /** 0 idle, 1 while a start is waiting for its answer. */
    private int playAction = 0;
    /** 0 closed, 1 opening, 3 open, 2 closing. */
    private int talkState = 0;
    /** Playback start time in milliseconds; 0 plays from the beginning. */
    private long playTime = 0;

    private List<LocalRecordSlice> records = new ArrayList<LocalRecordSlice>();
    private TimeRange pendingRange;
    private PlaybackRecordCallback recordCallback;

    public DevicePlayer(DeviceItem device, int playType) {
        super(device, playType);
    }

    public DevicePlayer(DeviceItem device, int playType, int channel) {
        super(device, playType, channel);
    }

    /** Sets the listener; the first one also makes the device handle. */
    public void setListener(PlayerCallback listener) {
        if (handle == -1) {
            create(listener);
        } else {
            callback = listener;
        }
    }

    @Override
    public void create(PlayerCallback callback) {
        super.create(callback);
        if (autoPlay) {
            switchStreamType(getStreamType());
        }
    }

    /** Starts playing right after the handle is made. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** (Re)starts the stream with this type: 0 by the device's codec, 1 main, 2 sub stream. */
    public void switchStreamType(int type) {
        mediaType = type;
        if (playState == 3 || playState == 4) {
            ClientCore.StopPlay(handle);
            playState = 0;
        }
        AddressedRequest request = new AddressedRequest();
        request.streamType = type;
        if (deviceItem != null) {
            request.set(deviceItem.upnp_ip, deviceItem.upnp_port);
        }
        connectAndPlay(request);
    }

    /** The stream type last asked for (NetPlayer's media type), 0 before any. */
    public int getStreamType() {
        return Math.max(mediaType, 0);
    }

    /** Stops and forgets the play state, so the next switchStreamType starts afresh. */
    public void resetPlayer() {
        stopTalk();
        stopPlay();
        playState = 0;
        retryCount = 0;
    }

    @Override
    protected void startPlay(StreamConfig config) {
        String ip = "";
        int port = 0;
        if (config instanceof AddressedRequest && ((AddressedRequest) config).port != 0) {
            ip = ((AddressedRequest) config).getIp();
            port = ((AddressedRequest) config).port;
        }
        String start = playTime > 0 ? String.valueOf(playTime / 1000) : "";
        playAction = 1;
        switch (playType) {
            case 0:
                ClientCore.StartRealPlay(handle, config.timeout, config.streamType, ip, port, 0);
                break;
            case 2:
                ClientCore.StartCloudPlay(handle, config.timeout, start);
                break;
            default:
                ClientCore.StartPlayBack(handle, config.timeout, start, ip, port, config.streamType, 0);
                break;
        }
    }

    @Override
    protected void handleEvent(ZEventCode code, String content) {
        switch (code) {
            case Z_START_PLAY_OK:
            case Z_START_PLAY_FAILED:
                playAction = 0;
                retryCount = 0;
                super.handleEvent(code, content);
                break;
            case Z_REMOTE_OPERATION_OK:
            case Z_REMOTE_OPERATION_FAILED:
                onOperationResult(code == ZEventCode.Z_REMOTE_OPERATION_OK, content);
                break;
            default:
                super.handleEvent(code, content);
                break;
        }
    }

    private void onOperationResult(boolean ok, String content) {
        int cmd = JsonUtil.getInt(content, "cmd");
        if (cmd == CMD_TALK_OPEN) {
            talkState = ok ? 3 : 0;
        } else if (cmd == CMD_TALK_CLOSE) {
            talkState = 0;
        } else if (cmd == CMD_RECORDS) {
            onRecords(ok, content);
            return;
        }
        if (callback != null) {
            callback.onPlayStateChanged(cmd, ok, content);
        }
    }

    public int getPlayMode() {
        return playMode;
    }

    /**
     * The picture mode: 0 normal, 1 full screen, 2 tall (9:16) picture. An idle player starts its
     * stream in it (the editors over live video start and retry their picture this way).
     */
    public void setPlayMode(int mode) {
        playMode = mode;
        if (handle != -1) {
            ClientCore.SetParams(handle, String.format(Locale.ROOT, "{\"play_mode\":%d}", mode));
            if (playState == 0) {
                switchStreamType(getStreamType());
            }
        }
    }

    public int getPlayAction() {
        return playAction;
    }

    public boolean isLiveMode() {
        return playType == 0;
    }

    public boolean isLocalPlayback() {
        return playType == 1;
    }

    public boolean isCloudPlayback() {
        return playType == 2;
    }

    public boolean isClipMode() {
        return playType == 3;
    }

    public boolean isSegmentMode() {
        return playType == 4;
    }

    public boolean isFileMode() {
        return playType == 5;
    }

    public boolean isPtzAvailable() {
        return handle != -1 && playState == 3 && server().isConnected();
    }

    // ---- talkback ----

    public void startTalk() {
        if (handle != -1 && playState == 3 && talkState == 0) {
            talkState = 1;
            ClientCore.RemoteOperation(OP_TALK, handle, "{\"talk\":1}");
        }
    }

    public void stopTalk() {
        if (handle != -1 && (talkState == 1 || talkState == 3)) {
            talkState = 2;
            ClientCore.RemoteOperation(OP_TALK, handle, "{\"talk\":0}");
        }
    }

    public int getTalkState() {
        return talkState;
    }

    /** Sends one microphone frame while the talk channel is open. */
    public void sendTalkData(byte[] data, int length) {
        if (handle != -1 && talkState == 3) {
            ClientCore.SendTalkData(handle, data, length);
        }
    }

    // ---- playback records and seeking ----

    /** Asks the device for the recorded slices inside the range. */
    public void queryRecords(TimeRange range, PlaybackRecordCallback callback) {
        pendingRange = range;
        recordCallback = callback;
        if (handle == -1) {
            onRecords(false, null);
            return;
        }
        ClientCore.RemoteOperation(OP_QUERY_RECORDS, handle, String.format(Locale.ROOT, "{\"begin\":%d,\"end\":%d}",
                range.getBeginMillis() / 1000, range.getEndMillis() / 1000));
    }

    private void onRecords(boolean ok, String content) {
        List<LocalRecordSlice> slices = null;
        long latest = -1L;
        if (ok) {
            slices = new ArrayList<LocalRecordSlice>();
            try {
                JSONArray array = new JSONObject(content).optJSONArray("records");
                for (int i = 0; array != null && i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    LocalRecordSlice slice = new LocalRecordSlice();
                    slice.start_time = obj.getLong("start_time");
                    slice.end_time = obj.getLong("end_time");
                    slices.add(slice);
                    latest = Math.max(latest, slice.end_time);
                }
                records = slices;
            } catch (JSONException e) {
                slices = null;
            }
        }
        PlaybackRecordCallback cb = recordCallback;
        recordCallback = null;
        if (cb != null) {
            // The screens take the slices as offsets from the range's begin (the day on the axis);
            // this player keeps them on the axis clock for hasRecord/toRecordTime.
            List<LocalRecordSlice> dayRelative = null;
            if (slices != null) {
                dayRelative = new ArrayList<LocalRecordSlice>();
                long begin = pendingRange != null ? pendingRange.getBeginMillis() : 0L;
                for (LocalRecordSlice slice : slices) {
                    LocalRecordSlice relative = new LocalRecordSlice();
                    relative.start_time = slice.start_time - begin;
                    relative.end_time = slice.end_time - begin;
                    dayRelative.add(relative);
                }
            }
            cb.onRecordsLoaded(pendingRange, dayRelative, latest, slices == null ? "query records failed" : "");
        }
    }

    public boolean hasCloudRecord() {
        return isCloudPlayback() && !records.isEmpty();
    }

    public boolean hasNvrRecord() {
        return isLocalPlayback() && deviceItem != null && deviceItem.isNvr() && !records.isEmpty();
    }

    /** Whether a recorded slice covers this time. */
    public boolean hasRecord(long time) {
        for (LocalRecordSlice slice : records) {
            if (time >= slice.start_time && time < slice.end_time) {
                return true;
            }
        }
        return false;
    }

    /** The time itself when recorded, else the start of the next recorded slice (or the time when none follows). */
    public Long toRecordTime(long time) {
        if (hasRecord(time)) {
            return time;
        }
        long next = Long.MAX_VALUE;
        for (LocalRecordSlice slice : records) {
            if (slice.start_time > time && slice.start_time < next) {
                next = slice.start_time;
            }
        }
        return next == Long.MAX_VALUE ? time : next;
    }

    /** Segment playback: the axis time of an offset from the start. */
    public long getTimeByOffset(long offsetMillis) {
        return playTime + offsetMillis;
    }

    public void setPlayTime(long time) {
        playTime = time;
    }

    /** Restarts playback at this time. */
    public void seek(long time) {
        playTime = time;
        switchStreamType(getStreamType());
    }
}
