/*
 * Checks that opening an event downloads its clip from the cloud's file storage into the phone's
 * cache and marks the event read, and that Save copies the clip into the gallery location. An
 * event whose clip is not stored must leave nothing downloaded and the progress view visible.
 * Setup binds one camera, stores the clip bytes under one path and adds two events built from the
 * same JsonObject. The open helper clicks a list position, catches the started intent and starts
 * AlarmDetailPlayActivity with it.
 */
package com.cydedex.ui.event.detail.alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.support.util.VideoDownloader;
import com.cydedex.support.widget.pulltorefresh.PullToRefreshListView;
import com.cydedex.ui.HomeRun;
import com.cydedex.ui.MainActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

import standin.cloud.CloudServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class EventVideoTest {

    /** Taps the event listed at this index and opens the screen the tap starts. */
    private static Activity open(MainActivity main, int index) {
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.list_fragment)).getRefreshableView();
        // Positions are index + 1 because the pull-to-refresh list keeps a row ahead of the
        // events; with a null view the click only reaches the item click listener.
        list.performItemClick(null, index + 1, index + 1);
        AppRunner.settle(1000);
        // The start can be recorded on the activity or, when it went through the application
        // context, on the application, so the second is checked if the first is empty.
        Intent open = shadowOf(main).getNextStartedActivity();
        if (open == null) {
            open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Checking the target class first makes a wrong screen fail here rather than inside start.
        assertEquals(AlarmDetailPlayActivity.class.getName(), open.getComponent().getClassName());
        Activity detail = AppRunner.start(AlarmDetailPlayActivity.class, open);
        // Waits 3000 ms so the assertions see the detail after its loading work.
        AppRunner.settle(3000);
        return detail;
    }

    @Test
    public void anOpenedEventFetchesItsClipFromTheCloudAndIsMarkedRead() throws Exception {
        CloudServer cloud = AppRunner.cloud();
        // The clip is just these bytes; the cached and gallery files are later compared byte for
        // byte with them.
        byte[] clip = "h264 clip of the porch".getBytes("UTF-8");
        MainActivity main = HomeRun.open("clip@example.com", uid -> {
            cloud.bindDevice(uid, "CAMV01", 0, "Porch");
            cloud.storeFile("clips/CAMV01/motion1", clip);
            JsonObject e = new JsonObject();
            e.addProperty("type", 0);
            e.addProperty("video_url", "clips/CAMV01/motion1");
            e.addProperty("video_last", 10);
            e.addProperty("create_time", System.currentTimeMillis() - 2000);
            cloud.addEvent("CAMV01", e);
            // a newer one whose clip never reached the cloud
            e.addProperty("video_url", "clips/CAMV01/motion2");
            e.addProperty("create_time", System.currentTimeMillis() - 1000);
            cloud.addEvent("CAMV01", e);
        });
        AppRunner.tap(main, R.id.riv_event);

        // Index 1 is the older event with motion1, since the newer one is listed first and is
        // opened later as index 0.
        Activity detail = open(main, 1);
        assertTrue(AppRunner.visibleTexts(detail).contains("Porch"));
        // the clip came from the cloud's storage and is kept on the phone; the progress is gone
        assertTrue(VideoDownloader.isVideoDownloaded("clips/CAMV01/motion1"));
        // The cache file sits in the /shoai/video/ directory under the name FileNameUtil derives
        // from the cloud path, so it must match where the downloader wrote it.
        File kept = new File(com.cydedex.support.util.CacheFileUtil.getDirPath("/shoai/video/")
                + com.cydedex.support.util.FileNameUtil.toFileName("clips/CAMV01/motion1"));
        assertArrayEquals(clip, Files.readAllBytes(kept.toPath()));
        assertEquals(View.GONE, detail.findViewById(R.id.pie_chart_progress).getVisibility());
        // and the cloud has the event as read
        assertEquals(1, cloud.unreadEvents("CAMV01"));
        // Save keeps the clip for the phone's gallery
        AppRunner.tap(detail, R.id.video_btn_save);
        // Saving finishes later, so the test polls hasPhotoVideo before comparing the gallery file
        // with the clip.
        com.cydedex.ui.login.LoginSteps.until(() -> VideoDownloader.hasPhotoVideo(RuntimeEnvironment.getApplication(), "clips/CAMV01/motion1"));
        assertArrayEquals(clip, Files.readAllBytes(new File(VideoDownloader.getPhotoVideoPath("clips/CAMV01/motion1")).toPath()));

        // a clip the cloud hasn't got: nothing is kept and the progress stays at 0
        detail = open(main, 0);
        assertFalse(VideoDownloader.isVideoDownloaded("clips/CAMV01/motion2"));
        // With nothing downloaded, the progress view stays visible.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.pie_chart_progress).getVisibility());
    }
}
