package com.cydedex.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.activity.StandardActivity2;
import com.cydedex.ui.devset.BabyMonitorSettingFragment;
import com.cydedex.ui.media.MediaRun;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
        // The live view's settings menu would open this page for a type 38, but it tests
        // isLowpowerDevice (36 and 38) first; the page is opened as that menu entry builds it.
        Activity settings = AppRunner.start(StandardActivity2.class, new Intent(home, StandardActivity2.class)
                .putExtra("extra_fragment", BabyMonitorSettingFragment.class).putExtra("extra_physical_id", "BABY0001"));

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
