/*
 * Builds the device settings list from a bitmask. getRealPosition turns each row position into the
 * index of the matching set bit in selectionMask, and bindItem uses that index to pick the row's
 * icon and label. The inherited createView inflates or reuses the row view and then calls
 * bindItem, which also gives the row a top, middle, bottom or single-piece background based on its
 * position and itemCount. A position past the set bits comes back as 0xFF and is drawn as a
 * disabled, empty row. Only bits 0 to 38 are read, the range that getSlotCount sets.
 */
package com.cydedex.ui.devicesetting;

import android.content.Context;
import android.view.View;

import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class DeviceSettingAdapter extends InflatingItemAdapter {
	
	public int extraIndex;
	public boolean flag = false;
	
	/**
	 * Bit i of selectionMask set means setting i is listed. For example, bits 0 and 9 with
	 * itemCount 2 give sharing management, then light schedule. itemCount alone sets the row
	 * count, so rows beyond the number of set bits below 39 are bound as blank, disabled rows.
	 */
	public DeviceSettingAdapter(Context context,long selectionMask,int itemCount) {
		super(context, selectionMask, itemCount);
	}

	@Override
	public void bindItem(int position, TextTextItemView itemView) {
		//data source
		int curItemInt = getRealPosition(position);
		// 0xFF is what getNoneValue returns. getRealPosition gives it when the position is at or
		// past itemCount, or when the mask runs out of set bits before reaching this position.
		if(curItemInt != 0xFF)
		{
			// Case labels are slot numbers, that is, bit indexes in selectionMask, not row
			// positions, so their order here has no effect. Several slots share an icon, such as
			// 12 and 13, 15 and 22, or 9 and 18.
			switch (curItemInt) {
			case 34: //low power notification
				itemView.setIcon(R.drawable.devset_notification);
				itemView.setKeyText(R.string.txt_lowpower_title_notification);
				break;
			case 35: //low power detect setting
				itemView.setIcon(R.drawable.devset_detect_lowpower);
				itemView.setKeyText(R.string.txt_lowpower_title_setting);
				break;
			case 9: //灯光排程
				itemView.setIcon(R.drawable.devset_lighting_new);
				itemView.setKeyText(R.string.txt_setting_item_light_schedule);
				break;
			case 0:
				itemView.setIcon(R.drawable.icon_sharing);
				itemView.setKeyText(R.string.txt_setting_item_sharing_mgr);
				break;
			case 8: //repeater
				itemView.setIcon(R.drawable.devset_repeater_new);
				itemView.setKeyText(R.string.txt_setting_item_repeater);
				break;
			case 17:
				itemView.setIcon(R.drawable.devset_storage_new);
				itemView.setKeyText(R.string.txt_setting_item_storage_mgr);
				break;
			case 31: // 已连接的设备
				itemView.setKeyText(R.string.txt_setting_item_connected_devices);
				itemView.setIcon(R.drawable.icon_connected_devices);
				break;
			case 18:
				itemView.setIcon(R.drawable.devset_lighting_new);
				itemView.setKeyText(R.string.txt_setting_item_light_ctrl);
				break;
			case 19:
				itemView.setIcon(R.drawable.devset_temper_new);
				itemView.setKeyText(R.string.txt_setting_item_temper);
				break;
			case 20:
				itemView.setIcon(R.drawable.devset_humidity_new);
				itemView.setKeyText(R.string.txt_setting_item_humidity);
				break;
			case 2:
				itemView.setIcon(R.drawable.devset_preset_normal_new);
				itemView.setKeyText(R.string.txt_setting_item_preset);
				break;
			case 12: //区域侦测
				itemView.setIcon(R.drawable.devset_zone_detection_new);
				itemView.setKeyText(R.string.txt_setting_item_zone_detection);
				break;
			case 14: //声音侦测
				itemView.setIcon(R.drawable.devset_sound_detection_new);
				itemView.setKeyText(R.string.txt_setting_item_sound_detection);
				break;
			case 21:
				itemView.setIcon(R.drawable.devset_bluetooth_new);
				itemView.setKeyText(R.string.txt_setting_item_bluetooth);
				break;
			case 15: //夜视
				itemView.setIcon(R.drawable.devset_night_light_new);
				itemView.setKeyText(R.string.txt_setting_item_night_vision);
				break;
			case 22: //夜视模式排程
				itemView.setIcon(R.drawable.devset_night_light_new);
				itemView.setKeyText(R.string.txt_setting_item_night_vision_schedule);
				break;
			case 1:
				itemView.setIcon(R.drawable.devset_access_normal_new);
				itemView.setKeyText(R.string.txt_setting_item_accessories);
				break;
			case 11:
				itemView.setIcon(R.drawable.devset_voice_new);
				itemView.setKeyText(R.string.txt_setting_item_voice);
				break;
			case 16: //cloud service
				itemView.setKeyText(R.string.txt_setting_item_cloud_service);
				itemView.setIcon(R.drawable.devset_cloud_service_new);
				break;
			case 6: // 蜂鸣器
				itemView.setIcon(R.drawable.devset_buzzer_setting);
				itemView.setKeyText(R.string.txt_setting_item_buzzer_setting_settings);
				break;
			case 13:
				itemView.setIcon(R.drawable.devset_zone_detection_new);
				itemView.setKeyText(R.string.txt_setting_item_zone_detection_setting);
				break;
			case 10: //answer to call
				itemView.setIcon(R.drawable.doorbell_answer);
				itemView.setKeyText(R.string.txt_setting_item_answer);
				break;
			case 3: //motion tracking
				itemView.setIcon(R.drawable.devset_motion_tracking_new);
				itemView.setKeyText(R.string.txt_setting_item_motion_tracking);
				break;
			case 24://frame rate setting
				itemView.setIcon(R.drawable.devset_frame_rate_new);
				itemView.setKeyText(R.string.txt_setting_item_frame_rate);
				break;
			case 7://door chime
				itemView.setKeyText(R.string.txt_setting_item_door_chime);
				itemView.setIcon(R.drawable.devset_chime_new);
				break;
			case 23://volume setting 
				itemView.setIcon(R.drawable.devset_volume_setting_new);
				itemView.setKeyText(R.string.dev_setting_volume_upper);
				break;
			case 33: //clip  length setting
				itemView.setKeyText(R.string.txt_setting_item_clip_len);
				itemView.setIcon(R.drawable.play_clip_normal_new);
				break;
			case 32:
				itemView.setKeyText(R.string.txt_setting_item_power_management);
				itemView.setIcon(R.drawable.devset_power_management_new);
				break;
			case 30:
				itemView.setKeyText(R.string.txt_setting_item_back_light_adjust);
				itemView.setIcon(R.drawable.devset_backlight_adjustment_new);
				break;
			case 4: //信号强度设置
				itemView.setIcon(R.drawable.devset_repeater_signal_strength_settings);
				itemView.setKeyText(R.string.txt_setting_item_repeater_signal_strength_settings);
				break;
			case 5: //夜视灯
				itemView.setIcon(R.drawable.devset_night_light_settings);
				itemView.setKeyText(R.string.txt_setting_item_night_light_settings);
				break;
			case 38: //24h_onvif
				itemView.setIcon(R.drawable.icon_24h_onvif);
				itemView.setKeyText(R.string.txt_dev_setting_onvif);
				break;
			case 36: //时间段侦测
				itemView.setIcon(R.drawable.icon_time_interval);
				itemView.setKeyText(R.string.title_schedule_notify);
				break;
			case 37: //sub auto cruise
				itemView.setIcon(R.drawable.icon_auto_cruise);
				itemView.setKeyText(R.string.txt_title_cruise_auto);
				break;
			case 28:
				itemView.setKeyText(R.string.txt_setting_item_temperature_protection);
				itemView.setIcon(R.drawable.devset_temperature_protection);
				break;
			case 29:
				itemView.setKeyText(R.string.txt_setting_item_thermostat_usage_data);
				itemView.setIcon(R.drawable.devset_usage_data);
				break;
			case 26:
				itemView.setKeyText(R.string.txt_setting_item_thermostat_schedule);
				itemView.setIcon(R.drawable.devset_thermostat_schedule);
				break;
			case 27:
				itemView.setKeyText(R.string.txt_setting_item_z_smart);
				itemView.setIcon(R.drawable.devset_z_smart);
				break;
			default:
				break;
			}
			
		}
		else
		{
			// A row with no slot is disabled, with empty text and icon resource 0, yet it keeps
			// its place in the list and still gets its background from the position code below.
			itemView.setEnabled(false);
			itemView.setKeyText("");
			itemView.setIcon(0);
		}
		
		
		// The background depends only on the row position and itemCount, not on the slot. With
		// itemCount 3, row 0 gets the top shape, row 1 the middle and row 2 the bottom.
		if(position == 0)
		{
			// A one-row list uses the single-piece shape rather than a top piece.
			if(itemCount == 1)
			{
				itemView.setBgResColor(R.drawable.bg_home_function_mode_new);
			}
			else if(itemCount > 1)
			{
				itemView.setBgResColor(R.drawable.bg_home_function_mode_up2);
			}
		}
		else 
		{
			if(position == itemCount - 1)
			{
				itemView.setBgResColor(R.drawable.bg_home_function_mode_down2);
			}
			else
			{
				itemView.setBgResColor(R.drawable.bg_home_function_mode_lr);
			}
			
			itemView.setTopLine2Visibility(true);
		}

		// Every row here is a navigation entry: the arrow is shown and the loading switch is
		// hidden, the reverse of SwitchSettingAdapter's rows.
		itemView.setRightArrowVisibility(true);
		
		itemView.getLoadingSwitchView().setVisibility(View.GONE);

		// The row view is left non-clickable, so it does not consume the tap itself.
		itemView.setClickable(false);

	}
	
	
	@Override
	public Object getItem(int position) {
		return null;	//not used,override do not need
	}
	
	/**
	 * for selection mask,means empty
	 * 表示选择位掩码空缺的情况
	 * */
	@Override
	protected int getNoneValue()
	{
		// 255 lies outside slots 0 to 38, so bindItem's check can never mistake it for a real
		// setting.
		return 0xFF;
	}

	/*
	 * type range support here
	 */
	@Override
	protected int getSlotCount() {
		// getRealPosition scans bits 0 to 38 of selectionMask, so a higher bit is never reached.
		// Slot 38 is the largest case that bindItem handles.
		return 39;
	}
	
	
}
