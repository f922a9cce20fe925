/*
 * Binds the fixed home settings list. getCount and bindItem both branch on lastPosition, so
 * lastPosition must be set before the list is laid out, and any change to it needs a refresh so
 * that the count and labels agree. getView inflates a row on first use, caches its
 * TextTextItemView as the view tag for reuse, then calls bindItem to set the icon, label and
 * background.
 */
package com.cydedex.ui.devicesetting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * Fixed seven-row settings list, or the baby monitor's nine rows when lastPosition holds its type
 * (38). The position itself selects the item, with no mask.
 */
public class HomeSettingAdapter extends BaseAdapter {
	

	private Context context = null;
	private DeviceItem device = null;
	

	public boolean changed = false;
	/**
	 * This is compared against 38 on each getCount and bindItem call. Any other value, including
	 * the default 0, gives the seven-row layout.
	 */
	public int lastPosition;

	/** The baby monitor's rows (icon, word), in the order its settings page opens them. */
	private static final int[][] BABY_MONITOR_ROWS = {
		{R.drawable.devset_camera, R.string.txt_setting_item_photo_album},
		{R.drawable.devset_voice_new, R.string.txt_setting_item_pacify_music},
		{R.drawable.icon_sharing, R.string.txt_setting_item_sharing_mgr},
		{R.drawable.devset_night_light_new, R.string.txt_setting_item_night_vision},
		{R.drawable.devset_cloud_service_new, R.string.txt_setting_item_cloud_service},
		{R.drawable.devset_storage_new, R.string.txt_setting_item_storage_mgr},
		{R.drawable.devset_volume_setting_new, R.string.txt_setting_item_pacify_setting},
		{R.drawable.devset_zone_detection_new, R.string.txt_setting_item_zone_detection},
		{R.drawable.devset_zone_detection_new, R.string.txt_setting_item_safe_zone},
	};

	public HomeSettingAdapter(Context context, DeviceItem code) {
		this.context = context;
		this.device = code;
	}

	public void bindItem(int position, TextTextItemView itemView) {
		//data source
		if (lastPosition == 38) {
			// The row position indexes the table directly. In this mode getCount returns the
			// table's length, so list positions stay inside it.
			itemView.setIcon(BABY_MONITOR_ROWS[position][0]);
			itemView.setKeyText(BABY_MONITOR_ROWS[position][1]);
		} else switch (position) {
		case 1:
			itemView.setIcon(R.drawable.devset_night_light_new);
			itemView.setKeyText(R.string.txt_setting_item_night_vision);
			break;
		case 0:
			itemView.setIcon(R.drawable.icon_sharing);
			itemView.setKeyText(R.string.txt_setting_item_sharing_mgr);
			break;
		case 3:
			itemView.setIcon(R.drawable.devset_storage_new);
			itemView.setKeyText(R.string.txt_setting_item_storage_mgr);
			break;
		case 6:  //区域侦测
			itemView.setIcon(R.drawable.devset_zone_detection_new);
			itemView.setKeyText(R.string.txt_setting_item_zone_detection);
			break;
		case 2: //cloud service
			itemView.setKeyText(R.string.txt_setting_item_cloud_service);
			itemView.setIcon(R.drawable.devset_cloud_service_new);
			break;
		case 4: //声音设置
			itemView.setIcon(R.drawable.devset_volume_setting_new);
			itemView.setKeyText(R.string.dev_setting_volume_upper);
			break;
		case 5:
			itemView.setIcon(R.drawable.devset_detect_lowpower);
			// In English the label is this literal text instead of the string resource, which
			// other languages still use.
			if(AppUtils.isEnglish()){
				itemView.setKeyText("Motion Detection Settings");
			}else
				itemView.setKeyText(R.string.txt_lowpower_title_setting);
			break;
		default:
			break;
		}
		
		if(position == 0)
		{
			itemView.setBgResColor(R.drawable.bg_home_function_mode_up2);
			
		}
		else 
		{
			// getCount() is 7 or 9 here, so row 6 or row 8 takes the bottom shape. Because every
			// layout has more than one row, row 0 always gets the top shape and never the
			// single-piece one used by the mask adapters.
			if(position == getCount() - 1)
			{
				itemView.setBgResColor(R.drawable.bg_home_function_mode_down2);
			}
			else
			{
				itemView.setBgResColor(R.drawable.bg_home_function_mode_lr);
			}
			
			itemView.setTopLine2Visibility(true);
		}

		itemView.setRightArrowVisibility(true);
		
		itemView.getLoadingSwitchView().setVisibility(View.GONE);

		itemView.setClickable(false);

	}
	
	@Override
	public Object getItem(int position) {
		return null;	//not used,override do not need
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View v = null;
		TextTextItemView itemView = null;
		// On first use the row layout is inflated and the TextTextItemView is stored as the tag. A
		// recycled convertView gets it back from the tag, skipping findViewById.
		if (convertView == null) {
			v = View.inflate(context, R.layout.item_setting_item_new, null);
			itemView = (TextTextItemView) v.findViewById(R.id.item_setting);
			v.setTag(itemView);
		} else {
			v = convertView;
			itemView = (TextTextItemView) v.getTag();
		}
		
		bindItem(position, itemView);
		return v;
	}

	@Override
	public int getCount() {
		int count = 0;

		count = lastPosition == 38 ? BABY_MONITOR_ROWS.length : 7;

		return count;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, unlike the position ids of the mask adapters.
		return 0;
	}
	
	
}
