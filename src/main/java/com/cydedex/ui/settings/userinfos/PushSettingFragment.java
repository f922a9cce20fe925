/*
 * Shows one switch for message push, mirrored to the "run_after_exit" boolean in AppSettings,
 * which defaults to true. The initial state is applied through the item view, and each toggle is
 * written back at once through the switch's listener.
 */
package com.cydedex.ui.settings.userinfos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * 消息推送设置界面
 */
public class PushSettingFragment extends BaseFragment 
{
	private TextTextItemView pushSwitchItem;
	private LoadingSwitch pushSwitch;
	
	@Override
	protected void initViews() {
		pushSwitchItem = (TextTextItemView) findViewById(R.id.item_msg_push_switch);
		pushSwitch = pushSwitchItem.getLoadingSwitchView();
	}
	
	@Override
	protected void initData(Bundle savedInstanceState) {
		setTitle(R.string.title_msg_push);
		
		boolean isChecked = AppSettings.getBoolean("run_after_exit", true);
		// The starting state goes through the item's setSwitchState, while the listener sits on
		// the switch itself; 1 means on.
		pushSwitchItem.setSwitchState(isChecked ? 1:0);
		pushSwitch.setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
			@Override
			public void onCheckedChanged(View view, int isChecked) {
				AppSettings.putBoolean("run_after_exit", isChecked == 1 ? true : false);
			}
		});
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		View contentView = inflater.inflate(R.layout.setting_fragment_msg_push_manage, null);
		return contentView;
	}
}
