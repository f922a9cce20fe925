/*
 * Lets the user add or edit one thermostat schedule entry (start time, repeat days and target
 * temperatures) and sends it to the device-manager schedules endpoint. Arguments read in onCreate
 * choose add or edit mode and supply the device, the day being viewed and, when editing, the
 * existing schedule. initView wires the controls and calls initTemperatureState, which picks the
 * single or dual temperature control from the device's work mode and seeds the time picker and day
 * toggles. Listeners keep the temperature, repeat-day mask and start-time fields current, and the
 * JSON builders read those fields when the user saves or deletes. A successful request returns its
 * result to the calling activity and finishes.
 */
package com.cydedex.thermostat.schedule;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ScheduleListResponse;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.support.widget.thermostat.DoubleCtrlView;
import com.cydedex.support.widget.timepick.MultiTimeView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class TemperatureScheduleFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Step buttons for the single-value control, used when the work mode is cool-only or
	 * heat-only; long presses repeat the step.
	 */
	private com.cydedex.support.widget.LongClickImageView minusBtn,addBtn;
	private TextView modeText,tempNumText,tempUnitText;

	private TextView startTimeText;
	private DoubleCtrlView doubleTempCtrl;
	private RelativeLayout timePickerContainer;
	private ScrollView scrollView;
	private LinearLayout temperatureLayout;
	private LinearLayout repeatLayout;
	private LoadingBtn deleteBtn;

	/**
	 * Replaced in initTemperatureState from the device's temp_show_type; it picks the display
	 * defaults, the step limits, and whether values are converted before sending.
	 */
	private boolean isFahrenheit =true;
	/**
	 * workMode holds the device's work mode; heatTemp and coolTemp are in the display unit;
	 * repeatDays is a bit mask where bit i matches dayIds[i]; currentDay is the day index whose
	 * bit is set or cleared.
	 */
	private int workMode =0,heatTemp,coolTemp,repeatDays=0,currentDay,temperatureType;//1:add   2:edit
	private DeviceItem deviceItem;
	private Dialog loadingDialog;
	private String startTime;
	private ScheduleListResponse.ScheduleItem schedule;
	/**
	 * Order fixes the bit layout of repeatDays: index 0 is Sunday through index 6 for Saturday.
	 */
	private final int[] dayIds = {R.id.tv_date_sun, R.id.tv_date_mon, R.id.tv_date_tue, R.id.tv_date_wed, R.id.tv_date_thu, R.id.tv_date_fri, R.id.tv_date_sat};
	private TextView[] dayViews;

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// A missing type argument defaults to add mode (1), and a missing day defaults to index 0,
		// the Sunday column.
		temperatureType = intFromArguments("Temperature_type",0x01);
		currentDay=intFromArguments("Temperature_crruent_day", 0);
		deviceItem = (DeviceItem)serializeFromArguments("device_item");
		// Stays null in add mode; edit mode and the delete path dereference it without a check.
		schedule=(ScheduleListResponse.ScheduleItem)serializeFromArguments("extra_schedule_item");
	}
	@Override
	protected void initView() {
		scrollView=(ScrollView)findView(R.id.SV);
		modeText = (TextView) findView(R.id.tv_des);
		minusBtn = (com.cydedex.support.widget.LongClickImageView) findView(R.id.img_minus);
		addBtn = (com.cydedex.support.widget.LongClickImageView) findView(R.id.img_add);
		tempNumText = (TextView) findView(R.id.tv_num);
		tempUnitText = (TextView) findView(R.id.tv_num1);
		startTimeText = (TextView) findView(R.id.tv_start_time);
		doubleTempCtrl = (DoubleCtrlView) findView(R.id.mDoubleCtrl);
		temperatureLayout=(LinearLayout)findView(R.id.Tem_Llt);
		repeatLayout=(LinearLayout)findView(R.id.Rep_Llt);
		deleteBtn=(LoadingBtn)findView(R.id.btn_delete);

		// The dual control reports both set points back through this listener, so heatTemp and
		// coolTemp stay current for the JSON builders.
		doubleTempCtrl.setOnTemperSelectListener(new TempSelectListener());
		timePickerContainer = (RelativeLayout) findView(R.id.time_picker_contaner);



		minusBtn.setOnClickListener(this);
		addBtn.setOnClickListener(this);
		deleteBtn.setOnClickListener(this);

		// Holding a button keeps calling the same step methods as a tap, so the range limits and
		// button enabling apply to repeats too; the second argument is the repeat interval passed
		// to the widget.
		minusBtn.setLongClickRepeatListener(new RepeatClickListener(0), 50);
		addBtn.setLongClickRepeatListener(new RepeatClickListener(1), 50);

		// Must run after every findView above, because it writes to these views and to the
		// time-picker container.
		initTemperatureState();

	}

	private class TempSelectListener implements DoubleCtrlView.onTempSelectListener{
		@Override
		public void onTimeReturn(int heatTemp, int coolTemp)
		{
			TemperatureScheduleFragment.this.heatTemp=heatTemp;
			TemperatureScheduleFragment.this.coolTemp=coolTemp;
		}

	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_temperature_add_edit_schedule, null);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add( Menu.NONE, 12, Menu.NONE, getString(R.string.save))
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 12 is the Save entry added in onCreateOptionsMenu. Add mode refuses an empty repeat
		// mask and shows a toast; edit mode skips the check because its repeat row is hidden.
		if(item.getItemId() ==12){
			if(temperatureType == 1 && repeatDays == 0){
				AppUtil.showShortToast("请选择天数");
			}else {
				saveSchedule();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.llt_bar_left:
				getActivity().onBackPressed();
				break;
			case R.id.img_minus:
				decreaseTemperature();
				break;
			case R.id.img_add:
				increaseTemperature();
				break;
			case R.id.btn_delete:
				DialogUtils.showTextDialog(activity, activity.getString(R.string.txt_thermostat_delete),
						getString(R.string.cancel),
						getString(R.string.txt_thermostat_comfirm), false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only the positive button deletes; cancel or dismissing the
								// dialog leaves the schedule untouched.
								if(which == DialogInterface.BUTTON_POSITIVE){
									deleteSchedule();
								}
							}
						});
				break;
			default:
				break;

		}
	}



	private class RepeatClickListener implements com.cydedex.support.widget.LongClickImageView.LongClickRepeatListener
	{
		private int direction ;//0:minus，1：add
		public RepeatClickListener(int direction)
		{
			this.direction=direction;
		}
		@Override
		public void repeatAction()
		{
			if(direction ==0)
				decreaseTemperature();
			else
				increaseTemperature();
		}

	}


	private void initRepeatDays(){
		// Edit mode restores the stored mask; add mode starts with just the current day's bit, so
		// the viewed day is preselected, e.g. currentDay 3 selects the Wednesday column.
		if(temperatureType == 2 && schedule != null){
			repeatDays = schedule.getRepeat_day();
		}else{
			repeatDays= (int) AppUtils.setBitValue(repeatDays,1,currentDay);
		}
		dayViews = new TextView[dayIds.length];
		for (int i = 0; i < dayIds.length; i++) {
			dayViews[i] = (TextView)findView(dayIds[i]);
			// Each day view starts selected exactly when its bit is set, so the views and the mask
			// agree before any tap.
			dayViews[i].setSelected(AppUtils.isBitSet(repeatDays,i));
			dayViews[i].setOnClickListener(new DayClickListener());
		}
	}
	/**
	 * Toggles the tapped day, then derives the whole mask from the selection state of all seven
	 * views. The views are the source of truth, and clearing all of them leaves repeatDays at 0,
	 * which Save blocks in add mode.
	 */
	private class DayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			  // Reset first so bits from the previous mask cannot survive the rebuild below.
			  repeatDays = 0;
			for (int i =0 ; i < dayIds.length ; i++){
				if(dayIds[i] == view.getId()){
					dayViews[i].setSelected(!dayViews[i].isSelected());
					break;
				}
			}
			// rebuild the repeat-day bit mask from the selected day views
			for (int i =0 ; i < dayIds.length ; i++){
				if(dayViews[i].isSelected()){
					repeatDays =(int) AppUtils.setBitValue(repeatDays,1,i);
				}else{
					repeatDays =(int) AppUtils.setBitValue(repeatDays,0,i);
				}
			}
		}
	}



	// work mode 0: heat and cool, 1: cool, otherwise heat
	private void initTemperatureState(){
		int tempWorkMode = deviceItem.work_mode;
		workMode = tempWorkMode;
		// temp_show_type 0 means Fahrenheit; any other value is treated as Celsius.
		isFahrenheit=deviceItem.temp_show_type==0?true:false;
		if(tempWorkMode ==0)
		{
			doubleTempCtrl.setVisibility(View.VISIBLE);
			temperatureLayout.setVisibility(View.GONE);


			// New schedules default to 68/78 °F or 20/26 °C. Stored schedule temperatures are
			// Fahrenheit, so edit mode rounds them for a Fahrenheit display or converts them to
			// rounded Celsius.
			if (temperatureType== 1)
			{
				heatTemp=isFahrenheit?68:20;
			}
			else
			{
				heatTemp=isFahrenheit?AppUtils.roundToInt(schedule.getHeat_temp()):AppUtils.fahrenheitToCelsiusRounded(schedule.getHeat_temp());
			}
			if (temperatureType==1)
			{
				coolTemp=isFahrenheit?78:26;
			}
			else
			{
				coolTemp=isFahrenheit?AppUtils.roundToInt(schedule.getCool_temp()):AppUtils.fahrenheitToCelsiusRounded(schedule.getCool_temp());
			}
			doubleTempCtrl.setUnitMode(isFahrenheit? DoubleCtrlView.Unit.Fahrenheit : DoubleCtrlView.Unit.Celsius);
			// The dual control is seeded with both set points; the same values remain in the
			// fields in case the user saves without touching it.
			doubleTempCtrl.setFristTemp(coolTemp,heatTemp);
			doubleTempCtrl.setDelayTime(0);
			applyTempCtrlStyle();
		}

		else if (tempWorkMode==1)
		{
			if (temperatureType==1)
			{
				coolTemp=isFahrenheit?78:26;
			}
			else
			{
				coolTemp=isFahrenheit?AppUtils.roundToInt(schedule.getCool_temp()):AppUtils.fahrenheitToCelsiusRounded(schedule.getCool_temp());
			}
			tempNumText.setText(String.valueOf(coolTemp));
			tempNumText.setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
			tempUnitText.setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
			modeText.setText(R.string.txt_thermostat_cool);
		}
		else
		{
			if (temperatureType==1)
			{
				heatTemp=isFahrenheit?68:20;
			}
			else
			{
				heatTemp=isFahrenheit?AppUtils.roundToInt(schedule.getHeat_temp()):AppUtils.fahrenheitToCelsiusRounded(schedule.getHeat_temp());
			}
			tempNumText.setText(String.valueOf(heatTemp));
			tempNumText.setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
			tempUnitText.setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
			modeText.setText(R.string.txt_thermostat_heat);
		}

		// Runs after the temperatures are set; it also looks up the day views, so the layout must
		// already be inflated.
		initRepeatDays();
		MultiTimeView multiTimeView = new MultiTimeView(getContext(),timePickerContainer);

		if (temperatureType == 1)
		{
			setTitle( R.string.txt_thermostat_add_new_schedule);
			deleteBtn.setVisibility(View.GONE);
			Calendar calendar = Calendar.getInstance();
			// Minutes are not zero-padded, e.g. 9:05 becomes "9:5"; the split and parseInt below
			// accept that.
			startTime=calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
		}
		else
		{
			setTitle(R.string.txt_thermostat_edit_schedule);
			repeatLayout.setVisibility(View.GONE);
			// The stored start time is in minutes; it is formatted as a padded hh:mm and shifted
			// to local time before parsing.
			startTime= DateUtil.toLocalTimeString(DateUtil.minutesToHhmmPadded(schedule.getStart_time()));
		}
		String[] value = startTime.split(":");
		int hour = Integer.parseInt(value[0]);
		int min = Integer.parseInt(value[1]);
		int section = 0;
		// Converts 24-hour time to the picker's 12-hour form: 14:30 gives hour 2, min 30, section
		// 1; 12:10 gives hour 0, section 1; 0:10 gives hour 0, section 0.
		if (hour >= 12) {
			section = 1;
			hour = hour - 12;
		}
		multiTimeView.setDefaultValue_hour(hour);
		multiTimeView.setDefaultValue_min(min);
		multiTimeView.setDefaultValue_section(section);

		multiTimeView.setSelectListener(new TimeSelectListener());
		multiTimeView.setScrollView(scrollView);

		startTimeText.setText(DateUtil.toAmPmTime(startTime));
	}

	/**
	 * Reverses the 12-hour split done in initTemperatureState, so hour 2 in section 1 becomes
	 * "14:mm" and hour 0 in section 1 becomes 12. The display is refreshed on every pick.
	 */
	private class TimeSelectListener implements MultiTimeView.OnSelectListener {

		@Override
		public void onDatePicked(int hour, int minute, int section) {
			if(section ==1){
				hour = hour +12;
			}
			startTime=hour+":"+minute;

			startTimeText.setText(DateUtil.toAmPmTime(startTime));

		}
	}






	// allowed range: 50-90 in Fahrenheit, 10-32 in Celsius
	private void increaseTemperature()
	{
		// The current value is read back from the text view, so the displayed number is the
		// working value; it must always hold a plain integer.
		int temperature = Integer.parseInt(tempNumText.getText().toString().trim());

		int tempMaxTemperature = isFahrenheit ? 90 : 32;
		int tempMinTemperature = isFahrenheit ? 50 : 10;

		if (isFahrenheit)
		{
			if (temperature < tempMaxTemperature)
			{
				temperature++;
				setDisplayedTemp(temperature);
				// Reaching the top limit disables add, e.g. 89 °F steps to 90 and add turns off.
				if (temperature >= tempMaxTemperature)
				{
					addBtn.setEnabled(false);
				}
				// Leaving the minimum turns minus back on, e.g. stepping from 50 °F to 51
				// re-enables it after it was disabled at 50.
				if (temperature - 1 == tempMinTemperature)
				{
					minusBtn.setEnabled(true);
				}
			}
		}
		else if (temperature < tempMaxTemperature)
		{
			temperature++;
			setDisplayedTemp(temperature);
			if (temperature >= tempMaxTemperature)
			{
				addBtn.setEnabled(false);
			}
			if (temperature - 1 == tempMinTemperature)
			{
				minusBtn.setEnabled(true);
			}
		}
	}

	private void decreaseTemperature()
	{
		// Mirror of increaseTemperature: it works from the shown number and stops at the lower
		// limit.
		int temperature = Integer.parseInt(tempNumText.getText().toString().trim());

		int maxTemperature = isFahrenheit ? 90 : 32;
		int minTemperature = isFahrenheit ? 50 : 10;

		if (isFahrenheit)
		{
			if (temperature > minTemperature)
			{
				temperature--;
				setDisplayedTemp(temperature);
				// Hitting the minimum, e.g. 11 °C down to 10, disables minus; leaving the maximum,
				// e.g. 90 °F down to 89, re-enables add.
				if (temperature <= minTemperature)
				{
					minusBtn.setEnabled(false);
				}
				if (temperature + 1 == maxTemperature)
				{
					addBtn.setEnabled(true);
				}
			}
		}
		else if (temperature > minTemperature)
		{
			temperature--;
			setDisplayedTemp(temperature);
			if (temperature <= minTemperature)
			{
				minusBtn.setEnabled(false);
			}
			if (temperature + 1 == maxTemperature)
			{
				addBtn.setEnabled(true);
			}
		}
	}


	/**
	 * The left half gets heat colours and the right half cool colours, matching heatTemp and
	 * coolTemp in the dual-control mode.
	 */
	private void applyTempCtrlStyle() {

		doubleTempCtrl.getLeftView().getBorder().setBackgroundResource(R.drawable.bg_shape_thermostat_schedule_border);
		doubleTempCtrl.getLeftView().getTvDec().setTextColor(getResources().getColor(R.color.black));
		doubleTempCtrl.getLeftView().getTempNum().setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
		doubleTempCtrl.getLeftView().getTempUnit().setTextColor(getResources().getColor(R.color.text_temperature_heat_color));
		doubleTempCtrl.getLeftView().getMinusBtn().setImageResource(R.drawable.bg_selector_temp_minus_dark);
		doubleTempCtrl.getLeftView().getAddBtn().setImageResource(R.drawable.bg_selector_temp_add_dark);

		doubleTempCtrl.getRightView().getBorder().setBackgroundResource(R.drawable.bg_shape_thermostat_schedule_border);
		doubleTempCtrl.getRightView().getTvDec().setTextColor(getResources().getColor(R.color.black));
		doubleTempCtrl.getRightView().getTempNum().setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
		doubleTempCtrl.getRightView().getTempUnit().setTextColor(getResources().getColor(R.color.text_temperature_cool_color));
		doubleTempCtrl.getRightView().getMinusBtn().setImageResource(R.drawable.bg_selector_temp_minus_dark);
		doubleTempCtrl.getRightView().getAddBtn().setImageResource(R.drawable.bg_selector_temp_add_dark);

	}

	/**
	 * Stores the stepped value in the field that the current single-value mode sends. Only modes 1
	 * (cool) and 2 (heat) store it; any other mode leaves both fields unchanged.
	 */
	private void setDisplayedTemp(int temp) {
		if (workMode == 1) {
			coolTemp = temp;
			tempNumText.setText(String.valueOf(temp));
		} else if (workMode == 2) {
			heatTemp = temp;
			tempNumText.setText(String.valueOf(temp));
		}
	}

	// removes the current day from the existing schedule's repeat days
	private String buildRepeatDayJson(){
		// Fields are appended bare, then wrapped: the first insert and append give {...}, the
		// second give [{...}], a one-element list.
		StringBuffer jsonBuf = new StringBuffer();
		jsonBuf.append("\"op_type\":");
		jsonBuf.append("2");
		jsonBuf.append(",");

		jsonBuf.append("\"schedule_id\":");
		jsonBuf.append(schedule.getSchedule_id());
		jsonBuf.append(",");

		jsonBuf.append("\"repeat_day\":");
		// Only the viewed day's bit is cleared, so deleting from, say, Monday on a
		// Monday-and-Wednesday schedule leaves it repeating on Wednesday.
		jsonBuf.append(AppUtils.clearBit(schedule.getRepeat_day(),currentDay));

		jsonBuf.insert(0, "{").append("}").insert(0,"[").append("]");

		return jsonBuf.toString();
	}
	private void deleteSchedule() {
		loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
		HashMap<String, Object> params = new HashMap<String, Object>();
		// Unlike saving, work_mode comes from the device item, not from the workMode field.
		params.put("physical_id", deviceItem.physical_id);
		params.put("dev_type", 19);
		params.put("is_learning_schedule", deviceItem.schedule_learning);
		params.put("work_mode", deviceItem.work_mode);
		params.put("list", buildRepeatDayJson());

		DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.schedulesSetV2, params, new HttpCallbacks.HttpResultListener() {
			@Override
			public void onHttpResult(int code, JSONObject response) {
				// The loading dialog is dismissed on both outcomes. Only success returns type 2
				// and closes the screen; a failure shows the error and keeps the user here.
				loadingDialog.dismiss();
				if(ResultUtils.isSuccess(code)){
				Intent intent = new Intent();
				intent.putExtra("type",2);
				setResult(Activity.RESULT_OK,intent);
				finish();
				}else{
					AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
				}
			}
		});

	}


	// removes the current day from the old schedule and adds a new one for that day
	private String buildScheduleAndTempJson(){
		// start_time is sent as a UTC time string converted from the local startTime.
		String startUsTime = DateUtil.toUtcTimeString(startTime);
		StringBuffer jsonBuf = new StringBuffer();
		jsonBuf.append("[");


		// First entry: op_type 2 updates the existing schedule with the viewed day removed from
		// its repeat mask.
		jsonBuf.append("{");

		jsonBuf.append("\"op_type\":");
		jsonBuf.append("2");
		jsonBuf.append(",");

		jsonBuf.append("\"schedule_id\":");
		jsonBuf.append(schedule.getSchedule_id());
		jsonBuf.append(",");

		jsonBuf.append("\"repeat_day\":");
		jsonBuf.append(AppUtils.clearBit(schedule.getRepeat_day(),currentDay));
		jsonBuf.append("}");
		jsonBuf.append(",");


		// Second entry: op_type 1 adds a schedule with the edited values that repeats only on the
		// viewed day. Together the two entries split this day off the shared schedule.
		jsonBuf.append("{");

		jsonBuf.append("\"op_type\":");
		jsonBuf.append("1");
		jsonBuf.append(",");

		// Mode 0 sends both set points, 1 only cool, 2 only heat; any other mode sends neither.
		if(workMode ==0)
		{
			jsonBuf.append("\"heat_temp\":");
			// Temperatures are sent in Fahrenheit. Celsius values are converted and formatted with
			// two decimals in Locale.US so the decimal mark is always a dot, e.g. 20 °C is sent as
			// 68.00.
			jsonBuf.append(isFahrenheit?heatTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(heatTemp)));
			jsonBuf.append(",");

			jsonBuf.append("\"cool_temp\":");
			jsonBuf.append(isFahrenheit?coolTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(coolTemp)));
			jsonBuf.append(",");
		}
		else if (workMode==1)
		{
			jsonBuf.append("\"cool_temp\":");
			jsonBuf.append(isFahrenheit?coolTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(coolTemp)));
			jsonBuf.append(",");
		}
		else if (workMode==2)
		{
			jsonBuf.append("\"heat_temp\":");
			jsonBuf.append(isFahrenheit?heatTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(heatTemp)));
			jsonBuf.append(",");
		}
		jsonBuf.append("\"start_time\":");
		jsonBuf.append("\""+startUsTime+"\"");
		jsonBuf.append(",");

		jsonBuf.append("\"repeat_day\":");
		// A mask holding only currentDay's bit, regardless of repeatDays.
		jsonBuf.append(AppUtils.setBitValue(0,1,currentDay));
		jsonBuf.append(",");

		jsonBuf.append("\"work_mode\":");
		jsonBuf.append(workMode);
		jsonBuf.append("}");


		jsonBuf.append("]");

		return jsonBuf.toString();
	}

	/**
	 * Add mode's single op_type 1 entry, using the same temperature and start-time rules as the
	 * edit payload, but with repeatDays taken from the day toggles.
	 */
	private String buildTempOnlyJson(){
		String startUsTime = DateUtil.toUtcTimeString(startTime);
		StringBuffer jsonBuf = new StringBuffer();
		jsonBuf.append("\"op_type\":");
		jsonBuf.append("1");
		jsonBuf.append(",");

		if(workMode ==0)
		{
			jsonBuf.append("\"heat_temp\":");
			jsonBuf.append(isFahrenheit?heatTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(heatTemp)));
			jsonBuf.append(",");

			jsonBuf.append("\"cool_temp\":");
			jsonBuf.append(isFahrenheit?coolTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(coolTemp)));
			jsonBuf.append(",");
		}
		else if (workMode==1)
		{
			jsonBuf.append("\"cool_temp\":");
			jsonBuf.append(isFahrenheit?coolTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(coolTemp)));
			jsonBuf.append(",");
		}
		else if (workMode==2)
		{
			jsonBuf.append("\"heat_temp\":");
			jsonBuf.append(isFahrenheit?heatTemp:String.format(Locale.US,"%.2f",AppUtils.celsiusToFahrenheit(heatTemp)));
			jsonBuf.append(",");
		}
		jsonBuf.append("\"start_time\":");
		jsonBuf.append("\""+startUsTime+"\"");
		jsonBuf.append(",");

		jsonBuf.append("\"repeat_day\":");
		jsonBuf.append(repeatDays);
		jsonBuf.append(",");

		jsonBuf.append("\"work_mode\":");
		jsonBuf.append(workMode);

		// Same wrapping as buildRepeatDayJson: the fields become a one-element list [{...}].
		jsonBuf.insert(0, "{").append("}").insert(0,"[").append("]");

		return jsonBuf.toString();
	}
	private void saveSchedule()
	{
		loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("physical_id", deviceItem.physical_id);
		params.put("dev_type", 19);
		params.put("is_learning_schedule", deviceItem.schedule_learning);
		params.put("work_mode", workMode);
		// Add mode (1) sends one new entry; any other type sends the split-and-add pair, which
		// needs a non-null schedule.
		params.put("list", temperatureType ==1?buildTempOnlyJson():buildScheduleAndTempJson());

		DeviceRequests.sendRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.schedulesSetV2, params, new HttpCallbacks.HttpResultListener() {
			@Override
			public void onHttpResult(int code, JSONObject response) {
				loadingDialog.dismiss();
				if(ResultUtils.isSuccess(code)){
				Intent intent = new Intent();
					if(temperatureType == 1 ){
						// Add mode returns the server's response, parsed by Gson into a
						// ScheduleListResponse, as the data extra.
						intent.putExtra("data",new com.google.gson.Gson().fromJson(response.toString(), ScheduleListResponse.class));
						setResult(Activity.RESULT_OK,intent);
						finish();
					}else if(temperatureType == 2 ){
						// Edit mode updates the local schedule object instead of reparsing:
						// temperatures go back to Fahrenheit and start_time to UTC minutes, so it
						// matches what was sent. Only types 1 and 2 set a result and finish.
						schedule.setCool_temp(isFahrenheit?coolTemp:AppUtils.celsiusToFahrenheit(coolTemp));
						schedule.setHeat_temp(isFahrenheit?heatTemp:AppUtils.celsiusToFahrenheit(heatTemp));
						schedule.setRepeat_day(repeatDays);
						schedule.setStart_time(DateUtil.hhmmToMinutes(DateUtil.toUtcTimeString(startTime)));
						intent.putExtra("data",schedule);
						intent.putExtra("type",1);
						setResult(Activity.RESULT_OK,intent);
						finish();
					}

				}else{
					// On failure the screen stays open with its current values, so the user can
					// retry Save.
					AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
				}
			}
		});

	}
}
