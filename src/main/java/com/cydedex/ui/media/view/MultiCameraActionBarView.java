/*
 * Bar with a full-screen button and a single-screen button for the multi-camera screen. It
 * forwards taps to the ActionListener as item codes and lets callers enable, select, re-icon or
 * show either button by a bitmask of the same codes. The bar's own visibility follows both
 * orientation changes and the visibility mode pushed by the host, and whichever call arrives last
 * wins. Status, error and playback callbacks are ignored.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.media.callback.ActionListener;
import com.cydedex.ui.media.callback.CameraViewCallback;
import com.cydedex.ui.media.play.BasePlayFragment;

public class MultiCameraActionBarView extends LinearLayout implements View.OnClickListener, CameraViewCallback {

	private Context				context;

	private ImageView			fullScreenButton;
	private ImageView			singleScreenButton;

	private BasePlayFragment	mediaSource;
	private DevicePlayer		player;

	private ActionListener	actionListener;

	public MultiCameraActionBarView(Context context)
	{
		this(context, null);
	}

	public MultiCameraActionBarView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MultiCameraActionBarView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		Logger.logLocation();
		this.context = context;

		inflate(context, R.layout.media_view_camera_bar_multi, this);

		fullScreenButton = (ImageView) findViewById(R.id.item_enter_full_screen);
		singleScreenButton = (ImageView) findViewById(R.id.item_single_screen);

		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ViewCameraBar);
		attributes.recycle();

		fullScreenButton.setOnClickListener(this);
		singleScreenButton.setOnClickListener(this);
	}

	@Override
	public void bind(BasePlayFragment mediaSource, DevicePlayer player, ActionListener actionListener) {

		// Stores the references that onClick and setPlayer use, then makes both buttons visible.
		this.mediaSource = mediaSource;
		this.player = player;
		this.actionListener = actionListener;
		// full screen (8) and single screen (0x2000000) items
		setItemsVisibility(8 | 0x2000000, VISIBLE);
	}

	@Override
	public void onPlayResult(int event, boolean bPause, String action) {
	}

	@Override
	public void onStatusChanged(PlayStatus status) {

		switch (status) {
			case STATUS_CHANGE_DATE:
				break;

			case STATUS_INITIAL:
				break;

			default:
				break;
		}
	}

	@Override
	public void onMessage(int what, Message msg) {

	}

	@Override
	public void onClick(View view) {
		// Taps that arrive before bind has set a listener are logged and dropped.
		if (actionListener == null) {
			Logger.error("this.mActionListener == null");
			return;
		}

		switch(view.getId()) {

		default:
			break;
		case R.id.item_enter_full_screen:

			actionListener.onItemClick(8);
			break;

		case R.id.item_single_screen:

			actionListener.onItemClick(0x2000000);
			break;
		}
	}

	@Override
	public void onDeviceUpdated(DeviceItem device) {
	}

	/**
	 * Replaces the player stored by bind; nothing else in this view reads it.
	 */
	@Override
	public void setPlayer(DevicePlayer player) {

		this.player = player;
	}

	@Override
	public void onVisibilityModeChanged(int mode) {
		// Only mode 0 shows the bar; modes 1 to 5 hide it, and any other mode leaves the
		// visibility unchanged.
		switch (mode) {
		case 0:
			setVisibility(VISIBLE);
			break;

		case 1:
			setVisibility(GONE);
			break;

		case 2:
			setVisibility(GONE);
			break;

		case 3:
			setVisibility(GONE);
			break;

		case 4:
			setVisibility(GONE);
			break;

		case 5:
			setVisibility(GONE);
			break;
		default:
			break;
		}
	}

	@Override
	public void onDisplayConfigChanged(Configuration configuration) {

		// Shown in portrait and hidden otherwise, overriding the result of any earlier
		// visibility-mode call.
		boolean portrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
		if(portrait) {
			setVisibility(VISIBLE);
		} else {
			setVisibility(GONE);
		}
	}

	@Override
	public void onPlayError(int what, String info) {
	}

	@Override
	public void onFrameSizeChanged(int action, int item) {
	}

	/**
	 * Each bit in items selects one button: 8 for the full-screen button and 0x2000000 for the
	 * single-screen one. For example, 0x2000008 affects both buttons, and any other bits are
	 * ignored.
	 */
	public void setItemsEnable(int items, boolean enable) {
		if ((items & 8) != 0) {
			fullScreenButton.setEnabled(enable);
		}
		if ((items & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setEnabled(enable);
		}
	}

	/**
	 * Uses the same bitmask as setItemsEnable, so one resId is applied to every button selected.
	 */
	public void setItemsImageRes(int items, int resId) {
		if ((items & 8) != 0) {
			fullScreenButton.setImageResource(resId);
		}
		if ((items & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setImageResource(resId);
		}
	}

	/**
	 * Uses the same bitmask; selected state changes the drawable only where the button's resources
	 * define a selected state.
	 */
	public void setItemsSelected(int items, boolean select) {
		if ((items & 8) != 0) {
			fullScreenButton.setSelected(select);
		}
		if ((items & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setSelected(select);
		}
	}

	/**
	 * The single-screen bit is checked first, but each bit acts on its own button, so the order
	 * does not change the result.
	 */
	public void setItemsVisibility(int items, int visibility) {
		if ((items & 0x2000000) != 0 && singleScreenButton != null) {
			singleScreenButton.setVisibility(visibility);
		}
		if ((items & 8) != 0 && fullScreenButton != null) {
			fullScreenButton.setVisibility(visibility);
		}
	}

	@Override
	public void onPreviewChanged(int visibility) {
	}

	@Override
	public void onSwitchCamera() {
	}
}
