/*
 * Drives a device firmware-upgrade screen as a small state machine. Each refresh re-reads the
 * device record, asks DeviceManager for the upgrade status, maps the numeric status to an
 * UpdateState, and lets handleUpdateState decide which state showState actually draws. While an
 * upgrade runs, a CountdownTimer calls back into onTimer so the status is queried again. Starting
 * an upgrade first passes an old-platform check and a battery capacity check. Leaving posts event
 * 310 after success or 311 otherwise, carrying the device, and sets RESULT_OK.
 */
package com.cydedex.ui.devset.devupgrade;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformBridge;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.config.ResultUtils;
import com.cydedex.support.util.CountdownTimer;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.CircleProgressView;
import com.cydedex.support.widget.LoadingBtn;

import java.util.List;

/**
 * Acts as the submit button's click listener and as the timer callback that receives the polling
 * ticks.
 */
public class UpdateDeviceActivity extends BaseActivity2 implements View.OnClickListener, CountdownTimer.TimerCallback {

	private ProgressBar loadingProgressBar;
	private ViewGroup updateLogsLayout;
	private ViewGroup updatingLayout;
	private ViewGroup updateResultLayout;
	private SimpleDraweeView deviceImage;
	private TextView deviceNameText;
	private TextView currentVersionText;
	private TextView latestVersionText;
	private TextView updateNoteText;
	private TextView updateLogText;
	private CircleProgressView updatingProgress;
	private LoadingBtn submitButton;
	private TextView updateResultText;
	private TextView remainTimeText;
	private TextView updatingWarnText;
	private TextView batteryLowTips;

	/**
	 * The device info
	 */
	private DeviceItem deviceItem;

	/**
	 * element of UpdateState
	 */
	private enum UpdateState {
		UPDATE_CHECK_START, UPDATE_AVAILABLE, UPDATING, UPDATE_SUCCESS, UPDATE_FAILED, UPDATE_CAPACITY_INSUFFICIENT
	}

	/**
	 * Holds the state last drawn by showState, which is its only writer; handleUpdateState
	 * compares each incoming state against it to choose transitions.
	 */
	private UpdateState state = UpdateState.UPDATE_CHECK_START;

	/**
	 * Starts as the device's current version, then is overwritten with last_version on every
	 * handleUpdateState call; after success it is shown as the new current version.
	 */
	private String latestVersion = "";

	/**
	 * Once stopPolling sets this to null, startPolling does nothing, so polling cannot resume
	 * after onDestroy.
	 */
	CountdownTimer timer = new CountdownTimer();

	/**
	 * record upgrade status
	 */
	private boolean upgradeStarted = false;

	/**
	 * Only shows the loading spinner; the status query itself comes from refreshDeviceItem.
	 */
	private void startUpdateCheck() {
		showState(UpdateState.UPDATE_CHECK_START);
	}

	/**
	 * Replaces deviceItem with the entry whose physical_id matches. On a failed result or an empty
	 * list the old item is kept. queryUpgradeStatus runs in every case.
	 */
	private void refreshDeviceItem() {
		final Dialog progressDialog = DialogUtils.showDefaultLoadingDialog(mContext);
		DeviceManager.getInstance().checkUpgrade(deviceItem, false, new DeviceManager.DeviceListCallback() {
			@Override
			public void onResult(int result, List<DeviceItem> dataList) {
				if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
				if (ResultUtils.isSuccess(result) && !AppUtils.isListEmpty(dataList)) {
					for (DeviceItem device : dataList) {
						// Matches case-sensitively here, while queryUpgradeStatus compares ids
						// ignoring case.
						if (device.physical_id.equals(deviceItem.physical_id)) {
							deviceItem = device;
							break;
						}
					}
				}
				queryUpgradeStatus();
			}
		});
	}

	/**
	 * Cancels any running schedule before starting, so repeated UPDATING results restart the timer
	 * instead of stacking timers; it is synchronized with stopPolling on the same timer field.
	 */
	@SuppressLint("HandlerLeak") private synchronized void startPolling() {
		if (timer != null) {
			timer.cancel();
			timer.start(this, 5000L, 5000L);
		}
	}

	/**
	 * An old-platform device with no bridge instance first goes through verifyOldPlatform, which
	 * calls back into this method on success.
	 */
	private void startUpgrade() {
		if (!deviceItem.isNewPlatformDevice() && OldPlatformBridge.getInstance() == null) {
			verifyOldPlatform();
			return;
		}

		if (isCapacityInsufficient()) {
			handleUpdateState(UpdateState.UPDATE_CAPACITY_INSUFFICIENT);
			return;
		}

		DeviceManager deviceManager = DeviceManager.getInstance();
		if (deviceManager != null) {
			deviceManager.upgradeDevice(deviceItem, new ApiCallbacks.ResultCallback() {
				@Override
				public void onResult(int result) {
					try {
						// A result that arrives after the screen has left UPDATE_AVAILABLE is
						// dropped without touching the button.
						if (state != UpdateState.UPDATE_AVAILABLE) return;
						submitButton.stopLoading();
						if (ResultUtils.isSuccess(result)) {
							upgradeStarted = true;
							handleUpdateState(UpdateState.UPDATING);
						} else {
							// Result 1002 also starts old-platform verification, which retries the
							// upgrade on success; the button is re-enabled and the toast is shown
							// either way.
							if (result == 1002) verifyOldPlatform();
							submitButton.setEnabled(true);
							AppUtil.showShortToastRes(R.string.tip_update_failed);
						}
					} catch (Exception e) {
						e.printStackTrace();
						AppUtil.showShortToastRes(R.string.tip_update_check_failed);
						EventBus.post(new EventMessage(311, deviceItem));
						setResult(RESULT_OK);
						finish();
					}
				}
			});
		}
	}

	/**
	 * Passes true as the second argument for old-platform devices. Status reports for a different
	 * main id are treated as a failed check, and the capacity check overrides whatever status is
	 * reported.
	 */
	private void queryUpgradeStatus() {
		DeviceManager deviceManager = DeviceManager.getInstance();
		if (deviceManager != null && deviceItem != null) {
			DeviceItem item = deviceItem;
			deviceManager.getUpgradeStatus(item.physical_id, !item.isNewPlatformDevice(), new DeviceManager.UpgradeStatusListener() {
				@Override
				public void onUpgradeStatus(int result, String mainId, int status, int progress) {
					// This reads the current deviceItem, which a refresh may have replaced since
					// the request captured item.
					if (ResultUtils.isSuccess(result) && deviceItem.physical_id.equalsIgnoreCase(mainId)) {
						if (isCapacityInsufficient()) {
							handleUpdateState(UpdateState.UPDATE_CAPACITY_INSUFFICIENT);
						} else {
							handleUpdateState(stateFromResult(status));
						}
					} else {
						AppUtil.showShortToastRes(R.string.tip_update_check_failed);
					}
				}
			});
		}
	}

	/**
	 * Nulling the timer makes later startPolling calls no-ops.
	 */
	private synchronized void stopPolling() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Any UPDATING input restarts polling before the switch, even when the screen already shows
	 * UPDATING. Only transitions allowed by the current state are drawn.
	 */
	private void handleUpdateState(UpdateState updateState) {
		if (updateState == UpdateState.UPDATING) {
			startPolling();
		}
		latestVersion = deviceItem.last_version;

		switch (updateState) {
		case UPDATE_AVAILABLE:
			// A report of "available" while UPDATING means the upgrade ended without success. It
			// is recorded as failed with update_state 2, saved through updateDevice, and shown as
			// UPDATE_FAILED.
			if (this.state == UpdateState.UPDATING) {
				updateState = UpdateState.UPDATE_FAILED;
				deviceItem.update_state = 2;
				DeviceManager.getInstance().updateDevice(deviceItem, -1, null);
			}
			showState(updateState);
			break;
		case UPDATING:
			// Repeated UPDATING reports skip redrawing, so the progress timer is not restarted on
			// each poll.
			if (this.state != UpdateState.UPDATING) {
				showState(updateState);
			}
			break;
		// Success is always saved to the device, but the view only switches when coming from
		// UPDATING or UPDATE_CHECK_START; from UPDATE_AVAILABLE, for example, the screen stays as
		// it is.
		case UPDATE_SUCCESS:
			deviceItem.setUpgradeOk();
			DeviceManager.getInstance().updateDevice(deviceItem, -1, null);
			if (this.state == UpdateState.UPDATING || this.state == UpdateState.UPDATE_CHECK_START) {
				showState(updateState);
			}
			break;
		// A failure is shown as such only right after UPDATING; otherwise the user sees the
		// available screen and can start again.
		case UPDATE_FAILED:
			if (this.state == UpdateState.UPDATING) {
				showState(updateState);
			} else {
				showState(UpdateState.UPDATE_AVAILABLE);
			}
			break;
		// Falls through to default, which only breaks.
		case UPDATE_CAPACITY_INSUFFICIENT:
			showState(updateState);
		default:
			break;
		}
	}

	/**
	 * Hides every section, shows the one for the given state, and records the state last.
	 */
	private void showState(UpdateState updateState) {
		hideAllViews();
		switch (updateState) {
		case UPDATE_AVAILABLE:
			updateLogsLayout.setVisibility(View.VISIBLE);
			// The battery tip shows when getPowerStatus is positive, meaning always for type 30
			// and otherwise only when extend service 3 is valid.
			batteryLowTips.setVisibility(getPowerStatus() > 0 ? View.VISIBLE : View.GONE);
			submitButton.setVisibility(View.VISIBLE);
			// When the device cannot upgrade, the button is disabled and the note text is left
			// unchanged.
			if (!deviceItem.canUpgrade()) {
				latestVersionText.setText(getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + latestVersion);
				submitButton.setEnabled(false);
			} else {
				latestVersionText.setText(getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + deviceItem.last_version);
				submitButton.setEnabled(true);
				String updateNote = getResources().getString(R.string.txt_home_update_device_update_note);
				updateNoteText.setText(updateNote);
			}
			// Turns literal backslash-n sequences in the description into real line breaks.
			updateLogText.setText(deviceItem.update_description.replace("\\n", "\n"));
			break;
		case UPDATING:
			updatingLayout.setVisibility(View.VISIBLE);
			batteryLowTips.setVisibility(View.GONE);
			updatingProgress.startTimer();
			// The remaining-time text is filled in but its view stays hidden.
			String remainTime = "10 " + getResources().getString(R.string.device_updating_time_remain);
			remainTimeText.setText(remainTime);
			remainTimeText.setVisibility(View.GONE);
			// Type 30 devices get their own warning text.
			updatingWarnText.setText(getResources().getString(deviceItem.type() == 30 ? R.string.device_updating_warn1 : R.string.device_updating_warn));
			break;
		case UPDATE_SUCCESS:
			updatingProgress.stopTimer();
			// latestVersion holds last_version here, since handleUpdateState set it before this
			// call.
			currentVersionText.setText(getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + latestVersion);
			updateResultLayout.setVisibility(View.VISIBLE);
			batteryLowTips.setVisibility(View.GONE);
			updateResultText.setText(R.string.txt_updated_succ);
			// setBounds is required because setCompoundDrawables draws with the drawable's own
			// bounds and does not use its intrinsic size.
			Drawable success = getResources().getDrawable(R.drawable.device_update_success);
			success.setBounds(0, 0, success.getMinimumWidth(), success.getMinimumHeight());
			updateResultText.setCompoundDrawables(null, null, null, success);
			// This overrides the GONE set a few lines above, so the tip follows the power status.
			batteryLowTips.setVisibility(getPowerStatus() > 0 ? View.VISIBLE : View.GONE);
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setText(R.string.done);
			break;
		case UPDATE_FAILED:
			updatingProgress.stopTimer();
			updateResultLayout.setVisibility(View.VISIBLE);
			batteryLowTips.setVisibility(View.GONE);
			updateResultText.setText(R.string.txt_udpated_failed);
			Drawable failed = getResources().getDrawable(R.drawable.device_update_failed);
			failed.setBounds(0, 0, failed.getMinimumWidth(), failed.getMinimumHeight());
			updateResultText.setCompoundDrawables(null, null, null, failed);
			batteryLowTips.setVisibility(getPowerStatus() > 0 ? View.VISIBLE : View.GONE);
			submitButton.setVisibility(View.VISIBLE);
			submitButton.setText(R.string.retry);
			break;
		// Shows the release notes, but the button stays disabled until the capacity check passes.
		case UPDATE_CAPACITY_INSUFFICIENT:
			updateLogsLayout.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.VISIBLE);
			latestVersionText.setText(getResources().getString(R.string.txt_home_update_device_latest_ver) + ": " + latestVersion);
			submitButton.setEnabled(false);
			updateLogText.setText(deviceItem.update_description.replace("\\n", "\n"));
			batteryLowTips.setVisibility(getPowerStatus() > 0 ? View.VISIBLE : View.GONE);
			break;
		case UPDATE_CHECK_START:
			loadingProgressBar.setVisibility(View.VISIBLE);
			batteryLowTips.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		state = updateState;
	}

	/**
	 * Only a successful check retries the upgrade; a failed one does nothing more.
	 */
	private void verifyOldPlatform() {
		OldPlatformBridge.requestCheck(new OldPlatformBridge.ResultCallback() {
			@Override
			public void onResult(int result) {
				if (ResultUtils.isSuccess(result)) {
					startUpgrade();
				}
			}
		});
	}

	/**
	 * latestVersion must be set before initViews, which prints it as the current version, and the
	 * views must exist before startUpdateCheck draws a state.
	 */
	private void initData() {
		latestVersion = deviceItem.version();
		initViews();
		startUpdateCheck();
	}

	private void initViews() {
		loadingProgressBar = (ProgressBar) findViewById(R.id.pb_loading);
		deviceImage = (SimpleDraweeView) findViewById(R.id.iv_device_image);
		deviceNameText = (TextView) findViewById(R.id.tv_device_name);
		currentVersionText = (TextView) findViewById(R.id.tv_device_current_version);
		updateLogsLayout = (ViewGroup) findViewById(R.id.ll_update_logs);
		latestVersionText = (TextView) findViewById(R.id.tv_device_latest_version);
		updateNoteText = (TextView) findViewById(R.id.tv_device_update_note);
		updateLogText = (TextView) findViewById(R.id.tv_device_update_log);
		updatingLayout = (ViewGroup) findViewById(R.id.ll_updating);
		updatingProgress = (CircleProgressView) findViewById(R.id.pb_updating);
		remainTimeText = (TextView) findViewById(R.id.tv_updating_remain_time);
		updatingWarnText = (TextView) findViewById(R.id.tv_updating_warn);
		updateResultLayout = (ViewGroup) findViewById(R.id.ll_update_result);
		updateResultText = (TextView) findViewById(R.id.tv_update_result);
		submitButton = (LoadingBtn) findViewById(R.id.btn_update_submit);
		batteryLowTips = (TextView) findViewById(R.id.tips_of_battery_low);

		// Type 30 devices use a different battery-low text.
		if (deviceItem.type() == 30) {
			batteryLowTips.setText(R.string.tips_of_battery_low_and_activated);
		}

		setDeviceImage(deviceImage, deviceItem);
		deviceNameText.setText(deviceItem.device_name);
		currentVersionText.setText(getResources().getString(R.string.txt_home_update_device_cur_ver) + ": " + latestVersion);
		updateLogText.setMovementMethod(ScrollingMovementMethod.getInstance());
		submitButton.setOnClickListener(this);
	}

	/**
	 * Maps 0 to success, 1 to updating, 2 to failed and 3 to available. Any other value gives
	 * UPDATE_CHECK_START, which has no case in handleUpdateState, so nothing is drawn.
	 */
	private UpdateState stateFromResult(int result) {
		switch (result) {
		case 0:
			return UpdateState.UPDATE_SUCCESS;
		case 1:
			return UpdateState.UPDATING;
		case 2:
			return UpdateState.UPDATE_FAILED;
		case 3:
			// For an old-platform device whose upgrade began in this session, status 3 keeps
			// UPDATING so the screen does not fall back to available. For example, upgradeStarted
			// true with status 3 returns UPDATING.
			if (!deviceItem.isNewPlatformDevice() && upgradeStarted) {
				return UpdateState.UPDATING;
			}
			return UpdateState.UPDATE_AVAILABLE;
		}
		return UpdateState.UPDATE_CHECK_START;
	}

	/**
	 * True when a type 30 device has any non-null passive device at battery level 2 or 3, or when
	 * the power status is positive and the device's own level is 2 or 3. For example, passive
	 * levels [1, null, 3] return true at the third entry.
	 */
	private boolean isCapacityInsufficient() {
		if (deviceItem.type() == 30 && deviceItem.passive_device != null && deviceItem.passive_device.size() > 0) {
			for (AccessItem item : deviceItem.passive_device) {
				if (item == null) continue;
				if (item.battery_level == 2 || item.battery_level == 3) {
					return true;
				}
			}
		}

		// For type 30 devices getPowerStatus is always 2, so their own battery level is checked
		// here as well.
		if (getPowerStatus() > 0 && (deviceItem.battery_level == 2 || deviceItem.battery_level == 3)) {
			return true;
		}
		return false;
	}

	/**
	 * The header views (image, name, current version) are never hidden.
	 */
	private void hideAllViews() {
		loadingProgressBar.setVisibility(View.GONE);
		updateLogsLayout.setVisibility(View.GONE);
		updatingLayout.setVisibility(View.GONE);
		updateResultLayout.setVisibility(View.GONE);
		submitButton.setVisibility(View.GONE);
		batteryLowTips.setVisibility(View.GONE);
	}

	/**
	 * @return 2 for type 30 devices, 1 if extend service 3 is valid, otherwise -1
	 */
	public int getPowerStatus() {
		// Stays -1 while deviceItem is still null, for example during an asynchronous load.
		int powerStatus = -1;
		if (deviceItem != null) {
			if (deviceItem.type() == 30) {
				powerStatus = 2;
			} else {
				powerStatus = deviceItem.isExtendValid(3, true) ? 1 : -1;
			}
		}
		return powerStatus;
	}

	/**
	 * The device comes either serialized in the "device_item" extra or is loaded by the
	 * "extra_device_id" extra. initData only runs once a device is available.
	 */
	@Override protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_update_device_version);
		setTitle(R.string.title_home_device_list_upgrade);
		deviceItem = (DeviceItem)getSerializeFromExtra("device_item");
		if (deviceItem == null) {
			DeviceManager manager = DeviceManager.getInstance();
			if (manager == null) return;
			// A null loaded item closes the screen.
			manager.getDevice(getStringFromExtra("extra_device_id"), new DeviceManager.DeviceCallback() {
				@Override public void onDeviceLoaded(DeviceItem item) {
					if (item != null) {
						deviceItem = item;
						initData();
						// Loaded before onStart (from the cache), onStart starts the refresh itself.
						if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) refreshDeviceItem();
					} else {
						finish();
					}
				}
			});
			// Returning here keeps initData from running with a null device.
			return;
		}
		initData();
	}

	/**
	 * After success, back posts 310. While updating, it asks for confirmation first. In any other
	 * state it posts 311 and closes.
	 */
	@Override public void onBackPressed() {
		if (state == UpdateState.UPDATE_SUCCESS) {
			EventBus.post(new EventMessage(310, deviceItem));
			setResult(RESULT_OK);
			finish();
		} else if (state == UpdateState.UPDATING) {
			DialogUtils.showResDialogNoTitle(this, deviceItem.type() == 30 ? R.string.device_updating_warn_dialog1 : R.string.device_updating_warn_dialog, R.string.cancel, R.string.txt_dev_update_leave, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// -1 equals DialogInterface.BUTTON_POSITIVE; any other button keeps the screen
					// open.
					if (which == -1) {
						EventBus.post(new EventMessage(311, deviceItem));
						setResult(RESULT_OK);
						finish();
					}
				}
			});
		} else {
			EventBus.post(new EventMessage(311, deviceItem));
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * What the single submit button does depends on the state. Offline new-platform devices are
	 * refused before an upgrade starts.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.btn_update_submit) {
			if (state == UpdateState.UPDATE_AVAILABLE) {
				if (deviceItem.isNewPlatformDevice() && !deviceItem.isOnline()) {
					AppUtil.showShortToastRes(R.string.tip_device_offline);
				} else {
					startUpgrade();
				}
			} else if (state == UpdateState.UPDATE_SUCCESS) {
				EventBus.post(new EventMessage(310, deviceItem));
				setResult(RESULT_OK);
				finish();
			} else if (state == UpdateState.UPDATE_FAILED) {
				// Retry shows the spinner and then refreshes, which ends in a new status query.
				startUpdateCheck();
				refreshDeviceItem();
			}
		}
	}

	/**
	 * Cancels the timer before the activity is torn down.
	 */
	@Override protected void onDestroy() {
		stopPolling();
		super.onDestroy();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Refreshes each time the screen starts, so returning to it re-reads the status.
	 */
	@Override protected void onStart() {
		super.onStart();
		// While the device item is still loading, the load callback starts the refresh instead.
		if (deviceItem == null) return;
		refreshDeviceItem();
	}

	@Override protected void onStop() {
		super.onStop();
	}

	/**
	 * Ignores the id and queries only while UPDATING, so ticks in any other state do nothing.
	 */
	@Override public void onTimer(int id) {
		if (state == UpdateState.UPDATING) {
			queryUpgradeStatus();
		}
	}

	/**
	 * set device image
	 */
	protected void setDeviceImage(SimpleDraweeView view, DeviceItem deviceItem) {
		// Sets a local placeholder icon by type first: 3 and 8 get the bell, 6 and 14 the lamp, 7
		// the pivot, 1 and 2 their own icons, and every other type the ipc icon. The remote icon
		// is loaded afterwards.
		int dev_type = deviceItem.type();
		switch (dev_type) {
		case 0:
			view.setActualImageResource(R.drawable.dev_icon_ipc);
			break;
		case 1:
			view.setActualImageResource(R.drawable.dev_icon_nvr);
			break;
		case 2:
			view.setActualImageResource(R.drawable.dev_icon_dvr);
			break;
		case 3:
			view.setActualImageResource(R.drawable.dev_icon_bell);
			break;
		case 8:
			view.setActualImageResource(R.drawable.dev_icon_bell);
			break;
		case 6:
			view.setActualImageResource(R.drawable.dev_icon_lamp);
			break;
		case 14:
			view.setActualImageResource(R.drawable.dev_icon_lamp);
			break;
		case 22:
		case 23:
			view.setActualImageResource(R.drawable.dev_icon_ipc);
			break;
		case 7:
			view.setActualImageResource(R.drawable.dev_icon_pivot);
			break;
		default:
			view.setActualImageResource(R.drawable.dev_icon_ipc);
			break;
		}

		// A non-empty model selects the model-specific icon URL; otherwise the icon URL is chosen
		// by type.
		if (!AppUtils.isEmptyString(deviceItem.device_model)) {
			ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(deviceItem.device_model)), view);
		} else {
			ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrlById(deviceItem.type())), view);
		}
	}
}
