/*
 * Describes a device being added or bound, extending LanDevInfo with a name, icon URL, version and
 * bind state. Instances come from JSON, from a Parcel, from the constructors, or from a DeviceItem
 * through createHubDevInfoFromDeviceItem. That method filters out devices that are unbound or
 * excluded by type. When devModel is non-empty, fromJsonObj and createHubDevInfoFromDeviceItem
 * derive devPicUrl from it with ApiEndpoints.iconUrl.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.base.ParcelableItem;

import org.json.JSONObject;

public class AddDevInfo extends LanDevInfo {
	private static final long serialVersionUID = 1L;
	public String devName;
	public String devPicUrl;
	public String physicalId = "";
	public int trialDuration;
	public String version = null;
	/**
	 * 其他绑定设备时
	 */
	public static final int STATUS_OTHER_BIND = 2;
	/**
	 * 自己已绑定时
	 */
	public static final int STATUS_SELF_BIND = 1;
	/**
	 * 未绑定时
	 */
	public static final int STATUS_UNBIND = 0;
	/**
	 * Holds one of the STATUS_ constants, which hasBind and notBindByAny compare against.
	 */
	public int bindStatus = 0;

	/**
	 * Set to 1 or 0 from DeviceItem.isNewPlatformDevice in createHubDevInfoFromDeviceItem, and 1
	 * by default.
	 */
	public int isNewPlatformDevice = 1;
	public static AddDevInfo createFromJson(JSONObject json) {
		return ParcelableItem.createFromJson(AddDevInfo.class, json);
	}

	@Override
	public JSONObject toJsonObj() {
		return new JSONObject();
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		boolean res = super.fromJsonObj(jsonObj);
		// Runs after the superclass has parsed devModel, so the icon URL follows the parsed model.
		if (!TextUtils.isEmpty(devModel)) {
			devPicUrl = ApiEndpoints.iconUrl(devModel);
		}

		return res;
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public AddDevInfo createFromParcel(Parcel source) {
			return new AddDevInfo(source);
		}

		@Override
		public AddDevInfo[] newArray(int len) {
			return new AddDevInfo[len];
		}
	};

	public AddDevInfo() {

	}

	public AddDevInfo(String id, int type) {
		super(id, type);
	}

	public AddDevInfo(String dev_id, int type, String picUrl) {
		device_id = dev_id;
		devType = type;
		devPicUrl = picUrl;
	}

	public AddDevInfo(String devId, int type, String url, String physicalId, int duration) {
		device_id = devId;
		devType = type;
		devPicUrl = url;
		this.physicalId = physicalId;
		this.trialDuration = duration;
	}

	/**
	 * 从DeviceItem转换来的小部分属性
	 *
	 * @param device
	 */
	public static AddDevInfo createHubDevInfoFromDeviceItem(DeviceItem device) {
		// Returns null when the device is null, not owned, fails isExtendValid(23, false), or has
		// type 30 or 31. Otherwise only a subset of its fields is copied.
		if (device == null)
			return null;
		// 未绑定
		if (!device.isOwned())
			return null;
		if (!device.isExtendValid(23, false))
			return null;

		// 黑名单
		if (device.type() == 30 || device.type() == 31) {
			return null;
		}
		AddDevInfo info = new AddDevInfo();
		// device_id takes the DeviceItem's physical_id.
		info.device_id = device.physical_id;
		info.devType = device.device_type;
		// A null or empty name or model becomes "", so later code can read both fields without
		// null checks.
		if (!TextUtils.isEmpty(device.device_name))
			info.devName = device.device_name;
		else
			info.devName = "";
		if (!TextUtils.isEmpty(device.device_model))
			info.devModel = device.device_model;
		else
			info.devModel = "";
		if (!TextUtils.isEmpty(info.devModel)) {
			info.devPicUrl = ApiEndpoints.iconUrl(info.devModel);
		}
		info.version = device.version();

		info.isNewPlatformDevice = device.isNewPlatformDevice()?1:0;

		return info;
	}

	public AddDevInfo(Parcel source) {
		// Reads in the order writeToParcel writes: superclass fields, then name, icon URL,
		// version, bindStatus and isNewPlatformDevice. physicalId and trialDuration are not part
		// of the parcel.
		super(source);
		devName = source.readString();
		devPicUrl = source.readString();
		version = source.readString();
		bindStatus = source.readInt();
		isNewPlatformDevice = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(devName);
		dest.writeString(devPicUrl);
		dest.writeString(version);
		dest.writeInt(bindStatus);
		dest.writeInt(isNewPlatformDevice);
	}

	/**
	 * 对应的设备是否绑定到自己
	 */
	public boolean hasBind() {
		return (bindStatus == STATUS_SELF_BIND);
	}

	/**
	 * 对应设备是否未绑定给任何用户
	 */
	public boolean notBindByAny() {
		return (bindStatus == STATUS_UNBIND);
	}
}
