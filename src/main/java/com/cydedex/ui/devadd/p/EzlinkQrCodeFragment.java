/*
 * Shows the Wi-Fi credentials, and optionally the user id and device count, as a QR code, and
 * offers a guide video and a next step. onCreate reads the SSID, password and count from the
 * arguments that newInstance stored. initViews then starts the encoding, so it depends on onCreate
 * having run first, which the fragment lifecycle ensures. QrCodeTask encodes on a background
 * thread and places the bitmap in the image view on the main thread. The next button moves on to
 * the device search step, and the video button opens a file-server URL as an mp4 video.
 */
package com.cydedex.ui.devadd.p;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.qrcode.encoder.util.QrCodeEncoder;

/**
 * ZsLink获取二维码进度界面
 */
public class EzlinkQrCodeFragment extends AddDevBaseFragment implements View.OnClickListener {
	/**
	 * Argument keys read back in onCreate; the count key has the same value as
	 * WifiConfigFragment.ARG_DEV_COUNT.
	 */
	private static final String ARG_EXTRA_SSID = "extra_wifi_ssid";
	private static final String ARG_EXTRA_PWD = "extra_wifi_pwd";
	private static final String ARG_EXTRA_DEV_COUNT = "extra_device_count";
	private ImageView qrCodeImage;
	private View videoButton, nextButton;
	private TextView videoText;
	private String wifiSsid, wifiPassword;
	private int deviceCount;

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.devadd_ezlink_fragment_qrcode, null);
	}

	/**
	 * The add state is stored under the "status_info" key, the same key each newInstance in this
	 * flow uses, next to the credentials and the count.
	 */
	public static EzlinkQrCodeFragment newInstance(AddDevState addState, String ssid, String pwd, int devCount) {
		EzlinkQrCodeFragment fragment = new EzlinkQrCodeFragment();
		Bundle args = new Bundle();
		args.putSerializable("status_info", addState);
		args.putString(ARG_EXTRA_SSID, ssid);
		args.putString(ARG_EXTRA_PWD, pwd);
		args.putInt(ARG_EXTRA_DEV_COUNT, devCount);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	protected void initViews() {
		qrCodeImage = (ImageView)findView(R.id.iv_qrcode);
		videoButton = findView(R.id.iv_video);
		nextButton = findView(R.id.tv_next);
		videoText = (TextView)findView(R.id.txt_ezlink_guide_video);

		generateQrCode();
		videoButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		// The two strings are joined and coloured separately: with a 10-character front and a
		// 5-character tail, the black span covers 0–10 and the accent span covers 10–15.
		String frontText = getString(R.string.txt_ezlink_guide_video_1);
		String tailText = getString(R.string.txt_ezlink_guide_video_2);
		SpannableStringBuilder spannable = new SpannableStringBuilder(frontText + tailText);
		spannable.setSpan(new ForegroundColorSpan(AppUtil.getColorValue(R.color.text_color_black)), 0, frontText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(AppUtil.getColorValue(R.color.color_accent)), frontText.length(), frontText.length() + tailText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		videoText.setText(spannable);
	}

	@Override
	protected void onViewReady(Bundle savedInstanceState) {
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_video) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			String host = ApiEndpoints.hostUrl(ApiEndpoints.HostType.HOST_TYPE_FILE_SERVER);
			// The full URL is host + storageGetFile + "?" + the resource text, so that text acts
			// as the query string.
			String path = ApiEndpoints.storageGetFile + "?" + AppUtil.getStringRes(R.string.ezlink_guide_video_link);
			Logger.info("host + path = "+host+path);
			intent.setDataAndType(
					Uri.parse(host+path), 
					"video/mp4");
			startActivity(intent);
		}else if(v.getId() == R.id.tv_next) {
			startFragment(WifiConnectFragment.newInstance(addState), true);
		}
	}
	private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {
		@Override
		protected Bitmap doInBackground(String... params) {
			String code = params[0];
			// Builds a 600 by 600 pixel bitmap; the work runs in doInBackground, off the UI
			// thread.
			return QrCodeEncoder.encodeAsBitmap(code, 600, 600, null);
		}
		@Override
		protected void onPostExecute(Bitmap bmp) {
			// A null or recycled result leaves the image view as the layout set it.
			if(bmp != null && !bmp.isRecycled()) {
				qrCodeImage.setImageBitmap(bmp);
			}
		}
	}
	private void generateQrCode() {
		QrCodeTask task = new QrCodeTask();
		// 0 = Wifi名称
		// 1 = Wifi密码
		// 2 = 当前登录用户名
		// 3 = 设备个数
		if(AppUtil.getBoolRes(R.bool.qr_code_contains_userid)) {
			// The fields are separated by newlines; for example SSID "Home", password "abc", user
			// "u1" and count 2 give "Home\nabc\nu1\n2".
			task.execute(wifiSsid + '\n' + wifiPassword + '\n' + 
					LoginManager2.getUserId() + '\n' + 
					deviceCount);
		}else {
			// Only the SSID and password are sent; the same boolean resource decides whether the
			// count step was shown earlier.
			task.execute(wifiSsid + '\n' + wifiPassword);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wifiSsid = stringFromArguments(ARG_EXTRA_SSID);
		wifiPassword = stringFromArguments(ARG_EXTRA_PWD);
		// The count falls back to 1 when the argument is absent.
		deviceCount = intFromArguments(ARG_EXTRA_DEV_COUNT, 1);
	}
}
