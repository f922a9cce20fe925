/*
 * Collects the Wi-Fi network to configure: the SSID comes from the phone's current connection, and
 * the user types the password. refreshWifiInfo runs when the view is ready and again on each RSSI
 * change broadcast, which is received between onStart and onStop. Whenever the SSID differs from
 * the last one seen, refreshWifiInfo fills in the name and clears the password. The Done key and
 * the next button both call submitWifi, which opens the QR code step with the device count read in
 * onCreate. When no network is joined, it clears the name and calls showWifiSwitchDialog.
 */
package com.cydedex.ui.devadd.p;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.KeyboardUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

/**
 * WiFi信息配置页面
 */
@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDevBaseFragment {

	protected TextView wifiNameText;
	protected EditText passwordEdit;
	protected View nextButton;
	
	private ScrollView scrollView;
	private int deviceCount;

	/**
	 * This is the same string as EzlinkQrCodeFragment's count key.
	 */
	static final String ARG_DEV_COUNT = "extra_device_count";
	
	public static WifiConfigFragment newInstance(AddDevState addState,
			int deviceCount) {
		Logger.logLocation();
		WifiConfigFragment fragment = new WifiConfigFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", addState);
		args.putInt(ARG_DEV_COUNT, deviceCount);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * 提交WiFi配置
	 */
	protected void submitWifi() {
		String wifiSsid = wifiNameText.getText().toString();
		String wifiPwd = passwordEdit.getText().toString();
		// An empty name means no network was found, so submitting does nothing; an empty password
		// is still passed on.
		if(!TextUtils.isEmpty(wifiSsid)) {
			startFragment(EzlinkQrCodeFragment.newInstance(addState, wifiSsid, wifiPwd, deviceCount), true);
		}
	}
	
	protected WifiInfo	wifiInfo;
	/**
	 * Remembers the SSID already shown, so repeated RSSI broadcasts for the same network keep the
	 * password the user typed.
	 */
	private String lastSsid;

	/**
	 * 刷新WiFi状态信息
	 */
	protected void refreshWifiInfo() {
		WifiInfo info = AppUtils.getWifiInfo(context);
		wifiInfo = info;
		String ssid = null;
		if (info != null) {
			ssid = info.getSSID();
			// 去掉 SSID 两端的引号
			// The "<unknown ssid>" placeholder (Wi-Fi on but not joined) counts as no Wi-Fi.
			if(ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
				// The length check keeps a single quote character out of this branch; for example
				// "\"Home\"" becomes Home.
				ssid = ssid.substring(1, ssid.length() - 1);
			} else if ("<unknown ssid>".equals(ssid)) {
				ssid = null;
			}
		}
		// On loss of Wi-Fi lastSsid is reset, so rejoining the same network fills the name in
		// again and clears the password.
		if (ssid != null) {
			if(!ssid.equals(lastSsid)) {	// Wi-Fi名称改变时清空输入框
				lastSsid = ssid;
				wifiNameText.setText(ssid);
				passwordEdit.setText(null);
			}
		}else {
			lastSsid = null;
			wifiNameText.setText(null);
			showWifiSwitchDialog(false);
		}
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
		refreshWifiInfo();
	}
	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_fragment_wifi_config_ezlink, null);
	}
	@Override
	protected void initViews() {
		setTitle(R.string.title_ezlink);
		scrollView = (ScrollView)findView(R.id.scroll_view);
		wifiNameText = (TextView)findView(R.id.tv_wifi_name);
		
		passwordEdit = (EditText)findView(R.id.tv_wifi_password);
		// The password variation hides the input but switches the font to monospace, so the
		// typeface is set back to sans serif.
		passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordEdit.setTypeface(Typeface.SANS_SERIF);
		passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					submitWifi();
				}
				// Returning false leaves the action unconsumed, so the editor still applies its
				// default handling after submitWifi.
				return false;
			}
		});
		
		nextButton = findView(R.id.tv_next);
		nextButton.setEnabled(true);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitWifi();
			}
		});
		
		// When the keyboard opens, the view scrolls to the bottom so the password field and the
		// next button stay visible.
		KeyboardUtils.addKeyboardListener(getActivity(), new KeyboardUtils.KeyboardListener() {

			@Override
			public void onKeyboardShown(int keyboardHeight) {
				scrollView.fullScroll(ScrollView.FOCUS_DOWN);
			}

			@Override
			public void onKeyboardHidden(int keyboardHeight) {
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		deviceCount = intFromArguments(ARG_DEV_COUNT, 1);
	}

	/**
	 * Only RSSI_CHANGED_ACTION is registered, and its repeated broadcasts while connected make
	 * this a periodic refresh of the SSID.
	 */
	final BroadcastReceiver	wifiReceiver	= new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
				refreshWifiInfo();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
		// Registered here and unregistered in onStop, so refreshes stop while the fragment is not
		// visible.
		context.registerReceiver(wifiReceiver, filter);
	}

	@Override
	public void onStop() {
		context.unregisterReceiver(wifiReceiver);
		super.onStop();
	}
}
