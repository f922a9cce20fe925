/*
 * Shows and changes a repeater's signal strength, one of three levels, over an animated wave
 * backdrop. initViewsAndEvents takes the DeviceItem from the intent, finds the views, binds the
 * button listener and calls loadDeviceSignal. That method shows the cached level, refreshes
 * deviceItem from the server and shows it again. A button press converts the position to a device
 * value of 1–3, and saveSignalLevel writes it, then moves the display to the new level or back to
 * the previous one. Device values run 1–3, while button positions and currentLevel run 0–2, and
 * setSignalLevel expects a position. The destroyed flag set in onDestroy makes late network
 * callbacks return before touching views or dialogs.
 */
package com.cydedex.ui.devset;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.SignalThreeButtonsView;
import com.nine.nson.Nson;

import org.json.JSONArray;
import org.json.JSONObject;

public class RepeaterSignalStrengthActivity extends BaseActivity2 implements SignalThreeButtonsView.OnButtonClickListener {

	private SignalThreeButtonsView signalButtons;
	private ImageView waveImage;
	private ImageView waveImage2;
	private RelativeLayout container;
	private TextView detailText;

	private DeviceItem deviceItem;
	/**
	 * Button position (0–2) of the level on screen, used as the rollback target when a save fails.
	 */
	private int currentLevel = 0;
	private int savedLevel = 0;

	private Dialog progressDialog;
	private boolean destroyed = false;

	/**
	 * Runs two expanding rings: the second image plays the same pulse offset by half a cycle, so
	 * the waves alternate.
	 */
	private void startWaveAnimations() {
		Animation waveAnimation = createWaveAnimationSet();
		waveImage.startAnimation(waveAnimation);
		Animation waveAnimation2 = createDelayedWaveAnimationSet();
		waveImage2.startAnimation(waveAnimation2);
		Animation waveAnimation3 = createDelayedWaveAnimationSet();
	}

	private void stopWaveAnimations() {
		waveImage.clearAnimation();
		waveImage2.clearAnimation();
	}

	/**
	 * Scales from 1x to 2.5x around the view's center while fading from opaque to transparent over
	 * 1000 ms, repeating without end. AnimationSet(false) lets each child keep its own
	 * interpolator.
	 */
	private AnimationSet createWaveAnimationSet() {
		AnimationSet waveAnimationSet;
		AlphaAnimation alphaAnimation;
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2.5f, 1f, 2.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1000);
		scaleAnimation.setDuration(1000);
		waveAnimationSet = new AnimationSet(false);
		waveAnimationSet.addAnimation(alphaAnimation);
		waveAnimationSet.addAnimation(scaleAnimation);
		return waveAnimationSet;
	}

	private void bindButtons() {
		signalButtons.setOnButtonClickListener(this);
	}

	private AnimationSet createDelayedWaveAnimationSet() {
		AnimationSet waveAnimationSet;
		AlphaAnimation alphaAnimation;
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 2.5f, 1f, 2.5f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		alphaAnimation = new AlphaAnimation(1f, 0f);
		alphaAnimation.setRepeatCount(Animation.INFINITE);
		scaleAnimation.setRepeatCount(Animation.INFINITE);
		alphaAnimation.setDuration(1000);
		scaleAnimation.setDuration(1000);
		// A 500 ms start offset, half the 1000 ms duration, places this ring's pulse between the
		// first ring's pulses.
		scaleAnimation.setStartOffset(500);
		alphaAnimation.setStartOffset(500);
		waveAnimationSet = new AnimationSet(false);
		waveAnimationSet.addAnimation(alphaAnimation);
		waveAnimationSet.addAnimation(scaleAnimation);
		return waveAnimationSet;
	}

	/**
	 * Maps device value 1, 2 or 3 to button position 0, 1 or 2; any other value leaves the display
	 * unchanged.
	 */
	private void updateSignalDisplay(int signalValue) {
		switch (signalValue) {
			case 1:
				setSignalLevel(0); // Eco
				break;
			case 2:
				setSignalLevel(1); // Balance
				break;
			case 3:
				setSignalLevel(2); // Strong
				break;
		}
	}

	private void findViews() {
		setTitle(R.string.title_repeater_signal_strength);
		signalButtons = (SignalThreeButtonsView) findViewById(R.id.stbv);
		waveImage = ((ImageView) findViewById(R.id.iv_repeater_signal_strength_wave));
		waveImage2 = ((ImageView) findViewById(R.id.iv_repeater_signal_strength_wave2));
		detailText = ((TextView) findViewById(R.id.tv_repeater_signal_strength_detail));
		container = ((RelativeLayout) findViewById(R.id.rl_container));
	}
	/**
	 * Clearing the field makes a second call, from a callback or from onDestroy, do nothing.
	 */
	private void dismissDialog(){
		if (progressDialog != null){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
	/**
	 * Shows the level already in deviceItem at once, then fetches the status list and merges its
	 * first data entry into deviceItem with Nson. If parsing fails, the stack trace is printed and
	 * the display is refreshed from whatever deviceItem holds. A failed request shows an error
	 * toast instead.
	 */
	private void loadDeviceSignal() {
		updateSignalDisplay(deviceItem.signal_intensity);
		progressDialog = DialogUtils.showDefaultLoadingDialog(this);
		DeviceRequests.getDeviceStatusList(deviceItem.physical_id, new HttpCallbacks.HttpResultListener() {
			@Override
			public void onHttpResult(int result, JSONObject jsonObject) {
				// Returns before touching views if the activity was destroyed while the request
				// was in flight.
				if (destroyed) return;
				dismissDialog();
				if (ResultUtils.isSuccess(result)) {
					try {
						JSONArray dataArray = jsonObject.getJSONArray("data");
						JSONObject dataObj = dataArray.getJSONObject(0);
						Nson.fromJson(deviceItem, dataObj);
					} catch (Exception e) {
						e.printStackTrace();
					}
					updateSignalDisplay(deviceItem.signal_intensity);
				} else {
					AppUtil.showShortToastRes(R.string.errcode_100100107);
				}
			}
		});
		startWaveAnimations();
	}

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.fragment_repeater_signal_strength_setting);
		mImmersionBar.statusBarColor(R.color.transparent).init();
		Intent intent = getIntent();
		if (intent != null) {
			this.deviceItem = (DeviceItem) intent.getSerializableExtra("device_item");
		} else {
            finish();
        }
		// findViews must run before the other two calls, which use the views it looks up.
		findViews();
		bindButtons();
		loadDeviceSignal();
	}

	@Override
	public void onClick(int position) {
		// Position 0–2 becomes device value 1–3; an unexpected position sends 0.
		int signalLevel = 0;
		switch (position){
			case 0:
				signalLevel = 1;
				break;
			case 1:
				signalLevel = 2;
				break;
			case 2:
				signalLevel = 3;
				break;
			default:break;
		}
		progressDialog = DialogUtils.showDefaultLoadingDialog(this);
		// currentLevel is passed as the rollback position, and the loading dialog shown here is
		// dismissed in saveSignalLevel's callback.
		saveSignalLevel(position, currentLevel, signalLevel);
	}


	@Override
	protected void onDestroy() {
		// Set first, so that any callback arriving later returns early.
		destroyed = true;
		dismissDialog();
		super.onDestroy();
		stopWaveAnimations();
	}



	/**
	 * Sends signalLevel (1–3) as the device's signal_intensity. On success it converts that value
	 * back to a position and shows the success message. On failure it restores previousLevel,
	 * which is already a position, and shows an error.
	 */
	public void saveSignalLevel(int level, final int previousLevel, final int signalLevel) {
		DeviceRequests.setDeviceValue(deviceItem, "signal_intensity",
				signalLevel, new ApiCallbacks.ResultCallback() {
					@Override
					public void onResult(int result) {
						if (destroyed) return;
						dismissDialog();
						if (ResultUtils.isSuccess(result)) {
							switch (signalLevel) {
								case 1:
									setSignalLevel(0);
									break;
								case 2:
									setSignalLevel(1);
									break;

								case 3:
									setSignalLevel(2);
									break;
							}
							AppUtil.showShortToastRes(R.string.errcode_100100074);
						} else {
							setSignalLevel(previousLevel);
							AppUtil.showShortToastRes(R.string.errcode_100100107);
						}
					}
				});
	}

	/**
	 * Updates the buttons, both level fields, the background color and the description for
	 * position 0 (eco), 1 (balance) or 2 (strong). Any other value changes only the button
	 * position and the two fields.
	 */
	public void setSignalLevel(int level) {
		signalButtons.setPosition(level);
		currentLevel = level;
		savedLevel = level;
		switch (level) {
			case 0:
				container.setBackgroundColor(getResources().getColor(R.color.green_deep));
				detailText.setText(R.string.txt_repeater_signal_strength_eco_detail);
				break;
			case 1:
				container.setBackgroundColor(getResources().getColor(R.color.blue));
				detailText.setText(R.string.txt_repeater_signal_strength_balance_detail);
				break;
			case 2:
				container.setBackgroundColor(getResources().getColor(R.color.purple));
				detailText.setText(R.string.txt_repeater_signal_strength_strong_detail);
				break;
		}
		signalButtons.invalidate();
	}
}
