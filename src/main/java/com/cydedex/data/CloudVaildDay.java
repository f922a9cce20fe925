/*
 * Holds the day strings of a JSON "data" array and carries them through a Parcel as a string list,
 * written and read in the same single-field order.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The days that have cloud recordings for a device channel ("data" of the valid-days reply).
 */
public class CloudVaildDay extends ParcelableItem {
    private static final long serialVersionUID = 1L;

    public ArrayList<String> data = new ArrayList<String>();

    public CloudVaildDay() {
    }

    protected CloudVaildDay(Parcel in) {
        // Fills the list created by the field initializer, which runs before this body.
        in.readStringList(data);
    }

    @Override
    public boolean fromJsonObj(JSONObject json) {
        JSONArray days = json.optJSONArray("data");
        if (days == null) {
            // Without a "data" array the current list is kept, and false tells the caller nothing
            // was read.
            return false;
        }
        // A fresh list replaces the old one, so earlier days never mix with the new reply.
        data = new ArrayList<String>();
        for (int i = 0; i < days.length(); i++) {
            data.add(days.optString(i));
        }
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CloudVaildDay> CREATOR = new Parcelable.Creator<CloudVaildDay>() {
        @Override
        public CloudVaildDay createFromParcel(Parcel source) {
            return new CloudVaildDay(source);
        }

        @Override
        public CloudVaildDay[] newArray(int size) {
            return new CloudVaildDay[size];
        }
    };
}
