/*
 * Carries one sensor reading between Android components as a Parcelable: writeToParcel writes the
 * seven fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads them
 * back in that same order.
 */
package com.cydedex.data.device;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One reading of a temperature or humidity sensor (time in seconds since 1970).
 */
public class PivotDataItem implements Parcelable {
    public String physicalId;
    public int channelId;
    public int type;
    public int time;
    public int value;
    public int maxValue;
    public int minValue;

    public PivotDataItem() {
    }

    /**
     * Reads must follow the exact order of writeToParcel; adding or reordering a field in one
     * without the other shifts every later value.
     */
    protected PivotDataItem(Parcel in) {
        physicalId = in.readString();
        channelId = in.readInt();
        type = in.readInt();
        time = in.readInt();
        value = in.readInt();
        maxValue = in.readInt();
        minValue = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(physicalId);
        dest.writeInt(channelId);
        dest.writeInt(type);
        dest.writeInt(time);
        dest.writeInt(value);
        dest.writeInt(maxValue);
        dest.writeInt(minValue);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    public static final Parcelable.Creator<PivotDataItem> CREATOR = new Parcelable.Creator<PivotDataItem>() {
        @Override
        public PivotDataItem createFromParcel(Parcel source) {
            return new PivotDataItem(source);
        }

        @Override
        public PivotDataItem[] newArray(int size) {
            return new PivotDataItem[size];
        }
    };
}
