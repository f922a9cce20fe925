package com.cydedex.engine;

import android.text.TextUtils;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Plays a time range from a cloud server over a fast-cloud play handle built from the file URL.
 * playRange builds the cloud server address once from the device's cvr_addr and physical_id and
 * caches it. startPlay sends that address, the range as UTC-formatted times, and fixed encrypt and
 * speed values. Pause, resume and finish events update playState as in the other players.
 */
public class FastCloudPlayer extends VideoPlayer {

	private DeviceItem device;
	private int channel;
	private String filePath = "";
	/**
	 * Stays null until the first playRange call, then is reused by every later call.
	 */
	private String cloudAddress = null;

	class FastCloudRequest extends StreamConfig {
		private static final long serialVersionUID = 1L;
		public String serverUrl = "";
		public long startTime;
		public long endTime;

		public FastCloudRequest(String serverUrl, long startTime, long endTime) {
			this.serverUrl = serverUrl;
			this.startTime = startTime;
			this.endTime = endTime;
		}
	}

	public FastCloudPlayer(DeviceItem item, int channel, String url) {
		super();
		this.device = item;
		this.channel = channel;
		this.filePath = url;
	}

	@Override
	protected int createHandle(int request) {
		// The handle comes from filePath, not from the device id. The AES key and flash_back are
		// set after the handle is created.
		int playHandle = ClientCore.CreateFastCloudPlayHandle(0, filePath, this, 0);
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
			// Pause moves 5 to 4. Resume moves 6 to 3, or back to 4 on failure with the reported
			// reason. Finish resets both states to 0.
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

	public void playRange(long startTime, long endTime) {
		playState = 1;
		if (callback != null) {
			callback.onPlayStateChanged(1,
					1);
		}
		// Built only while empty, so later changes to cvr_addr on the device are not picked up.
		if (TextUtils.isEmpty(cloudAddress))
		    cloudAddress = CloudUrlBuilder.buildCloudUrl(device.cvr_addr,device.physical_id, 0);
		if(handle != -1)
		{
		    FastCloudRequest request = new FastCloudRequest(cloudAddress, startTime, endTime);
		    startPlay(request);
		}
	}

	@Override
	protected void startPlay(StreamConfig config) {
		FastCloudRequest request = (FastCloudRequest) config;
		JSONObject jobj = new JSONObject();
		try {
			// Unlike FastCloudNewPlayer, the times are sent as DateUtil UTC strings, not as
			// seconds.
			String startTime = DateUtil.formatUtcMillis(request.startTime);
			String endTime = DateUtil.formatUtcMillis(request.endTime);
			jobj.put("server_url", request.serverUrl);
			jobj.put("start_time", startTime);
			jobj.put("end_time", endTime);
			jobj.put("encrypt", 1);
			jobj.put("speed", 2700);
			Logger.info("timeout = " + config.timeout + " -- params = " + jobj.toString());
			ClientCore.StartFastCloudPlay(handle, config.timeout, jobj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void notifyPlayFailed(ZEventCode event, String param) {
	}

}
