/*
 * Walks one live-view session of a camera through its controls in order: playback start, stream
 * switching, snapshot, recording to the gallery, sound, hold-to-talk, and pause then resume.
 * Controls on the media bar are found by their visible words or read from fields by reflection.
 * Results are checked on the player's state values, on toasts, on saved files, or on the device
 * state ClientCore reports. All steps share one fragment and player, and later steps assume the
 * stream is still playing.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.engine.DevicePlayer;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.view.CameraLiveMediaView;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LiveViewTest {

    @Test
    public void liveViewPlaysTheCameraAndSavesSnapshotsRecordingsAndTalks() throws Exception {
        // READ_MEDIA_VIDEO for saving recordings and RECORD_AUDIO for talking are granted up
        // front, so no permission prompt interrupts the session.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.RECORD_AUDIO);
        MainActivity home = MediaRun.homeWithCamera("live@example.com", "CAMLIVE01", 0, "Porch");
        Activity play = MediaRun.tapRow(home, "Porch", R.id.ll_play_live);
        assertEquals(CameraPlayActivity.class, play.getClass());
        AppRunner.settle(1500);
        LivePlayFragment live = (LivePlayFragment) ((CameraPlayActivity) play).getSupportFragmentManager().getFragments().get(0);
        DevicePlayer player = (DevicePlayer) MediaRun.field(live, "player");
        // the device's frames are shown: the loading status is gone
        com.cydedex.ui.login.LoginSteps.until(live::isPlaying);
        assertTrue(live.isPlaying());
        assertEquals(View.GONE, play.findViewById(R.id.status_view).getVisibility());
        assertTrue(AppRunner.visibleTexts(play).contains(play.getString(R.string.txt_play_live)));

        // HD/SD: the device now sends the other stream
        int before = ClientCore.deviceState("CAMLIVE01").getInt("live_stream_type");
        play.findViewById(R.id.item_stream).performClick();
        AppRunner.settle(1000);
        assertNotEquals(before, ClientCore.deviceState("CAMLIVE01").getInt("live_stream_type"));
        assertTrue(live.isPlaying());
        // and back again
        play.findViewById(R.id.item_stream).performClick();
        AppRunner.settle(1000);
        assertEquals(before, ClientCore.deviceState("CAMLIVE01").getInt("live_stream_type"));
        assertTrue(live.isPlaying());

        // the bar's controls are tapped by their words
        CameraLiveMediaView bar = play.findViewById(R.id.camera_media_view_port);
        com.cydedex.ui.sensor.Home.find(bar, "Snapshot").performClick();
        AppRunner.settle(1000);
        assertEquals(play.getString(R.string.tip_snapshot_save_success), ShadowToast.getTextOfLatestToast());

        // record: start, stop; the recording is kept in the gallery and converted to MP4
        com.cydedex.ui.sensor.Home.find(bar, "Record").performClick();
        AppRunner.settle(2000);
        // Recording starts from the labelled control and is stopped through the mRecordButton
        // field; record state 3 is the value expected while recording.
        assertEquals(3, player.getRecordState());
        MediaRun.control(bar, "mRecordButton").performClick();
        com.cydedex.ui.login.LoginSteps.until(() -> play.getString(R.string.tip_record_save_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(play.getString(R.string.tip_record_save_success), ShadowToast.getTextOfLatestToast());
        java.util.List<com.cydedex.data.MediaItem> saved = MediaRun.gallery();
        assertEquals(1, saved.size());
        assertTrue(saved.get(0).isVideo() && new File(saved.get(0).mVideo).length() > 0);
        // The gallery keeps the raw .h264 file; its converted copy is expected in the photo
        // directory under the same name ending in .mp4, for example a.h264 becomes a.mp4.
        String name = new File(saved.get(0).mVideo).getName().replace(".h264", ".mp4");
        assertTrue(new File(CacheFileUtil.getDirPath("/shoai/photo/") + name).length() > 0);

        // sound on
        MediaRun.control(bar, "mAudioButton").performClick();
        AppRunner.settle(500);
        assertEquals(3, player.getAudioState());

        // hold to talk: the device hears the phone's microphone
        View talk = MediaRun.control(bar, "mTalkButton");
        long t = SystemClock.uptimeMillis();
        // An ACTION_DOWN with no UP keeps the button held, which starts the talk; the UP below,
        // with a later event time, releases it and the talk state returns to 0.
        talk.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppRunner.settle(1500);
        assertEquals(3, player.getTalkState());
        assertTrue(ClientCore.deviceState("CAMLIVE01").getLong("talk_bytes_heard") > 0);
        talk.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        AppRunner.settle(500);
        assertEquals(0, player.getTalkState());

        // pause, then resume: the stream plays again
        live.switchPlayOrStop();
        AppRunner.settle(500);
        assertTrue(live.isPaused());
        live.switchPlayOrStop();
        AppRunner.settle(500);
        assertTrue(live.isPlaying());
    }
}
