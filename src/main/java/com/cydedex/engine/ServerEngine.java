/*
 * Keeps one process-wide bridge to the native ClientCore library for the user's server connection.
 * createInstance initializes ClientCore with this engine as its global observer and connects with
 * the given login; getInstance does the same lazily, using the stored login info. Native events
 * reach OnGlobalEvent, are packed into a Bundle and posted to EventHandler on the main looper.
 * There they update the connection state, send device lists to the scan callback or the EzLink
 * listener, and are then forwarded to every registered observer. release must be called on app
 * exit to disconnect, uninitialize ClientCore and drop the singleton.
 */
package com.cydedex.engine;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.libcore.ClientCore;
import com.libcore.GlobalObserver;
import com.libcore.ZEventCode;
import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.PlayFragment;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.ClientConfig;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PlatformUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器登录引擎
 */
@SuppressLint("HandlerLeak")
public class ServerEngine implements GlobalObserver
{
	/**
	 * 扫描设备回调接口
	 */
	public static interface ScanResultCallback
	{
		/** 扫描设备结果回调 */
		public abstract void onScanResult(List<AddDevInfo> results, String subMsg);
	}

	/**
	 * OnEzLinkListener
	 */
	public static interface OnEzLinkListener
	{
		/**
		 * @param code 结果
		 * @param data  设备列表
		 */
		public void onCallback(int code, List<AddDevInfo> data);
	}

	/**
	 * Bound to the application's main looper in the constructor, so native events are handled on
	 * the main thread rather than the thread that reported them.
	 */
	private Handler handler = null;

	/**
	 * Assigned inside the ClientCore.Initialize call in createInstance and reset to null by
	 * release, so the next getInstance reinitializes the native library.
	 */
	private static ServerEngine instance = null; // 单例类

	/**
	 * A set, so adding the same observer twice keeps a single entry; the order in which observers
	 * are notified is not defined.
	 */
	private HashSet<GlobalObserver.OnServerObserver> observers = new HashSet<GlobalObserver.OnServerObserver>();
	/**
	 * One-shot: handleDeviceList clears it before delivering a scan result, so each scanLanDevices
	 * call gets at most one callback.
	 */
	private ScanResultCallback scanCallback = null; // 扫描设备回调接口

	/**
	 * Saved by connect and reused when message 2 asks the handler to reconnect.
	 */
	private LoginInfo loginInfo = null; // 用户登录信息

	/**
	 * Kept across Z_EZ_LINK_LISTEN_OK results; cleared by stopEzLinkListen or when
	 * Z_EZ_LINK_LISTEN_STOP arrives.
	 */
	private OnEzLinkListener ezLinkListener = null; // 监听接口

	// 状态
	private static final int IDLE = 0;
	private static final int SYNC_CONNECTING = 1;
	private static final int CONNECTED = 2;
	/**
	 * Set on token-invalid, failed and broken events; connect treats it like IDLE and may connect
	 * again.
	 */
	private static final int DISCONNECT = 3;
	private int state = ServerEngine.IDLE;

	private ServerEngine()
	{
		handler = new EventHandler(CydedexApp.getInstance().getMainLooper());
	}

	/**
	 * get ServerEngine object
	 * @return return a ServerEngine object
	 */
	public static ServerEngine getInstance()
	{
		// With no instance yet, createInstance initializes ClientCore and, if LoginManager2 yields
		// login info, connects at once; with null info it only initializes.
		if (instance == null) // not login
		{
			return ServerEngine.createInstance(LoginManager2.getOrLoadLoginInfo()); // create server engine instance
		}
		return instance;
	}

	/**
	 * app退出时需要调服务器退出
	 */
	public static void release()
	{
		Logger.logLocation();
		if (instance != null)
		{
			instance.disconnect();
			ClientCore.UnInitialize(0);
			instance = null;
		}
	}

	/**
	 * create ServerEngine object
	 * @param loginInfo info to server
	 * @return return ServerEngine object
	 */
	public static ServerEngine createInstance(LoginInfo loginInfo)
	{
		// Runs only for the first instance: the new engine is registered as the native global
		// observer, and decode mode 0 or 2 is picked from PlatformUtil.
		if(null == instance)
		{
			//初始化ClientCore
			ClientCore.Initialize(0, instance = new ServerEngine(), PlayFragment.getInitParams(CydedexApp.getContext()), ClientConfig.getConfig());
			ClientCore.SetDecodeMode(0, PlatformUtil.useDefaultDecode() ? 0 : 2);
		}

		// A non-null login forces a reconnect. disconnect resets state to IDLE so the
		// SYNC_CONNECTING/CONNECTED guard in connect does not skip the new login.
		if(null != loginInfo)
		{
			instance.disconnect();
			instance.connect(loginInfo);
		}
		return instance;
	}

	/**
	 * 描述：OnGlobalEvent回调
	 * @param code ： resultCode
	 * @param content :
	 */
	@Override
	public void OnGlobalEvent(int code, String content)
	{
		// The event is copied into a Bundle so it can be carried to the main thread and read
		// there.
		Bundle data = new Bundle();
		data.putInt("code", code);
		data.putString("content", content);
		Logger.info("code = " + code + " -- content = " + content);

		// 从本地线程切换到Android主线程
		Message msg = handler.obtainMessage(1);
		msg.setData(data);
		handler.sendMessage(msg);
	}

	/**
	 * 连接服务器
	 * @param user 用户登录结果
	 * @see ClientCore#ConnectServer(int, String)
	 */
	public void connect(LoginInfo user)
	{
		Logger.info("mServerState = " + state);
		// With no network nothing happens: the user is not stored and state is unchanged.
		if (AppUtils.isNetworkConnected(CydedexApp.getContext())) // 判断网络连接是否正常
		{
			// Drops any queued reconnect request so it cannot start a second connection after this
			// one.
			handler.removeMessages(2);
			// Connects only from IDLE or DISCONNECT; a second call made while the first is pending
			// sees SYNC_CONNECTING and returns.
			if((state != SYNC_CONNECTING) && (state != CONNECTED)) // 不是正在连接
			{
				loginInfo = user;
				ClientCore.ConnectServer(0, buildConnectParams(loginInfo));
				
				// The outcome arrives later as Z_CONN_ACC_SRV_OK or a failure event, which moves
				// state on in handleMessage.
				state = SYNC_CONNECTING; 
			}
		}
	}

	/**
	 * 描述：断开服务器连接
	 */
	public void disconnect()
	{
		Logger.logLocation();
		// The native disconnect is issued only while a connection is pending or up; from IDLE or
		// DISCONNECT only the state is reset.
		if ((state == ServerEngine.SYNC_CONNECTING) || (state == ServerEngine.CONNECTED))
		{
			ClientCore.DisConnectServer(0);
		}

		// State becomes IDLE at once, without waiting for Z_DISCONN_ACC_SRV_OK.
		state = IDLE;
	}

	public boolean isConnected()
	{
		return state == CONNECTED;
	}

	/**
	 * 添加OnServerObserver
	 * @param observer OnServerObserver
	 */
	public void addObserver(GlobalObserver.OnServerObserver observer)
	{
		observers.add(observer);
	}

	/**
	 * 搜索局域网内的设备
	 * @param cb 结果回调接口
	 * @see ClientCore#ScanLanDevices()
	 */
	public void scanLanDevices(ScanResultCallback cb)
	{
		// Replaces any earlier callback, so only the latest caller receives the next scan result.
		this.scanCallback = cb;
		ClientCore.ScanLanDevices();
	}

	/**
	 * 开始EzLink监听
	 * @param listener OnEzLinkListener
	 * @param maxCount 传给ClientCore的监听参数
	 */
	public void startEzLinkListen(OnEzLinkListener listener, int maxCount)
	{
		ezLinkListener = listener;
		ClientCore.StartEzLinkListen(maxCount);
	}

	/**
	 * 停止EzLink监听
	 * @see ClientCore#StopEzLinkListen()
	 */
	public void stopEzLinkListen()
	{
		ClientCore.StopEzLinkListen();
		// Once cleared, later EzLink events are not delivered to the old listener.
		this.ezLinkListener = null;
	}

	/**
	 * 清空所有观察者
	 */
	public void clearObservers()
	{
		observers.clear();
	}

	/**
	 * 描述：网络状态改变时，通知SDK
	 * @see ClientCore#NetworkChanged(int)
	 */
	public void networkChanged()
	{
		Logger.logLocation();
		ClientCore.NetworkChanged(0);
	}

	/**
	 * 移除添加观察者
	 * @param observer 观察者
	 */
	public void removeObserver(GlobalObserver.OnServerObserver observer)
	{
		observers.remove(observer);
	}

	/**
	 * 构建连接服务器所需的json参数
	 * @return param: json数据;
	 */
	private String buildConnectParams(LoginInfo loginInfo)
	{
		ApiEndpoints.HostType type = ApiEndpoints.HostType.HOST_TYPE_USER_CONNECTION;
		ApiEndpoints.refreshHost(type);
		// The host URL is split at ':'; for "example.host:7000", ip[0] is "example.host" and ip[1]
		// becomes the numeric port 7000.
		String ip[] = ApiEndpoints.hostUrl(type).split(":");
		JSONObject json = new JSONObject();
		try
		{
			json.put("acc_srv_ip", ip[0]);
			json.put("acc_srv_port", Integer.valueOf(ip[1]));
			json.put("token_id", loginInfo.mTokenID);
			json.put("client_id", loginInfo.userId());
			json.put("encrypt_key", loginInfo.user.encrypt_key);
			json.put("encrypt_key_id", loginInfo.user.encrypt_key_id);
			json.put("client_version", ClientCore.GetVersion());
			json.put("client_type", 3);
			json.put("data_type", 0);
			// cid and paramDic both carry the product code as a string.
			json.put("cid", "" + AppConfig.productCode);
			json.put("paramDic", "" + AppConfig.productCode);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return json.toString();
	}

	@SuppressLint("HandlerLeak")
	private class EventHandler extends Handler
	{
		public EventHandler(Looper looper)
		{
			super(looper);
		}

		/**
		 * 处理回调结果
		 * @param code ZEventCode
		 * @param json 结果集合
		 */
		private void handleDeviceList(final ZEventCode code, final String json)
		{
			// Remains null when no device is parsed, so callbacks then receive null rather than an
			// empty list.
			List<AddDevInfo> results = null;
			try
			{
				JSONArray devList = new JSONObject(json).getJSONArray("devices");
				for(int i = 0; i < devList.length(); i++)
				{
					// Entries for which createFromJson returns null are skipped.
					AddDevInfo devInfo = AddDevInfo.createFromJson(devList.getJSONObject(i));
					if(null != devInfo)
					{
						if(null == results)
							results = new ArrayList<AddDevInfo>();

						results.add(devInfo);
					}
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			finally
			{
				// In finally, so callbacks fire even when parsing failed, with whatever devices
				// were collected before the error.
				switch (code)
				{
					case Z_SCAN_LAN_DEVICES_OK:
						if(null != scanCallback)
						{
							// Copied and cleared before the call, so a callback that starts a new
							// scan inside onScanResult keeps its new registration.
							ScanResultCallback callback = scanCallback;
							scanCallback = null;
							callback.onScanResult(results, json);
						}
						break;
					default:
						// Reached for Z_EZ_LINK_LISTEN_OK; the listener is kept for further
						// results and gets code 0.
						if(null != ezLinkListener)
							ezLinkListener.onCallback(0, results);
						break;
				}
			}
		}

		/**
		 * 通知所有观察者
		 * @param code ZEventCode
		 * @param content json数据
		 */
		private void dispatchToObservers(final ZEventCode code, final String content)
		{
			try
			{
				if(!observers.isEmpty())
				{
					// Iterating a snapshot lets observers add or remove themselves inside onEvent
					// without breaking the loop.
					HashSet<GlobalObserver.OnServerObserver> subObs = new HashSet<GlobalObserver.OnServerObserver>();
					for (GlobalObserver.OnServerObserver ob : observers)
					{
						subObs.add(ob);
					}

					for (GlobalObserver.OnServerObserver ob : subObs)
					{
						ob.onEvent(code, content);
					}
				}
			}
			catch (Exception e)
			{
				// An exception thrown by one observer stops delivery to the observers not yet
				// reached.
				e.printStackTrace();
			}
		}

		/**
		 * 描述：处理不同回调信息
		 * @param msg 对应的Message
		 */
		@Override
		public void handleMessage(Message msg)
		{
			if(msg.what == 2)
			{
				// Reconnect request: it reuses the saved loginInfo, and the checks in connect
				// still apply.
				connect(loginInfo);
			}
			else if (msg.what == 1)
			{
				Bundle data = msg.getData();
				int codeValue = data.getInt("code");
				String content = data.getString("content");
				// The native code is used as an index into ZEventCode.values(), so it must match
				// the enum's declaration order.
				final ZEventCode code = ZEventCode.values()[codeValue];
				switch (code)
				{
				// 连接服务器
				case Z_CONN_ACC_SRV_OK: // 连接成功
					state = ServerEngine.CONNECTED; // 修改引擎状态
					break;
				case Z_CONN_ACC_TOKEN_INVALID:
					state = ServerEngine.DISCONNECT;
					break;
				case Z_CONN_ACC_SRV_FAILED: // 连接失败
				case Z_CONN_ACC_SRV_BROKEN: // 连接断开
					state = ServerEngine.DISCONNECT;
					break;
				case Z_DISCONN_ACC_SRV_OK:
					state = IDLE;
					break;
				case Z_SCAN_LAN_DEVICES_OK:
				case Z_EZ_LINK_LISTEN_OK:
					handleDeviceList(code, content);
					break;
				// Listen failure is reported as -2; the listener stays registered.
				case Z_EZ_LINK_LISTEN_FAILED:
					if(null != ezLinkListener)
						ezLinkListener.onCallback(-2, null);
					break;
				case Z_EZ_LINK_LISTEN_STOP:
					if(null != ezLinkListener)
					{
						// Cleared before the call, so the -5 stop notice is delivered once and
						// later EzLink events no longer reach this listener.
						OnEzLinkListener listener = ezLinkListener;
						ezLinkListener = null;
						listener.onCallback(-5, null);
					}
					break;
				default:
					break;
				}
				// Runs after the state switch for every event, so an observer calling isConnected
				// sees the updated state.
				dispatchToObservers(code, content);
			}
		}
	}
}
