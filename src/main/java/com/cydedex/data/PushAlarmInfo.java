/*
 * Holds one device push message read from JSON and turns its numeric alarm_type into localized
 * notification title and body text. createFromString parses raw text into a JSONObject and passes
 * it to JsonBean.createFromJson, and fromJsonObj fills this object's public fields through Nson.
 * getNotifyTitle and getNotifyDescribe each switch over the same set of alarm types and read their
 * strings from the app Resources. They share device_name, create_time, the irrigation names and
 * the server-sent title and text. Any type they do not list falls back to the motion-alert
 * wording.
 */
package com.cydedex.data;

import android.content.res.Resources;
import android.text.TextUtils;

import com.cydedex.R;
import com.cydedex.data.base.JsonBean;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.nine.nson.Nson;

import org.json.JSONObject;

/**
 * 设备推送消息
 */
public class PushAlarmInfo extends JsonBean {
    private static final long serialVersionUID = 1L;
    /** 设备当前着急状态-非紧急 */
    public static final int NONURGENT_STATUS = 0;
    /** 设备当前着急状态-紧急 */
    public static final int URGENT_STATUS = 1;
    /** 取消着急 */
    public static final int LIFT_URGENT = 2;


    /** 通知的名称 */
    public String title;
    /** 通知的描述 */
	public String text;
    /** 视图类型 */
	public int view_type;
    /** 设备ID */
	public String dev_id;
	/** 设备名称 */
	public String device_name;
    /** 预览图的url地址 */
	public String image_url;
    /** 是否着急状态，0非紧急 1紧急 */
	public int is_urgent = NONURGENT_STATUS;
    /** 创建时间（秒） */
	public long create_time;
    /** 设备通道 */
    public int channel;
	/** 跳转类型 */
    public int redirect;
    public String moving_object;
    /** 方案名称，灌溉推送使用 */
    public String schedule_name;
	/** 区域名称，灌溉推送使用 */
	public String hole_name;
	
	/**
	 * id号
	 */
	public String id;
	/** 当前触发告警的类型 */
	public int alarm_type;
    /** 接收时间 */
	public long receive_time = System.currentTimeMillis();

	/**
	 * Delegates to the generic JsonBean factory, passing this class so the result is typed as
	 * PushAlarmInfo.
	 */
	public static PushAlarmInfo createFromJson(JSONObject jsonObject) {
		return JsonBean.createFromJson(PushAlarmInfo.class,jsonObject);
	}

    /**
     * Any exception from parsing the text or building the bean is printed and swallowed, so
     * callers get null instead of an exception and must check for it.
     */
    public static PushAlarmInfo createFromString(String str) {
        try {
            PushAlarmInfo pushAlarmInfo = createFromJson(new JSONObject(str));
            return pushAlarmInfo;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

	@Override
	public boolean fromJsonObj(JSONObject jsonObject) {
        try {
        	// Fills the fields of this instance in place. Field initializers such as is_urgent and
        	// receive_time have already run by this point.
        	Nson.fromJson(this,jsonObject);
        	return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Reached only when Nson threw; the caller learns of the failure only through this false
		// result.
		return false;
		
	}
	
	
	/**
	 * 获取透传消息的标题
	 */
	public String getNotifyTitle()
	{
		// Titles come from the application's resources rather than an Activity context, so this
		// works outside any UI.
		Resources resources = AppUtil.getAppResources();
		
		String notifyTitle;

		// Several types share one title: 0, 14 and 16 all read as motion, and 8 and 9 both read as
		// sound.
		switch (alarm_type) 
        {
    		case 0:
            case 14:
            case 16:
    			notifyTitle = resources.getString(R.string.txt_notification_title_move);
                break;
            case 4:
            	notifyTitle = resources.getString(R.string.txt_notification_title_io);
                break;
            case 5:
            	notifyTitle = resources.getString(R.string.txt_notification_title_video);
                break;
            case 7:
            	notifyTitle = resources.getString(R.string.txt_notification_title_answer);
                break;
            case 8:
            case 9:
            	notifyTitle = resources.getString(R.string.txt_notification_title_sound);
                break;
            case 10:
            	notifyTitle = resources.getString(R.string.txt_notification_title_missed);
                break;
            case 11:
            	notifyTitle = resources.getString(R.string.txt_notification_title_ring);
                break;
			case 12:
                // The device name is shortened by AppUtils.truncateWithEllipsis with a limit of 12
                // before the door-state text is appended.
                notifyTitle = AppUtils.truncateWithEllipsis(device_name, 12)+resources.getString(R.string.txt_events_alert_door_opened);
                break;
			case 13:
				notifyTitle = AppUtils.truncateWithEllipsis(device_name, 12) + " " + resources.getString(R.string.txt_events_alert_door_closed);
				break;
			case 17:
				notifyTitle = resources.getString(R.string.txt_events_alert_smoke);
				break;
			case 18:
				notifyTitle = resources.getString(R.string.txt_events_alert_combustible_gas);
				break;
			case 19:
				notifyTitle = resources.getString(R.string.txt_events_alert_emergency_button);
				break;
			case 20:
				notifyTitle = resources.getString(R.string.txt_events_alert_home_mode);
				break;
			case 21:
				notifyTitle = resources.getString(R.string.txt_events_alert_away_mode);
				break;
			case 22:
				notifyTitle = resources.getString(R.string.txt_events_alert_sleep_mode);
				break;
			case 23:
				notifyTitle = resources.getString(R.string.txt_events_alert_custom_mode);
				break;
			case 24:
				notifyTitle = resources.getString(R.string.txt_events_alert_buzzer_open);
				break;
			case 25:
				notifyTitle = resources.getString(R.string.txt_events_alert_buzzer_close);
				break;
			case 26:
				notifyTitle = resources.getString(R.string.txt_notification_title_pir);
				break;
			case 27:
				notifyTitle = resources.getString(R.string.txt_notification_title_remote_controller);
				break;
			case 28:
				notifyTitle = resources.getString(R.string.txt_notification_title_water_sensor);
				break;
            case 31:
                notifyTitle = resources.getString(R.string.txt_notification_low_battery);
                break;
            case 32:
                notifyTitle = resources.getString(R.string.txt_notification_shut_down);
                break;
            case 33:
                notifyTitle = resources.getString(R.string.txt_notification_full_charged);
                break;
			case 40:
				notifyTitle = resources.getString(R.string.txt_notification_bill_fail);
				break;
				//以下是灌溉的类型  begin
			case 35:
				// For irrigation, the area name takes precedence. For example, hole_name "Zone A"
				// yields "Zone A " followed by the start_0 string. A null or empty hole_name
				// switches to schedule_name with the plain start string.
				if (hole_name != null
					&& !TextUtils.isEmpty(hole_name)) {
					notifyTitle = hole_name + " " + resources.getString(R.string.txt_notification_irrigation_start_0);
				} else {
					notifyTitle = schedule_name + " " + resources.getString(R.string.txt_notification_irrigation_start);
				}
                break;
			case 36:
				if (hole_name != null
					&& !TextUtils.isEmpty(hole_name)) {
					// Same precedence as the start case: a non-empty hole_name uses the complete_0
					// string, and otherwise schedule_name uses the plain complete string.
					notifyTitle = hole_name + " " + resources.getString(R.string.txt_notification_irrigation_complete_0);
				} else {
					notifyTitle = schedule_name + " " + resources.getString(R.string.txt_notification_irrigation_complete);
				}
                break;
				//灌溉的类型 end
			case 37:
				// Type 37 shows the title sent with the message and returns an empty string rather
				// than null when none was sent.
				notifyTitle = !TextUtils.isEmpty(title) ? title : "";
				break;
            default:
            	// Unknown alarm types, including any added later on the server, are shown with the
            	// motion alert title.
            	notifyTitle = resources.getString(R.string.txt_events_alert_move);
                break;
        }
		
		return notifyTitle;
	}
	
	/**
	 * 获取透传消息的描述
	 */
	public String getNotifyDescribe()
	{
	    // The truncated device name is both the starting result and the first format argument for
	    // most cases below. Types 35 and 36 return it unchanged as their whole description.
	    String notifyDescribe = AppUtils.truncateWithEllipsis(device_name, 12);
		Resources resources = AppUtil.getAppResources();
		
	    switch (alarm_type) 
	    {
	    	case 0:
	    	case 14:
	    	case 16:
	    		// create_time is in seconds, so it is multiplied by 1000 for the millisecond
	    		// formatter. For example, 1,700,000,000 s becomes 1,700,000,000,000 ms. Only the
	    		// motion types and the default use formatTimeLocalized; the other timed types use
	    		// formatTimeAmPm.
	    		notifyDescribe = resources.getString(R.string.txt_notification_alert_move, notifyDescribe, AppUtils.formatTimeLocalized(create_time*1000));
	        	break;
			case 4:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_io, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
				break;
	        case 5:
	        	notifyDescribe = resources.getString(R.string.txt_notification_alert_video, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
	            break;
	        case 7:
	        	notifyDescribe = resources.getString(R.string.txt_notification_alert_door_andswered, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
	            break;
	        case 8:
	        case 9:
	        	notifyDescribe = resources.getString(R.string.txt_notification_alert_sound, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
	            break;
	        case 10:
	        	notifyDescribe = resources.getString(R.string.txt_notification_alert_door_missed, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
	        	break;
			case 11:
				// The ring description takes only the device name, with no time argument.
				notifyDescribe = resources.getString(R.string.txt_notification_alert_ring, notifyDescribe);
				break;
			case 12:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_door_opened, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 13:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_door_closed, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));;
				break;
			// Irrigation descriptions are just the truncated device name; the detail is carried in
			// the title instead.
			case 35:
			case 36:
				break;
			case 17:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_smoke, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));;
				break;
			case 18:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_combustible_gas, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 19:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_emergency_button, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));;
				break;
			case 20:
				// The mode, buzzer, remote and water-sensor strings take only the formatted time
				// and not the device name.
				notifyDescribe = resources.getString(R.string.txt_notification_alert_home_mode, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 21:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_away_mode, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 22:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_sleep_mode, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 23:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_custom_mode, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 24:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_buzzer_open, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 25:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_buzzer_close, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 26:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_pir, notifyDescribe, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 27:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_remoter, AppUtils.formatTimeAmPm(create_time*1000));
				break;
			case 28:
				notifyDescribe = resources.getString(R.string.txt_notification_alert_water_sensor, AppUtils.formatTimeAmPm(create_time*1000));
				break;
	        case 31:
	            // The battery and power types format only the device name, with no time.
	            notifyDescribe = resources.getString(R.string.txt_notification_alert_low_battery, notifyDescribe);
	            break;
	        case 32:
	            notifyDescribe = resources.getString(R.string.txt_notification_alert_shut_down, notifyDescribe);
	            break;
	        case 33:
	            notifyDescribe = resources.getString(R.string.txt_notification_alert_full_charged, notifyDescribe);
	            break;
			case 40:
				// This text is a fixed English literal rather than a resource, so it does not
				// follow the device language.
				notifyDescribe = "There was an issue with your recent payment. Click here to update billing info.";
				break;
			case 37:
				// Type 37 returns the server-sent text as it stands, which may be null if the
				// message had none.
				notifyDescribe = text;
				break;
			default:
	        	// Unknown types get the motion description, matching the default title.
	        	notifyDescribe = resources.getString(R.string.txt_notification_alert_move, notifyDescribe, AppUtils.formatTimeLocalized(create_time*1000));;
	        	break;
	    }
		
		return notifyDescribe;
	}

	/**
	 * Type 11 is the same type that getNotifyTitle labels with the ring title.
	 */
	public boolean isCalling() {
		return alarm_type == 11;
	}
	
	/**
	 * 是否紧急状态
	 */
	public boolean isUrgent() {
		// Only the value 1 counts as urgent. Both 0 (non-urgent) and 2 (urgent lifted) give false.
		return is_urgent == URGENT_STATUS;
	}

	@Override
	public String toString() {
		// Serializes the current field values back to JSON through Nson, which makes logging show
		// the full message.
		return Nson.toJsonString(this);
	}
}
