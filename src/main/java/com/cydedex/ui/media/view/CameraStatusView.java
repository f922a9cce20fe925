/*
 * Overlay that turns playback status updates into visual states over the video: a spinning loading
 * icon, a static icon with a message, a camera-off switch row, or a subscribe or upgrade prompt. A
 * host calls bind to supply the play fragment and action listener, then pushes PlayStatus values
 * through onStatusChanged. That method stores the status as the view tag, picks a ViewState with
 * icon and text resources, and hands them to showState, which sets which child views are visible.
 * Taps on the icon, switch or subscribe text go to the listener, and an icon tap carries the
 * stored status. bind must come before any status update, because showState always reads the
 * fragment's device.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.animation.Rotation3DAnimation;
import com.cydedex.ui.media.PlaybackFragment2;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;

public class CameraStatusView extends LinearLayout implements View.OnClickListener, CameraViewCallback {

	private Context 			context;
	private LinearLayout 		statusContainer;
	private ImageView 			statusIcon;
	private TextView 			statusInfo;
	private TextView 			subscribeText;

	private LinearLayout 		switchContainer;
	private LoadingSwitch 		switchView;
	private TextView			switchInfo;

	private ProgressBar 		progressBar;

	/**
	 * Updated on every onDisplayConfigChanged, but only read when inMultiScreen is set.
	 */
	private boolean 			portrait	= false;
	/**
	 * Set by setIsInMultiScreen; while false, orientation changes leave the text sizes alone.
	 */
	private boolean 			inMultiScreen = false;
	private float 				textSize;
	private BasePlayFragment 	mediaSource;
	private ActionListener  actionListener;
	
	private enum ViewState{
		NORMAL,LOADING,SWITCH,SUBSCRIBE,EXPIRED_SUBSCRIBE,UPGRADE
	}
	
	/**
	 * Last state applied by showState. It is null until the first call, and onStatusChanged resets
	 * it to NORMAL on a stream change so the next LOADING request is not skipped.
	 */
	private ViewState viewState;
	
	public CameraStatusView(Context context)
	{
		this(context, null);
	}

	public CameraStatusView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public CameraStatusView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;

		inflate(context, R.layout.media_view_camera_status, this);
		statusContainer = (LinearLayout)findViewById(R.id.ll_status_container);
		statusIcon = (ImageView) findViewById(R.id.status_iv);
		statusInfo = (TextView) findViewById(R.id.status_tv_info);
		subscribeText = (TextView) findViewById(R.id.txt_subscribe);

		switchContainer = (LinearLayout)findViewById(R.id.item_switch_container);
		switchView = (LoadingSwitch)findViewById(R.id.item_switch);
		switchInfo = (TextView) findViewById(R.id.item_switch_info);

		progressBar = (ProgressBar) findViewById(R.id.status_progressbar);
		textSize = statusInfo.getTextSize();

		statusIcon.setOnClickListener(this);
		switchView.setOnClickListener(this);
		subscribeText.setOnClickListener(this);
	}

	/**
	 * Applies a state by showing or hiding the progress bar, icon, switch row and subscribe link.
	 * iconRes and stringRes are only applied when positive, so a caller passes -1 to keep the
	 * current icon and hide the message.
	 */
	private void showState(ViewState state, int iconRes, int stringRes) {
		// A repeated LOADING request returns early, so the rotation already running is not
		// restarted and the current text stays. For example, STATUS_INITIAL then STATUS_START_PLAY
		// applies txt_video_loading once. Any other state is reapplied even when it repeats.
		if((viewState == state) && (viewState == ViewState.LOADING)) {
			return;
		}
		
		viewState = state;
		setVisibility(View.VISIBLE);
		switch(viewState) {
		case EXPIRED_SUBSCRIBE:
		case UPGRADE:
		case SUBSCRIBE:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.GONE);
			switchContainer.setVisibility(View.GONE);
			// Low-power devices get no subscribe link. The icon is hidden in these states, though
			// iconRes is still loaded into it below.
			if (!mediaSource.deviceItem.isLowpowerDevice()) {
				subscribeText.setVisibility(View.VISIBLE);
			}
			
			if(iconRes > 0) {
				statusIcon.setImageResource(iconRes);
			}
			if(stringRes > 0) {
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(stringRes);
			} else {
				statusInfo.setVisibility(View.GONE);
			}
			// SUBSCRIBE keeps the link text it already has; only the expired and upgrade states
			// replace it.
			if (viewState == ViewState.EXPIRED_SUBSCRIBE) {
				subscribeText.setText(R.string.go_to_subscribe);
			}
			if (viewState == ViewState.UPGRADE) {
				subscribeText.setText(R.string.go_to_upgrade);
			}
			break;
		case NORMAL:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.GONE);
			subscribeText.setVisibility(View.GONE);
			
			if(iconRes > 0) {
				statusIcon.setImageResource(iconRes);
			}
			
			if(stringRes > 0) {
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(stringRes);
			} else {
				statusInfo.setVisibility(View.GONE);
			}
			break;
		case LOADING:
			progressBar.setVisibility(View.VISIBLE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.GONE);
			subscribeText.setVisibility(View.GONE);
			if(iconRes > 0) {
				statusIcon.setImageResource(iconRes);
			}
			
			if(stringRes > 0) {
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(stringRes);
			} else {
				statusInfo.setVisibility(View.GONE);
			}
			break;
		case SWITCH:
			progressBar.setVisibility(View.GONE);
			statusIcon.setVisibility(View.VISIBLE);
			switchContainer.setVisibility(View.VISIBLE);
			// Only owned devices get the toggle itself; other devices see the icon and the row
			// without it.
			switchView.setVisibility(mediaSource.deviceItem.isOwned() ? View.VISIBLE : View.GONE);
			subscribeText.setVisibility(View.GONE);
			
			if(iconRes > 0) {
				statusIcon.setImageResource(iconRes);
			}
			
			if(stringRes > 0) {
				statusInfo.setVisibility(View.VISIBLE);
				statusInfo.setText(stringRes);
			} else {
				statusInfo.setVisibility(View.GONE);
			}
			break;
		default:
			break;
		}

		// The rotation repeats without end while loading and is cleared on any other state, so the
		// icon is still in every non-loading state.
		if(viewState == ViewState.LOADING) {
			Animation rotationAnimation = new Rotation3DAnimation();
			rotationAnimation.setRepeatCount(Animation.INFINITE);
			statusIcon.startAnimation(rotationAnimation);

		} else {
			if(statusIcon.getAnimation() != null) {
				statusIcon.clearAnimation();
			}
		}
		// Runs after the state switch, so for this device type under the brand check it hides the
		// switch row whatever state showed it.
		if(mediaSource.deviceItem.device_type == 37) {
			if(AppConfig.isSggBrand()) {
				switchContainer.setVisibility(View.GONE);
			}
		}
	}

	public void setIsInMultiScreen(boolean value) {
		inMultiScreen = value;
	}

	/**
	 * Sets the message and the subscribe link to text size 10, in TextView's default scaled-pixel
	 * unit, for either value of isSmall.
	 */
	public void setSmallTextSize(boolean isSmall) {
		if(isSmall) {
			statusInfo.setTextSize(10);
			subscribeText.setTextSize(10);
		} else {
			statusInfo.setTextSize(10);
			subscribeText.setTextSize(10);
		}
	}

	@Override
	public void bind(BasePlayFragment fragment, DevicePlayer player, ActionListener l) {

		// The fragment and listener stored here are used by showState and onClick; the player
		// argument is not kept.
		this.mediaSource = fragment;
		actionListener = l;
	}

	@Override
	public void onPlayResult(int event, boolean bPause, String action) {
		// Only a pause result with event 5 hides the overlay; other results leave it as it is.
		if(event == 5 && bPause) {
			setVisibility(View.GONE);
		}

	}

	@Override
	public void onMessage(int what, Message msg) {

	}

	/**
	 * Relies on bind having set actionListener and mediaSource before the first tap.
	 */
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.item_switch) {
			actionListener.onItemClick(32);

		} else if(view.getId() == R.id.status_iv) {
			// An icon tap requests a retry only when the fragment does not block retries and, for
			// a PlaybackFragment2, only when it reports isInRange.
			if(!mediaSource.isRetryBlocked()) {

				if(mediaSource instanceof PlaybackFragment2) {
					PlaybackFragment2 pbFrag = (PlaybackFragment2) mediaSource;
					if(!pbFrag.isInRange()) {
						return;
					}
				}
				// the current status is passed along with the request
				Message msg = new Message();
				// The tag is the last status stored by onStatusChanged, or null if none has
				// arrived yet.
				msg.obj = getTag();
				actionListener.onMessage(524288, msg);
			}

		} else if(view.getId() == R.id.txt_subscribe) {
			actionListener.onItemClick(262144);
		}
	}

	@Override
	public void onDeviceUpdated(DeviceItem device) {
	}

	@Override
	public void onDisplayConfigChanged(Configuration configuration) {
		// Any orientation other than portrait counts as landscape here.
		if(configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = true;

		} else {
			portrait = false;
		}

		if(inMultiScreen) {
			setSmallTextSize(portrait);
		}
	}

	@Override
	public void onPlayError(int what, String info) {

	}

	@Override
	public void onStatusChanged(PlayStatus status) {
		// The tag is set before the network check, so an icon tap reports the real status even
		// while the network message is shown.
		setTag(status);

		// With no network, every status shows the network retry message instead of its own state.
		if(!AppUtils.isNetworkConnected(getContext())) {
			Logger.info("--updateStatus--network not ok");
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
			return;
		}

		switch(status) {
		case STATUS_INITIAL:
		case STATUS_INIT_DATE:
		case STATUS_CHANGE_DATE:
		case STATUS_REFRESH_DEV_INFO:
		case STATUS_START_PLAY:
		case STATUS_DO_WAKE_UP:
			// The visibility is set here because a paused result or STATUS_DO_PLAYING may have
			// hidden the whole overlay.
			if(getVisibility() != View.VISIBLE) {
				setVisibility(View.VISIBLE);
			}

			showState(ViewState.LOADING, R.drawable.icon_secure, R.string.txt_video_loading);
			break;

		case STATUS_PAUSE_PLAYING:
			// While the camera is off a pause is ignored, so the switch state stays on screen.
			if(!mediaSource.isCameraOff()) {
				showState(ViewState.NORMAL, R.drawable.icon_play_paused, -1);
			}
			break;

		case STATUS_RESUME_PLAYING:
			// A resume while the camera is off and its open state is 0 shows the switch row. Any
			// other resume shows loading with the wait text.
			if(mediaSource.isCameraOff() && mediaSource.getCameraOpenState() == 0) {
				showState(ViewState.SWITCH, R.drawable.play_status_turnoff, -1);
			} else {
				setVisibility(View.VISIBLE);
				showState(ViewState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
			}
			break;
			
		case STATUS_DO_PLAYING:
			setVisibility(View.GONE);
			break;

		case STATUS_CHANGE_STREAM:
			// Moving viewState off LOADING first defeats the repeat guard in showState, so the
			// wait text and rotation are applied even when loading was already shown.
			viewState = ViewState.NORMAL;
			showState(ViewState.LOADING, R.drawable.icon_secure, R.string.txt_wait_loading);
			break;

		case STATUS_CAMERA_OFF:
			if(mediaSource.isCameraOff()) {
				showState(ViewState.SWITCH, R.drawable.play_status_turnoff, -1);
			}
			break;

		case STATUS_CAMERA_OPENING:
			if(mediaSource.getCameraOpenState() == 0) {
				// The toggle state is set before showState so the row appears already in that
				// state. Nothing is shown unless the open state is 0.
				switchView.setState(2);
				showState(ViewState.SWITCH, R.drawable.play_status_turnoff, -1);
			}
			break;

		case STATUS_CAMERA_OPEN_FAILED:
			// A failed open always sets the toggle state and shows the switch row, whatever the
			// open state is.
			switchView.setState(3);
			showState(ViewState.SWITCH, R.drawable.play_status_turnoff, -1);
			break;

		case STATUS_OFFLINE:
			showState(ViewState.NORMAL, R.drawable.play_status_offline, R.string.txt_play_status_offline);
			break;

		case STATUS_PERMISSION_LIMITED:
			showState(ViewState.NORMAL, R.drawable.play_status_failed, R.string.txt_play_status_limited);
			break;

		case STATUS_CONNECTION_BROKEN:
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_connect_broken);
			break;

		case STATUS_CONNECTED_TIME_OUT:
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.tip_play_connection_timeout);
			break;

		case STATUS_PLAY_FAILED:
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.txt_video_play_failed);
			break;

		case STATUS_WAKE_UP_FAILED:
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_wake_up_failed);
			break;

		case STATUS_SLEEP:
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.txt_play_status_sleep);
			break;

		case STATUS_NO_RECORD:
			showState(ViewState.NORMAL, R.drawable.play_status_failed, R.string.tip_sdplay_no_record);
			break;

		case STATUS_GET_RECORD_FAILED:
			showState(ViewState.NORMAL, R.drawable.play_status_failed, R.string.txt_get_record_list_failed);
			break;

		case STATUS_NOT_SUB_CLOUD_SERVICE:
			showState(ViewState.SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_not_subscribe_cloud_service);
			break;

		case STATUS_SUB_CLOUD_SERVICE_EXPIRED:
			showState(ViewState.EXPIRED_SUBSCRIBE, R.drawable.play_status_failed, R.string.txt_play_status_subscribe_cloud_service_expired);
			break;

		case STATUS_NO_RECORD_CLOUD:
			showState(ViewState.NORMAL, R.drawable.play_status_failed, R.string.cloud_record_not_exist_in_the_day);
			break;

		case STATUS_NO_RECORD_CLOUD_NOW:
			// An if_cvr of 2 chooses the upgrade prompt, using the low-power message for low-power
			// devices. Any other value gets a plain no-record message.
			if(mediaSource.deviceItem.if_cvr == 2) {
				if (mediaSource.deviceItem.isLowpowerDevice()) {
					showState(ViewState.UPGRADE, R.drawable.play_status_failed,R.string.tip_lowpower_no_record);
				} else {
					showState(ViewState.UPGRADE, R.drawable.play_status_failed,R.string.cloud_record_not_exist_upgrade);
				}
			} else {
				showState(ViewState.NORMAL, R.drawable.play_status_failed,R.string.cloud_record_not_exist);
			}
			break;

		case STATUS_NETWORK_UNAVAILABLE:
			showState(ViewState.NORMAL, R.drawable.play_status_retry, R.string.tip_network_unavailable);
			break;

		case STATUS_PLAY_FINISHED:
			// Finished playback reuses the paused icon and shows no text.
			showState(ViewState.NORMAL, R.drawable.icon_play_paused, -1);
			break;
		default:
			break;
		}
	}

	@Override
	public void onSwitchCamera() {
	}

	@Override
	public void setPlayer(DevicePlayer player) {

	}

	@Override
	public void onVisibilityModeChanged(int mode) {
	}

	@Override
	public void onFrameSizeChanged(int action, int item) {

	}

	@Override
	public void onPreviewChanged(int visibility) {

	}

	/**
	 * Left empty: this overlay has no item buttons to drive by bitmask.
	 */
	public void setItemsEnable(int items, boolean enable) {

	}

	public void setItemsSelected(int items, boolean select) {

	}

	public void setItemsImageRes(int items, int resId) {

	}

	public void setItemsVisibility(int items, int visibility) {

	}
}
