/*
 * Holds the irrigation schedules last loaded for a device and answers calendar questions from
 * them. Each schedule's repeat_day is a bit mask tested with AppUtils.isBitSet against a weekday
 * index. canceled_dates holds year-month-day strings with two-digit month and day. loadSchedules
 * refills the shared list, removeSchedule edits it locally, and the other methods only read it.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This is irrigation schedule manager.
 * <p>
 * Manager save current schedules which are loaded from server.
 */
public class ScheduleManager {

	private static ArrayList<IrrigationSchedule> schedules = new ArrayList<IrrigationSchedule>();
	
	/**
	 * Returns the live shared list rather than a copy, so a caller's changes affect every query
	 * here.
	 */
	public static ArrayList<IrrigationSchedule> getSchedules(){
		return schedules;
	}
	
	/*
	 * schedules with working holes on this day of week are all canceled for the date
	 */
	public static boolean isAllCanceledWithHoles(int year , int month, int day) {
		int dayWk = DateUtil.dayOfWeekOf(year, month, day);
		String mString  = String.valueOf(month);
		String dString  = String.valueOf(day);             
		
		// Pads to two digits, so month 3 and day 7 become "03" and "07" and match the form stored
		// in canceled_dates.
		if(mString.length()==1) mString = "0" + mString;
		if(dString.length()==1)  dString = "0" + dString;
		
		String dateString = year + "-" + mString + "-" + dString;
		
		ArrayList<IrrigationSchedule> result = new ArrayList<IrrigationSchedule>();
		for (IrrigationSchedule irrigationSchedule : schedules) {
			if(AppUtils.isBitSet(irrigationSchedule.repeat_day, dayWk) && 
					irrigationSchedule.getWorkingHole().size()>0){
				result.add(irrigationSchedule);
			}
		}
		// Only schedules that repeat on this weekday and have at least one working hole are
		// checked. Starting at true means the answer is true when no schedule qualifies.
		boolean allcancled = true;
		for (IrrigationSchedule irrigation : result) 
			allcancled &= irrigation.canceled_dates.contains(dateString);
		
		return allcancled;
	}
	
	public static boolean isAllCanceled(int year , int month, int day){
		int dayWk = DateUtil.dayOfWeekOf(year, month, day);
		String mString  = String.valueOf(month);
		String dString  = String.valueOf(day);             
		
		if(mString.length()==1) mString = "0" + mString;
		if(dString.length()==1)  dString = "0" + dString;
		
		String dateString = year + "-" + mString + "-" + dString;
		
		ArrayList<IrrigationSchedule> d = new ArrayList<IrrigationSchedule>();
		for (IrrigationSchedule irrigationSchedule : schedules) {
			if(AppUtils.isBitSet(irrigationSchedule.repeat_day, dayWk)){
				d.add(irrigationSchedule);
			}
		}
		// Works like isAllCanceledWithHoles but checks every schedule repeating on that weekday,
		// with or without working holes, and is true when none repeat.
		boolean allcancled = true;
		for (IrrigationSchedule irrigation : d) 
			allcancled &= irrigation.canceled_dates.contains(dateString);
		
		return allcancled;
	}

	public static boolean isDateCanceled(IrrigationSchedule irrigation, String date) {
		
		// The input needs at least three dash-separated parts or the indexing throws. Both sides
		// are padded, so a month written "3" matches one written "03".
		String []arr = date.split("-");
		String year = arr[0];
		String month = arr[1];
		String day = arr[2];
		if(month.length()==1) month = "0" + month;
		if(day.length()==1)  day = "0" + day;
		
		date = year+"-"+month+"-"+day;
		
		boolean contains = false;
		for (String dateString : irrigation.canceled_dates) {
			String[] arr0 = dateString.split("-");
			String year0 = arr0[0];
			String month0 = arr0[1];
			String day0 = arr0[2];
			if(month0.length()==1) month0 = "0" + month0;
			if(day0.length()==1)  day0 = "0" + day0;
			
			dateString = year0+"-"+month0+"-"+day0;
			
			// Scanning continues after a match, and the result only says whether any canceled date
			// equals the padded date.
			if(dateString.contentEquals(date))
				contains = true;
		}
			
		return contains;
	}


	public static ArrayList<IrrigationSchedule> getSchedulesByDay(int weekDay){
		ArrayList<IrrigationSchedule> result = new ArrayList<IrrigationSchedule>();
		for (IrrigationSchedule irrigationSchedule : schedules) {
			if(AppUtils.isBitSet(irrigationSchedule.repeat_day, weekDay)){
				result.add(irrigationSchedule);
			}
		}
		
		return result;
	}

	static ScheduleListener listener;
	public static void loadSchedules(DeviceItem deviceItem, AccessItem accessItem, ScheduleListener listener)
	{
		// The static listener is replaced on every call, so an older request's response reaches
		// the newest listener. On a failed result no callback is made.
		ScheduleManager.listener = listener;
		if (schedules.size() != 0)
			ScheduleManager.listener.onCached(schedules);
		
		DeviceRequests.getIrrigationSchedules(deviceItem.physical_id, accessItem.physical_id, new ApiCallbacks.ListListener<IrrigationSchedule>() {
			
			@Override
			public void onResult(int nResult, List<IrrigationSchedule> result) {
				if (ResultUtils.isSuccess(nResult))
				{
					// Replaces the contents in place, so lists obtained from getSchedules stay
					// current.
					schedules.clear();
					schedules.addAll(result);
					
					ScheduleManager.listener.onLoaded(schedules);
				}
				
			}
		});

	}
	
	public static void removeSchedule(int id){
		// The loop keeps the last index whose schedule_id matches, so only that one entry is
		// removed even if the id appears more than once.
		int position = -1;
		for (int i = 0; i < schedules.size(); i++) {
			if(schedules.get(i).schedule_id == id)
				position = i;
		}
		
		if(position>=0 && position<schedules.size() && schedules.get(position)!=null)
			schedules.remove(position);
	}

	public static ArrayList<Integer> getRepeatDays() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < schedules.size(); i++) {
			IrrigationSchedule schedule = schedules.get(i);
			// Checks bits 0 to 6 and adds each day index once, in order of first appearance across
			// schedules.
			for (int j = 0; j < 7; j++) {
				if(AppUtils.isBitSet(schedule.repeat_day, j) && !result.contains(j))
					result.add(j);
			}
		}
		return result;
	}

	public static interface ScheduleListener
	{
		public void onCached(ArrayList<IrrigationSchedule> schedules);

		public void onLoaded(ArrayList<IrrigationSchedule> schedules);
	}
}
