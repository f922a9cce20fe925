/*
 * Image-loading settings backed by PreferenceHelper2. The default load type is stored as an index
 * into the image_load_default_type string array under "default_image_load_type" and is chosen from
 * a list dialog. The non-Wi-Fi switch mirrors the boolean "load_image_not_wifi" and writes it on
 * every toggle.
 */
package com.cydedex.ui.settings.userinfos;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.PreferenceHelper2;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 图片加载设置
 */
public class ImageLoadFragment extends BaseFragment implements View.OnClickListener {
	private TextTextItemView imageTypeItem;
	
	private TextTextItemView notWifiItem;
	private LoadingSwitch notWifiSwitch;

	@Override
	protected void initViews() {
		imageTypeItem = (TextTextItemView) findViewById(R.id.item_image_load_type);
		notWifiItem = (TextTextItemView) findViewById(R.id.item_image_load_not_wifi);
		// The switch is the item's own LoadingSwitch. initData dereferences this field, so it must
		// be assigned before initData runs.
		notWifiSwitch = notWifiItem.getLoadingSwitchView();
		
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.setting_image_load);
		
		/* 设置默认图片加载类型 */
		int defaultType = PreferenceHelper2.getInt("default_image_load_type", 3);
		String[] array = getResources().getStringArray(R.array.image_load_default_type);
		imageTypeItem.setValueText(array[defaultType]);
		
		imageTypeItem.setOnClickListener(this);
		
		
		/* 非WIFI环境下加载图片开关 */
		boolean isChecked = PreferenceHelper2.getBoolean("load_image_not_wifi", true);
		// LoadingSwitch takes an int state: 1 for on, 0 for off; an unset preference reads as on.
		notWifiSwitch.setState(isChecked ? 1:0);
		notWifiSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {

			@Override
			public void onCheckedChanged(View view, int isChecked) {
				// Written at once on every toggle, with no confirmation; only state 1 stores true.
				PreferenceHelper2.putBoolean("load_image_not_wifi", isChecked == 1);
			}
		});
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.setting_fragment_image_load, null);
		return contentView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.item_image_load_type:
			new AlertDialog.Builder(getContext()).setTitle(R.string.setting_image_load_default_type)
			.setItems(getResources().getStringArray(R.array.image_load_default_type), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which is the tapped row's index, stored as is so it lines up with the array
					// lookup in initData.
					PreferenceHelper2.putInt("default_image_load_type", which);
					imageTypeItem.setValueText(getResources().getStringArray(R.array.image_load_default_type)[which]);
				}
			})
			.create()
			.show();
			break;

		default:
			break;
		}
	}
	
}
