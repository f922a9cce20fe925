/*
 * Exercises cloud-recording clips end to end. A camera is bound with support_cvr and a cloud
 * status set, and the home is reopened so it reads them. In the first test the background service
 * the home asked to start is run by hand, then cloud playback is opened and a clip is requested.
 * The clip must be downloaded, played, match the size of the recording ClientCore serves, and be
 * saved into MediaStore videos. The second test changes the cloud status while playback is open
 * and expects the clip screen to report failure. After each tap, AppRunner.settle lets queued work
 * run.
 */
package com.cydedex.ui.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.service.meshareservice.CydedexService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CloudClipTest {

    @Test
    public void aClipOfTheCloudRecordingIsMadeDownloadedPlayedAndSaved() throws Exception {
        // the phone's player knows any video the app opens (a minute long)
        ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity home = MediaRun.homeWithCamera("clip@example.com", "CAMCP01", 0, "Drive");
        AppRunner.cloud().setDeviceField("CAMCP01", "support_cvr", 1);
        AppRunner.cloud().setCloudStatus("CAMCP01", 4);
        // The device fields are set after the first home has loaded its list, so the home is
        // opened again from the splash to read them.
        home = MediaRun.reopenHome();
        // the server channel the home started, as the system starts it
        Intent started = AppRunner.startedService(CydedexService.class);
        // Robolectric does not run started services by itself, so the recorded start intent is
        // replayed through create and onStartCommand with start id 1.
        Robolectric.buildService(CydedexService.class, started).create().startCommand(0, 1);
        AppRunner.settle(500);

        Activity play = MediaRun.tapRow(home, "Drive", R.id.ll_play_back);
        AppRunner.settle(2000);
        // With a cloud status set, the first fragment must be the playback host, not the lead page
        // that CloudGateTest expects without one.
        assertTrue(((CameraPlayActivity) play).getSupportFragmentManager().getFragments().get(0) instanceof MediaPlaybackHost);
        Object bar = play.findViewById(R.id.camera_playback_media_view_port);
        MediaRun.control(bar, "clipView").performClick();
        AppRunner.settle(500);
        // one minute from the time on the axis
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(500);
        // follow picks up the activity that the dialog's positive button started.
        Activity clip = AppRunner.follow(play);
        assertEquals(com.cydedex.ui.activity.StandardActivity.class, clip.getClass());

        // the cloud makes the clip, pushes it; it is downloaded and plays
        AppRunner.settle(4000);
        assertEquals(View.VISIBLE, clip.findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, clip.findViewById(R.id.ll_loading).getVisibility());
        File dir = new File(com.cydedex.support.util.CacheFileUtil.getDirPath("/shoai/video/"));
        File[] files = dir.listFiles((d, name) -> name.endsWith(".mp4"));
        assertEquals(1, files.length);
        // a minute of the camera's cloud recording
        assertEquals(com.libcore.ClientCore.cloudRecording("CAMCP01", 0, 60).length, files[0].length());

        // save puts it into the phone's videos
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        Application app = RuntimeEnvironment.getApplication();
        // Inserts are numbered from here, and the output stream is registered at id 1, where the
        // test expects the app's first video insert to land. Whatever the app writes there is
        // captured in saved.
        shadowOf(app.getContentResolver()).setNextDatabaseIdForInserts(0);
        shadowOf(app.getContentResolver()).registerOutputStream(
                android.content.ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), saved);
        clip.findViewById(R.id.mBtn_download).performClick();
        AppRunner.settle(500);
        assertEquals(clip.getString(R.string.device_updating_downloaded), ShadowToast.getTextOfLatestToast());
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        // The bytes written through the content resolver match the downloaded file's length, so
        // the whole clip was copied.
        assertEquals(files[0].length(), saved.size());
    }

    @Test
    public void theCloudMakesNoClipOnceThePlanHasRunOut() {
        MainActivity home = MediaRun.homeWithCamera("noplan@example.com", "CAMCP02", 0, "Shed");
        AppRunner.cloud().setDeviceField("CAMCP02", "support_cvr", 1);
        AppRunner.cloud().setCloudStatus("CAMCP02", 4);
        home = MediaRun.reopenHome();
        Activity play = MediaRun.tapRow(home, "Shed", R.id.ll_play_back);
        AppRunner.settle(2000);
        // the plan ends while the cloud recording is open
        AppRunner.cloud().setCloudStatus("CAMCP02", 6);
        MediaRun.control(play.findViewById(R.id.camera_playback_media_view_port), "clipView").performClick();
        AppRunner.settle(500);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(2000);
        Activity clip = AppRunner.follow(play);
        // The failure is shown as status text and an icon on the clip screen, not as a toast.
        assertEquals(clip.getString(R.string.clip_failed),
                ((android.widget.TextView) clip.findViewById(R.id.status_tv_info)).getText().toString());
        assertEquals(View.VISIBLE, clip.findViewById(R.id.status_iv).getVisibility());
    }
}
