/*
 * Lets the user pick a local start time and a set of weekdays for a scene schedule, then creates,
 * updates or deletes it on the server through LoginManager2. Stored times differ from the picker's
 * local time by the device zone offset, so initData shifts the stored time forward and
 * submitSchedule shifts it back, rotating the weekday bitmask by one day whenever the shift
 * crosses midnight. onClick keeps repeatDays and selectedDayCount in step with the day views, and
 * submitSchedule refuses to send while no day is selected. Successful replies close the loading
 * dialog, post an EventBus event and return to the previous screen.
 */
package com.cydedex.ui.scene;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.sceneschedule.ScheduleInfo;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.itemview.TextTextItemView;

import java.util.TimeZone;

import org.json.JSONObject;

public class ScheduleAddFragment extends TitleBarFragment implements View.OnClickListener {
	/**
	 * Package-private so ScheduleCreateCallback can dismiss it; submitSchedule and confirmDelete
	 * each assign it before sending a request.
	 */
	Dialog loadingDialog;
	/**
	 * Sunday-first, so index i here is also bit i of repeatDays and of the stored repeat_day mask:
	 * Sunday is bit 0 and Saturday is bit 6.
	 */
	private static final int[] dayViewIds = {
		  	R.id.tv_date_sun, 
		  	R.id.tv_date_mon, 
		  	R.id.tv_date_tue, 
		  	R.id.tv_date_wed, 
		  	R.id.tv_date_thu, 
		  	R.id.tv_date_fri,
   			R.id.tv_date_sat };
	/**
	 * Null until submitSchedule for a new schedule; for an existing one it is the object from the
	 * arguments, edited in place before it is sent.
	 */
	ScheduleInfo scheduleInfo;

	private TimePicker timePicker;
	private View deleteButton;
	private TextTextItemView timeItemView;
	private TextView timeText;
	private TextView[] dayViews = new TextView[dayViewIds.length];

	/**
	 * Weekday bitmask in local time; ScheduleCreateCallback writes it back to the pre-shift value
	 * after a failed create.
	 */
	int repeatDays = 0;
	/**
	 * Number of set bits in repeatDays; zero blocks submitSchedule.
	 */
	private int selectedDayCount;
	/**
	 * Local start time as minutes past midnight, 0 to 1439; for example 4:30 is 270.
	 */
	private int startMinutes = 0;
	private int modeInfo = 0;

	private boolean isNewSchedule = true;

	/**
	 * A null scheduleItem leaves the schedule key out of the arguments, which initData reads as
	 * creating a new schedule.
	 */
	public static ScheduleAddFragment newInstance(int modeIndex,ScheduleInfo scheduleItem) {
		ScheduleAddFragment fragment = new ScheduleAddFragment();

		Bundle arguments = new Bundle();
		arguments.putInt("extra_mode_info", modeIndex);
		if(scheduleItem != null) {
			arguments.putParcelable("extra_schedule_info", scheduleItem);
		}
		fragment.setArguments(arguments);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		modeInfo = intFromArguments("extra_mode_info", 0);
	}
	
	@Override
	public void onDestroyView() {
		// Detaches the listener before the picker is torn down, so late time changes don't reach
		// timeText.
		timePicker.setOnTimeChangedListener(null);
		super.onDestroyView();
	}

	@Override
	protected void onLeftClick() {
		goBack();
	}

	@Override
	protected void onRightClick() {
		submitSchedule();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
		scheduleInfo = (ScheduleInfo) parcelableFromArguments("extra_schedule_info");
		
		setTitle(R.string.set_schedule);

		// Decides both whether the delete button shows and whether submitSchedule adds or updates.
		isNewSchedule = (scheduleInfo == null);

		deleteButton.setVisibility(isNewSchedule ? View.GONE : View.VISIBLE);
		
		timePicker.setOnTimeChangedListener(timeChangedListener);
		timeItemView.setOnClickListener(this);

		if (scheduleInfo != null) {
			// Stored time is shifted to local time; crossing midnight rotates the repeat days
			int time_zone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
			// Integer division truncates the offset to whole hours toward zero; the remaining
			// minutes of the offset are applied separately.
			int hourZone = time_zone / 1000 / 60 / 60;
			// Java's remainder keeps the sign: at UTC-3:30 the offset is -12,600,000 ms, so
			// hourZone is -3 and minuteZone is -30.
			int minuteZone = time_zone / 1000 / 60 % 60;

			int hourOfDay = scheduleInfo.start[0] + hourZone;
			int minuteOfDay = scheduleInfo.start[1] + minuteZone;
			// Carries a minute overflow into the hour; stored 01:10 at UTC-3:30 gives -2:-20,
			// which becomes -3:40.
			if (minuteOfDay < 0) {
				minuteOfDay += 60;
				hourOfDay--;
			} else if (minuteOfDay >= 60) {
				minuteOfDay -= 60;
				hourOfDay++;
			}
			// Local time falls on the previous day: hour -3 becomes 21, and each day bit i moves
			// to bit i-1, with Sunday wrapping to Saturday.
			if(hourOfDay < 0) {
				hourOfDay = hourOfDay + 24;
				int repeat_day = scheduleInfo.repeat_day;
				int repeat;
				for(int i = 0; i < 7; i++) {
					repeat = i-1;
					if(repeat < 0) {
						repeat = 6;
					}
					repeatDays = ((int) AppUtils.setBitValue(repeatDays, AppUtils.getBit(repeat_day, i), repeat % 7));
				}
			}else if(hourOfDay >= 24) {
				hourOfDay -= 24;
				int repeat_day = scheduleInfo.repeat_day;
				int repeat;
				for(int i = 0; i < 7; i++) {
					repeat = i+1;
					if(repeat > 6) {
						repeat = 0;
					}
					repeatDays = ((int) AppUtils.setBitValue(repeatDays, AppUtils.getBit(repeat_day, i), repeat % 7));
				}
			}else {
				repeatDays = scheduleInfo.repeat_day;
			}
			startMinutes = (hourOfDay * 60) + minuteOfDay;
			// Recounts from the shifted mask so that submitSchedule's guard matches what the day
			// views show.
			selectedDayCount = 0;

			for (int i = 0; i < dayViewIds.length; i++) {
				if ((repeatDays & (1 << i)) != 0) {
					dayViews[i].setSelected(true);
					selectedDayCount++;
				}
			}
		}
		updateTimeText();
	}

	/**
	 * For example 270 gives {4, 30}; submitSchedule then shifts this array and stores it as the
	 * schedule's start.
	 */
	private int[] splitMinutes(int minutes) {
		int hour = minutes / 60;
		int minute = minutes - hour * 60;
		return new int[] { hour, minute };
	}

	/**
	 * Pushes startMinutes into the picker and the summary text, so in initData it runs only after
	 * startMinutes is set.
	 */
	private void updateTimeText() {
		int hour = startMinutes / 60;
		int minute = startMinutes - hour*60;
		timePicker.setCurrentHour(hour);
		timePicker.setCurrentMinute(minute);
		timeText.setText(String.format(getResources().getString(R.string.scene_schedule_time_format), formatTime(hour, minute),getAmPmText(hour)));

	}

	private void submitSchedule() {
		// Checked before the loading dialog is shown, so an empty selection leaves no dialog to
		// dismiss.
		if (selectedDayCount <= 0) {
			Logger.logLocation();
			AppUtil.showShortToastRes(R.string.tip_device_set_notify_schedule_seldate_tip);
			return;
		}
		loadingDialog= DialogUtils.showDefaultLoadingDialog(getActivity());
		// Not cancelable, so it stays until a reply handler dismisses it.
		loadingDialog.setCancelable(false);
		int[] minutes = splitMinutes(startMinutes);
		// Local time is shifted back by the zone offset; crossing midnight rotates the repeat days
		int time_zone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
		int hourZone = time_zone / 1000 / 60 / 60;
		
		// Undoes initData's shift: local 4:30 at UTC+8 gives -4:30 here, which the branches below
		// turn into 20:30 with every day moved one earlier.
		minutes[0] -= hourZone;
		minutes[1] -= time_zone / 1000 / 60 % 60;
		if (minutes[1] < 0) {
			minutes[1] += 60;
			minutes[0]--;
		} else if (minutes[1] >= 60) {
			minutes[1] -= 60;
			minutes[0]++;
		}
		// Keeps the local mask; the create callback restores it on failure, and the update path
		// restores it at once below.
		int oldDays=repeatDays;
		if(minutes[0] < 0) {
			minutes[0] = minutes[0] + 24;
			repeatDays = 0;
			Logger.info("oldDays = " + Integer.toBinaryString(oldDays));
			Logger.info("days = " + Integer.toBinaryString(repeatDays));
			for(int i = 0; i < 7; i++) {
				int repeat = i-1;
				if(repeat < 0) {
					repeat = 6;
				}
				repeatDays = ((int) AppUtils.setBitValue(repeatDays, AppUtils.getBit(oldDays, i), repeat % 7));
			}
		}else if(minutes[0] >= 24) {
			minutes[0] = minutes[0] - 24;
			repeatDays = 0;
			for(int i = 0; i < 7; i++) {
				int repeat = i+1;
				if(repeat > 6) {
					repeat = 0;
				}
				repeatDays = ((int) AppUtils.setBitValue(repeatDays, AppUtils.getBit(oldDays, i), repeat % 7));
			}
		}

		if (scheduleInfo == null) {
			// An id of -1 marks a schedule not yet created; the assignments below run for both new
			// and existing objects.
			scheduleInfo = new ScheduleInfo(minutes[0] + ":" + minutes[1], null, modeInfo, repeatDays, -1);
		}

		// The parts are not zero-padded, so 9:05 is sent as "9:5".
		scheduleInfo.start_time = minutes[0] + ":" + minutes[1];
		scheduleInfo.start = minutes;
		scheduleInfo.repeat_day = repeatDays;
		if (isNewSchedule)
			addSchedule(oldDays);
		else {
			// scheduleInfo.repeat_day already holds the shifted mask, so the field goes back to
			// the local one that the day views show.
			repeatDays = oldDays;
			updateSchedule();
		}
	}

	private void confirmDelete() {
		DialogUtils.showResDialogNoTitle(getContext(), R.string.dlg_txt_delete_this_schdeule, R.string.cancel, R.string.txt_confirm, 
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (which == DialogInterface.BUTTON_POSITIVE) {
							loadingDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
							// On success this posts event 320 with the id and leaves the screen;
							// otherwise it shows an error toast and stays.
							LoginManager2.deleteSchedule("" + scheduleInfo.id, new HttpCallbacks.HttpResultListener() {

								@Override
								public void onHttpResult(int errCode, JSONObject jsonResult) {
									loadingDialog.dismiss();
									if (ResultUtils.isSuccess(errCode)) {
										EventBus.post(new EventMessage(320,
												scheduleInfo.id));
										goBack();
									} else {
										AppUtil.showShortToastRes(R.string.errcode_100100107);
									}
								}
							});
						}
					}
				});
	}

	/**
	 * Converts to a 12-hour clock with two-digit parts: 13:05 gives "01:05", 12 stays "12", and
	 * midnight gives "00".
	 */
	public String formatTime(int hour, int minute) {
		if (hour >= 12) {
			if (hour > 12)
				hour -= 12;
		}else if (hour == 0) {
			hour = 0;
		}
		String str = (hour < 10 ? "0" + hour : "" + hour) + ":" + (minute < 10 ? "0" + minute : "" + minute);
		return str;
	}

	/**
	 * Hours 12 to 23 count as PM.
	 */
	public String getAmPmText(int hour) {
		if (hour >= 12) {
			return AppUtil.getStringRes(R.string.pm);
		} else {
			return AppUtil.getStringRes(R.string.am);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Re-syncs the picker and the text from startMinutes.
		case R.id.item_switch_time:
			updateTimeText();
			break;

		case R.id.button_delete:
			confirmDelete();
			break;

		// A day view: toggles it, then rebuilds repeatDays and selectedDayCount from every view's
		// state rather than flipping one bit.
		default:
			selectedDayCount = 0;
			repeatDays = 0;

			for (int i = 0; i < dayViewIds.length; i++) {
				if (dayViewIds[i] == view.getId()) {
					dayViews[i].setSelected(!dayViews[i].isSelected());
					break;
				}
			}

			for (int i = 0; i < dayViewIds.length; i++) {
				if (dayViews[i].isSelected()) {
					repeatDays = (int) AppUtils.setBitValue(repeatDays, 1, i);
					selectedDayCount++;
				} else {
					repeatDays = (int) AppUtils.setBitValue(repeatDays, 0, i);
				}
			}
			break;
		}
	}

	private TimePicker.OnTimeChangedListener timeChangedListener = new TimePicker.OnTimeChangedListener() {

		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			// Ignores changes once the fragment is no longer active.
			if (!isActive()) {
				return;
			}
            int start = hourOfDay * 60 + minute;
            startMinutes = start;
            Logger.info("start = " + startMinutes + " -- hourOfDay = " + hourOfDay + " -- minuteOfDay = " + minute);
            timeText.setText(String.format(getResources().getString(R.string.scene_schedule_time_format),
            		formatTime(hourOfDay, minute),getAmPmText(hourOfDay)));

		}
	};

	/**
	 * oldDays goes to the callback so that a failed create can restore the local mask.
	 */
	private void addSchedule(int oldDays) {
		LoginManager2.addSchedule(scheduleInfo.mode, scheduleInfo.start_time, null, scheduleInfo.repeat_day, new ScheduleCreateCallback(this, oldDays));
	}

	private void updateSchedule() {
		LoginManager2.updateSchedule(scheduleInfo.mode, scheduleInfo.start_time, null, scheduleInfo.repeat_day,
				scheduleInfo.id, new HttpCallbacks.HttpResultListener() {

					@Override
					public void onHttpResult(int errCode, JSONObject jsonResult) {
						loadingDialog.dismiss();
						if (ResultUtils.isSuccess(errCode)) {
							EventBus.post(new EventMessage(319, scheduleInfo));
							goBack();
						} else if(errCode==100500034){
							DialogUtils.showResMessageConfirm(getActivity(), R.string.dlg_txt_the_selected_time_conflit_with_an_existing_scheule, R.string.txt_confirm, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (which == DialogInterface.BUTTON_POSITIVE) {
										dialog.dismiss();
									}
								}
							});
						}else {
							AppUtil.showShortToastRes(R.string.errcode_100100107);
						}

					}
				});
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_scene_mode_schedule_add, null);
	}

	@Override
	protected void initViews2() {
		// initData dereferences these views, so these lookups must have run before it is called.
		timePicker = (TimePicker) findView(R.id.time_picker);
		timeItemView = (TextTextItemView) findView(R.id.item_switch_time);
		timeText = timeItemView.getValueView();
		
		deleteButton = findView(R.id.button_delete);
		deleteButton.setOnClickListener(this);
		
		View dateLayout = findView(R.id.ll_repeat_day);
		for (int i = 0; i < dayViewIds.length; i++) {
			dayViews[i] = (TextView) dateLayout.findViewById(dayViewIds[i]);
			// Reflects repeatDays as it stands here; initData selects the stored days afterwards.
			dayViews[i].setSelected(AppUtils.isBitSet(repeatDays, i));
			dayViews[i].setOnClickListener(this);
		}
	}
}
