/*
 * Shows a list of on/off settings chosen by selectionMask, with each row's switch set from the
 * matching bit of stateMask. getRealPosition maps a row position to a slot from 0 to 6; the slot
 * picks the icon and label and names the stateMask bit to read. When the user flips a switch, the
 * row position and new state go to the registered OnSwitchChangedListener. toggleState, given the
 * same position, flips the stored bit, and the next bindItem shows it.
 */
package com.cydedex.ui.devicesetting;

import android.content.Context;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class SwitchSettingAdapter extends InflatingItemAdapter {
	
	
	private final String tag = "SwitchAdaper";
	
	public void toggleState(int position)
	{
		//flip the state bit of the item shown at this position
		int realType = getRealPosition(position);
		
		// The bit index is the slot, not the position. With selectionMask bits 1 and 4 set,
		// position 1 flips bit 4 of stateMask.
		stateMask = AppUtils.invertBitAt(stateMask, realType, getSlotCount());
	}

	private OnSwitchChangedListener listener;
	private long stateMask = 0;
	
	/**
	 * stateMask uses the same bit numbering as selectionMask. For example, bit 2 set shows the
	 * flip-screen switch as on, which is state 1.
	 */
	public SwitchSettingAdapter(Context context,long selectionMask,int itemCount,long stateMask) {
		super(context, selectionMask , itemCount);
		
		this.stateMask = stateMask;
	}

	public interface OnSwitchChangedListener
	{
		void onSwitchChanged(int position, int currentState);
	}
	
	public void setOnSwitchListener(OnSwitchChangedListener l)
	{
		listener = l;
	}
	
	@Override
	public void bindItem(final int position,TextTextItemView itemView) {

		//data source
		int curItemInt = getRealPosition(position);
		Logger.debugTagged(tag, "type:" + curItemInt);
		// Slots here use a separate numbering from DeviceSettingAdapter's: slot 0 is night light
		// here but sharing there.
		switch (curItemInt) {
		case 0:
			itemView.setIcon(R.drawable.devset_night_light_new);
			itemView.setKeyText(R.string.txt_setting_item_night_light);
			break;
		case 1:
			itemView.setIcon(R.drawable.devset_microphone_new);
			itemView.setKeyText(R.string.txt_setting_item_microphone);
			break;
		case 2:
			itemView.setIcon(R.drawable.devicesetting_screen_nvered);
			itemView.setKeyText(R.string.txt_setting_item_flipscreen);
			break;
		case 3:
			itemView.setIcon(R.drawable.devset_chime_new);
			itemView.setKeyText(R.string.txt_setting_item_chime);
			break;
		case 4:
			itemView.setIcon(R.drawable.devset_infrared);
			itemView.setKeyText(R.string.txt_setting_item_infrared);
			break;
		case 5:
			itemView.setIcon(R.drawable.devset_360detect_new);
			itemView.setKeyText(R.string.txt_setting_item_360detect);
			break;
		case 6:
			itemView.setIcon(R.drawable.devicesetting_lowpower_light);
			itemView.setKeyText(R.string.txt_setting_item_light);
			break;
		default:
			break;
		}

		// Switch rows show the switch and hide the arrow, the reverse of DeviceSettingAdapter's
		// navigation rows.
		itemView.setRightArrowVisibility(false);
		itemView.getLoadingSwitchView().setVisibility(View.VISIBLE);
		itemView.setClickable(false);

		if (position == 0) {
			if (itemCount == 1) {
				itemView.setBgResColor(R.drawable.bg_home_function_mode_new);
			} else if (itemCount > 1) {
				itemView.setBgResColor(R.drawable.bg_home_function_mode_up2);
			}

		} else {
			if (position == itemCount - 1) {
				itemView.setBgResColor(R.drawable.bg_home_function_mode_down2);
			} else {
				itemView.setBgResColor(R.drawable.bg_home_function_mode_lr);
			}

			itemView.setTopLine2Visibility(true);
		}
		
		// A row past the set bits has no slot, so no state bit is read for it.
		if(curItemInt != 0xFF)
		{
			itemView.getLoadingSwitchView().setState(AppUtils.isBitSet(stateMask, curItemInt) ? 1 : 0);
		}
		
		// A new listener that captures this position is set on each bind, so a recycled row
		// reports the position it now shows. setOnSwitchListener must be called before any switch
		// is flipped, since the callback calls listener directly.
		itemView.getLoadingSwitchView().setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(View loadingSwitchView, int currentState) {
				Logger.debugTagged(tag, "----currentState:" + currentState);
				listener.onSwitchChanged(position, currentState);
			}
		});
	}
	
	
	@Override
	public Object getItem(int position) {
		return null;	//not used,override do not need
	}

	@Override
	protected int getNoneValue()
	{
		// 255 is outside slots 0 to 6, and the state check in bindItem relies on that.
		return 0xFF;
	}

	/*
	 * type range support here
	 */
	@Override
	protected int getSlotCount() {
		// Seven slots, 0 to 6, match the cases in bindItem. Bits 7 and up of selectionMask are
		// never scanned.
		return 7;
	}
	
	
	
}
