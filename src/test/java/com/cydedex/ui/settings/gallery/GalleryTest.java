/*
 * Records a clip from a camera's live view and finds it in the gallery grid reached from the Me
 * tab. It opens the clip in the media browser, then deletes it through the edit screen. After that
 * the gallery list must be empty, and the clip's video and picture files must no longer exist.
 */
package com.cydedex.ui.settings.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.data.MediaItem;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.event.browser.MediaBrowseActivity;
import com.cydedex.ui.media.MediaRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    @Test
    public void aRecordingShowsInTheGalleryOpensAndIsDeleted() {
        // Granted before any screen opens; READ_MEDIA_VIDEO is the media permission newer Android
        // versions use for reading video.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        MainActivity home = MediaRun.homeWithCamera("gallery@example.com", "CAMGAL01", 0, "Garden");
        Activity play = MediaRun.tapRow(home, "Garden", R.id.ll_play_live);
        MediaRun.recordClip(play);
        // The player is closed, and the gallery list read next keeps the file paths checked at the
        // end.
        play.finish();
        List<MediaItem> saved = MediaRun.gallery();
        assertEquals(1, saved.size());

        // Me tab, then Gallery: the recording is in the grid
        home.findViewById(R.id.riv_me).performClick();
        // The Me tab is clicked directly, and a second's settle follows before the gallery entry
        // is tapped.
        AppRunner.settle(1000);
        Activity galleryScreen = AppRunner.tap(home, R.id.item_gallery);
        GridView grid = galleryScreen.findViewById(R.id.lv_gallery_list);
        assertEquals(1, grid.getAdapter().getCount());

        // opening it shows the browser on that item
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The item click used the adapter's view for position 0, with id 0; the settle lets the
        // browser start before follow reads it.
        AppRunner.settle(1000);
        Activity browser = AppRunner.follow(galleryScreen);
        assertEquals(MediaBrowseActivity.class, browser.getClass());
        browser.finish();

        // edit: select it, delete, confirm: the files are gone and the gallery is empty
        Fragment gallery = ((FragmentActivity) galleryScreen).getSupportFragmentManager().getFragments().get(0);
        // The gallery screen's first fragment gets a menu item with id 2 straight into its options
        // handler, which is expected to start the edit screen.
        gallery.onOptionsItemSelected(new RoboMenuItem(2));
        AppRunner.settle(1000);
        Activity edit = AppRunner.follow(galleryScreen);
        assertEquals(GalleryEditActivity.class, edit.getClass());
        GridView editGrid = edit.findViewById(R.id.lv_gallery_edit_list);
        editGrid.performItemClick(editGrid.getAdapter().getView(0, null, editGrid), 0, 0);
        edit.findViewById(R.id.events_del_viewgroup).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRunner.settle(1000);
        assertTrue(edit.isFinishing());
        assertTrue(MediaRun.gallery().isEmpty());
        // The paths come from the list read before deletion, since the gallery now returns
        // nothing.
        assertFalse(new File(saved.get(0).mVideo).exists());
        assertFalse(new File(saved.get(0).mPicture).exists());
    }
}
