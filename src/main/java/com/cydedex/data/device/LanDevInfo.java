/*
 * Describes a device found on the local network, parsed from JSON with Nson and passed between
 * Android components as a Parcelable. fromJsonObj fills the raw fields, then turns the raw
 * dev_type code into devType and copies dev_name into devModel. isIpc, isNvr and isDvr test that
 * translated devType.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.base.ParcelableItem;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class LanDevInfo extends ParcelableItem {
	private static final long serialVersionUID = 1L;
	public String device_id;
	/**
	 * Defaults to -1. After fromJsonObj it holds 0, 1 or 2 from transLanDevType, or -1 for an
	 * unrecognised code.
	 */
	public int devType = -1;
	public String devModel;
	public String ip;
	public int channel_count;
	public int port;

	private String dev_name;
	public String device_mac;
	/**
	 * Raw type code filled by Nson, and only bits 16 to 23 of it are used in translation.
	 */
	private int dev_type;
	public boolean isIpc() {
		return this.devType == 0;
	}

	public boolean isDvr() {
		return this.devType == 2;
	}

	public boolean isNvr() {
		return this.devType == 1;
	}

	public static LanDevInfo createFromJson(JSONObject json) {
		return ParcelableItem.createFromJson(LanDevInfo.class, json);
	}

	@Override
	public JSONObject toJsonObj() {
		return new JSONObject();
	}

	@SuppressWarnings("rawtypes")
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

		@Override
		public LanDevInfo createFromParcel(Parcel source) {
			return new LanDevInfo(source);
		}

		@Override
		public LanDevInfo[] newArray(int len) {
			return new LanDevInfo[len];
		}
	};

	public String iconUrl() {
		return ApiEndpoints.iconUrl(this.devModel);
	}

	public LanDevInfo() {

	}

	public LanDevInfo(String id, int type) {
		device_id = id;
		devType = type;
	}

	public LanDevInfo(Parcel source) {
		// The field order must match writeToParcel exactly, because a Parcel is read sequentially.
		device_id = source.readString();
		devType = source.readInt();
		devModel = source.readString();
		ip = source.readString();
		channel_count = source.readInt();
		port = source.readInt();
		dev_type = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(device_id);
		dest.writeInt(devType);
		dest.writeString(devModel);
		dest.writeString(ip);
		dest.writeInt(channel_count);
		dest.writeInt(port);
		dest.writeInt(dev_type);

	}

	private int transLanDevType(int outside_type) {
		int realType = -1;
		// Keeps bits 16 to 23. For example, a raw value of 0x00050000 gives 5, which maps to 1, so
		// isNvr returns true.
		outside_type = (outside_type & 0x00ff0000) >> 16;
		switch (outside_type) {
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
				realType = 0;
				break;
			case 0x05:
			case 0x06:
				realType = 1;
				break;
			case 0x04:
			case 0x07:
				realType = 2;
				break;
			default:
				realType = -1;
				break;
		}
		return realType;
	}

	@Override
	public boolean fromJsonObj(JSONObject jsonObj) {
		try {
			Nson.fromJson(this,jsonObj);
			// Translation and the model copy run after Nson so that they use the values it just
			// filled in.
			this.devType = transLanDevType(dev_type);
			this.devModel = dev_name;
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
