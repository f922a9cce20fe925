package com.cydedex.babymonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.widget.cropper.AreaView;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.devset.BabyMonitorSettingFragment;
import com.cydedex.ui.devset.DevsetRun;
import com.cydedex.ui.devset.shared.ShareMgrActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivity;
import com.cydedex.ui.devset.zonedetection.ZoneDecPlayActivityTest;
import com.cydedex.ui.media.MediaRun;
import com.cydedex.ui.sensor.Home;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class BabyMonitorTest {

    /** The baby monitor's settings page, opened from its live view's menu. */
    private static Activity settings(String email, String physicalId) {
        MainActivity home = MediaRun.homeWithCamera(email, physicalId, 38, "Nursery");
        // the setting entries the monitor offers
        AppRunner.cloud().setDeviceField(physicalId, "capacity_setting_item", 127);
        home = MediaRun.reopenHome();
        // the live view's settings menu
        Activity play = MediaRun.tapRow(home, "Nursery", R.id.ll_play_live);
        play.onOptionsItemSelected(new RoboMenuItem(R.id.item_menu_setting));
        AppRunner.settle(1500);
        Activity settings = AppRunner.follow(play);
        assertEquals(BabyMonitorSettingFragment.class, settings.getIntent().getSerializableExtra("extra_fragment"));
        return settings;
    }

    /** Drags the bar with a finger from its start to this share of the page's width. */
    private static void drag(SeekBar bar, float share) {
        float x = share * bar.getRootView().getWidth() - bar.getLeft();
        float y = bar.getHeight() / 2f;
        AppRunner.drag(bar, bar.getPaddingLeft(), y, x, y);
    }

    @Test
    public void theBabyMonitorPlaysTheDevicesLullabiesAtTheVolumeSetAndShowsItsPhotos() {
        JsonArray songs = JsonParser.parseString("[{\"id\":\"7\",\"name\":\"Moon Song\"},{\"id\":\"9\",\"name\":\"Rain\"}]").getAsJsonArray();
        Activity settings = settings("baby@example.com", "BABY0001");
        AppRunner.cloud().setDeviceField("BABY0001", "pacify_music", songs);

        // each row opens the page it names, in the grid's order
        String[] rows = {"Photo album", "Soothing music", "Sharing", "Night vision", "Cloud service",
                "Storage", "Soothing settings", "Zone detection", "Safe zone"};
        GridView items = settings.findViewById(R.id.items_conatiner);
        assertEquals(rows.length, items.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            assertNotNull(rows[i], Home.find(items.getAdapter().getView(i, null, items), rows[i]));
        }
        assertEquals(ShareMgrActivity.class, DevsetRun.tapRow(settings, R.id.items_conatiner, "Sharing").getClass());

        // lullabies: the device's list; the volume bar spans the page, and the level a finger drags it to reaches the device
        Activity music = DevsetRun.tapRow(settings, R.id.items_conatiner, "Soothing music");
        assertEquals(PacifyMusicActivity.class, music.getClass());
        ListView list = music.findViewById(R.id.mLv);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Rain", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.mTv)).getText().toString());
        SeekBar volume = music.findViewById(R.id.mSeekBar);
        AppRunner.layout(music);
        drag(volume, 0.4f);
        AppRunner.settle(1000);
        assertEquals(40, AppRunner.cloud().deviceFields("BABY0001").get("device_volume").getAsInt(), 2);

        // photos: dated sections of pictures; soothing settings: the songs to pick from
        Activity photos = DevsetRun.tapRow(settings, R.id.items_conatiner, "Photo album");
        assertEquals(PhotoListActivity.class, photos.getClass());
        RecyclerView grid = photos.findViewById(R.id.recyclerView);
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        assertEquals(1, grid.getAdapter().getItemViewType(1));
        Activity soothing = DevsetRun.tapRow(settings, R.id.items_conatiner, "Soothing settings");
        assertEquals(11, ((ListView) soothing.findViewById(R.id.mLv)).getAdapter().getCount());
    }

    @Test
    public void zoneDetectionAreasAreChosenShapedAndDeletedOverThePictureAndTheSafeZoneLiesOverItToo() throws Exception {
        Activity settings = settings("zones@example.com", "BABY0002");
        // the zone pages ask for landscape, and the phone turns
        RuntimeEnvironment.setQualifiers("+land");
        Activity zone = DevsetRun.tapRow(settings, R.id.items_conatiner, "Zone detection");
        assertEquals(ZoneDecPlayActivityTest.class, zone.getClass());
        AppRunner.settle(3000);
        AppRunner.layoutLandscape(zone);
        // the cloud reports one area, the whole picture: A shows over it, B and C stay hidden
        AreaView a = zone.findViewById(R.id.mAreaA);
        AreaView b = zone.findViewById(R.id.mAreaB);
        MediaRun.overThePicture(zone, a);
        assertEquals(View.GONE, b.getVisibility());
        float w = a.getWidth();
        float h = a.getHeight();
        // a tap chooses A; its right corners dragged to 40 % of the width make it the picture's left part
        AppRunner.drag(a, w / 2, h / 2, w / 2, h / 2);
        assertTrue(a.isSelect());
        AppRunner.drag(a, w - 1, 1, 0.4f * w, 0);
        AppRunner.drag(a, w - 1, h - 1, 0.4f * w, h);

        // Add shows B in the middle; a tap on its right part, outside A, chooses it, and Delete (beside the picture) hides it
        AppRunner.tap(zone, R.id.tv_add);
        AppRunner.layoutLandscape(zone);
        MediaRun.overThePicture(zone, b);
        AppRunner.drag(b, 0.6f * w, h / 2, 0.6f * w, h / 2);
        assertTrue(b.isSelect());
        assertFalse(a.isSelect());
        View delete = zone.findViewById(R.id.tv_delete);
        int[] at = new int[2];
        delete.getLocationInWindow(at);
        assertTrue(at[0] + " " + at[1], at[0] >= w && at[1] + delete.getHeight() <= 1080);
        AppRunner.tap(zone, R.id.tv_delete);
        assertEquals(View.GONE, b.getVisibility());

        // Save stores A alone, in ratios of the picture, and the page closes
        AppRunner.tap(zone, R.id.tv_save);
        assertTrue(zone.isFinishing());
        JSONArray stored = new JSONArray(AppRunner.cloud().detectArea("BABY0002", 2));
        assertEquals(1, stored.length());
        assertEquals(0.4, stored.getJSONArray(0).getJSONObject(2).getDouble("x"), 0.01);
        assertEquals(1.0, stored.getJSONArray(0).getJSONObject(2).getDouble("y"), 0.01);

        // the safe zone's rectangle lies over that page's picture
        Activity safe = DevsetRun.tapRow(settings, R.id.items_conatiner, "Safe zone");
        assertEquals(ZoneDecPlayActivity.class, safe.getClass());
        AppRunner.settle(3000);
        AppRunner.layoutLandscape(safe);
        MediaRun.overThePicture(safe, safe.findViewById(R.id.crop_image_view));
    }
}
