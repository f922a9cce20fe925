/*
 * A scene mode entry that can be passed between Android components as a Parcel.
 */
package com.cydedex.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.data.base.ParcelableItem;

/**
 * A scene mode of the account (home, away, sleep, custom ...).
 */
public class ModeInfo extends ParcelableItem {
    private static final long serialVersionUID = 1L;

    public int mode_type;
    public String mode_name;
    /** true for the mode that is on now. */
    public boolean isSelect;

    public ModeInfo() {
    }

    /**
     * Reads in the order writeToParcel writes: type, name, then the selection as an int where any
     * nonzero is true; changing one side means changing the other.
     */
    protected ModeInfo(Parcel in) {
        mode_type = in.readInt();
        mode_name = in.readString();
        isSelect = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mode_type);
        dest.writeString(mode_name);
        dest.writeInt(isSelect ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds entries through the Parcel constructor.
     */
    public static final Parcelable.Creator<ModeInfo> CREATOR = new Parcelable.Creator<ModeInfo>() {
        @Override
        public ModeInfo createFromParcel(Parcel source) {
            return new ModeInfo(source);
        }

        @Override
        public ModeInfo[] newArray(int size) {
            return new ModeInfo[size];
        }
    };
}
