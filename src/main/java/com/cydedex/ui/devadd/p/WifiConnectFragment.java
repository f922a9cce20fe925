/*
 * Waits for devices to report in after configuration, racing a one-shot 100-second timer against
 * the Ezlink search callback. Both paths lead into handleSearchResult. A successful response
 * updates the found-count text and moves to binding once addState.totalDeviceCount devices are in.
 * A timeout, or a failed response, with nothing found calls onConfigFailed. onConfigFailed counts
 * attempts in addState: the first failure offers a retry dialog, and the second leads to the
 * failure screen. onDestroy cancels the timer and the search and stops the animation.
 */
package com.cydedex.ui.devadd.p;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.CommonIcons;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.KitBindFragment;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;
import com.evdavel.wifi.Ezlink;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在搜索内容
 */
@SuppressLint("ValidFragment")
public class WifiConnectFragment extends AddDevBaseFragment {

	private AnimateImage animateImage;
	private CountdownTimer searchTask;
	private ArrayList<AddDevInfo> devices;
	private TextView deviceFoundText;

	public static WifiConnectFragment newInstance(AddDevState addState) {
		Logger.logLocation();
		WifiConnectFragment fragment = new WifiConnectFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", addState);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 配置WiFi出错处理
	 */
	protected void onConfigFailed() {
		// The counter lives in addState, so it carries across a retry through WifiConfigFragment:
		// the first failure yields 1 and shows the dialog, the second yields 2 and leaves with
		// errorCode 1.
		int wifiTryTimes = ++addState.wifiTryTimes;
		if(2 <= wifiTryTimes) {
			addState.errorCode = 1;
			startFragment(WifiConnectFailedFragment.newInstance(addState), true);
		}else {
			DialogUtils.showResDialogNoTitleCancelable(context, R.string.dlg_adddev_wifi_config_failed, R.string.cancel, R.string.try_again, false, 
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// BUTTON1 restarts Wi-Fi config with a count of 1; BUTTON2 closes the
							// whole activity.
							if(which == DialogInterface.BUTTON1) {
								startFragment(WifiConfigFragment.newInstance(addState, 1), true);
							}else if(which == DialogInterface.BUTTON2) {
								getActivity().finish();
							}
						}
					});
		}
	}
	/**
	 * 时间控制器回调函数
	 */
	final CountdownTimer.TimerCallback timerCallback = new CountdownTimer.TimerCallback() {
		
		@Override
		public void onTimer(int msec) {
			// The tick is ignored when isActive() is false.
			if(!isActive()) {
				return;
			}
			// Expiry is handled as a timeout: the flow fails if nothing was found, and otherwise
			// binds whatever was found.
			handleSearchResult(true);
		}
	};
	
	/**
	 * 搜索回应回调函数
	 */
	final Ezlink.OnRespondListener respondListener = new Ezlink.OnRespondListener() {
		
		@Override
		public void onResult(int result, List<AddDevInfo> deviceList) {
			if(!isActive()) {
				return;
			}
			if(ResultUtils.isSuccess(result)) {
				// Each successful response replaces the list; the cast requires the listener to
				// pass an ArrayList.
				devices = (ArrayList<AddDevInfo>)deviceList;
				handleSearchResult(false);
			}else {
				// A failed response takes the timeout path, so a failure after some devices were
				// found still moves on to binding with those devices.
				handleSearchResult(true);
			}
		}
	};

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
		searchTask = new CountdownTimer();
		// 100 * 1000 = 100000 msec, matching the msec parameter of onTimer, which is 100 seconds.
		searchTask.startOnce(timerCallback, 100 * 1000);
		Ezlink.start(respondListener);
	}

	protected void handleSearchResult(boolean timeout) {
		// With no devices yet, a call that is not a timeout just returns and the search keeps
		// waiting.
		if(AppUtils.isListEmpty(devices)) {
			if(timeout) {
				Ezlink.stop();
				searchTask.cancel(timerCallback);
				onConfigFailed();
			}
			return;
		}
		String deviceCount = getString(R.string.txt_adddev_device_found_tip, devices.size());
		if(devices.size() <= 1) {
			// For one device the English wording is made singular; text without that phrase is
			// unchanged.
			deviceCount = deviceCount.replace("devices are", "device is");
		}
		deviceFoundText.setText(deviceCount);
		// For example, with totalDeviceCount 3, two devices found keeps waiting and three moves on
		// to KitBindFragment.
		if(timeout || addState.totalDeviceCount <= devices.size()) {
			Ezlink.stop();
			searchTask.cancel(timerCallback);
			startFragment(KitBindFragment.newInstance(addState, devices), true);
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_wifi_connect,
				null);
	}

	@Override
	protected void initViews() {
		deviceFoundText = (TextView)findView(R.id.tv_device_found);
		animateImage = (AnimateImage) findView(R.id.piv_content);
		animateImage.setImageResources(CommonIcons.LOADING_FRAMES);
		animateImage.startAnimation(750);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// searchTask stays null if onViewReady never ran.
		if(searchTask != null) {
			searchTask.cancel(timerCallback);
		}
		searchTask = null;
		Ezlink.stop();
		animateImage.stopAnimation();
		super.onDestroy();
	}
}
