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
 * Fixed seven-row settings list. The position itself selects the item, with no mask.
 */
public class HomeSettingAdapter extends BaseAdapter {
	

	private Context context = null;
	private DeviceItem device = null;
	

	public boolean changed = false;
	public int lastPosition;

	public HomeSettingAdapter(Context context, DeviceItem code) {
		this.context = context;
		this.device = code;
	}

	public void bindItem(int position, TextTextItemView itemView) {
		//data source
		switch (position) {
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
			// English locales get a literal title instead of the string resource.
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
			// Position 6 is the last row only because getCount() returns 7. Change both together.
			if(position == 6)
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
		// The inflated row keeps its TextTextItemView in the tag, so findViewById runs only when a
		// new view is inflated.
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

		count = 7;

		return count;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	
}
