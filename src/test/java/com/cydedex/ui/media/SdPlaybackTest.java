/*
 * Exercises SD card playback for cameras that have no cloud service. Each test sets the device's
 * recording start, opens the home, taps the playback row and lets the screen settle. The first
 * test checks that PlaybackFragment2 is chosen and that the time axis has sections once playing.
 * The second toggles recording and waits for a video in the gallery. The third drags the time axis
 * and checks that the seek reaches the device's playback_time. That field is in seconds while the
 * test's clock values are in milliseconds, hence the factors of 1000.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.timeview.TimeAxisView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.login.LoginSteps;
import com.cydedex.ui.media.play.AbstractPlayFragment;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SdPlaybackTest {

    @Test
    public void sdCardPlaybackShowsTheDaysRecordingsAndPlaysTheFirst() throws Exception {
        // Two hours back, that is 7,200,000 ms, in the milliseconds that System.currentTimeMillis
        // gives.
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

        LoginSteps.until(f::isPlaying);
        // the timeline shows the card's recordings of the day
        View timeView = play.findViewById(R.id.camera_playback_time_view_port);
        TimeAxisView axis = timeView.findViewById(R.id.time_axis_view);
        List<?> sections = (List<?>) MediaRun.field(axis, "sections");
        assertFalse(sections.isEmpty());
        // Each section is itself a list, and the first one must not be empty.
        assertFalse(((List<?>) sections.get(0)).isEmpty());
        assertTrue(f.isPlaying());
        // the device plays its card from the day's first recording
        long first = ClientCore.deviceState("CAMSD01").getLong("playback_time");
        // Worked example: with since = 1,000,500 ms and first = 1000 s, first * 1000 = 1,000,000
        // ms. That passes only because the bound is since - 1000 = 999,500, a slack for the
        // dropped fraction of a second.
        assertTrue(first * 1000 >= since - 1000 && first * 1000 < System.currentTimeMillis());
    }

    @Test
    public void recordingTheCardsPlaybackSavesItToTheGallery() throws Exception {
        // Granted up front, so no permission request comes between the record taps and the gallery
        // check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        ClientCore.setDeviceField("CAMSD03", "recording_since", System.currentTimeMillis() - 3600 * 1000L);
        MainActivity home = MediaRun.homeWithCamera("sdrec@example.com", "CAMSD03", 0, "Shed");
        Activity play = MediaRun.tapRow(home, "Shed", R.id.ll_play_back);
        AppRunner.settle(2000);
        View record = play.findViewById(R.id.camera_playback_media_view_port).findViewById(R.id.item_record);
        // The record item's selected state follows recording: off before, on after the first tap,
        // and off again once the second tap has saved the clip.
        assertFalse(record.isSelected());
        record.performClick();
        AppRunner.settle(2000);
        assertTrue(record.isSelected());
        record.performClick();
        // The wait ends as soon as the gallery gains an entry, and that entry is the video checked
        // below.
        LoginSteps.until(() -> !MediaRun.gallery().isEmpty());
        assertEquals(play.getString(R.string.tip_record_save_success), ShadowToast.getTextOfLatestToast());
        assertTrue(MediaRun.gallery().get(0).isVideo());
        assertFalse(record.isSelected());
    }

    @Test
    public void draggingTheTimelineSeeksTheCardAndTheTimelineFollowsThePlay() throws Exception {
        long since = System.currentTimeMillis() - 2 * 3600 * 1000L;
        ClientCore.setDeviceField("CAMSD02", "recording_since", since);
        MainActivity home = MediaRun.homeWithCamera("seek@example.com", "CAMSD02", 0, "Porch");
        Activity play = MediaRun.tapRow(home, "Porch", R.id.ll_play_back);
        AppRunner.settle(2000);
        TimeAxisView axis = play.findViewById(R.id.camera_playback_time_view_port).findViewById(R.id.time_axis_view);
        // while the card plays, the timeline shows the played time, not the day's end
        long first = ClientCore.deviceState("CAMSD02").getLong("playback_time") * 1000;
        // first is converted to ms. The one-minute window allows for the play having moved on
        // during the 2000 ms settle.
        assertTrue(axis.getCurrTime() >= first && axis.getCurrTime() < first + 60000);

        // drag the timeline half an hour on (one pixel is a minute at the first scale)
        long start = axis.getCurrTime();
        long t = android.os.SystemClock.uptimeMillis();
        // The drag goes from x=100 to x=70, which is 30 px to the left. At one minute per pixel
        // that puts the axis 30 minutes later, so target = start + 1,800,000 ms.
        axis.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        axis.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 70, 10, 0));
        // The settle between MOVE and UP lets the axis handle the move before the finger lifts.
        AppRunner.settle(300);
        axis.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 70, 10, 0));
        long target = start + 30 * 60000L;
        assertEquals(target, axis.getCurrTime());
        AppRunner.settle(3000);
        // the card plays from the dragged-to time and the timeline moves on with the play
        assertEquals(target / 1000, ClientCore.deviceState("CAMSD02").getLong("playback_time"));
        assertTrue(axis.getCurrTime() > target && axis.getCurrTime() < target + 60000);
    }
}
