/*
 * Checks an NVR's multi-channel screen. Six accessory cameras are added on channels 0 to 5, and
 * opening the NVR's live view must play the first four in a grid page. Double-tapping a tile opens
 * that channel alone with its channel index as an extra. Picking a camera in the channel grid
 * turns the pager to the page that holds it. Playback is confirmed on the device side through
 * ClientCore.playingChannels.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.media.multichannel.MultiCameraPlayActivity;
import com.cydedex.ui.media.multichannel.MultiChannelLiveFragment;
import com.cydedex.ui.media.multichannel.SimpleCameraPlayLiveFragment;
import com.cydedex.ui.media.multichannel.SingleCameraPlayActivity;
import com.libcore.ClientCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NvrViewTest {

    @Test
    public void nvrRowPlaysItsFourChannelsInAGrid() {
        MediaRun.homeWithCamera("nvr@example.com", "NVR00001", 1, "Yard NVR");
        // six cameras on the NVR's channels 0..5
        for (int i = 0; i < 6; i++) {
            AppRunner.cloud().addAccessory("NVR00001", "NVRCH" + i, 0, "Cam " + i);
            // Each accessory gets its own channel_id equal to its index, which links tile
            // positions to camera names below.
            AppRunner.cloud().setDeviceField("NVRCH" + i, "channel_id", i);
        }
        MainActivity home = MediaRun.reopenHome();
        Activity play = MediaRun.tapRow(home, "Yard NVR", R.id.ll_play_live);
        AppRunner.settle(2000);
        assertEquals(MultiCameraPlayActivity.class, play.getClass());
        MultiChannelLiveFragment page = null;
        for (Fragment f : ((FragmentActivity) play).getSupportFragmentManager().getFragments()) {
            // The page == null check keeps the first matching fragment if the list holds more than
            // one.
            if (f instanceof MultiChannelLiveFragment && page == null) {
                page = (MultiChannelLiveFragment) f;
            }
        }
        int playing = 0;
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            if (f instanceof SimpleCameraPlayLiveFragment && ((SimpleCameraPlayLiveFragment) f).isPlaying()) {
                playing++;
            }
        }
        // Only four of the six channels play at once, so the first page must show channels 0 to 3.
        assertEquals(4, playing);
        for (int i = 0; i < 4; i++) {
            // Each of the first four channel cameras must report stream 0 as playing.
            assertTrue(ClientCore.playingChannels("NVRCH" + i).contains(0));
        }

        // select the third tile, double-tap it: its channel opens alone
        View tile = ((SimpleCameraPlayLiveFragment) page.getChildFragmentManager().findFragmentById(R.id.fl_play_3))
                .getView().findViewById(R.id.fl_selected);
        // The click selects the tile. Two down/up pairs start 120 ms apart, each held 40 ms,
        // forming the double tap that opens the channel alone.
        tile.performClick();
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 120, MotionEvent.ACTION_DOWN, 5, 5, 0));
            tile.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 120 + 40, MotionEvent.ACTION_UP, 5, 5, 0));
        }
        AppRunner.settle(1500);
        Activity single = AppRunner.follow(play);
        assertEquals(SingleCameraPlayActivity.class, single.getClass());
        // The tile in fl_play_3 must carry channel 2; -1 is the default for a missing extra, so a
        // missing extra cannot pass.
        assertEquals(2, single.getIntent().getIntExtra("device_channel", -1));
        assertTrue(ClientCore.playingChannels("NVRCH2").contains(0));
        single.finish();
        AppRunner.settle(500);

        // channel picker: the title opens the grid of channels
        play.findViewById(R.id.common_toolbar).performClick();
        assertTrue(((MultiCameraPlayActivity) play).isGridVisible());
        // picking the sixth camera turns to the page with channels 4 and 5
        androidx.recyclerview.widget.RecyclerView grid =
                (androidx.recyclerview.widget.RecyclerView) MediaRun.field(play, "channelGrid");
        // The grid is measured and laid out by hand at 1080 by 1920, so that view holders exist;
        // findViewHolderForAdapterPosition finds none before a layout pass.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View cam5 = grid.findViewHolderForAdapterPosition(5).itemView;
        List<View> names = new ArrayList<>();
        MediaRun.findText(cam5, "Cam 5", names);
        assertEquals(1, names.size());
        cam5.performClick();
        AppRunner.settle(1000);
        // Adapter position 5 with four channels per page falls on page 5 / 4 = 1, the second page,
        // which holds channels 4 and 5.
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) MediaRun.field(play, "pager")).getCurrentItem());
        assertTrue(!((MultiCameraPlayActivity) play).isGridVisible());
        assertTrue(ClientCore.playingChannels("NVRCH5").contains(0));
    }
}
