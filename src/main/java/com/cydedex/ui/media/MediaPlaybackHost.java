package com.cydedex.ui.media;

import android.os.Bundle;
import android.view.View;

import com.cydedex.data.device.DeviceItem;

/**
 * Day-by-day playback of the device's cloud recordings: the local playback screen with the cloud
 * as the source (play type 2).
 */
public class MediaPlaybackHost extends PlaybackFragment2 {

    public static MediaPlaybackHost newInstance(DeviceItem deviceItem) {
        MediaPlaybackHost fragment = new MediaPlaybackHost();
        Bundle args = new Bundle();
        args.putSerializable("device_item", deviceItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getPlayType() {
        return 2;
    }

    /**
     * The cloud recording can be cut into a clip (item 0x4000), which the card playback hides.
     */
    @Override
    protected void bindViews() {
        super.bindViews();
        mPortMediaView.setItemsVisibility(0x4000, View.VISIBLE);
        mLandMediaView.setItemsVisibility(0x4000, View.VISIBLE);
    }

    /**
     * The time on the time axis (device wall time), where a clip would start.
     */
    public long getSelectedDate() {
        return mPortTimeView.getTimeAxisView().getCurrTime();
    }
}
