/*
 * Hosts a two-page thermostat screen: page 0 is a ThermostatHomeFragment and page 1 a
 * ThermostatRoomFragment, both built from the device item in the intent extras. Two check boxes
 * act as tabs. Tapping one moves the pager, and swiping the pager re-checks them in
 * onPageSelected. The work mode picks the root background color, and updateModeTextColors tints
 * the checked tab's text in that same color and the other tab's text white. Event messages keep
 * the held device current and switch the mode color, and the settings menu item opens
 * ThermostatSettingFragment with the held device.
 */
package com.cydedex.thermostat.mainpage;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity;
import com.cydedex.library.event.EventMessage;
import com.cydedex.settings.device.ThermostatSettingFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class ThermostatHomeActivity extends BaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private CheckBox leftCheckBox;
	private CheckBox rightCheckBox;
	private LinearLayout rootLayout;
	private ViewPager viewPager;

	private ThermostatHomeFragment controlFragment;
	private ThermostatRoomFragment roomFragment;

	private DeviceItem deviceItem;
	/**
	 * Modes 0 to 3 map to auto, cool, heat and off colors; any other value is stored but changes
	 * no color.
	 */
	private int workMode;

	/**
	 * The pager follows this list's order, and the tabs and onPageSelected rely on indices 0 and
	 * 1.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {
		setContentView(R.layout.activity_thermostat_home);
		setTitle(R.string.txt_title_thermostat);
		deviceItem = (DeviceItem) getSerializeFromExtra("device_item");
		leftCheckBox = (CheckBox) findViewById(R.id.mCb_left);
		rightCheckBox = (CheckBox) findViewById(R.id.mCb_right);
		leftCheckBox.setOnClickListener(this);
		rightCheckBox.setOnClickListener(this);
		controlFragment = ThermostatHomeFragment.newInstance(deviceItem);
		roomFragment = ThermostatRoomFragment.newInstance(deviceItem);
	    viewPager=(ViewPager)findViewById(R.id.view_pager);
	    fragments.add(controlFragment);
	    fragments.add(roomFragment);
		viewPager.setAdapter(new FragmentListPagerAdapter(
				getSupportFragmentManager(), fragments));
		viewPager.setOnPageChangeListener(this);
		rootLayout = (LinearLayout) findViewById(R.id.mRoot);
		// The device_item extra must be present. rootLayout is looked up just above because
		// setMode paints it.
		this.workMode = this.deviceItem.work_mode;
		setMode(workMode);
	}

	/**
	 * Stores workMode first so that updateModeTextColors below reads the new value. An unknown
	 * mode keeps the current background.
	 */
	public void setMode(int workMode) {
		this.workMode = workMode;
		switch (workMode) {
		case 0: // 自动
			rootLayout
					.setBackgroundColor(AppUtil
							.getColorValue(R.color.bg_color_thermostat_mode_auto));
			break;
		case 1: // 制冷
			rootLayout
					.setBackgroundColor(AppUtil
							.getColorValue(R.color.bg_color_thermostat_mode_cool));
			break;
		case 2: // 制热
			rootLayout
					.setBackgroundColor(AppUtil
							.getColorValue(R.color.bg_color_thermostat_mode_hot));
			break;
		case 3:
			rootLayout
					.setBackgroundColor(AppUtil
							.getColorValue(R.color.bg_color_thermostat_mode_off));
			break;
		default:
			break;
		}
		updateModeTextColors();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Menu.FIRST + 15 is the id that onOptionsItemSelected checks for.
		MenuItem setting = menu.add(0, Menu.FIRST + 15, 0, "");
		setting.setIcon(R.drawable.menu_icon_setting_white);
		setting.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onEventComming(EventMessage eventMessage) {
		super.onEventComming(eventMessage);
		// A what-8 message with a DeviceItem payload replaces the held device, so the settings
		// screen opens with the latest copy; other payloads are ignored. A 406 message carries the
		// new work mode in arg1.
		if (eventMessage.what == 8 && eventMessage.obj instanceof DeviceItem) {
			deviceItem = (DeviceItem) eventMessage.obj;
		} else if (eventMessage.what == 406)
			setMode(eventMessage.arg1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == Menu.FIRST + 15) {
			Intent intent = new Intent(mContext, StandardActivity.class);
			intent.putExtra("device_item", deviceItem);
			intent.putExtra("extra_fragment",
					ThermostatSettingFragment.class);
			startActivity(intent);
			return true;
		} else {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		// Leaves exactly one box checked for page 0 or page 1, keeping the tabs in step with
		// swipes.
		leftCheckBox.setChecked(position == 0);
		rightCheckBox.setChecked(position == 1);
		// Must come after the setChecked calls because the tint depends on which box is checked.
		updateModeTextColors();
	}

	@Override
	protected boolean isBindEventBusHere() {
		return true;
	}

	public void updateModeTextColors() {
		// Returns when both boxes or neither is checked, since the tint needs exactly one selected
		// tab.
		if (leftCheckBox.isChecked() == rightCheckBox.isChecked())
			return;

		switch (workMode) {
		case 0: // 自动
			// For example, in mode 1 with the left tab checked, the left text takes the cool color
			// and the right text turns white.
			leftCheckBox
					.setTextColor(leftCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_auto)
							: getResources().getColor(R.color.white));
			rightCheckBox
					.setTextColor(rightCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_auto)
							: getResources().getColor(R.color.white));
			break;
		case 1: // 制冷
			leftCheckBox
					.setTextColor(leftCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_cool)
							: getResources().getColor(R.color.white));
			rightCheckBox
					.setTextColor(rightCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_cool)
							: getResources().getColor(R.color.white));
			break;
		case 2: // 制热
			leftCheckBox
					.setTextColor(leftCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_hot)
							: getResources().getColor(R.color.white));
			rightCheckBox
					.setTextColor(rightCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_hot)
							: getResources().getColor(R.color.white));
			break;
		case 3: // 关闭
			leftCheckBox
					.setTextColor(leftCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_off)
							: getResources().getColor(R.color.white));
			rightCheckBox
					.setTextColor(rightCheckBox.isChecked() ? getResources()
							.getColor(R.color.bg_color_thermostat_mode_off)
							: getResources().getColor(R.color.white));
			break;
		default:
			break;
		}
	}

	/**
	 * getItem hands back the prebuilt instance from the list instead of creating a new fragment.
	 */
	public class FragmentListPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragments;

		public FragmentListPagerAdapter(FragmentManager fm,
				List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
	}

	@Override
	public void onClick(View view) {
		// By now the tapped CheckBox has already toggled itself, so both boxes may share one state
		// and this may return early. The page change below recolors through onPageSelected, but
		// only when the page actually changes.
		updateModeTextColors();
		switch (view.getId()) {
		case R.id.mCb_left:
			// Forces the tapped tab back to checked even if the tap toggled it off.
			leftCheckBox.setChecked(true);
			rightCheckBox.setChecked(false);
			viewPager.setCurrentItem(0);
			break;
		case R.id.mCb_right:
			leftCheckBox.setChecked(false);
			rightCheckBox.setChecked(true);
			viewPager.setCurrentItem(1);
			break;
		default:
			break;
		}
	}
}
