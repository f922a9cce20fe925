package com.cydedex.data;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A picture or video saved on the phone from a device (gallery entry).
 */
public class MediaItem implements Serializable {
    private static final long serialVersionUID = 1L;

    public static final int TYPE_PICTURE = 0;
    public static final int TYPE_VIDEO = 1;
    /** A clip of an alarm. */
    public static final int TYPE_ALERT = 3;

    /** Path of the picture, or of the thumbnail of a video. */
    public String mPicture;
    /** Path of the video file. */
    public String mVideo;
    public int mType;
    /** Coding of the video: 0 H.264, 1 H.265. */
    public int vType;
    /** 1 for a portrait (9:16) picture. */
    public int screen_type;
    public String mName;
    public String mDevId;
    public int mCurrChannel;
    public int mChannelNum;
    public String device_version;
    /** Milliseconds since 1970 when it was taken. */
    public long mTime = System.currentTimeMillis();

    private int section;

    public MediaItem() {
    }

    public MediaItem(String picture, int type, String name, String devId, int channel, int channelNum, String version) {
        mPicture = picture;
        mType = type;
        mName = name;
        mDevId = devId;
        mCurrChannel = channel;
        mChannelNum = channelNum;
        device_version = version;
    }

    public boolean isVideo() {
        return mType == TYPE_VIDEO || (mType == TYPE_PICTURE && !TextUtils.isEmpty(mVideo));
    }

    public boolean isAlert() {
        return mType == TYPE_ALERT;
    }

    /** The local day it was taken, as "yyyy-MM-dd". */
    public String getYmdTime() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(mTime));
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }
}
