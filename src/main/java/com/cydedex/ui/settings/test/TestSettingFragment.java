/*
 * Debug settings screen whose switches each mirror one boolean preference, plus a few utility
 * actions. initView looks up the switches and attaches one shared listener that writes the
 * matching key when a switch changes. It also decides from the version name whether the build
 * counts as a release. initData then loads each switch from its stored value. onClick copies the
 * ANR trace file on a background thread, counts taps on the tips text to reveal the hidden MD5
 * item, or opens the LAN scan screen. The copy thread reports its progress through a handler that
 * shows toasts.
 */
package com.cydedex.ui.settings.test;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class TestSettingFragment extends BaseFragment implements View.OnClickListener {

	private LoadingSwitch md5Switch;
	private LoadingSwitch loggerSwitch;
	private LoadingSwitch imageLogSwitch;
	private LoadingSwitch rawDataSwitch;
	private LoadingSwitch yDataSwitch;
	private LoadingSwitch webviewDebugSwitch;
	private LoadingSwitch hideTimeStampSwitch;
	private TextView tipsView;
	private TextTextItemView copyAnrItem;
	private TextTextItemView md5Item;
	private TextTextItemView lanScanItem;

	/**
	 * Set in initView from the version name; when true, taps on the tips text never reveal the MD5
	 * item.
	 */
	private boolean isReleaseOnLine = false;

	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitleRes(R.string.setting_test);
		Logger.info("KEY_IS_CLOSE_MD5 = " + AppSettings.getBoolean("key_is_close_md5", false));
		Logger.info("KEY_IS_FORCE_OPEN_LOGGER = " + AppSettings.getBoolean("key_is_force_open_log", false));
		Logger.info("KEY_IS_IMAGE_LOGGER = " + AppSettings.getBoolean("key_is_open_image_log", false));
		Logger.info("KEY_IS_SAVE_RAW_DATA = " + AppSettings.getBoolean("key_is_save_raw_data", false));
		Logger.info("KEY_IS_WEBVIEW_DEBUG = " + AppSettings.getBoolean("key_is_webview_debug", false));

		// These calls need the switches assigned in initView, or they would throw
		// NullPointerException; each stored true becomes state 1 and false becomes state 0.
		md5Switch.setState(AppSettings.getBoolean("key_is_close_md5", false) ? 1 : 0);
		loggerSwitch.setState(AppSettings.getBoolean("key_is_force_open_log", false) ? 1 : 0);
		imageLogSwitch.setState(AppSettings.getBoolean("key_is_open_image_log", false) ? 1 : 0);
		rawDataSwitch.setState(AppSettings.getBoolean("key_is_save_raw_data", false) ? 1 : 0);
		yDataSwitch.setState(AppSettings.getBoolean("key_is_save_y_data", false) ? 1 : 0);
		webviewDebugSwitch.setState(AppSettings.getBoolean("key_is_webview_debug", false) ? 1 : 0);
		hideTimeStampSwitch.setState(AppSettings.getBoolean("key_is_hide_time_stamp", false) ? 1 : 0);
	}

	/** 开关选值切换监听器 */
	private LoadingSwitch.OnCheckedChangedListener checkedListener = new LoadingSwitch.OnCheckedChangedListener() {
		@Override
		public void onCheckedChanged(View view, int state) {
			// One listener serves every switch, so the view is matched by identity against the
			// fields set in initView; a view not listed here changes nothing.
			if (view == md5Switch) {
				AppSettings.putBoolean("key_is_close_md5", state == 1);
			} else if (view == loggerSwitch) {
				AppSettings.putBoolean("key_is_force_open_log", state == 1);
				Logger.logDebugState();
			} else if (view == imageLogSwitch) {
				AppSettings.putBoolean("key_is_open_image_log", state == 1);
			} else if (view == rawDataSwitch) {
				AppSettings.putBoolean("key_is_save_raw_data", state == 1);
			} else if (view == yDataSwitch) {
				AppSettings.putBoolean("key_is_save_y_data", state == 1);
			} else if (view == webviewDebugSwitch) {
				AppSettings.putBoolean("key_is_webview_debug", state == 1);
			} else if (view == hideTimeStampSwitch) {
				AppSettings.putBoolean("key_is_hide_time_stamp", state == 1);
			}
		}
	};

	@Override
	protected void initView() {
		tipsView = (TextView) findView(R.id.test_tips);
		copyAnrItem = (TextTextItemView) findView(R.id.item_copy_anr);
		md5Item = (TextTextItemView) findView(R.id.item_md5);
		lanScanItem = (TextTextItemView) findView(R.id.item_lan_dev_scan);

		md5Switch = md5Item.getLoadingSwitchView();
		loggerSwitch = ((TextTextItemView) findView(R.id.item_logger)).getLoadingSwitchView();
		imageLogSwitch = ((TextTextItemView) findView(R.id.item_image_log)).getLoadingSwitchView();
		rawDataSwitch = ((TextTextItemView) findView(R.id.item_save_raw_video)).getLoadingSwitchView();
		yDataSwitch = ((TextTextItemView) findView(R.id.item_save_y_video)).getLoadingSwitchView();
		webviewDebugSwitch = ((TextTextItemView) findView(R.id.item_browser_debug)).getLoadingSwitchView();
		hideTimeStampSwitch = ((TextTextItemView) findView(R.id.item_hide_time_stamp)).getLoadingSwitchView();

		// checkedListener is a field initialized at construction, so it is already non-null when
		// it is attached here.
		md5Switch.setOnCheckedChangedListener(checkedListener);
		loggerSwitch.setOnCheckedChangedListener(checkedListener);
		imageLogSwitch.setOnCheckedChangedListener(checkedListener);
		rawDataSwitch.setOnCheckedChangedListener(checkedListener);
		yDataSwitch.setOnCheckedChangedListener(checkedListener);
		webviewDebugSwitch.setOnCheckedChangedListener(checkedListener);
		hideTimeStampSwitch.setOnCheckedChangedListener(checkedListener);

		// 复制anr文件
		copyAnrItem.setOnClickListener(this);
		// 点击Tips计算，10次时显示MD5开关
		tipsView.setOnClickListener(this);
		// 局域网扫描
		lanScanItem.setOnClickListener(this);

		// The MD5 item starts hidden and becomes visible only after the tap sequence handled in
		// onClick.
		md5Item.setVisibility(View.GONE);

		// 判断当前环境是否为测试环境
		String appVersionName = CydedexApp.getVersionName();
		// The dot is escaped because split takes a regular expression. Only the last segment's
		// length matters. For 1.2.3 the last part 3 has length 1, so the build counts as release;
		// for 1.2.12345 the length is 5, so it does not. A name without dots forms one segment and
		// is checked whole.
		String[] arrayAppV = appVersionName.split("\\.");
		if (arrayAppV != null && arrayAppV.length > 0) {
			String subLast = arrayAppV[arrayAppV.length - 1];
			if (subLast.length() != 5)
				isReleaseOnLine = true;
			else
				isReleaseOnLine = false;
			Logger.info("isReleaseOnLine = " + isReleaseOnLine);
		}
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.test_fragment_setting, null);
	}

	/**
	 * 点击次数
	 */
	private int tapCount = 0;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_copy_anr:
			copyAnrTrace();
			break;
		// The counter increments on every tap, even in release builds, because the increment is
		// evaluated before the release check. Outside release, taps 1 to 6 are silent and taps 7
		// to 9 show the count. The 10th tap also shows the MD5 item and resets the counter to 0,
		// so the next sequence starts over.
		case R.id.test_tips:
			// 测试环境下才有效
			if ((++tapCount) >= 7 && !isReleaseOnLine) {
				AppUtil.showShortToast("按压次数：" + tapCount);
				if (tapCount >= 10) {
					md5Item.setVisibility(View.VISIBLE);
					tapCount = 0;
				}
			}
			break;
		case R.id.item_lan_dev_scan:
			startFragment(LanScanFragment.class);
			break;
		}
	}

	/**
	 * Created with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment. The copy thread posts messages with what set to 1 and a string, and
	 * this shows that string as a long toast.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				AppUtil.showLongToast((String) msg.obj);
			}
		};
	};

	private void copyAnrTrace() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each copy goes to a new file named with the current millisecond time, so
				// separate copies get separate names.
				String targetPath = CacheFileUtil.getDirPath("/shoai/crash/anr/") + "trace_"
						+ System.currentTimeMillis()
						+ ".txt";
				Logger.info("targetPath = " + targetPath);
				FileReader inputStream = null;
				FileWriter outputStream = null;
				try {
					int c;
					File originalFile = new File("/data/anr/traces.txt");
					Logger.info("originalFile.exists() = " + originalFile.exists());
					if (originalFile.exists()) {
						Logger.info("originalFile.length() = " + originalFile.length());
					}

					// A missing or empty trace file ends the thread with no toast at all; only a
					// non-empty file triggers the start message, the copy and the completion
					// message.
					if (originalFile.exists() && originalFile.length() > 0) {
						Message message = new Message();
						message.what = 1;
						message.obj = "存在Trace文件";
						messageHandler.sendMessage(message);
						inputStream = new FileReader(originalFile);
						outputStream = new FileWriter(targetPath);

						// Copies one character at a time through FileReader and FileWriter, so the
						// text is decoded and re-encoded with the default charset, and a log line
						// is written for each character.
						while ((c = inputStream.read()) != -1) {
							Logger.info("正在copy ...");
							outputStream.write(c);
						}
						Message message2 = new Message();
						message2.what = 1;
						message2.obj = "文件拷贝完成: " + targetPath;

						messageHandler.sendMessage(message2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the partly written target is deleted and a failure toast is
					// posted through obtainMessage.
					new File(targetPath).delete();
					messageHandler.obtainMessage(1, AppUtil.getStringRes(R.string.tip_operation_failed)).sendToTarget();
				} finally {
					// Each stream is closed in its own try, so a failure closing the reader still
					// lets the writer close.
					if (inputStream != null) {
						try {
							inputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (outputStream != null) {
						try {
							outputStream.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			};
		}).start();
	}
}
