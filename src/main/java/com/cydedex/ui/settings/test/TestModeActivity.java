/*
 * Screen with one test-mode switch that mirrors a persisted debug flag. Opening it stores the
 * verify flag as true, then loads the switch from the debug flag; each switch change writes that
 * flag back.
 */
package com.cydedex.ui.settings.test;

import android.os.Bundle;
import android.view.View;

import com.cydedex.R;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * Device Test mode operation Activity
 *
 */
public class TestModeActivity extends BaseActivity {
	
	private TextTextItemView 	modeItem;
	private LoadingSwitch		modeSwitch;
	
	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.test_mode_activity);
		setTitle("测试模式");

		// 默认打开验证
		AppSettings.putBoolean("key_is_mode_vertify", true);

		modeItem = (TextTextItemView) findViewById(R.id.item_testmode);
		
		modeSwitch = modeItem.getLoadingSwitchView();
		modeSwitch.setOnCheckedChangedListener(switchListener);
		
		// Preference booleans map to switch states as true to 1 and false to 0; the listener maps
		// back with state == 1.
		int modeDebug = AppSettings.getBoolean("key_is_mode_debug", false) ? 1 : 0;
		modeSwitch.setState(modeDebug);
	}
	
	/**
	 * Field initializers run at construction, so this listener already exists when
	 * initViewsAndEvents registers it.
	 */
	private LoadingSwitch.OnCheckedChangedListener switchListener = new LoadingSwitch.OnCheckedChangedListener() {
		
		@Override
		public void onCheckedChanged(View view, int state) {
			if(view == modeSwitch) {
				AppSettings.putBoolean("key_is_mode_debug", state == 1);
			}
		}
	};
}
