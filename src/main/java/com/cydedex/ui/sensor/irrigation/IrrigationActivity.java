/*
 * Hosts four irrigation pages behind three tabs: watering, schedule and history. The pages array
 * is built once; indexes 0 and 3 are the watering and history pages, and 1 and 2 are two schedule
 * views that both sit under the schedule tab. showFragment hides the current page and adds or
 * shows the chosen one, while setMode keeps the title and currentMode in step and rebuilds the
 * options menu, whose visible item depends on currentMode. The static savedMode remembers across
 * instances which schedule view was picked last.
 */
package com.cydedex.ui.sensor.irrigation;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.widget.itemview.RadioItemView;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.fragment.BaseFragmentActivity;

/**
 * Irrigation
 */
public class IrrigationActivity extends BaseFragmentActivity implements View.OnClickListener{

	private RadioItemView waterRadio, scheduleRadio, historyRadio;

	/* 当前在哪个Fragment */
	private int currentTab = -1;

	/* 声明Fragments数组 */
	private Fragment[] pages;
	/* 跳转到某页 */
	private int initialType = 0;

	/* 设备 */
	private DeviceItem deviceItem;

	/* 管道 */
	private AccessItem accessItem;

	/* 缓存模式 */
	private static int savedMode = 1;

	/* 记录当前mode */
	private int currentMode = 0;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		super.initViewsAndEvents(savedInstanceState);
		setContentView(R.layout.fragment_irrigation);

		deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
		accessItem = (AccessItem) getSerializeFromExtra("extra_access_item");

		// extra_type is used both as a page index and as a tab index; 0 and 1 mean the same page
		// in both.
		initialType = getIntFromExtra("extra_type", 0);

		waterRadio = (RadioItemView)findViewById(R.id.riv_water);
		scheduleRadio = (RadioItemView)findViewById(R.id.riv_schedule);
		historyRadio = (RadioItemView)findViewById(R.id.riv_history);

		// The order here defines the page indexes used by showFragment, setMode and
		// onPrepareOptionsMenu.
		pages = new Fragment[] { IrrigationWateringFragment.newInstance(deviceItem,accessItem),
				IrrigationScheduleFragment2.newInstance(deviceItem, accessItem),
				IrrigationScheduleFragment.newInstance(deviceItem, accessItem),
				IrrigationHistoryFragment.newInstance(deviceItem, accessItem) };
		showFragment(initialType);
		getSupportActionBar().setTitle(R.string.title_irrigation_water);

		waterRadio.setOnClickListener(this);
		scheduleRadio.setOnClickListener(this);
		historyRadio.setOnClickListener(this);
		updateRadioSelection(initialType);
		setMode(initialType);

	
	}

	/**
	 * Clears every tab first so only one stays selected; a type outside 0..2 leaves all
	 * unselected.
	 */
	private void updateRadioSelection(int type) {
		waterRadio.setSelected(false);
		scheduleRadio.setSelected(false);
		historyRadio.setSelected(false);
		switch (type) {
		case 0:
			waterRadio.setSelected(true);
			break;
		case 1:
			scheduleRadio.setSelected(true);
			break;
		case 2:
			historyRadio.setSelected(true);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.riv_water:
				updateRadioSelection(0);
				showFragment(0);
				getSupportActionBar().setTitle(R.string.title_irrigation_water);
				setMode(0);
				break;
				
			case R.id.riv_schedule:
			// A second tap on the already selected schedule tab does nothing, so the schedule view
			// is not reset.
			if (scheduleRadio.isSelected()) {
				return;
			}
			
			updateRadioSelection(1);
			// Reopens whichever schedule view, 1 or 2, was chosen last through the options menu.
			showFragment(savedMode);
			getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
			setMode(savedMode);
			break;
			
		case R.id.riv_history:
			updateRadioSelection(2);
			showFragment(3);
			getSupportActionBar().setTitle(R.string.title_irrigation_history);
			setMode(3);
			break;

		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_irrigation_group, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.option_list:
			// The two schedule options switch the page and also store the choice in savedMode for
			// the next schedule-tab tap.
			currentMode = 1;
			savedMode = 1;
			setMode(1);
			showFragment(currentMode);
			return true;

		case R.id.option_cal:
			currentMode = 2;
			savedMode = 2;
			setMode(2);
			showFragment(currentMode);
			return true;

		case R.id.option_history:
			// Only posts message 28 on the bus for listeners to handle; no page changes and the
			// menu is not rebuilt here.
			currentMode = 3;
			EventBus.post(new EventMessage(28));
			return true;

		case R.id.option_setting:
			currentMode = 0;
			// Settings open in a separate StandardActivity; the mode is set to 0 without a menu
			// rebuild.
			Intent intent =  new Intent(mContext, StandardActivity.class);
			intent.putExtra("extra_fragment", IrrigationSettingsFragment.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("access_item", accessItem);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem settingItem = menu.findItem(R.id.option_setting);
		MenuItem editItem = menu.findItem(R.id.option_list);
		MenuItem calItem = menu.findItem(R.id.option_cal);
		MenuItem historyItem = menu.findItem(R.id.option_history);
		MenuItem statisItem = menu.findItem(R.id.option_statis);
		// One item is shown per mode: 0 settings, 1 option_cal, 2 option_list (each schedule view
		// offers the other), 3 history; option_statis is hidden in all four. Any other mode leaves
		// visibility unchanged.
		switch (currentMode) {
		case 0:
			settingItem.setVisible(true);
			calItem.setVisible(false);
			editItem.setVisible(false);
			historyItem.setVisible(false);
			statisItem.setVisible(false);
			break;
		case 1:
			settingItem.setVisible(false);
			calItem.setVisible(true);
			editItem.setVisible(false);
			historyItem.setVisible(false);
			statisItem.setVisible(false);
			break;
		case 2:
			settingItem.setVisible(false);
			calItem.setVisible(false);
			editItem.setVisible(true);
			historyItem.setVisible(false);
			statisItem.setVisible(false);
			break;
		case 3:
			settingItem.setVisible(false);
			calItem.setVisible(false);
			editItem.setVisible(false);
			historyItem.setVisible(true);
			statisItem.setVisible(false);
			break;
		default:
			break;
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public void setMode(int type) {
		this.currentMode = type;
		switch (type) {
		case 0:
			getSupportActionBar().setTitle(R.string.title_irrigation_water);
			break;
		case 1:
			getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
			break;
		case 2:
			getSupportActionBar().setTitle(R.string.title_irrigation_schedule);
			break;
		case 3:
			getSupportActionBar().setTitle(R.string.title_irrigation_history);
			break;
		default:
			break;
		}
		// Invalidating makes the framework call onPrepareOptionsMenu again with the new
		// currentMode.
		supportInvalidateOptionsMenu();
	}
	
	public void showFragment(int index) {
		androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// currentTab is -1 only before the first call, when there is nothing to hide.
		if (currentTab != -1) {
			transaction.hide(pages[currentTab]);
		}

		Fragment fragment = pages[index];

		// Pages are added once and afterwards only hidden and shown, so each keeps its state
		// between tab switches.
		if (!fragment.isAdded()) {
			transaction.add(R.id.main_activity_content, fragment).commit();
		} else {
			transaction.show(fragment).commit();
		}
		currentTab = index;
	}

	
}
