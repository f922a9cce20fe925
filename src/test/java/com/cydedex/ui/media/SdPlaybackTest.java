package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.play.AbstractPlayFragment;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdPlaybackTest {

    @Test
    public void sdCardPlaybackShowsTheDaysRecordingsAndPlaysTheFirst() throws Exception {
        long since = System.currentTimeMillis() - 2 * 3600 * 1000L;
        ClientCore.setDeviceField("CAMSD01", "recording_since", since);
        MainActivity home = MediaRun.homeWithCamera("sd@example.com", "CAMSD01", 0, "Hall");
        // no cloud service on this camera: the playback button opens the SD card
        Activity play = MediaRun.tapRow(home, "Hall", R.id.ll_play_back);
        assertEquals(CameraPlayActivity.class, play.getClass());
        AppRunner.settle(2000);
        AbstractPlayFragment f = (AbstractPlayFragment) ((CameraPlayActivity) play).getSupportFragmentManager().getFragments().get(0);
        assertEquals(PlaybackFragment2.class, f.getClass());
        assertTrue(AppRunner.visibleTexts(play).contains(play.getString(R.string.txt_play_sdcard)));

        // the timeline shows the card's recordings of the day
        View timeView = play.findViewById(R.id.camera_playback_time_view_port);
        TimeAxisView axis = timeView.findViewById(R.id.time_axis_view);
        List<?> sections = (List<?>) MediaRun.field(axis, "sections");
        assertFalse(sections.isEmpty());
        assertFalse(((List<?>) sections.get(0)).isEmpty());
        assertTrue(f.isPlaying());
        // the device plays its card from the day's first recording
        long first = ClientCore.deviceState("CAMSD01").getLong("playback_time");
        assertTrue(first * 1000 >= since - 1000 && first * 1000 < System.currentTimeMillis());
    }
}
