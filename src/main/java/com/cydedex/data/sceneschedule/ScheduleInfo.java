/*
 * Holds one schedule entry: start and end times as "H:M" strings, a mode, a weekday bitmask in
 * repeat_day and an id, plus the start time parsed into an [hour, minute] pair in `start`. The
 * constructor, fromJsonObj and the Parcel constructor each reparse start_time into `start`, which
 * keeps the two in step. writeToParcel and the Parcel constructor must use the same field order.
 * getDaysString turns the bitmask into a comma-separated list of localized day names.
 */
package com.cydedex.data.sceneschedule;

import android.os.Parcel;
import android.os.Parcelable;

import com.cydedex.R;
import com.cydedex.data.base.ParcelableItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.nine.nson.Nson;

import org.json.JSONObject;

public class ScheduleInfo extends ParcelableItem {
    /**
     * The array index matches the bit index in repeat_day: bit 0 selects R.string.sun and bit 6
     * selects R.string.sat.
     */
    private static final int[] DATE_IDS = new int[] {
            R.string.sun, R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat
    };
    public String start_time = "0:0";
    public String end_time = "0:0";
    public int mode = 0;
    public int id = -1;
    public int repeat_day = 0;

    /**
     * fakeType is not written to the parcel, so an unparceled copy always has 0 here.
     */
    public int fakeType = 0;
    public int[] start = new int[2];

    public ScheduleInfo(String start, String end, int mode, int days, int id) {
        this.mode = mode;
        this.repeat_day = days;
        this.start_time = start;
        this.end_time = end;
        this.start = getTime(start);
        this.id = id;
    }

    /**
     * Splits on ':' and trims each part, so "7: 30" gives [7, 30]. Text with no colon throws
     * ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
     */
    private int[] getTime(String start) {
        String[] strings = start.split(":");
        int hour = Integer.parseInt(strings[0].trim());
        int min = Integer.parseInt(strings[1].trim());
        return new int[] {
                hour, min
        };
    }

    public ScheduleInfo() {

    }

    @Override
    public boolean fromJsonObj(JSONObject obj) {
        
        try {
            Nson.fromJson(this, obj);
            // Nson fills only the string fields, so `start` must be rebuilt here or it keeps [0,
            // 0]. A bad time string lands in the catch and returns false.
            start = getTime(start_time);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Each set bit 0..6 appends "name, ", and higher bits are ignored. The last character is
     * dropped after trimming, so "A, B, " becomes "A, B," and then "A, B". A mask of 0 returns "".
     */
    public String getDaysString() {
        String string = "";
        for (int i = 0; i < 7; i++) {

            if (AppUtils.isBitSet(repeat_day, i)) {
                string += AppUtil.getStringRes(DATE_IDS[i]) + ", ";
            }
        }
        String trimmed = string.trim();
        Logger.info("string=" + string);
        if (trimmed.length() == 0) {
            return "";
        } else {
            return trimmed.substring(0, trimmed.length() - 1);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor. `start` is not written,
     * because the reader rebuilds it from start_time.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeInt(mode);
        dest.writeInt(repeat_day);
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<ScheduleInfo> CREATOR = new Parcelable.Creator<ScheduleInfo>() {

        @Override
        public ScheduleInfo createFromParcel(Parcel source) {
            return new ScheduleInfo(source);
        }

        @Override
        public ScheduleInfo[] newArray(int size) {
            return new ScheduleInfo[size];
        }
    };

    /**
     * Does the same as the instance method, but for any mask and without logging.
     */
    public static String getDaysString(int days) {
        String string = "";
        for (int i = 0; i < 7; i++) {

            if (AppUtils.isBitSet(days, i)) {
                string += AppUtil.getStringRes(DATE_IDS[i]) + ", ";
            }
        }
        string = string.trim();
        if (string.length() == 0) {
            return "";
        } else {
            return string.substring(0, string.length() - 1);
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes.
     */
    protected ScheduleInfo(Parcel in) {
        start_time = in.readString();
        end_time = in.readString();
        mode = in.readInt();
        repeat_day = in.readInt();
        id = in.readInt();
        start = getTime(start_time);
    }
}
