package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Plays a time range of a device's cloud recording over a device handle. createHandle opens the
 * handle with flash_back set and the device AES key if there is one. playRange marks the player as
 * loading and, when a handle exists, builds a request. startPlay sends the file path, the range in
 * seconds and the device timezone offset. Event handling mirrors the other cloud players.
 */
public class FastCloudNewPlayer extends VideoPlayer {

	private DeviceItem device;
	private int channel;
	private String filePath = "";

	class FastCloudNewRequest extends StreamConfig {
		private static final long serialVersionUID = 1L;
		public long startTime;
		public long endTime;

		public FastCloudNewRequest(long startTime, long endTime) {
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	public FastCloudNewPlayer(DeviceItem item, int channel, String url) {
		super();
		this.device = item;
		this.channel = channel;
		this.filePath = url;
	}

	@Override
	protected int createHandle(int request) {
		// The first argument is 1 unless the device is a new-platform device. The last argument
		// comes from extend flag 24.
		boolean enable_av_call = device != null ? device.isExtendValid(24, false):false;
		boolean isOnline = device != null ? !device.isNewPlatformDevice() : false;
		int playHandle = ClientCore.CreateDeviceHandle(isOnline ? 1 : 0, device.physical_id, channel, this,
				5, enable_av_call ? 1:0);
		if (!TextUtils.isEmpty(device.aes_key)) {
			ClientCore.SetParams(playHandle, String.format("{\"aes_key\":\"%s\"}", device.aes_key));
		}
		ClientCore.SetParams(playHandle, String.format(Locale.ROOT, "{\"flash_back\":%d}", 1));
		return playHandle;
	}

	@Override
	protected void handleEvent(ZEventCode event, String param) {
		switch (event) {
		case Z_START_PLAY_OK:
			super.handleEvent(event, param);
			break;
		case Z_PAUSE_PLAY_OK:
			// Pause moves 5 to 4. Resume moves 6 to 3, or back to 4 on failure. Finish resets both
			// states to 0.
			if (playState == 5)
				playState = 4;
			if (callback != null) {
				callback.onPlayStateChanged(3,
						true, param);
			}
			break;
		case Z_RESUME_PLAY_OK:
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
	 * State 1 and the callback are set before the handle check, so with handle -1 the player
	 * reports loading but no request is sent.
	 */
	public void playRange(long startTime, long endTime) {
		playState = 1;
		if (callback != null) {
			callback.onPlayStateChanged(1,
					1);
		}
		if (handle != -1) {
			FastCloudNewRequest request = new FastCloudNewRequest(startTime, endTime);
			startPlay(request);
		}
	}

	@Override
	protected void startPlay(StreamConfig config) {
		FastCloudNewRequest request = (FastCloudNewRequest) config;
		JSONObject jobj = new JSONObject();
		try {
			// Integer division turns milliseconds into whole seconds, so 1500 gives "1". Both
			// times are sent as strings.
			String startTime = (request.startTime / 1000) + "";
			String endTime = (request.endTime / 1000) + "";
			jobj.put("file_path", filePath);
			jobj.put("start_time", startTime);
			jobj.put("end_time", endTime);
			// The timezone is the device's offset_seconds, passed as a number.
			jobj.put("timezone", device.offset_seconds);
			Logger.info("timeout = " + config.timeout + " -- params = " + jobj.toString());
			ClientCore.StartFastCloudPlay2(handle, config.timeout, jobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void notifyPlayFailed(ZEventCode event, String param) {
	}

}
