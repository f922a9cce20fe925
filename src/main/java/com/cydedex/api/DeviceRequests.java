/*
 * Static helpers that build and send requests to the device-management HTTP API. A method picks a
 * host type and an endpoint, and fills an ApiRequest with a token plus its own parameters. The
 * token is usually the new-platform one from LoginManager2; where a platform flag is passed or the
 * method is old-platform only, it comes from OldPlatformBridge. The request then goes to
 * HttpCallbacks.send with a listener. The boolean returned is send's result, or false when a login
 * precondition fails before anything is built; the methods returning void give the caller no such
 * signal. Responses reach callers raw through HttpResultListener, through wrappers such as
 * ResultAdapter and ClassedCallback, or through inline listeners that parse the JSON first. The
 * device list is the heaviest path: OnGetListObserver parses it on an AsyncTask, expands hub
 * accessories into device items and fills group names and hub types before handing the list back
 * on the main thread.
 */
package com.cydedex.api;

import static com.cydedex.config.ApiEndpoints.HostType.HOST_TYPE_ACCESS;
import static com.cydedex.config.ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR;
import static com.cydedex.config.ApiEndpoints.HostType.HOST_TYPE_DISCOVERY;
import static com.cydedex.config.ApiEndpoints.HostType.HOST_TYPE_USER_MGR;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiEndpoints.HostType;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.BatteryLevel;
import com.cydedex.data.CloudVaildDay;
import com.cydedex.data.ImageItem;
import com.cydedex.data.Irrigation.IrrigationSchedule;
import com.cydedex.data.LoginInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.ScheduleData;
import com.cydedex.data.SharingInfo;
import com.cydedex.data.ThermostatUsageData;
import com.cydedex.data.base.JsonBean;
import com.cydedex.data.base.JsonItem;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.AddingDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.DoorChimeInfo;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.data.device.PresetItem;
import com.cydedex.engine.oldplatform.OldPlatformBridge;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devset.thermostat.ScheduleManager;
import com.cydedex.ui.devset.thermostat.ThermostatScheduleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceRequests extends ApiCallbacks {
	/**
	 * Values for the type parameter of the thermostat usage endpoint: getThermostatHistory sends
	 * USAGE_TYPE_HISTORY and getThermostatUsage sends USAGE_TYPE_MULTI. Both fields are public,
	 * static and not final, so code elsewhere can reassign them and change what those requests
	 * send.
	 */
	public static int USAGE_TYPE_HISTORY = 1;
	public static int USAGE_TYPE_MULTI = 2;

	/**
	 * Posts the caller's device list string to the sync endpoint together with the app language. A
	 * null or empty list returns false before any request is built. There is no token check, so
	 * without a login the request still goes out with whatever LoginManager2.getToken returns.
	 */
	public static boolean syncDeviceList(String list, final ResultCallback callback) {
		if (TextUtils.isEmpty(list)) {
			return false;
		}

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceSync);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("language", CydedexApp.getLanguage());
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * A value of -1 leaves the matching cruise field out of the request, so only the fields being
	 * changed are sent. For example, arguments 1, -1, 3 send auto_cruise=1 and cruise_plan=3 and
	 * no cruise_mode.
	 */
	public static boolean modifyDeviceCruise(String physicalId, int autoCruise, int cruiseMode, int cruisePlan, HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/device_modify");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		if (autoCruise != -1)
			req.addIntParam("auto_cruise", autoCruise);
		if (cruiseMode != -1)
			req.addIntParam("cruise_mode", cruiseMode);
		if (cruisePlan != -1)
			req.addIntParam("cruise_plan", cruisePlan);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Sends the on/off state and the schedule mode together in one modify call, typed by
	 * dev.type(). No login check runs, and dev must be non-null because its physical_id is read
	 * first.
	 */
	public static boolean setDeviceOnAndSchedule(DeviceItem dev, int onoff, int automode, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", dev.physical_id);
		req.addIntParam("dev_type",dev.type());
		req.addIntParam("device_on", onoff);
		req.addIntParam("device_schedule", automode);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * settings must be a JSON object string. Only the four light keys present in it are copied
	 * into the request, so a partial object sends only those fields. light_mode and
	 * light_off_after are read as ints, and light_from and light_to as strings. If the string is
	 * not valid JSON, or a value has the wrong type, the exception is printed and the request is
	 * still sent with whatever fields were added before it, at least token, id and dev_type.
	 */
	public static boolean setLightSettings(DeviceItem dev, String settings, final ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", dev.physical_id);
		req.addIntParam("dev_type", dev.type());
		try {
			JSONObject data = new JSONObject(settings);
			if (data.has("light_mode")) {
				req.addIntParam("light_mode", data.getInt("light_mode"));
			}
			if (data.has("light_from")) {
				req.addParam("light_from", data.getString("light_from"));
			}
			if (data.has("light_to")) {
				req.addParam("light_to", data.getString("light_to"));
			}
			if (data.has("light_off_after")) {
				req.addIntParam("light_off_after", data.getInt("light_off_after"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * One flag, isOldPlatform, picks the host, the endpoint and the token key together. The guard
	 * checks only the new-platform token, whichever platform is chosen. On the old platform the
	 * token is sent as tokenid from OldPlatformBridge.getLoginInfo, and it is left out when that
	 * returns null. update_urls is sent only on the new platform and only when non-empty.
	 * version_latest and update_url are always sent.
	 */
	public static boolean upgradeDevice(String physicalId, String passiveId, String version, String url
			, String urls, boolean isOldPlatform, HttpResultListener callback) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		android.util.Log.e("aaa" ,"平台============  "+isOldPlatform);
		ApiRequest req = new ApiRequest(isOldPlatform ? HostType.HOST_TYPE_OLD_APP : HOST_TYPE_DEVICE_MGR,
				isOldPlatform ? ApiEndpoints.oldDeviceUpgrade : ApiEndpoints.deviceUpgrade);
		if (isOldPlatform) {
			LoginInfo loginInfo = OldPlatformBridge.getLoginInfo();
			if (loginInfo != null) {
				req.addParam("tokenid", loginInfo.mTokenID);
			}
		} else {
			req.addParam("token", LoginManager2.getToken());
		}

		req.addParam("physical_id", physicalId);
		if (!TextUtils.isEmpty(passiveId)) {
			req.addParam("passive_id", passiveId);
		}
		if(!TextUtils.isEmpty(urls)){
			if (!isOldPlatform) {
				req.addParam("update_urls", urls);
			}
		}
		req.addParam("version_latest", version);
		req.addParam("update_url", url);
		android.util.Log.e("aaa" ,"升级链接   "+req.getUrl());
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * physical_ids is always sent. gname is added only when non-empty, so a null or empty name
	 * leaves it out of the request.
	 */
	public static boolean updateGroup(String gid, String gname, String
			list, final HttpResultListener callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.groupSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("gid", gid);
		if (!TextUtils.isEmpty(gname)) {
			req.addParam("gname", gname);
		}
		req.addParam("physical_ids", list);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * The waterScheduleSet endpoint serves four operations, told apart by flag: 1 here, 2 in
	 * addScheduleEntry, 3 in deleteSchedule and 4 in cancelSchedule. This one names the hub and
	 * the outlet directly. water_times is a preformatted list string passed through unchanged.
	 */
	public static boolean addWaterSchedule(String hubPhysicalId, String holePhysicalId, String
					scheduleName, String startTime,
										   int repeatDay, String list, final HttpResultListener callback) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterScheduleSet);
		req.addParam("token", LoginManager2.getToken());
		req.addIntParam("flag", 1);
		req.addParam("hub_id", hubPhysicalId);
		req.addParam("physical_id", holePhysicalId);
		req.addParam("schedule_name", scheduleName);
		req.addParam("start_time", startTime);
		req.addIntParam("repeat_day", repeatDay);
		req.addParam("water_times", list);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * Flag 2 addresses an existing schedule by schedule_id, so no hub_id or physical_id is sent.
	 * The start time, repeat days, name and water times are all sent again in full.
	 */
	public static boolean addScheduleEntry(int scheduleId, String startTime, int repeatDay, String list, String scheduleName, final HttpResultListener callback) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterScheduleSet);
		req.addParam("token", LoginManager2.getToken());
		req.addIntParam("flag", 2);
		req.addIntParam("schedule_id", scheduleId);
		req.addParam("start_time", startTime);
		req.addIntParam("repeat_day", repeatDay);
		req.addParam("schedule_name", scheduleName);
		req.addParam("water_times", list);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * Flag 3 sends only the schedule id. Without a valid token it returns false and sends nothing.
	 */
	public static boolean deleteSchedule(int scheduleId, final HttpResultListener callback) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterScheduleSet);
		req.addParam("token", LoginManager2.getToken());
		req.addIntParam("flag", 3);
		req.addIntParam("schedule_id", scheduleId);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * Flag 4 sends canceled_date with the schedule id. The token test is written the other way
	 * round from its neighbours, but the effect is the same: without a valid token it returns
	 * false.
	 */
	public static boolean cancelSchedule(int cancelSchedule, String cancelTime, HttpResultListener listener) {
		if (LoginManager2.hasValidToken()) {
			ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterScheduleSet);
			request.addParam("token", LoginManager2.getToken());
			request.addIntParam("flag", 4);
			request.addIntParam("schedule_id", cancelSchedule);
			request.addParam("canceled_date", cancelTime);
			return HttpCallbacks.send(request, listener);
		}
		return false;
	}

	/**
	 * item is used as the parameter name, so the caller chooses which integer field to set; for
	 * example, ("mute", 1) sends mute=1. Unlike setDeviceStringProperty, this also sends dev_type.
	 */
	public static boolean setDeviceProperty(DeviceItem dev, String item, int value, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.userDeviceSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", dev.physical_id);
		req.addIntParam("dev_type", dev.type());
		req.addIntParam(item, value);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}


	public static boolean setDeviceStringProperty(DeviceItem dev, String item, String value, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.userDeviceSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", dev.physical_id);
		req.addParam(item, value);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * Sends the same caller-named integer field, but to the doorLightSet endpoint, with only the
	 * physical id and no dev_type.
	 */
	public static boolean setDeviceOption(String physicalId, String item, int value, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.doorLightSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addIntParam(item, value);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}
	/**
	 * A devType of -1 leaves dev_type out; any other value is sent. The target is deviceModify,
	 * not the doorLightSet endpoint setDeviceOption uses.
	 */
	public static boolean setDeviceOptionWithType(String physicalId,int devType, String item, int value, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		if (devType != -1) {
			req.addIntParam("dev_type", devType);
		}
		req.addIntParam(item, value);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * Like the four account-link calls after it, this one returns false without a valid token and
	 * otherwise sends the token to a literal path on the HOST_TYPE_ACCESS host.
	 */
	public static boolean unlinkAlexaAccount(HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}

		ApiRequest req = new ApiRequest(HOST_TYPE_ACCESS, "/alexa/unlink_account");
		req.addParam("token", LoginManager2.getToken());
		return HttpCallbacks.send(req, listener);
	}



	/**
	 * code and state are forwarded unchanged with the token. Nothing here checks that either is
	 * non-empty.
	 */
	public static boolean linkAlexaAccount(String code, String state, HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}

		ApiRequest req = new ApiRequest(HOST_TYPE_ACCESS, "/alexa/link_account");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("code", code);
		req.addParam("state", state);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean getAlexaAppUrl(HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_ACCESS, "/alexa/alexa_app_url");
		req.addParam("token",LoginManager2.getToken());
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Same shape as getAlexaAppUrl on its own path; the raw response goes straight to the
	 * listener.
	 */
	public  static  boolean getAlexaFallbackUrl(HttpResultListener listener){
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_ACCESS, "/alexa/fallback_url");
		req.addParam("token",LoginManager2.getToken());
		return HttpCallbacks.send(req, listener);

	}

	public static boolean getAlexaStatus(HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_ACCESS, "/alexa/status");
		req.addParam("token",LoginManager2.getToken());
		return HttpCallbacks.send(req, listener);
	}


	public static boolean setLightColor(String physicalId, String item, String whiteDevType, String light_switch, String rgb, int color_template_id, int template_id, String sunrise, String sunset, int color_id, int theme_id, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.doorLightSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		// Each optional field is sent only when it is not null, or not -1 for the ints. item is
		// the light switch; the fourth argument is the breathe switch.
		if (item !=null){
			req.addParam("light_switch", item);
		}
		if (whiteDevType !=null){
			req.addParam("white_switch", whiteDevType);
		}
		if(light_switch!=null){
			req.addParam("breathe_switch", light_switch);
		}

		if(rgb!=null){
			req.addParam("rgb",rgb);
		}
		if(color_template_id!=-1){
			req.addIntParam("color_template_id",color_template_id);
		}

		if(sunrise!=null){
			req.addParam("sunrise",sunrise);
		}
		if(sunset!=null){
			req.addParam("sunset",sunset);
		}
		if(color_id!=-1){
			req.addIntParam("color_id",color_id);
		}

		if(theme_id!=-1){
			req.addIntParam("theme_id",theme_id);
		}
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * item is sent as temp_bound_switch. The fourth argument goes out as low_bound_temp and the
	 * fifth, named low_temp_bound, as high_bound_temp, so callers must pass the upper bound last.
	 * Both bounds travel as strings.
	 */
	public static boolean setTempBound(String physicalId, int devType,int item, String value, String low_temp_bound, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addIntParam("temp_bound_switch", item);
		req.addParam("low_bound_temp", value);
		req.addParam("high_bound_temp", low_temp_bound);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}


	/**
	 * Sets the zip code, a name and the temperature unit in one modify call. The city argument is
	 * sent under nick_name and tempFormat under temp_show_type.
	 */
	public static boolean setDeviceLocation(String physicalId, int devType, String zip, String city, int tempFormat, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addParam("location_zipcode", zip);
		req.addParam("nick_name", city);
		req.addIntParam("temp_show_type", tempFormat);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}


	/** 查询设备配置
	 * */
	public static boolean getDeviceConfig(String physicalId, HttpResultListener listener) {
		// The token comes from addTokenParam. There is no login check, so the request is sent even
		// without a valid token.
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.SL_alarmer_get);
		addTokenParam(request);
		request.addParam("physical_id", physicalId);
		return HttpCallbacks.send(request, listener);
	}

	/** 设置感应触发设备
	 * */
	public static boolean setLinkageTrigger(String physicalId, int devType, String trigger_physical_id, int
			trigger_device_type, int trigger_on, ResultCallback callback) {
		// Sends the target's id and type, the trigger device's id as trigger_device_id and its
		// type, and trigger_on, to devTriggerSet. The two trigger methods below use SL_alarmer_set
		// instead and name the id trigger_physical_id.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.devTriggerSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addParam("trigger_device_id", trigger_physical_id);
		req.addIntParam("trigger_device_type", trigger_device_type);
		req.addIntParam("trigger_on", trigger_on);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * The differential is sent as a string, so its format is left entirely to the caller.
	 */
	public static boolean setTempDifferential(String physicalId, int devType,String item, ResultCallback callback){
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addParam("temp_differential", item);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}





	/** 设置感应触发设备
	 * */
	public static boolean setTriggerByDevice(AccessItem item, DeviceItem triggerd, int onoff, ResultCallback callback) {
		// The trigger's type comes from DeviceItem.type(), while setTriggerDevice reads
		// AccessItem.device_type directly. Otherwise the two build the same request.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.SL_alarmer_set);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", item.physical_id);
		req.addParam("trigger_physical_id", triggerd.physical_id);
		req.addIntParam("trigger_device_type", triggerd.type());
		req.addIntParam("trigger_on", onoff);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/** 设置感应触发设备
	 * */
	public static boolean setTriggerDevice(AccessItem item, AccessItem triggerd, int onoff, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.SL_alarmer_set);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", item.physical_id);
		req.addParam("trigger_physical_id", triggerd.physical_id);
		req.addIntParam("trigger_device_type", triggerd.device_type);
		req.addIntParam("trigger_on", onoff);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/** 预置位设置
	 * */
	public static boolean setPreset(DeviceItem dev, String presetName, int presetOn, ResultCallback callback) {
		// The preset is keyed by name within the hub identified by dev.physical_id. This sends
		// op_type set; deletePreset sends del with the same name to the same endpoint.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.ptPresetSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", dev.physical_id);
		req.addParam("op_type", "set");
		req.addParam("preset_name", presetName);
		req.addIntParam("preset_on", presetOn);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/** 预置位删除
	 * */
	public static boolean deletePreset(DeviceItem dev, String presetName, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.ptPresetSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", dev.physical_id);
		req.addParam("op_type", "del");
		req.addParam("preset_name", presetName);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * The response goes to a ClassedCallback given PresetItem.class and the caller's listener.
	 * Every typed-list method in this class follows the same pattern with its own item class.
	 */
	public static boolean getPresetList(DeviceItem dev, ListListener<PresetItem> callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.ptPresetGet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", dev.physical_id);
		return HttpCallbacks.send(req, new ClassedCallback<PresetItem>(PresetItem.class, callback));
	}

	/**
	 * Preset positions use their own endpoints, keyed by physical_id rather than by the hub_id the
	 * preset calls above use. The reorder and delete methods below share one change endpoint and
	 * differ only in op_type.
	 */
	public static boolean getPresetPositions(String physicalId, HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/preset_pos_list");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * ppIds is passed as a single string. deletePresetPositions takes the same shape and differs
	 * only in sending op_type delete.
	 */
	public static boolean reorderPresetPositions(String physicalId, String ppIds, HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/preset_pos_change");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addParam("pp_ids", ppIds);
		req.addParam("op_type", "reorder");
		return HttpCallbacks.send(req, listener);
	}

	public static boolean deletePresetPositions(String physicalId, String ppIds, HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/preset_pos_change");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		req.addParam("pp_ids", ppIds);
		req.addParam("op_type", "delete");
		return HttpCallbacks.send(req, listener);
	}


	/** /relation/list
	 * 查询指定的hub下的子设备列表信息
	 * **/
	public static boolean getHubAccessList(String hub_id, int device_type, ListListener<AccessItem> callback) {
		// This overload takes the hub id and type explicitly. The next one reads both from a
		// DeviceItem's physical_id and type().
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationList);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hub_id);
		req.addIntParam("dev_type", device_type);
		return HttpCallbacks.send(req, new ClassedCallback<AccessItem>(AccessItem.class, callback));
	}

	/** 查询hub下的子设备列表信息
	 * **/
	public static boolean getHubAccessList(DeviceItem hub, ListListener<AccessItem> callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationList);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hub.physical_id);
		req.addIntParam("dev_type", hub.type());
		return HttpCallbacks.send(req, new ClassedCallback<AccessItem>(AccessItem.class, callback));
	}

	/**
	 * No login check. The hub id and the accessory id are sent, and the raw response is passed to
	 * the listener.
	 */
	public static boolean getHubAccessDetail(String hubId, String physicalId, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationDetail);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hubId);
		req.addParam("physical_id", physicalId);
		return HttpCallbacks.send(req, listener);
	}


	/** 添加hub到scheduleList
	 * */
	public static boolean setScheduleItems(String physicalId, String list, HttpResultListener callback) {
		// Sends list as schedule_type 6 to scheduleSet, which is the same request setScheduleList
		// builds. The setDeviceSchedule methods instead use schedule_type 7 on the literal
		// schedule path.
		if (!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.scheduleSet);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("schedule_type", 6);
		req.addParam("list",list);
		return HttpCallbacks.send(req, callback);
	}

	// 根据hub_id获取子设备列表，passive_id、passive_type 为可选条件（passive_type 为 -1 时不传）
	public static boolean getPassiveAccessList(String hub_id, int device_type, String passive_id, int passive_type, ListListener<AccessItem> callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationList);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hub_id);
		if (passive_id != null) {
			req.addParam("passive_id", passive_id);
		}
		if (passive_type != -1) {
			req.addIntParam("passive_type", passive_type);
		}
		return HttpCallbacks.send(req, new ClassedCallback<AccessItem>(AccessItem.class, callback));
	}

	/** 获取hub设备列表
	 * */
	public static boolean getHubDevices(boolean isNewPlatform, String hub_id, int dev_type, HttpResultListener listener)
	{
		// The login check follows the platform: the new-platform token or the old-platform
		// session. The host and token below are chosen by the same flag. Both callers send it to
		// start the hub listening for new accessories, and read only its result.
		if(!(isNewPlatform ? LoginManager2.hasValidToken() : OldPlatformBridge.isLoggedIn()))
			return false;

		ApiRequest req = new ApiRequest(isNewPlatform ?
				HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiEndpoints.addRelationListen);
		req.addParam("token", isNewPlatform ? LoginManager2.getToken() : OldPlatformBridge.getToken());
		req.addParam("hub_id", hub_id);


		return HttpCallbacks.send(req, listener);
	}
	/**
	 * Reads hub.hub_id and hub.hub_type, not physical_id and type(), so the item passed must carry
	 * its parent hub's id and type. setHubRelations(DeviceItem, …) and updateHubRelations read the
	 * same fields, while removeHubDevice(DeviceItem, …) and setHubDevice use physical_id.
	 */
	public static boolean setHubList(DeviceItem hub, String list, HttpResultListener listener)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hub.hub_id);
		req.addIntParam("dev_type", hub.hub_type);
		req.addParam("list", list);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Takes the hub id and type explicitly. The result is wrapped in ResultAdapter, whereas
	 * setHubList passes the raw listener through.
	 */
	public static boolean setHubRelations(String hubId, int devType, String list, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hubId);
		req.addIntParam("dev_type", devType);
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	public static boolean setHubRelations(DeviceItem hub, String list, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hub.hub_id);
		req.addIntParam("dev_type", hub.hub_type);
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * Builds exactly the same request as setHubRelations(DeviceItem, String, ResultCallback).
	 */
	public static boolean updateHubRelations(DeviceItem hub, String list, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationSet);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hub.hub_id);
		req.addIntParam("dev_type", hub.hub_type);
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * Sends the device list to the image refresh endpoint on the HOST_TYPE_ACCESS host. The list
	 * is logged before sending, and the response is handled as ImageItem objects.
	 */
	public static boolean getImageList(String list, ListListener<ImageItem> callback) {
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_ACCESS, ApiEndpoints.imgRefresh);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("list", list);
		Logger.info("devlist" + list);
		return HttpCallbacks.send(req, new ClassedCallback<ImageItem>(ImageItem.class, callback));
	}

	/**
	 * No login check on either platform. isNewPlatform chooses the host and the token source
	 * together, and the endpoint is deviceAdd in both cases.
	 */
	public static boolean setSharingList(boolean isNewPlatform, String list, HttpResultListener listener)
	{
		ApiRequest req = new ApiRequest(isNewPlatform ?
				HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiEndpoints.deviceAdd);
		req.addParam("token", isNewPlatform ? LoginManager2.getToken() : OldPlatformBridge.getToken());
		req.addParam("list", list);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Pages through share records with start and count. physical_id narrows the result to one
	 * device when non-empty. The extra true argument to ApiRequest also appears in checkUpgrade
	 * and getUpgradeInfo.
	 */
	public static boolean getSharingList(String physical_id, int start_index, int count, AddingDeviceCallback<SharingInfo> callback)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.shareList, true);
		req.addParam("token", LoginManager2.getToken());
		if(!TextUtils.isEmpty(physical_id))
			req.addParam("physical_id", physical_id);
		req.addIntParam("start", start_index);
		req.addIntParam("count", count);
		return HttpCallbacks.send(req, new ClassedCallback<SharingInfo>(SharingInfo.class, callback));
	}


	/**
	 * This overload deletes share records from a list of ids via shareDel. The int overload
	 * instead posts id and type to shareSet, the endpoint setDevicePermission also uses.
	 */
	public static boolean removeDevices(String id_list, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.shareDel);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("ids", id_list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	public static boolean removeDevices(int id, int type, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.shareSet);
		req.addParam("token", LoginManager2.getToken());
		req.addIntParam("id", id);
		req.addIntParam("type", type);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	public static boolean deleteDevices(String physicalIds, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceDel);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_ids", physicalIds);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * This method and the next two build identical requests: schedule_type 7 on the literal
	 * schedule path, with the argument named userId sent as physical_id.
	 */
	public static boolean setDeviceSchedule(String userId, int deviceType, String list, HttpResultListener listener)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", userId);
		req.addIntParam("schedule_type", 7);
		req.addParam("list", list);
		return HttpCallbacks.send(req, listener);
	}


	public static boolean setDeviceScheduleUpdate(String userId, int deviceType, String list, HttpResultListener listener)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", userId);
		req.addIntParam("schedule_type", 7);
		req.addParam("list", list);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean setDeviceScheduleCopy(String userId, int deviceType, String list, HttpResultListener listener)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/schedule_set");
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", userId);
		req.addIntParam("schedule_type", 7);
		req.addParam("list", list);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Adds only the new-platform token and makes no login check, so methods that need one call
	 * LoginManager2.hasValidToken themselves.
	 */
	private static void addTokenParam(ApiRequest request) {
		request.addParam("token", LoginManager2.getToken());
	}

	/** 通用请求：token 之外的参数取自 params，只传 String、Integer、Long 类型的非空值
	 * */
	public static boolean sendRequest(HostType hostType, String path, HashMap<String, Object> params, HttpResultListener listener) {
		// The token is added first, then every non-null map value whose type is String, Integer or
		// Long. Integer is tested before Long, so 5 is sent as an int and 5L as a long. A Boolean
		// or Double value is skipped without notice. A null map throws before anything is sent.
		ApiRequest req = new ApiRequest(hostType, path);
		addTokenParam(req);
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value != null) {
				if (value instanceof String) {
					req.addParam(key, (String) value);
					continue;
				}
				if (value instanceof Integer) {
					req.addIntParam(key, (Integer) value);
					continue;
				}
				if (value instanceof Long) {
					req.addLongParam(key, (Long) value);
				}
			}
		}
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Calls the wakeup endpoint with only an optional physical id. startLiveVideo uses the same
	 * endpoint and adds the live-video fields.
	 */
	public static boolean getDeviceDetail(String devId, final HttpResultListener callback) {
		if(!LoginManager2.hasValidToken())
			return false;
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.wakeup);
		addTokenParam(req);
		if(!TextUtils.isEmpty(devId))
			req.addParam("physical_id", devId);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * Same wakeup request as getDeviceDetail plus the three integers. An empty devId leaves
	 * physical_id out, while the video fields are always sent.
	 */
	public static boolean startLiveVideo(String devId, int playLiveVideo, int channelId, int mediaType, final HttpResultListener callback) {
		if(!LoginManager2.hasValidToken())
			return false;
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.wakeup);
		addTokenParam(req);
		if(!TextUtils.isEmpty(devId))
			req.addParam("physical_id", devId);
		req.addIntParam("is_play_live_video", playLiveVideo);
		req.addIntParam("channel_id", channelId);
		req.addIntParam("media_type", mediaType);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * op_type and dev_type are sent to deviceReset for the given device. No login check runs.
	 */
	public static boolean setDeviceOpType(String physical_id, int dev_type, int op_type, final HttpResultListener callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceReset);
		addTokenParam(req);
		req.addParam("physical_id", physical_id);
		req.addIntParam("op_type", op_type);
		req.addIntParam("dev_type",dev_type);
		return HttpCallbacks.send(req, callback);
	}
	/**  用于控制安全模式
	 * */
	public static boolean setUserMode(int modeType, ResultCallback callback ) {
		// Sends mode_type to the user-manager host. The inline listener passes on only the error
		// code and drops the response body. A null callback is allowed.
		if(!LoginManager2.hasValidToken())
			return false;
		ApiRequest req = new ApiRequest(HOST_TYPE_USER_MGR, ApiEndpoints.deviceModeReset);
		addTokenParam(req);
		req.addIntParam("mode_type", modeType);
		return HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				if (callback != null) {
					callback.onResult(error);
				}
			}
		});
	}

	/** /device/schedule_set
	 * @param physicalId 设备实体ID
	 * @param scheduleList 列表
	 * */
	public static boolean setScheduleList(String physicalId, String scheduleList, HttpResultListener listener ){
		if (!LoginManager2.hasValidToken()) {
			return false;
		}

		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.scheduleSet);
		addTokenParam(request);
		request.addParam("physical_id", physicalId);
		request.addIntParam("schedule_type", 6);
		request.addParam("list", scheduleList);
		return HttpCallbacks.send(request, listener);
	}

	/**
	 * 设置DeviceItem的alarm_interval数据
	 * @param physicalId 设备实体ID
	 * @param val：alarm_interval
	 * */
	public static boolean setAlarmInterval(String physicalId, int val, HttpResultListener listener)
	{
		if(!LoginManager2.hasValidToken())
		{
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("alarm_interval", val);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * 设置DeviceItem的alarm_duration数据
	 * @param physicalId 设备实体ID
	 * @param val: alarm_duration
	 * */
	public static boolean setDeviceAlarmDuration(String physicalId, int val, HttpResultListener listener){
		if(!LoginManager2.hasValidToken()){
			return false;
		}

		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(request);
		request.addParam("physical_id", physicalId);
		request.addIntParam("alarm_duration", val);
		return HttpCallbacks.send(request, listener);
	}

	/**
	 * /device/schedule_get
	 * 从 physicalId 获取排定列表信息
	 * @param physicalId 设备实体ID
	 * **/
	public static boolean getSchedule(String physicalId, HttpResultListener listener){

		// Reads schedule_type 7, the type the setDeviceSchedule methods write. getScheduleSettings
		// reads type 6 from scheduleGet.
		if(!LoginManager2.hasValidToken()){
			return false;
		}


		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/schedule_get");
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("schedule_type", 7);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean getScheduleSettings(String physicalId, HttpResultListener listener) {
		if (!LoginManager2.hasValidToken()) {
			return false;
		}

		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.scheduleGet);
		addTokenParam(request);
		request.addIntParam("schedule_type", 6);
		request.addParam("physical_id", physicalId);
		return HttpCallbacks.send(request, listener);

	}

	/**
	 * 获取指定设备的状态列表
	 * @param physicalIds 设备的List
	 * */
	public static boolean getDeviceStatusList(String physicalIds, HttpResultListener listener){
		// Always asks for one page, start 0 and count 300, filtered to physicalIds. The
		// app_version value 5.0 is also sent by getDeviceList and loadDevicePage.
		if(!LoginManager2.hasValidToken()){
			return false;
		}

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceList);
		addTokenParam(req);
		req.addIntParam("start", 0);
		req.addIntParam("count", 300);
		req.addParam("physical_ids", physicalIds);
		req.addParam("app_version", "5.0");
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * 设置模式下的设备选项
	 * @param physicalId 设备实体ID
	 * */
	public static boolean setModeOption(String physicalId, int devType, int modeType, String key, int val, ResultCallback callback)
	{
		// key is the caller-chosen parameter name, scoped by mode_type and dev_type. As in
		// setUserMode, the response is reduced to the error code and a null callback is allowed.
		if(!LoginManager2.hasValidToken())
		{
			return false;
		}

		ApiRequest req = new ApiRequest(HOST_TYPE_USER_MGR, ApiEndpoints.deviceModeSet);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("mode_type", modeType);
		req.addIntParam("dev_type", devType);
		req.addIntParam(key, val);
		return HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				if (callback != null)
					callback.onResult(error);
			}
		});
	}

	/**
	 * 设置设备的Schedule List
	 * @param deviceItem 设备
	 * @param userId 用户id，为空时不传
	 * @param flag 标志
	 * @param list 设置列表
	 * */
	public static boolean setScheduleWithList(DeviceItem deviceItem, String userId, int flag, String list, final ResultCallback callback )
	{
		// user_id is sent only when non-empty, while flag and list are passed through as given.
		// deviceItem must be non-null because its physical_id is read. No login check runs.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.scheduleSet);
		addTokenParam(req);
		req.addParam("physical_id", deviceItem.physical_id);
		if(!TextUtils.isEmpty(userId))
			req.addParam("user_id", userId);
		req.addIntParam("flag", flag);
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * 获取排定列表信息，按 is_limit 分为两个列表返回
	 * */
	public static boolean getScheduleList(DeviceItem devItem, final String userId, final int flag,
										  final ScheduleListCallback callback) {
		// Applies the same user_id and flag rules as setScheduleWithList to the read side.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.scheduleGet);
		addTokenParam(req);
		req.addParam("physical_id", devItem.physical_id);
		if (!TextUtils.isEmpty(userId)) {
			req.addParam("user_id", userId);
		}
		req.addIntParam("flag", flag);
		return HttpCallbacks.send(req, new HttpResultListener(){
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				// Both lists start null and are created only when a matching item appears. The
				// callback therefore gets null, not an empty list, for a kind with no entries, and
				// gets both null when the request fails.
				List<ScheduleData> schedules = null;
				List<ScheduleData> repeatsched = null;
				try {
					if (ResultUtils.isSuccess(error)) {
						JSONArray items = resp.getJSONArray("data");
						for (int i = 0; i < items.length(); i++) {
							ScheduleData sd = ScheduleData.createFromJson(items.getJSONObject(i));
							// is_limit 0 goes to the first list; any other value goes to the
							// repeat list. For example, items with is_limit 0, 1, 0 give a
							// schedules list of two and a repeatsched list of one.
							if(sd.is_limit == 0) {
								if (schedules == null)
									schedules = new ArrayList<ScheduleData>();
								schedules.add(sd);
							}
							else
							{
								if(repeatsched == null)
									repeatsched = new ArrayList<ScheduleData>();
								repeatsched.add(sd);
							}
						}
					}
				}catch(Exception e) {
					e.printStackTrace();
				}
				finally {
					// Running the callback in finally means it fires even when parsing throws part
					// way. In that case it receives whatever items were added before the failure.
					if (callback != null)
						callback.onDevicesLoaded(error, schedules, repeatsched);
				}
			}
		});
	}

	/**
	 * Sends op_type add for the devices in opList. removeHubDevice sends del to the same endpoint.
	 * Neither platform has a login check here.
	 */
	public static boolean addHubDevices(boolean isNewPlatform, String hubId, int devType, String opList, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(isNewPlatform ?
				HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiEndpoints.relationBind );
		req.addParam("token", isNewPlatform ? LoginManager2.getToken() : OldPlatformBridge.getToken());
		req.addParam("hub_id", hubId);
		req.addParam("op_type", "add");
		req.addParam("list", opList);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}
	/** 根据实体ID获取用户实体详情查询
	 * 说明：physicalidlist 可为单个ID，或用逗号分隔的多个ID
	 * **/
	public static boolean getDevicesByIds(String id_list, HttpResultListener listener) {
		ApiRequest request = new ApiRequest(HOST_TYPE_USER_MGR, ApiEndpoints.checkBind);
		addTokenParam(request);
		request.addParam("physical_id_list", id_list);
		return HttpCallbacks.send(request,listener);
	}

	/**
	 * The login check, the host and the token source all follow isNewUser: HOST_TYPE_ZINK with the
	 * new-platform token, or the old app host with the bridge token. The response is handled as
	 * JsonItem objects.
	 */
	public static boolean getDeviceList(boolean isNewUser, int deviceCount, String physicalId, ListCallback<JsonItem> callback) {
		if(!(isNewUser ? LoginManager2.hasValidToken() : OldPlatformBridge.isLoggedIn()))
			return false;

		ApiRequest request = new ApiRequest( isNewUser ? HostType.HOST_TYPE_ZINK : HostType.HOST_TYPE_OLD_APP, ApiEndpoints.deviceCount);
		request.addParam("token", isNewUser ? LoginManager2.getToken() : OldPlatformBridge.getToken());
		request.addParam("physical_id", physicalId);
		request.addIntParam("device_count", deviceCount);
		return HttpCallbacks.send(request, new ClassedCallback<JsonItem>(JsonItem.class, callback));
	}

	/**
	 * Listener for the device-list endpoint, created fresh for each request by loadDevicePage and
	 * getDeviceList. onHttpResult stores the error code and starts an AsyncTask. The task parses
	 * in doInBackground and delivers in onPostExecute on the main thread. errorCode and addition
	 * are instance fields because both phases of the task read them.
	 */
	static class OnGetListObserver implements HttpResultListener {
		private DeviceListListener listener = null;
		private int addition = 0;
		private int errorCode = 0;
		private int dev_type;

		public OnGetListObserver(int dev_type, DeviceListListener callback)
		{
			this.dev_type = dev_type;
			listener = callback;
		}

		// 将hub的子设备展开为独立的设备项，能力位从hub及子设备信息推算
		private void copyPassiveDevices(DeviceItem hub, List<DeviceItem> newList)
		{
			// Each AccessItem in hub.passive_device becomes a new DeviceItem appended to newList.
			// Shared fields (AES key, online state, capacities, time zone, image, owner and
			// permission) are copied from the hub, and per-accessory fields from the AccessItem. A
			// null passive_device adds nothing.
			int i = 0;
			while(hub.passive_device != null && i < hub.passive_device.size()) {
				AccessItem acc = hub.passive_device.get(i);
				DeviceItem item = DeviceItem.newInstance(acc.physical_id, acc.device_type);

				item.aes_key = hub.aes_key;
				item.device_online = hub.device_online;
				item.device_extend_capacity = hub.device_extend_capacity;
				item.device_supply_capacity = hub.device_supply_capacity;

				item.hub_id = hub.physical_id;
				item.hub_type = hub.type();
				item.image_url = hub.image_url;
				item.time_zone = hub.time_zone;
				item.device_capacity_func = hub.device_capacity_func;
				item.device_capacities = hub.device_capacities;
				item.device_on = hub.device_on;
				item.is_owner = hub.is_owner;
				item.owner_id = hub.owner_id;
				item.from_email = hub.from_email;
				item.permission = hub.permission;

				// physical_id is set again after newInstance, and device_type is forced to 31
				// whatever acc.device_type was, so every expanded item reports that type.
				item.physical_id = acc.physical_id;
				item.device_type = 31;
				item.device_name = acc.device_name;
				item.device_model = acc.device_model;
				item.device_backlight = acc.device_backlight;
				item.device_volume = acc.device_volume;

				item.mute = acc.mute;
				item.imageflip = acc.imageflip;

				item.no_read_num = acc.no_read_num;
				// Bit 0 of the accessory's device_capacity sets extend bits 11 and 16 (0x800,
				// 0x10000) and supply bit 7 (0x80). When bit 0 is clear, each of those bits for
				// which isExtendValid returns true is passed through AppUtils.invertBitAt. These
				// fields start as the hub's values, so the accessory's bit decides what happens to
				// the inherited ones. Bit 1 (0x02) adds extend bit 20 (0x100000); for example,
				// device_capacity 3 sets all four bits.
				if((acc.device_capacity & 0x01) != 0)
				{
					item.device_extend_capacity |= 0x800L;
					item.device_extend_capacity |= 0x10000L;

					item.device_supply_capacity |= 0x80L;
				}
				else
				{
					if(item.isExtendValid(11, false))
						item.device_extend_capacity = AppUtils.invertBitAt(item.device_extend_capacity, 11, 64);
					if(item.isExtendValid(16, false))
						item.device_extend_capacity = AppUtils.invertBitAt(item.device_extend_capacity, 16, 64);
					if(item.isExtendValid(7, true))
						item.device_supply_capacity = AppUtils.invertBitAt(item.device_supply_capacity, 7, 64);


				}
				if((acc.device_capacity & 0x02) != 0)
				{
					item.device_extend_capacity |= 0x100000L;
				}
				item.alarm_duration = acc.alarm_duration;
				item.device_version = acc.device_version;
				item.frame_rate = acc.frame_rate;
				item.channel_id = acc.channel_id;
				// Strict thresholds map the percent to a level: above 75 is FULL, 51–75 HIGH_75,
				// 21–50 HIGH_50, 6–20 LOW and 5 or below EMPTY. For example, 60 gives HIGH_75, and
				// exactly 75 gives HIGH_75 too. The level is written into the AccessItem itself as
				// well as into the new item.
				int percent = acc.battery_percent;
				if (percent > 75)
					acc.battery_level = BatteryLevel.FULL.value();
				else if (percent > 50)
					acc.battery_level = BatteryLevel.HIGH_75.value();
				else if (percent > 20)
					acc.battery_level = BatteryLevel.HIGH_50.value();
				else if (percent > 5)
					acc.battery_level = BatteryLevel.LOW.value();
				else
					acc.battery_level = BatteryLevel.EMPTY.value();
				item.battery_level = acc.battery_level;
				item.battery_percent = acc.battery_percent;

				// Switch bit 2 marks mute as settable and status bit 2 records that it is on. Bit
				// 4 does the same for image flip, which counts as on when imageflip is 3. These
				// checks run after the extend bits were adjusted above, so they see the
				// accessory's bits.
				if(item.isExtendValid(16, false)) {//设备支持静音
					item.capacity_setting_switch |= 2L;
					if (item.isMuteon())
						item.capacity_setting_switch_status |= 2L;
				}
				if(item.isExtendValid(20, false)) {//设备支持翻转
					item.capacity_setting_switch |= 4L;
					if (item.imageflip == 3)
						item.capacity_setting_switch_status |= 4L;
				}

				// Two setting items are set on every expanded accessory. Two more follow supply
				// bit 7 and bit 19, each tested with isExtendValid and true.
				item.capacity_setting_item |= 0x8000L;
				item.capacity_setting_item |= 0x100000000L;

				if(item.isExtendValid(7, true))
				{
					item.capacity_setting_item |= 0x800000L;
				}
				if(item.isExtendValid(19, true))
				{
					item.capacity_setting_item |= 0x200000000L;
				}


				item.create_time = acc.create_time;
				newList.add(item);
				++ i;
			}
		}

		@Override
		public void onHttpResult(int error, final JSONObject resp) {
			// errorCode is stored before the task starts, so both task phases read this response's
			// code. Parsing runs only on success; otherwise the task returns null and the listener
			// gets the error with a null list and addition still 0.
			errorCode = error;

			new AsyncTask()  {
				@Override
				protected Object doInBackground(Object[] params) {
					Logger.debugTagged("dbg", "-----OnGetListObserver-----1");
					List<DeviceItem> newList = null;
					try {
						if (ResultUtils.isSuccess(errorCode)) {
							JSONObject data = resp;

							// addition is read before the list is created, so a response without
							// it throws and a null list is delivered. A failure after that point
							// leaves a partly filled list, which is still delivered.
							addition = data.getInt("addition");
							// 解析本用户设备列表
							newList = new ArrayList<DeviceItem>();
							Set<String> nvrList = new HashSet<String>();

							//分组信息按gid保存，用于给设备填写分组名
							Map<String, DeviceItem> groupList = new HashMap<String, DeviceItem>();
							// Groups come first in the result and are indexed by gid so the later
							// pass can copy their names. Devices follow.
							if (data.has("group")) {
								JSONArray items = data.getJSONArray("group");
								Logger.info("group_list = " + items.toString());
								for (int i = 0; i < items.length(); i++) {
									DeviceItem sd = DeviceItem.createFromJson(items.getJSONObject(i));
									if (sd != null) {
										newList.add(sd);

										groupList.put(sd.gid, sd);
									}
								}
							}
							//解析设备
							if (data.has("data")) {
								JSONArray items = data.getJSONArray("data");
								for (int i = 0; i < items.length(); i++) {
									DeviceItem item = DeviceItem.createFromJson(items.getJSONObject(i));
									if (item != null) {
										newList.add(item);
										if (item.isNvr()) {
											nvrList.add(item.physical_id);
										}
										// The accessories of a device whose type() is 30 are
										// appended right after it, so they sit between that device
										// and the next one.
										if (item.type() == 30) {
											copyPassiveDevices(item, newList);
										}
									}
								}
							}
							// 设置nvr子设备的hub类型及设备的分组名

							for(DeviceItem item : newList){
								// This pass runs after the whole response is parsed, so order does
								// not matter. An item whose hub_id belongs to an item with isNvr()
								// true gets hub_type 1. An item whose gid matches a group, the
								// group item included, gets that group's gname.
								if(nvrList.contains(item.hub_id)) {
									item.hub_type = 1;
								}
								if (groupList.containsKey(item.gid))
									item.gname = groupList.get(item.gid).gname;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					Logger.debugTagged("dbg", "-----OnGetListObserver-----2");
					return newList;
				}

				@Override
				protected void onPostExecute(Object result) {
					// Runs on the main thread. A null listener, which the secondary old-platform
					// request from getDeviceList has, means the parsed list is discarded.
					if(listener != null)
					{
						listener.onDevicesLoaded(errorCode, (List<DeviceItem>)result, addition);
					}
				}
			}.execute();
		}
	}

	/**
	 * Old-platform counterpart of getDeviceList. It is checked against the old-platform login,
	 * sends the bridge token with a dev_type filter, and uses the same OnGetListObserver parsing.
	 */
	public static boolean loadDevicePage(int page_start, int page_count, int dev_type, DeviceListListener callback)
	{
		if(!OldPlatformBridge.isLoggedIn())
			return false;
		ApiRequest req = new ApiRequest(HostType.HOST_TYPE_OLD_APP, ApiEndpoints.deviceList);
		req.addParam("token", OldPlatformBridge.getToken());
		req.addIntParam("start", page_start );
		req.addIntParam("count", page_count);
		req.addIntParam("dev_type", dev_type);
		req.addParam("app_version", "5.0");
		return HttpCallbacks.send(req, new OnGetListObserver(dev_type, callback));
	}

	public static boolean getDeviceList(int start_index, int requestCount, int dev_type, DeviceListListener callback) {
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceList);
		addTokenParam(req);
		req.addIntParam("start", start_index);
		req.addIntParam("count", requestCount);

		// A dev_type of 131059 leaves device_types out of the request; any other value is sent as
		// the type filter.
		if(dev_type != 131059)
			req.addIntParam("device_types", dev_type);


		req.addParam("app_version", "5.0");//设置版本号
		boolean succ =  HttpCallbacks.send(req, new OnGetListObserver(dev_type, callback));

		// Outside the Cydedex variant, the same page is also requested from the old platform with
		// no listener. The return value reflects only the first send. If the old platform is not
		// logged in, loadDevicePage returns false and that result is ignored.
		if(!AppConfig.isCydedexVariant())
			loadDevicePage(start_index, requestCount, dev_type, null);
		return succ;
	}

	/**
	 * Sends item.physical_id as hub_id and no dev_type, unlike the setHubRelations overloads.
	 */
	public static boolean setHubDevice(DeviceItem item, String op_list, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationSet);
		addTokenParam(req);
		req.addParam("hub_id", item.physical_id);
		req.addParam("list", op_list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}



	/**获取hub信息
	 * */
	public static boolean getHubInfo(DeviceItem item, HttpResultListener listener)
	{
		// Sends the item's hub_id and hub_type plus its own physical_id to lockFingerList, so the
		// item must carry its hub fields.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.lockFingerList);
		addTokenParam(req);
		req.addParam("hub_id", item.hub_id);
		req.addIntParam("dev_type",item.hub_type);
		req.addParam("physical_id", item.physical_id);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean setHubOp(DeviceItem item, int op_type, String op_list, HttpResultListener listener )
	{
		// Unlike addHubDevices and removeHubDevice, op_type here is an integer and the endpoint is
		// relationBindAlt. The item's hub fields and its own id are all sent.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationBindAlt);
		addTokenParam(req);
		req.addParam("hub_id", item.hub_id);
		req.addIntParam("dev_type",item.hub_type);
		req.addParam("physical_id", item.physical_id);
		req.addIntParam("op_type", op_type);
		req.addParam("list", op_list);
		return HttpCallbacks.send(req, listener);
	}



	/**
	 * 删除hub下的子设备
	 * */
	public static boolean removeHubDevice(String hub_id, int device_type, String list, ResultCallback callback)
	{
		// Sends op_type del to the same endpoint addHubDevices uses with add. The DeviceItem
		// overload below reads the hub id from hub.physical_id.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationBind);
		addTokenParam(req);
		req.addParam("hub_id", hub_id);
		req.addParam("op_type", "del");
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * 删除hub下的子设备
	 * */
	public static boolean removeHubDevice(DeviceItem hub, String list, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationBind);
		addTokenParam(req);
		req.addParam("hub_id", hub.physical_id);
		req.addParam("op_type", "del");
		req.addParam("list", list);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}
	/** 获取正在添加的设备信息
	 * */
	public static boolean getAddingDevices(boolean isNewPlatform, AddingDeviceCallback<AddingDeviceItem> callback)
	{
		// The guard checks the new-platform token even when isNewPlatform is false. The old
		// platform receives its token under tokenid, as in upgradeDevice, while the other
		// two-platform methods use token.
		if(!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(isNewPlatform ? HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiEndpoints.addingDevsGet);
		if(isNewPlatform) {
			req.addParam("token", LoginManager2.getToken());
		}
		else{
			req.addParam("tokenid", OldPlatformBridge.getToken());

		}
		return HttpCallbacks.send(req, new ClassedCallback<AddingDeviceItem>(AddingDeviceItem.class, callback));
	}

	/**
	 * Both filters are optional and left out when empty. add_data is sent as physical_id.
	 */
	public static boolean searchDevice(String dev_model, String add_data, HttpResultListener callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceSearch);
		addTokenParam(req);
		if(!TextUtils.isEmpty(dev_model))
			req.addParam("device_model", dev_model);
		if(!TextUtils.isEmpty(add_data))
			req.addParam("physical_id", add_data);
		return HttpCallbacks.send(req, callback);
	}


	/**
	 * An empty dev_id sends no device filter, and a mode of -1 sends no mode filter. getPushAlarms
	 * builds the same request but handles the response as PushAlarmItem objects.
	 */
	public static boolean getModeAlarms(String dev_id, int mode, HttpResultListener listener)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_USER_MGR, ApiEndpoints.deviceModeGet);
		addTokenParam(req);
		if(!TextUtils.isEmpty(dev_id))
			req.addParam("physical_id", dev_id);

		if(-1 != mode)
			req.addIntParam("mode_type", mode);

		return HttpCallbacks.send(req, listener);
	}


	public static boolean getPushAlarms(String dev_id,int mode,  ListListener<PushAlarmItem> listener){
		if(!LoginManager2.hasValidToken()) {
			return false;
		}
		ApiRequest req = new ApiRequest(HOST_TYPE_USER_MGR, ApiEndpoints.deviceModeGet);
		addTokenParam(req);

		if(!TextUtils.isEmpty(dev_id))
			req.addParam("physical_id", dev_id);

		if(-1 != mode)
			req.addIntParam("mode_type", mode);

		return HttpCallbacks.send(req, new ClassedCallback<PushAlarmItem>(PushAlarmItem.class, listener));

	}

	public static boolean setModeBuzzer(DeviceItem dev, String did, int modeBuzzer, ResultCallback callback)
	{
		// did is sent as physical_id, and dev supplies the hub id and type. The callback receives
		// only the error code, and may be null.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModeBuzzer);
		addTokenParam(req);
		req.addParam("physical_id", did);
		req.addParam("hub_id", dev.physical_id);

		req.addIntParam("dev_type", dev.type());
		req.addIntParam("mode_buzzer", modeBuzzer);
		return HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				if (callback != null)
					callback.onResult(error);
			}
		});
	}

	/**
	 * 设置温度数据
	 * @param mode 0:AUTO, 1:COOLING, 2:HEATING
	 **/
	public static boolean setTemperature(String physicalId, int devType, int mode, int coolTemp, int heatTemp, ResultCallback callback) {

		// Exactly one temperature field is chosen by mode. Mode 0 joins both values as cool-heat,
		// so cool 78 and heat 68 give auto_temp "78-68". Mode 1 sends only coolTemp and mode 2
		// only heatTemp. Any other mode sends the request with no temperature field.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);

		String str_auto = coolTemp + "-" + heatTemp;
		switch (mode) {
			case 0:
				req.addParam("auto_temp", str_auto);
				break;
			case 1:
				req.addIntParam("cool_temp",coolTemp);
				break;
			case 2:
				req.addIntParam("heat_temp",heatTemp);
				break;
		}
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/** 设置分组属性
	 * */
	public static boolean setGroupProperty(DeviceItem dev, String item, int value, ResultCallback callback) {
		// dev.physical_id is sent as gid, so the item passed must be a group item that holds its
		// gid in physical_id. The request goes to the user-manager host.
		ApiRequest req = new ApiRequest(HOST_TYPE_USER_MGR, ApiEndpoints.groupModify);
		addTokenParam(req);
		req.addParam("gid", dev.physical_id);
		req.addIntParam(item, value);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	public static boolean setSpecialDay(DeviceItem device, String temp, int spDay, int spMin, int spVal, HttpResultListener callback) {
		// temp is sent as content alongside the three integer special-day fields. No login check
		// runs, and the raw response goes to callback.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.thermostatScheduleSet);
		addTokenParam(req);
		req.addParam("physical_id", device.physical_id);
		req.addParam("content", temp);
		req.addIntParam("specialday", spDay);
		req.addIntParam("specialmin", spMin);
		req.addIntParam("specialvalue", spVal);
		return HttpCallbacks.send(req, callback);
	}

	/**
	 * 设置温度显示类型
	 * @param physicalId 设备实体id
	 * @param val: dev_type
	 * @param tempType：temp_show_type
	 * */
	public static boolean setTempShowType(String physicalId,int val, int tempType, ResultCallback callback){
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", val);
		req.addIntParam("temp_show_type", tempType);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	//设置devicetype
	public static void setDeviceTypeInfo(DeviceItem
										  device,int val, HttpResultListener
											 listener){
		// Returns nothing, so a failed send is invisible to the caller. listener must be non-null
		// because the forwarding listener calls it without a check. device.device_type is sent as
		// device_type and val as dev_type.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceVolume);
		addTokenParam(req);
		req.addParam("physical_id", device.physical_id);
		req.addIntParam("device_type", device.device_type);
		req.addIntParam("dev_type", val);
		HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				listener.onHttpResult(error,resp);
			}
		});
	}

	public static boolean setBacklightSwitch(String physicalId, int devType, int backlightSwitch, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id",physicalId);
		req.addIntParam("dev_type", devType);
		req.addIntParam("backlight_switch", backlightSwitch);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	public static boolean setBacklightTime(String physicalId, int devType, String backlightTime, ResultCallback callback){
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addParam("backlight_time", backlightTime);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	public static boolean setScheduleLearning(String physicalId, int devType, int scheduleLearning, ResultCallback callback){
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addIntParam("schedule_learning", scheduleLearning);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/** 禁止或开启
	 * */
	public static boolean setMute(final DeviceItem device, int device_volume, final ResultCallback callback) {
		// A null device returns false before anything is built. The device_volume argument is sent
		// under the mute key, and the device's type() under device_type.
		if (device == null)
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.setMute);
		addTokenParam(req);
		req.addParam("physical_id", device.physical_id);
		req.addIntParam("mute", device_volume);
		req.addIntParam("device_type", device.type());

		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * Returns nothing, and the listener must be non-null for the same reason as in
	 * setDeviceTypeInfo. Only the id and device_volume are sent, with no type.
	 */
	public static void setDeviceVolume(DeviceItem device, int volume, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", device.physical_id);
		req.addIntParam("device_volume", volume);
		HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				listener.onHttpResult(error,resp);
			}
		});
	}

	/**
	 * Same void, forward-without-check pattern as setDeviceVolume, carrying motion_trace instead.
	 */
	public static void setMotionTrace(String physicalId, int motionTrace, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("motion_trace", motionTrace);
		HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				listener.onHttpResult(error,resp);
			}
		});
	}

	/**
	 * Creates a group named gname. physical_ids is added only when list is non-empty, so the
	 * request may go out with no members.
	 */
	public static boolean setGroupDevices(String gname, String list, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.groupAdd);
		addTokenParam(req);
		req.addParam("gname", gname);

		if(!TextUtils.isEmpty(list))
			req.addParam("physical_ids", list);

		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Two-platform form of setGroupDevices. physical_ids is always sent, and the host and token
	 * source follow isNewPlatform.
	 */
	public static boolean addGroup(boolean isNewPlatform, String gname, String physicalIds, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(isNewPlatform ? HOST_TYPE_DEVICE_MGR : HostType.HOST_TYPE_OLD_APP, ApiEndpoints.groupAdd);
		req.addParam("token", isNewPlatform ? LoginManager2.getToken() : OldPlatformBridge.getToken());
		req.addParam("gname", gname);
		req.addParam("physical_ids", physicalIds);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean getGroupInfo(String gid, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.groupInfo);
		addTokenParam(req);
		req.addParam("gid", gid);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Sends gid to groupDelAlias and reports only a result code through ResultAdapter.
	 */
	public static boolean getGroupMembers(String gid, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.groupDelAlias);
		addTokenParam(req);
		req.addParam("gid", gid);

		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}



	/** 设置设备工作模式   */
	public static boolean setWorkMode(String physical_id, int dev_type, int type, final ResultCallback callback) {
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(request);

		request.addParam("physical_id", physical_id);
		request.addIntParam("dev_type", dev_type);
		request.addIntParam("work_mode", type);
		return HttpCallbacks.send(request,new ResultAdapter(callback));
	}


	/**
	 * Sets a caller-named integer field with dev_type. setDeviceStringValue does the same for
	 * strings but sends the type under the device_type key.
	 */
	public static boolean setDeviceValue(DeviceItem device, String k, int v, final ResultCallback callback) {
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(request);
		request.addParam("physical_id", device.physical_id);
		request.addIntParam("dev_type", device.type());
		request.addIntParam(k,v);
		return HttpCallbacks.send(request,new ResultAdapter(callback));
	}

	/** /device/modify*/
	public static boolean setSendLocation(String physical_id,int dev_type, String phsicalDevList, final ResultCallback callback){
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(request);

		request.addParam("physical_id", physical_id);
		request.addIntParam("dev_type", dev_type);
		request.addParam("location_zipcode", phsicalDevList);
		return HttpCallbacks.send(request,new ResultAdapter(callback));
	}




	/**
	 * Updates one share record by id on shareSet, sending the permission string unchanged.
	 */
	public static boolean setDevicePermission(int shareId, String permission, final ResultCallback callback ) {
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.shareSet);
		addTokenParam(request);
		request.addIntParam("id", shareId);
		request.addParam("permission", permission);
		return HttpCallbacks.send(request, new ResultAdapter(callback));
	}

	public static boolean setDeviceStringValue(final DeviceItem device, String key, String value, final ResultCallback callback) {
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(request);
		request.addParam("physical_id", device.physical_id);
		request.addIntParam("device_type", device.type());
		request.addParam(key, value);
		return HttpCallbacks.send(request, new ResultAdapter(callback));
	}

	/**
	 * Argument and key names differ here: timeZone is sent as type and mediaType as flag. start
	 * and count page through the records, and start_time and end_time are sent as ints.
	 */
	public static boolean getVideoRecords(String physical_id, int timeZone, int start_index, int requestCount, int mediaType, int channelId, int start_time, int end_time, HttpResultListener listener){
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.videoClip);
		addTokenParam(request);
		request.addParam("physical_id", physical_id);
		request.addIntParam("start", start_index);
		request.addIntParam("count", requestCount);
		request.addIntParam("type", timeZone);
		request.addIntParam("channel_id", channelId);
		request.addIntParam("flag", mediaType);
		request.addIntParam("start_time", start_time);
		request.addIntParam("end_time",end_time);
		return HttpCallbacks.send(request, listener);
	}

	/**
	 * Reads trigger links from devTriggerGet, the read side of setLinkageTrigger, and handles them
	 * as DoorChimeInfo objects.
	 */
	public static boolean getDoorChimes(String id,  int dev_type, ListListener<DoorChimeInfo> listener){
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.devTriggerGet);
		addTokenParam(req);
		req.addParam("physical_id", id);
		req.addIntParam("dev_type", dev_type);
		return HttpCallbacks.send(req, new ClassedCallback<DoorChimeInfo>(DoorChimeInfo.class, listener));
	}

	/**
	 * Returns nothing, and the forwarding listener calls listener without a null check. areaType
	 * and areaData pass through unchanged; getAreaData reads back by the same areaType.
	 */
	public static void setAreaConfig(String physicalId, int areaType, String areaData, HttpResultListener listener) {
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.detectAreaSet);
		addTokenParam(request);
		request.addParam("physical_id",physicalId);
		request.addIntParam("area_type",areaType);
		request.addParam("area_data",areaData);
		HttpCallbacks.send(request, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				listener.onHttpResult(error,resp);
			}
		});
	}


	public static void getAreaData(String physicalId, int areaType, HttpResultListener listener) {
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.detectAreaGet);
		addTokenParam(request);
		request.addParam("physical_id",physicalId);
		request.addIntParam("area_type",areaType);
		HttpCallbacks.send(request, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				listener.onHttpResult(error,resp);
			}
		});
	}


	/**
	 * Has a login check, unlike the setHubRelations overloads, and passes the raw response to the
	 * listener.
	 */
	public static boolean setDeviceListToHub(String hub_id, int device_type, String list, HttpResultListener listener)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.relationSet);
		addTokenParam(req);
		req.addParam("hub_id", hub_id);
		req.addParam("list", list);
		req.addIntParam("dev_type", device_type);
		return HttpCallbacks.send(req, listener);
	}

	/** 获取灌溉控制器的出水口列表 */
	public static boolean bindDeviceToHub(String hubId, String physicalId, HttpResultListener listener)
	{
		// No login check; the hub id and the controller id are sent and the raw response reaches
		// the listener.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterHoleGet);
		addTokenParam(req);
		req.addParam("hub_id", hubId);
		req.addParam("physical_id", physicalId);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean setWaterHoleEnabled(String hubId, String physicalId, int holeId, int enabled, ResultCallback callback)
	{
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterHoleSet);
		addTokenParam(req);
		req.addParam("hub_id", hubId);
		req.addParam("physical_id", physicalId);
		req.addIntParam("hole_id", holeId);
		req.addIntParam("enabled", enabled);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/** defaultMinutes 以分钟传入，按秒提交；不大于0时不传 */
	public static boolean setWaterHoleConfig(String hubId, String physicalId, int holeId, int defaultMinutes, String name, ResultCallback callback)
	{
		// Minutes are converted to seconds, so 5 is sent as default_time 300. Zero or a negative
		// value leaves default_time out, and an empty name leaves name out, so either can be sent
		// alone.
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterHoleSet);
		addTokenParam(req);
		req.addParam("hub_id", hubId);
		req.addParam("physical_id", physicalId);
		req.addIntParam("hole_id", holeId);
		if (defaultMinutes > 0)
			req.addIntParam("default_time", defaultMinutes * 60);
		if (!TextUtils.isEmpty(name))
			req.addParam("name", name);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * This is the only synchronized method in the class, so the lock on DeviceRequests.class
	 * excludes only other calls to this same method.
	 */
	public static synchronized boolean getIrrigationSchedules(String hubId, String physicalId, ListListener<IrrigationSchedule> callback)
	{
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.waterScheduleGet);
		addTokenParam(req);
		req.addParam("hub_id", hubId);
		req.addParam("physical_id", physicalId);
		return HttpCallbacks.send(req, new ClassedCallback<IrrigationSchedule>(IrrigationSchedule.class, callback));
	}

	/**
	 * Returns nothing: without a valid token nothing is sent and the listener is never called.
	 * setOnvifPassword follows the same rule.
	 */
	public static void setOnvifSwitch(String physicalId, int onvifSwitch, final HttpResultListener listener) {
		if(LoginManager2.hasValidToken()) {
			ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/device_modify");
			req.addParam("token", LoginManager2.getToken());
			req.addParam("physical_id", physicalId);
			req.addIntParam("onvif_switch", onvifSwitch);
			HttpCallbacks.send(req, listener);
		}
	}

	public static void setOnvifPassword(String physicalId, String password, final HttpResultListener listener) {
		if(LoginManager2.hasValidToken()) {
			ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, "/device/device_modify");
			req.addParam("token", LoginManager2.getToken());
			req.addParam("physical_id", physicalId);
			req.addParam("onvif_passwd", password);
			HttpCallbacks.send(req, listener);
		}
	}

	/**
	 * Sends dev.physical_id as hub_id. The String overload sends hubId directly.
	 */
	public static boolean getHubDetail(final DeviceItem dev, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.hubDetail);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", dev.physical_id);
		return HttpCallbacks.send(req,listener);
	}

	public static boolean getHubDetail(String hubId, int devType, HttpResultListener listener) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.hubDetail);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("hub_id", hubId);
		return HttpCallbacks.send(req,listener);
	}


	/**
	 * Reduces a response to the integer data.count and reports it through OnResultCallback. A
	 * failed request, a missing field and a parse error all report 0, so a caller cannot tell a
	 * failure from a count of zero. The callback runs in finally in every case.
	 */
	private static class PageCountCallback implements HttpResultListener {
		private OnResultCallback callback;

		public PageCountCallback(OnResultCallback cb) {
			callback = cb;
		}

		@Override
		public void onHttpResult(int error, JSONObject resp) {
			int pages = 0;
			try {
				if (ResultUtils.isSuccess(error)) {
					JSONObject data = resp.getJSONObject("data");
					pages = data.getInt("count");
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (callback != null)
					callback.onResult(pages);
			}
		}
	}

	/**
	 * local_devices_count is sent as type, with dev_id, to the discovery host. The count in the
	 * reply reaches the callback through PageCountCallback.
	 */
	public static boolean searchLocalDevices(int local_devices_count, String dev_id, OnResultCallback callback) {
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DISCOVERY, ApiEndpoints.pubDevOperate);
		addTokenParam(req);
		req.addIntParam("type", local_devices_count);
		req.addParam("physical_id", dev_id);
		return HttpCallbacks.send(req, new PageCountCallback(callback));
	}

	/**
	 * Sends the device's physical_id and channel_id, so both must be set on the DeviceItem before
	 * the call.
	 */
	public static boolean getCloudDays(DeviceItem device, final ResultCallback2<CloudVaildDay> callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.cloudValidDays);

		addTokenParam(req);
		req.addParam("physical_id", device.physical_id);
		req.addIntParam("channel_id", device.channel_id);

		return HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				// 没有 data 数组时不回调
				try {
					// Any exception from parsing, or from a null callback, is swallowed as well,
					// so on those paths the caller receives nothing at all.
					resp.getJSONArray("data");
					callback.onResult(error, ParcelableItem.createFromJson(CloudVaildDay.class, resp));
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * The parsed cool and heat schedules are stored into the ScheduleManager singleton before the
	 * callback fires, so a caller reads them from there. The callback itself gets only the error
	 * code and runs even when parsing fails.
	 */
	public static boolean getThermostatHistory(String physicalId, final ThermostatHistoryCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.thermostatUsage);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("type", DeviceRequests.USAGE_TYPE_HISTORY);
		return HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				try {
					if (ResultUtils.isSuccess(error)) {
						JSONObject data = resp.getJSONObject("data");
						HashMap<Integer, List<Integer>> map = ThermostatScheduleUtils.parseScheduleResponse(data.getString("coolans"),
								data.getString("heatans"));
						ScheduleManager.getInstance().setScheduleMap(map);
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (callback != null)
						callback.onResult(error);
				}
			}
		});
	}

	/**
	 * The list passed on is never null. It is empty on error or when data.MultiUsage is missing,
	 * and holds the items parsed before any failure.
	 */
	public static boolean getThermostatUsage(String physicalId, final ThermostatUsageCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.thermostatUsage);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("type", USAGE_TYPE_MULTI);
		return HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				List<ThermostatUsageData> list = new ArrayList<>();
				try {
					if (ResultUtils.isSuccess(error)) {
						JSONArray items = resp.getJSONObject("data").getJSONArray("MultiUsage");
						for (int i = 0; i < items.length(); i++) {
							list.add(JsonBean.createFromJson(ThermostatUsageData.class, items.getJSONObject(i)));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (callback != null)
						callback.onResult(error, list);
				}
			}
		});
	}

	/**
	 * param is a JSON object string, and only its recognized keys are copied. temp_offset_value is
	 * read as a double and sent in string form, so 1 becomes "1.0". If the JSON is invalid, the
	 * request still goes out with only the hub and device ids.
	 */
	public static boolean setThermostatConfig(String hubId,String id, String param, final
	ResultCallback callback){
		ApiRequest request = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.roomConfSet);
		addTokenParam(request);
		request.addParam("hub_id", hubId);
		if(!TextUtils.isEmpty(id))
			request.addParam("physical_id", id);
		try{
			JSONObject object = new JSONObject(param);
			if(object.has("vent_ctrl_mode"))
				request.addIntParam("vent_ctrl_mode", object.getInt("vent_ctrl_mode"));
			if(object.has("temp_offset_value"))
				request.addParam("temp_offset_value", object.getDouble("temp_offset_value") + "");
			if(object.has("vent_open_percent"))
				request.addIntParam("vent_open_percent", object.getInt("vent_open_percent"));
			if(object.has("control_mode"))
				request.addIntParam("control_mode", object.getInt("control_mode"));
			if(object.has("list"))
				request.addParam("list", object.getString("list"));
		}catch (JSONException e)
		{
			e.printStackTrace();
		}
		return HttpCallbacks.send(request, new ResultAdapter(callback));
	}

	/**
	 * Queries pacifyMusicList for the device. It returns nothing, and httpResultListener is called
	 * without a null check.
	 */
	public static void getDeviceCapabilities(String physicalId, HttpResultListener httpResultListener){
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.pacifyMusicList);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		HttpCallbacks.send(req, new HttpResultListener() {
			@Override
			public void onHttpResult(int error, JSONObject resp) {
				httpResultListener.onHttpResult(error,resp);
			}
		});
	}


	/**
	 * One condition chooses both host and path. When none of isXzzBrand, isServiceBuild and
	 * isSggBrand is true, it uses HOST_TYPE_UPGRADE with devsCheckUpgrade; if any is true, it uses
	 * the other upgrade host with checkUpgrade. devs is the caller's device array string, and pass
	 * is always 1.
	 */
	public static boolean checkUpgrade(String array, HttpResultListener listener) {
		if(!LoginManager2.hasValidToken())
			return false;
		ApiRequest req = new ApiRequest(!AppConfig.isXzzBrand()&&!AppConfig.isServiceBuild()
				&&!AppConfig.isSggBrand()?HostType.HOST_TYPE_UPGRADE:HostType.HOST_TYPE_UPGRADE_Leftrice_checkupgrade,
				!AppConfig.isXzzBrand()&&!AppConfig.isServiceBuild()&&!AppConfig.isSggBrand()?ApiEndpoints.devsCheckUpgrade:ApiEndpoints.checkUpgrade, true);
		req.addParam("token", LoginManager2.getToken());
		req.addIntParam("pass", 1);
		req.addParam("devs", array);
		return HttpCallbacks.send(req, listener);
	}

	/** 获取升级状态
	 * */
	public static boolean getUpgradeInfo(String physicalId, boolean isActive, HttpResultListener listener) {
		if(!LoginManager2.hasValidToken())
			return false;

		// Always uses HOST_TYPE_UPGRADE, regardless of the brand checks that checkUpgrade makes.
		ApiRequest req = new ApiRequest(HostType.HOST_TYPE_UPGRADE, ApiEndpoints.upgradeGetSt, true);
		req.addParam("token", LoginManager2.getToken());
		req.addParam("physical_id", physicalId);
		return HttpCallbacks.send(req, listener);
	}

	public static boolean setPriorityDevice(String physicalId, int devType, String priorityDid, ResultCallback callback) {
		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceModify);
		addTokenParam(req);
		req.addParam("physical_id", physicalId);
		req.addIntParam("dev_type", devType);
		req.addParam("priority_did", priorityDid);
		return HttpCallbacks.send(req, new ResultAdapter(callback));
	}

	/**
	 * The login check, the host and the token all follow isNewPlatform. nvrDid is sent as hub_id.
	 */
	public static boolean getNewAccess(boolean isNewPlatform, String nvrDid, int start, AddingDeviceCallback<NewAccessInfo> callback)
	{
		if(!(isNewPlatform ? LoginManager2.hasValidToken() : OldPlatformBridge.isLoggedIn()))
		{
			return false;
		}

		ApiRequest req = new ApiRequest(isNewPlatform ? HOST_TYPE_DEVICE_MGR :
				HostType.HOST_TYPE_OLD_APP, ApiEndpoints.newAccessGet);
		req.addParam("token", isNewPlatform ? LoginManager2.getToken() : OldPlatformBridge.getToken());
		req.addParam("hub_id", nvrDid);

		return HttpCallbacks.send(req, new ClassedCallback<NewAccessInfo>(NewAccessInfo.class, callback));
	}

	/** 获取设备设置信息
	 * */
	public static boolean getDeviceSettings(DeviceItem device, HttpResultListener listener){
		if(!LoginManager2.hasValidToken())
			return false;

		ApiRequest req = new ApiRequest(HOST_TYPE_DEVICE_MGR, ApiEndpoints.deviceSettings);
		addTokenParam(req);
		req.addParam("physical_id", device.physical_id);
		return HttpCallbacks.send(req, listener);
	}

	/**
	 * Receives a plain int. From PageCountCallback this is the reported count, which is 0 on any
	 * failure.
	 */
	public interface OnResultCallback {
		void onResult(int result);
	}

	/**
	 * list is never null when it comes from getThermostatUsage.
	 */
	public interface ThermostatUsageCallback {
		void onResult(int error, List<ThermostatUsageData> list);
	}

	public interface ThermostatHistoryCallback {
		void onResult(int error);
	}

	/**
	 * Either list may be null, meaning no entries of that kind or a failed request.
	 */
	public interface ScheduleListCallback {
		void onDevicesLoaded(int error, List<ScheduleData> schedules, List<ScheduleData> repeatSchedules);
	}

	/**
	 * devices is null when the request failed or the response lacked addition. addition is the
	 * response's value, or 0 if it was not read.
	 */
	public interface DeviceListListener {
		void onDevicesLoaded(int error, List<DeviceItem> devices, int addition);
	}
}
