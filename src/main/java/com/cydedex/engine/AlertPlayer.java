/*
 * Plays an alarm's recorded video through a ClientCore alert play handle on top of VideoPlayer.
 * The constructor falls back from video_url to video_file_url. createHandle prefers the alarm's
 * local file path and creates the handle inside the DeviceManager callback. handleEvent maps
 * pause, resume and finish events onto playState and the callback. seekAndPlay starts playback
 * from a time string.
 */
package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.AlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.JsonUtil;

public class AlertPlayer extends VideoPlayer {

	private AlarmItem alarm;
	/**
	 * Set through setPlayFilePath, but a non-empty alarm.locale_video_file_path replaces it when
	 * the handle is created.
	 */
	private String playFilePath = "";
	private int playHandle = -1;

	public AlertPlayer(AlarmItem data) {
		super();
		this.alarm = data;
		if(TextUtils.isEmpty(alarm.video_url))
			alarm.video_url = alarm.video_file_url;
	}

	public void setPlayFilePath(String path) {
		this.playFilePath = path;
	}

	@Override
	protected int createHandle(int request) {
		if (!TextUtils.isEmpty(alarm.locale_video_file_path))
			playFilePath = alarm.locale_video_file_path;
		// the play handle is created once the device has been looked up
		DeviceManager.getInstance().getDevice(alarm.from_id, new DeviceManager.DeviceCallback() {
            
            @Override
            public void onDeviceLoaded(DeviceItem item) {
                if(item != null)
                    item.isExtendValid(24, false);
                
                // The handle is created even when the lookup returns a null device. The AES key is
                // applied only when the alarm has one.
                playHandle = ClientCore.CreateAlertPlayHandle(0, playFilePath,
                        AlertPlayer.this, 0);
                if (!TextUtils.isEmpty(alarm.aes_key)) {
                    ClientCore.SetParams(playHandle, String.format("{\"aes_key\":\"%s\"}", alarm.aes_key));
                }
            }
        });
		return playHandle;
	}

	@Override
	protected void handleEvent(ZEventCode event, String param) {
		switch (event) {
		case Z_START_PLAY_OK:
			super.handleEvent(event, param);
			openSound();
			break;
		case Z_PAUSE_PLAY_OK:
			// A confirmed pause moves state 5 to 4 and leaves other states unchanged. Listeners
			// are told with code 3 either way.
			if (playState == 5)
				playState = 4;
			if (callback != null) {
				callback.onPlayStateChanged(3,
						true, param);
			}
			break;
		case Z_RESUME_PLAY_OK:
			// A successful resume moves state 6 to 3. A failed resume moves 6 back to 4 and passes
			// on the "reason" value from the event JSON.
			if (playState == 6)
				playState = 3;
			if (callback != null) {
				callback.onPlayStateChanged(4,
						true, param);
			}
			break;
		case Z_RESUME_PLAY_FAILED:
			if (playState == 6)
				playState = 4;
			if (callback != null) {
				String reason = JsonUtil.getString(param, "reason");
				callback.onPlayStateChanged(4, false,
						reason);
			}
			break;
		case Z_PLAY_FINISH:
			// Finishing resets both the play and audio states to 0 and reports termination code 2.
			playState = 0;
			audioState = 0;
			if (callback != null) {
				callback.onTerminated(2, param);
			}
			break;
		default:
			super.handleEvent(event, param);
		}
	}

	/**
	 * Starts only with a live handle and playState 2, 0 or 4. In any other case the call is
	 * silently ignored.
	 */
	public void seekAndPlay(String startTime) {
		if (handle != -1
				&& (playState == 2 || playState == 0 || playState == 4)) {
			AlertPlayRequest request = new AlertPlayRequest(startTime);
			startPlay(request);
			playState = 1;
			if (callback != null) {
				callback.onPlayStateChanged(1,
						1);
			}
		}
	}

	class AlertPlayRequest extends StreamConfig {
		private static final long serialVersionUID = 1L;
		public String starttime = "";

		public AlertPlayRequest(String starttime) {
			this.starttime = starttime;
		}
	}

	@Override
	protected void startPlay(StreamConfig conf) {
		// The cast requires an AlertPlayRequest, so any other StreamConfig throws
		// ClassCastException.
		AlertPlayRequest request = (AlertPlayRequest) conf;
		ClientCore.StartAlertPlay(handle, playFilePath, request.starttime);
	}

	/**
	 * Left empty, so play failures send nothing to listeners through this hook.
	 */
	@Override
	protected void notifyPlayFailed(ZEventCode event, String param) {
	}

}
