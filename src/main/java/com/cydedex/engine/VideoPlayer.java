/*
 * Abstract base for one native playback channel. Subclasses supply createHandle, startPlay and
 * notifyPlayFailed; this class tracks the play, audio and record states and reports to a
 * PlayerCallback. Frame and audio callbacks go straight to the callback while the stream is
 * playing. Channel events are posted to a Handler and applied by handleEvent, which changes state
 * only from the states it expects. The expected order is create, then startPlay, then openSound,
 * startRecord or pausePlay/resumePlay once playState is 3, and destroy last; destroy stops
 * recording and playback and frees the native handle.
 */
package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.network.connectionclass.ConnectionClassManager;
import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.network.connectionclass.DeviceBandwidthSampler;
import com.libcore.ChannelObserver;
import com.libcore.ClientCore;
import com.libcore.ZEventCode;
import com.cydedex.callback.PlayerCallback;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.util.Logger;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 视频播放器
 */
@SuppressLint("HandlerLeak")
public abstract class VideoPlayer implements ChannelObserver, ConnectionClassManager.ConnectionClassStateChangeListener
{
 	/**
	 * For store handle and player mapping
	 */
	@SuppressLint("UseSparseArrays")
	private static HashMap<Integer, VideoPlayer> instances = new HashMap<Integer, VideoPlayer>();
	
	// 连接管理器，带宽采样器
	private ConnectionClassManager connectionManager;
	/**
	 * Shared singleton fetched in create; the handler starts it on event code 24 and stops it on
	 * codes 25 to 27.
	 */
	private DeviceBandwidthSampler bandwidthSampler;
	
	/**
	 * -1 means no native handle; create sets it from createHandle and release resets it.
	 */
	protected int handle = -1;
	/**
	 * Last frame size seen; a frame of a different size triggers onVideoSizeChanged.
	 */
	protected int width = 0;
	protected int height = 0;
	/**
	 * Values seen in this code: 0 idle, 1 starting, 2 stopping, 3 playing, 4 paused, 5 pausing, 6
	 * resuming.
	 */
	protected int playState = 0;
	/**
	 * 0 closed, 1 opening, 2 closing, 3 open.
	 */
	protected int audioState = 0;
	/**
	 * 0 none, 1 starting, 2 stopping, 3 recording.
	 */
	private int recordState = 0;
	/**
	 * 0 to 4 as returned by convertConnType, or -1 when unknown or not playing.
	 */
	protected int connType = -1; // 连接方式
	
	protected PlayerCallback callback = null;
	protected boolean firstFrameReceived = false;
	
	private long lastUpdateTime = 0;
	private double lastBandwidth = 0.0;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the player, so that
	 * thread must have a Looper.
	 */
	final Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// What 1 is a native channel event: arg1 holds the code and obj the JSON content.
			if(msg.what == 1)
			{
				String content = (String)msg.obj;
				final ZEventCode code = ZEventCode.values()[msg.arg1];
				// handleEvent runs first, so state changes are applied before firstFrameReceived
				// is reset.
				handleEvent(code, content);
				switch (code)
				{
				case Z_START_PLAY_FAILED:
					// No break: after the failure notice, control falls through to reset
					// firstFrameReceived.
					notifyPlayFailed(code, content);
				case Z_PLAY_BROKEN:
				case Z_PLAY_FINISH:
				case Z_STOP_PLAY_OK:
				case Z_RESUME_PLAY_FAILED:
					firstFrameReceived = false;
					break;
				default:
					break;
				}
			}
			else if(msg.what == 2)
			{
				// What 2 is the first-frame message posted by OnVideoData; its arg1 is 16,
				// reported as success.
				String content = (String)msg.obj;
				callback.onPlayStateChanged(msg.arg1, true, content);
			}
			Logger.info("args = " + msg.arg1);
			// Checked for both message kinds. A first-frame message carries 16, which leaves
			// sampling unchanged.
			switch(msg.arg1) // 根据不同的回调信息，判断是否需要进行带宽采样
			{
			case 24:
				bandwidthSampler.startSampling();
				break;
			case 25:
			case 26:
			case 27:
				bandwidthSampler.stopSampling();
				connectionManager.reset();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * IPCamera params
	 */
	static class StreamConfig implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Defaults used by the no-argument constructor: stream type 0 and timeout 25000.
		 */
		public int streamType = 0;
		
		public int timeout = 25000;
		
		public StreamConfig()
		{
			
		}
		
		public StreamConfig(int streamType)
		{
			this.streamType = streamType;
		}
	}
	
	@Override
	public void OnAbsoluteTime(int absoluteTime)
	{
		// A local copy is checked and used, so a callback cleared elsewhere between the check and
		// the call is not dereferenced.
		PlayerCallback cb = this.callback;
		if (cb != null)
			cb.OnAbsoluteTime(absoluteTime);
	}

	@Override
	public void OnAudioData(byte[] data, int size)
	{
		// Audio is forwarded only while playing with sound open, and chunks larger than 320 bytes
		// are dropped.
		if (playState == 3) // 只有打开成功时才回调数据
		{
			if (null != callback && audioState == 3)
			{
				if (320 >= size)
					callback.onAudioData(data, size);
			}
		}
	}

	@Override
	public void OnChannelEvent(int code, String content, int dataType)
	{
		Logger.info("code = " + code + " -- content = " + content);
		// 从本地线程切换到Android主线程
		Message msg = handler.obtainMessage(1, content);
		msg.arg1 = code;
		handler.sendMessage(msg);
	}

	@Override
	public void OnRGBData(int[] data, int width, int height, int linesize)
	{
		if (playState == 3)
		{
			if (null != callback)
			{
				// The size change is reported before the frame is rendered, so the consumer can
				// resize first.
				if (this.width != width || this.height != height)
				{
					this.width = width;
					this.height = height;
					callback.onVideoSizeChanged(width, height);
				}
				callback.onRenderRgb(data, linesize);
			}
		}
	}

	/**
	 * 原始码流数据回调
	 * @param data : 数据
	 * @param width : 宽
	 * @param height : 高
	 */
	@Override
	public void OnRawData(byte[] data, int width, int height)
	{
		// The first raw frame turns the starting state 1 into playing 3, even before
		// Z_START_PLAY_OK arrives.
		if (playState == 1)
			playState = 3;
		if (playState == 3)
		{
			if (null != callback)
			{
				callback.onRawData(data, width, height);
			}
		}
	}

	@Override
	public void OnVideoData(byte[] data1, byte[] data2, byte[] data3, int width, int height, int linesize)
	{
		if (playState == 1)
		{
			playState = 3;
		}
		
		if(playState == 3)
		{
			if(null != callback)
			{
				if (this.width != width || this.height != height)
				{
					this.width = width;
					this.height = height;
					callback.onVideoSizeChanged(width, height);
					try
					{
						// Blocks the native callback thread for 10 ms after a size change, before
						// this frame is delivered.
						Thread.sleep(10);
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				// The first frame of a session posts message 2. The handler resets the flag on
				// failure, break, finish or stop, so the next session reports its first frame
				// again.
				if (this.firstFrameReceived == false)
				{
					Logger.info("receive first frame data");
					this.firstFrameReceived = true;	
					Message msg = handler.obtainMessage(2, "j_receive_first_video_frame");
					msg.arg1 = 16;
					handler.sendMessage(msg);
				}
				callback.onVideoData(data1, data2, data3, linesize);
			}
		}
	}
	
	/**
	 * 描述：获取当前播放状态
	 * @return 播放状态
	 */
	public int getPlayState()
	{
		return playState;
	}

	/**
	 * 描述：关闭声音
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#CloseSound(int)
	 */
	public void closeSound()
	{
		// Sound is closed only while playing with sound open; audioState stays 2 until
		// Z_CLOSE_SOUND_OK sets it to 0.
		if ((handle != -1) && playState == 3 && audioState == 3)
		{
			ClientCore.CloseSound(handle);
			audioState = 2;
			if (callback != null)
			{
				callback.onPlayStateChanged(2, 2);
			}
		}
	}
	
	/**
	 * 播放结束之后，需要做的释放工作
	 * @see PlayerCallback#onResult(int, boolean, String)
	 * @see ClientCore#DestroyHandle(int)
	 */
	protected void release()
	{
		if (connectionManager != null)
		{
			// Unregisters from bandwidth state changes before the channel is torn down.
			connectionManager.remove(this);
		}
		
		// Recording is stopped before playback, while the handle is still valid for StopRecord.
		stopRecord();
		stopPlay();
		
		if (handle != -1)
		{
			// The handle is destroyed and removed from the map, and the callback gets 17 with
			// false.
			ClientCore.DestroyHandle(handle);
			instances.remove(handle);
			
			handle = -1;
			
			if (callback != null)
			{
				callback.onPlayStateChanged(17, false, "j_from_VideoPlayer_onDestroy");
			}
		}
		
		// Discards queued events and first-frame messages so none is handled after release.
		if(handler != null)
			handler.removeCallbacksAndMessages(null);	
	}
	
	/**
	 * 事件处理
	 * @param code
	 * @param content
	 */
	protected void handleEvent(ZEventCode code, String content)
	{
		switch (code)
		{
		case Z_START_PLAY_OK: // 开始播放成功
			// State 3 is accepted too, because a first frame may already have promoted 1 to 3.
			if ((playState == 1) || (playState == 3))
			{
				playState = 3;
				String desc = JsonUtil.getString(content, "desc");
				// convertConnType also posts the raw code on the EventBus.
				connType = convertConnType(JsonUtil.getInt(content, "conn_type"));
				if (callback != null)
				{
					callback.onPlayStateChanged(1, true, desc);
				}
			}
			break;
		case Z_START_PLAY_FAILED: // 开始播放失败
			if ((playState == 1) || (playState == 3))
			{
				playState = 0;
				connType = -1;
				if (callback != null)
				{
					String reason = JsonUtil.getString(content, "reason");
					callback.onPlayStateChanged(1, false, reason);
				}
			}
			break;
		case Z_PLAY_BROKEN: // 播放中断
			if (playState == 3)
			{
				// Falls back to starting (1), so the next frame promotes it to 3 again.
				playState = 1;
				connType = -1;
				if (callback != null)
				{
					String reason = JsonUtil.getString(content, "reason");
					callback.onTerminated(1, reason);
				}
			}
			break;
		case Z_PLAY_FINISH:
			// Applied from any state, unlike start and stop, which check the current state.
			playState = 0;
			connType = -1;
			if (callback != null)
			{
				String desc = JsonUtil.getString(content, "desc");
				callback.onTerminated(2, desc);
			}
			break;
		case Z_STOP_PLAY_OK: // 停止播放成功
			// Completes only the stop that stopPlay started by setting state 2.
			if (playState == 2)
			{
				playState = 0;
				if (callback != null)
				{
					String desc = JsonUtil.getString(content, "desc");
					callback.onPlayStateChanged(2, true, desc);
				}
			}
			break;
		case Z_PAUSE_PLAY_OK: // 暂停成功: pausePlay's state 5 becomes paused (4)
			if (playState == 5)
			{
				playState = 4;
			}
			break;
		case Z_RESUME_PLAY_OK: // 恢复成功: resumePlay's state 6 becomes playing (3)
			if (playState == 6)
			{
				playState = 3;
			}
			break;
		case Z_OPEN_SOUND_OK: // 打开声音成功
			if (audioState == 1)
			{
				audioState = 3;
				if (callback != null)
				{
					callback.onPlayStateChanged(6, true, content);
				}
			}
			break;
		case Z_OPEN_SOUND_FAILED: // 打开声音失败
			if (audioState == 1)
			{
				audioState = 0;
				if (callback != null)
				{
					String reason = JsonUtil.getString(content, "reason");
					callback.onPlayStateChanged(6, false, reason);
				}
			}
			break;
		case Z_CLOSE_SOUND_OK: // 关闭声音操作完成消息
			if (audioState == 2)
			{
				audioState = 0;
				if (callback != null)
				{
					callback.onPlayStateChanged(7, true, content);
				}
			}
			break;
		case Z_START_RECORD_OK:
			if (recordState == 1)
			{
				recordState = 3;
				if (callback != null)
				{
					callback.onPlayStateChanged(13, true, content);
				}
			}
			break;
		case Z_START_RECORD_FAILED:
			if (recordState == 1)
			{
				recordState = 0;
				if (callback != null)
				{
					String reason = JsonUtil.getString(content, "reason");
					callback.onPlayStateChanged(13, false, reason);
				}
			}
			break;
		case Z_RECORD_BROKEN: // 录像异常
			// Each of the recording-end events resets recordState whatever its previous value.
			recordState = 0;
			if (callback != null)
			{
				String reason = JsonUtil.getString(content, "reason");
				callback.onTerminated(3, reason);
			}
			break;
		case Z_RECORD_OK: // 录像成功
			recordState = 0;
			if (callback != null)
			{
				String desc = JsonUtil.getString(content, "desc");
				callback.onPlayStateChanged(14, true, desc);
			}
			break;
		case Z_RECORD_FAILED: // 录像失败
			recordState = 0;
			if (callback != null)
			{
				String desc = JsonUtil.getString(content, "desc");
				callback.onPlayStateChanged(14, false, desc);
			}
			break;
		case Z_DESTROY_HANDLE_OK: // 销毁handle操作完成消息
			// Resets all state and, after reporting 17 with true, drops the callback, so later
			// callbacks are skipped.
			width = 0;
			height = 0;
			playState = 0;
			audioState = 0;
			connType = -1;
			if (callback != null)
			{
				callback.onPlayStateChanged(17, true, "");
				callback = null;
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 创建对象
	 * @param handleType
	 * @param callback
	 */
	public void create(PlayerCallback callback, int handleType)
	{
		Logger.logLocation();
		this.callback = callback;
		// The handle may be -1; it is then kept out of the map, but the 15 notice is still sent.
		this.handle = createHandle(handleType);
		
		connectionManager = ConnectionClassManager.getInstance();
		bandwidthSampler = DeviceBandwidthSampler.getInstance();
		connectionManager.register(this);
		
		if (handle != -1)
		{
			instances.put(handle, this);
		}
		
		if (callback != null)
		{
			callback.onPlayStateChanged(15, true, "j_create_device_handle");
		}
	}
	
	/**
	 * 创建一个默认的对象
	 * @param callback
	 */
	public void create(PlayerCallback callback)
	{
		Logger.logLocation();
		this.callback = callback;
		// Same steps as create(callback, handleType) with handle type 0.
		this.handle = createHandle(0);
		
		connectionManager = ConnectionClassManager.getInstance();
		bandwidthSampler = DeviceBandwidthSampler.getInstance();
		connectionManager.register(this);
		
		if (handle != -1)
		{
			instances.put(handle, this);
		}
		
		if (callback != null)
		{
			callback.onPlayStateChanged(15, true, "j_create_device_handle");
		}
	}
	
	/**
	 * 转换连接方式，并发送连接方式消息
	 * @param nCode code
	 * @return 0~4之间的连接方式，否则返回-1
	 */
	protected int convertConnType(int nCode)
	{
		Logger.debug("连接方式：nCode = " + nCode);
		// The post happens before the range check, so an unknown value such as 7 is still posted
		// and then mapped to -1.
		EventBus.post(new EventMessage(22, nCode));
		switch(nCode)
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
			return nCode;
		default:
			return -1;
		}
	}

	/**
	 * 打开声音
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#OpenSound(int)
	 */
	public void openSound()
	{
		// Sound opens only while playing with sound closed; state 1 lasts until Z_OPEN_SOUND_OK or
		// Z_OPEN_SOUND_FAILED.
		if ((handle != -1) && (playState == 3) && (audioState == 0))
		{
			ClientCore.OpenSound(handle);
			audioState = 1;
			if (callback != null)
			{
				callback.onPlayStateChanged(2, 1);
			}
		}
	}
	
	/**
	 * 描述： 停止播放
	 * @see VideoPlayer#release()
	 */
	public void destroy()
	{
		release();
	}
	
	/**
	 * 获取当前音频播放状态 
	 * @return 音频状态
	 */
	public int getAudioState()
	{
		return audioState;
	}
	
	/**
	 * 创建handle
	 * @param handleType
	 */
	protected abstract int createHandle(int handleType);
	
	/**
	 * 拉流
	 * @param param 拉流参数
	 */
	protected abstract void startPlay(StreamConfig param);
	
	/**
	 * 拉流失败
	 * @param code code
	 * @param content json
	 */
	protected abstract void notifyPlayFailed(ZEventCode code, String content);
	
	/**
	 * 描述：恢复状态
	 * @param savedInstanceState Bundle
	 */
	public void restoreState(Bundle savedInstanceState)
	{
		
	}
	
	/**
	 * 描述：保存当前音频状态
	 * @param bundle Bundle
	 */
	public void saveAudioState(Bundle bundle)
	{
		// Only the audio state is saved; restoreState reads nothing back.
		bundle.putInt("audio_state", audioState);
	}
	
	/**
	 *  视频带宽管理
	 */
	@Override
	public void onBandwidthStateChange(ConnectionQuality bandwidthState)
	{
		// Bandwidth changes are only logged.
		Logger.info("bandwidthstate:" +  bandwidthState.toString());
	}

	/**
	 * 设置解码方式
	 */
	public void setDecodeMode(boolean pause, int flag)
	{
		// The boolean becomes 1 or 0 as the first native argument; flag passes through unchanged.
		ClientCore.SetDecodeMode(pause ? 1 : 0, flag);
	}
	
	/**
	 * 开始录像
	 * @param path 文件路径
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#StartRecord(int, String, int)
	 */
	public void startRecord(String path)
	{
		// Recording starts only while playing and not recording; state 1 lasts until the start
		// event arrives.
		if ((handle != -1) && (playState == 3) && (recordState == 0))
		{
			ClientCore.StartRecord(handle, path, 0);
			recordState = 1;
			if (callback != null)
			{
				callback.onPlayStateChanged(16, 1);
			}
		}
	}
	
	/**
	 * 描述：暂停播放
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#PausePlay(int)
	 */
	public void pausePlay()
	{
		if ((handle != -1) && (playState == 3))
		{
			// State 5 is set before the native call so that Z_PAUSE_PLAY_OK, handled later, finds
			// it.
			playState = 5;
			ClientCore.PausePlay(handle);
			if (callback != null)
			{
				callback.onPlayStateChanged(1, playState);
			}
		}
	}
	
	/**
	 * 描述: 恢复播放
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#ResumePlay(int)
	 */
	public void resumePlay()
	{
		if ((handle != -1) && (playState == 4))
		{
			// State 6 is set before the native call so that Z_RESUME_PLAY_OK finds it.
			playState = 6;
			ClientCore.ResumePlay(handle);
			if (callback != null)
			{
				callback.onPlayStateChanged(1, playState);
			}
		}
	}
	
	/**
	 * 描述：停止播放
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#StopPlay(int)
	 */
	public void stopPlay()
	{
		// No handle or state check: the state is set to 2 regardless, and Z_STOP_PLAY_OK then
		// moves it to 0.
		ClientCore.StopPlay(handle);
		playState = 2;
		if (callback != null)
		{
			callback.onPlayStateChanged(1, 2);
		}
	}
	
	/**
	 * 描述：获取播放录制的播放状态
	 * @return 返回对应的状态
	 */
	public int getRecordState()
	{
		return recordState;
	}
	
	/**
	 * 停止录像
	 * @see PlayerCallback#onStateChanged(int, int)
	 * @see ClientCore#StopRecord(int)
	 */
	public void stopRecord()
	{
		// Stops only an active recording; state 2 lasts until Z_RECORD_OK or Z_RECORD_FAILED
		// resets it to 0.
		if ((handle != -1) && (recordState == 3))
		{
			ClientCore.StopRecord(handle);
			recordState = 2;
			if (callback != null)
			{
				callback.onPlayStateChanged(16, 2);
			}
		}
	}
}
