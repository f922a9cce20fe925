package com.cydedex.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.BabyMonitorSettingFragment;
import com.cydedex.ui.media.MediaRun;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BabyMonitorTest {

    /** Taps the entry at this position of the baby monitor's settings page and follows what it opens. */
    private static Activity openEntry(Activity settings, int position) {
        GridView items = settings.findViewById(R.id.items_conatiner);
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        AppRunner.settle(1500);
        return AppRunner.follow(settings);
    }

    @Test
    public void theBabyMonitorPlaysTheDevicesLullabiesAtTheVolumeSetAndShowsItsPhotos() {
        MainActivity home = MediaRun.homeWithCamera("baby@example.com", "BABY0001", 38, "Nursery");
        JsonArray songs = JsonParser.parseString("[{\"id\":\"7\",\"name\":\"Moon Song\"},{\"id\":\"9\",\"name\":\"Rain\"}]").getAsJsonArray();
        AppRunner.cloud().setDeviceField("BABY0001", "pacify_music", songs);
        // the setting entries the monitor offers
        AppRunner.cloud().setDeviceField("BABY0001", "capacity_setting_item", 127);
        home = MediaRun.reopenHome();
        // the live view's settings menu
        Activity play = MediaRun.tapRow(home, "Nursery", R.id.ll_play_live);
        play.onOptionsItemSelected(new RoboMenuItem(R.id.item_menu_setting));
        AppRunner.settle(1500);
        Activity settings = AppRunner.follow(play);
        assertEquals(BabyMonitorSettingFragment.class, settings.getIntent().getSerializableExtra("extra_fragment"));

        // lullabies: the device's list; a volume set reaches the device
        Activity music = openEntry(settings, 1);
        assertEquals(PacifyMusicActivity.class, music.getClass());
        ListView list = music.findViewById(R.id.mLv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rain", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.mTv)).getText().toString());
        SeekBar volume = music.findViewById(R.id.mSeekBar);
        volume.setProgress(40);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        AppRunner.settle(1000);
        assertEquals(40, AppRunner.cloud().deviceFields("BABY0001").get("device_volume").getAsInt());

        // photos: dated sections of pictures; soothing settings: the songs to pick from
        Activity photos = openEntry(settings, 0);
        assertEquals(PhotoListActivity.class, photos.getClass());
        RecyclerView grid = photos.findViewById(R.id.recyclerView);
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        assertEquals(1, grid.getAdapter().getItemViewType(1));
        Activity soothing = openEntry(settings, 6);
        assertEquals(11, ((ListView) soothing.findViewById(R.id.mLv)).getAdapter().getCount());
    }
}
