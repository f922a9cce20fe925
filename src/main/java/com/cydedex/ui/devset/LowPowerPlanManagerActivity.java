/*
 * Lists a device's low-power alert plans, lets the user tick entries, and posts a new schedule
 * list back to the device. onCreate loads the weekday labels, wires the delete button and requests
 * the schedule. The response goes to loadPlans, which builds the PlanAdapter and a selectedStates
 * array of the same length. PlanAdapter renders each plan's time range and weekdays through
 * formatTime and formatWeekDays, and toggles selectedStates when a row's checkbox is clicked.
 * onClick then reads selectedStates by adapter position, so the array and the plan list must stay
 * the same size and order.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.data.setting.DeviceSettingApi;
import com.cydedex.data.schedule.LowPowerPlan;
import com.cydedex.data.schedule.PlanListResponse;
import com.cydedex.library.base.BaseTitleActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LowPowerPlanManagerActivity extends BaseTitleActivity implements View.OnClickListener {

	private PlanAdapter adapter;

	private ListView planList;

	private String[] weekDayNames;
	/**
	 * One flag per plan, indexed like the adapter. It stays null until a non-empty plan list
	 * arrives, and onClick relies on that null to do nothing.
	 */
	private Boolean[] selectedStates;

	private String deviceId;

	@Override
	protected void initViewsAndEvents(Bundle savedInstanceState) {

	}

	/**
	 * Joins the names of the set bits, where bit 0 is weekDayNames[0] (Sunday) and bit 6 is
	 * Saturday; higher bits are ignored. For example, mask 34 (bits 1 and 5) gives the Monday and
	 * Friday names once the trailing ", " is cut, and mask 0 gives an empty string.
	 */
	private String formatWeekDays(int weekDaysBitMask) {
		String result = "";
		for (int i = 0; i < 7; i++) {
			int mask = 1 << i;
			if ((weekDaysBitMask & mask) != 0) {
				result += weekDayNames[i] + ", ";
			}
		}
		if (result.endsWith(", ")) {
			result = result.substring(0, result.length() - 2);
		}
		return result;
	}

	/**
	 * Parses the schedule response with Gson without checking the result code. On a null or empty
	 * plan list it returns early and leaves adapter and selectedStates unset, so the list stays
	 * empty and the delete button does nothing.
	 */
	private void loadPlans(int result, JSONObject obj) {
		PlanListResponse response = new Gson().fromJson(obj.toString(), PlanListResponse.class);
		if (response == null || response.getPlans().isEmpty())
			return;
		adapter = new PlanAdapter(response.getPlans());
		this.planList.setAdapter(adapter);
		// A Boolean array starts filled with null, so each entry must be set to false before
		// getView unboxes it.
		selectedStates = new Boolean[response.getPlans().size()];
		for (int i = 0; i < selectedStates.length; i++) {
			selectedStates[i] = false;
		}
	}

	/**
	 * Converts a 24-hour time to zero-padded 12-hour text. Hour 0 (or below) becomes 12 AM, 12
	 * stays 12 PM, and later hours drop by 12, so 13:05 yields "01:05PM" and 0:30 yields
	 * "12:30AM".
	 */
	public String formatTime(int hour, int minute) {
		if (hour <= 0)
			return String.format("%02d:%02dAM", 12, minute);
		if (hour < 12)
			return String.format("%02d:%02dAM", hour, minute);
		if (hour == 12)
			return String.format("%02d:%02dPM", 12, minute);
		return String.format("%02d:%02dPM", hour - 12, minute);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		weekDayNames = new String[] {
				getResources().getString(R.string.sun),
				getResources().getString(R.string.mon),
				getResources().getString(R.string.tue),
				getResources().getString(R.string.wed),
				getResources().getString(R.string.thu),
				getResources().getString(R.string.fri),
				getResources().getString(R.string.sat)
		};
		setContentView(R.layout.activity_lowpower_alert_edit);
		setTitle(getResources().getString(R.string.txt_lowpower_title_alertplan));
		deviceId = getIntent().getStringExtra("extra_device_id");
		initTitleBar();
		planList = findViewById(R.id.mLv);
		findViewById(R.id.mBtDel).setOnClickListener(this);
		// Plans arrive asynchronously through loadPlans, and the list has no adapter until then.
		DeviceRequests.getScheduleSettings(deviceId, (result, obj) -> loadPlans(result, obj));
	}

	@Override
	protected void onTitleLeftClick() {
		finish();
	}

	@Override
	protected void onTitleRightClick() {
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.mBtDel){
			if (selectedStates == null)
				return;
			// Collects the schedule ids of the plans whose box is unchecked, in list order, and
			// hands them to deletePlans. The string it returns is sent as the device's schedule
			// list, and the screen closes once any response arrives, whatever its result.
			ArrayList<String> planIdList = new ArrayList<>();
			for (int i = 0; i < selectedStates.length; i++) {
				if (!selectedStates[i]){
					planIdList.add(adapter.getItem(i).getScheduleId());
				}
			}
			String ids = DeviceSettingApi.getInstance().deletePlans(planIdList);
			DeviceRequests.setScheduleList(deviceId, ids, new HttpCallbacks.HttpResultListener() {
				@Override
				public void onHttpResult(int result, JSONObject jsonObject) {
					finish();
				}
			});
		}
	}

	class PlanAdapter extends BaseAdapter {

		private List<LowPowerPlan> plans;

		public PlanAdapter(List<LowPowerPlan> plans) {
			this.plans = plans;
		}


		@Override
		public LowPowerPlan getItem(int i) {
			return plans.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Row ids are not used, and every row reports 0.
			return 0;
		}

		@Override
		public int getCount() {
			return plans.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates the row and caches its child lookups once, then reuses them from the tag
			// when the list recycles a row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = View.inflate(LowPowerPlanManagerActivity.this,
                        R.layout.item_lowpower_alert_edit, null);
				holder.container = convertView.findViewById(R.id.mRl);
				holder.checkBox = convertView.findViewById(R.id.mCheckBox);
				holder.dayText = convertView.findViewById(R.id.mTvDay);
				holder.timeText = convertView.findViewById(R.id.mTvTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			LowPowerPlan plan = getItem(position);
			// Start and end times are expected as "H:mm" strings, so "22:15" becomes "10:15PM". A
			// value without a colon, or with non-numeric parts, throws here.
			String[] fromTimeArr = plan.getStartTime().split(":");
			String fromHour = fromTimeArr[0];
			String fromMinute = fromTimeArr[1];
			String from = formatTime(Integer.parseInt(fromHour), Integer.parseInt(fromMinute));
			String[] toTimeArr = plan.getEndTime().split(":");
			String toHour = toTimeArr[0];
			String toMinute = toTimeArr[1];
			String to = formatTime(Integer.parseInt(toHour), Integer.parseInt(toMinute));
			holder.timeText.setText(from + " - " + to);
			holder.dayText.setText(formatWeekDays(plan.getRepeatMask()));
			// The checkbox is reset from selectedStates on every bind, because a recycled row
			// would otherwise still show the state of the plan it held before.
			holder.checkBox.setChecked(selectedStates[position]);
			// Tapping the row outside the checkbox only logs its position.
			holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					Log.e("aaa", "点击的位置   " + position);
                }
            });

			// Listeners are replaced on each bind so that the captured position is the row's
			// current one. Toggling changes only selectedStates, which onClick reads later.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					selectedStates[position] = !selectedStates[position];
					Log.e("aaa", "点击的位置   " + position + "  是否选中   " + selectedStates[position]);
				}
			});
			return convertView;
		}


	}
	
	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	class ViewHolder {
		RelativeLayout container;
		CheckBox checkBox;
		TextView dayText;
		TextView timeText;
	}
}
