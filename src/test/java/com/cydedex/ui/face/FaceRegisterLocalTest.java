/*
 * Drives face registration from the Me tab through to the cloud. The first test starts
 * CydedexService from the intent the home recorded and draws a synthetic face. It adds the face
 * through pickAndCrop, names the person on a StandardActivity page and checks that the cloud holds
 * one person with the cropped photo and the face list shows them. It then adds a second photo to
 * the same person by choosing her name cell, expecting still one person with the second crop in
 * her faces array. The second test feeds a plain green picture, which fails detection and keeps
 * Next disabled. pickAndCrop plays the picker, gallery and crop steps by hand, passing each result
 * back in the order the app started those screens.
 */
package com.cydedex.ui.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppRunner;
import com.cydedex.R;
import com.cydedex.facedetect.dredge.FaceRecognitionActivity;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.support.widget.photopicker.PhotoPickerActivity;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.MainActivity;
import com.cydedex.ui.service.meshareservice.CydedexService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceRegisterLocalTest {

    @Test
    public void aPhotoWithAFaceIsRegisteredUnderANewNameAndListed() throws Exception {
        Activity faces = openFaces("faces@example.com");
        // the server channel the home started, as the system starts it (registration ends on it)
        Intent started = AppRunner.startedService(CydedexService.class);
        // create followed by startCommand with start id 1 mirrors the order in which the system
        // brings up a started service.
        Robolectric.buildService(CydedexService.class, started).create().startCommand(0, 1);
        // Before any registration the empty placeholder shows.
        assertEquals(View.VISIBLE, faces.findViewById(R.id.ll_empty_faces).getVisibility());

        // A skin-toned oval with two dark eyes on a plain background.
        Bitmap portrait = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        // Every pixel of the 240x240 bitmap is painted, so nothing is left transparent.
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // The face oval is centred at (120,125) with radii 70 and 90, and the eyes at
                // (95,100) and (145,100) with radii 10 and 6.
                boolean face = inOval(x, y, 120, 125, 70, 90);
                boolean eye = inOval(x, y, 95, 100, 10, 6) || inOval(x, y, 145, 100, 10, 6);
                // Eyes are tested before the face, so eye pixels inside the oval come out dark:
                // (95,100) is dark, (120,125) skin-toned and (5,5) background.
                portrait.setPixel(x, y, eye ? Color.rgb(40, 30, 25) : face ? Color.rgb(225, 175, 140) : Color.rgb(190, 210, 235));
            }
        }
        Activity local = AppRunner.tap(faces, R.id.btn_add_face);
        String cut = pickAndCrop(local, portrait, "portrait.jpg");
        // The detection result text on the page shows the drawn face was found.
        assertTrue(AppRunner.visibleTexts(local).contains(local.getString(R.string.txt_face_detection_ok)));
        assertTrue(local.findViewById(R.id.btn_next).isEnabled());

        local.findViewById(R.id.btn_next).performClick();
        Intent next = shadowOf(local).getNextStartedActivity();
        // Next's intent is started by hand as the naming page.
        Activity name = AppRunner.start(StandardActivity.class, next);
        ((InputEditTextView) name.findViewById(R.id.face_register_name)).getEditText().setText("Grandma");
        name.findViewById(R.id.tv_face_register_select_complete).performClick();
        // Waits 2500 ms for the registration to reach the cloud before it is read.
        AppRunner.settle(2500);

        // The cloud keeps the new person with the cropped photo; the list shows them.
        List<com.google.gson.JsonObject> people = AppRunner.cloud().people(AppRunner.cloud().userIdOf("faces@example.com"));
        assertEquals(1, people.size());
        assertEquals("Grandma", people.get(0).get("face_name").getAsString());
        // photo_url equals the cropPath that pickAndCrop returned, so the uploaded picture is the
        // cropped file, not the original JPEG.
        assertEquals(cut, people.get(0).get("photo_url").getAsString());
        assertTrue(name.isFinishing());
        // Hands the name page's result code back to the local page, which only then finishes.
        shadowOf(local).receiveResult(next, shadowOf(name).getResultCode(), null);
        assertTrue(local.isFinishing());
        assertEquals(View.GONE, faces.findViewById(R.id.ll_empty_faces).getVisibility());
        assertTrue(AppRunner.visibleTexts(faces).contains("Grandma"));

        // Another photo for the person already there: the list's add cell, then pick her by name.
        tapCell((GridView) faces.findViewById(R.id.gv_faces), 1);
        local = AppRunner.follow(faces);
        String second = pickAndCrop(local, portrait, "portrait2.jpg");
        local.findViewById(R.id.btn_next).performClick();
        name = AppRunner.start(StandardActivity.class, shadowOf(local).getNextStartedActivity());
        // Choosing name cell 0 picks the existing person instead of typing a new name.
        tapCell((GridView) name.findViewById(R.id.gv_face_name), 0);
        name.findViewById(R.id.tv_face_register_select_complete).performClick();
        AppRunner.settle(2500);
        people = AppRunner.cloud().people(AppRunner.cloud().userIdOf("faces@example.com"));
        assertEquals(1, people.size());
        // The second crop sits at index 1 of her faces array while the people count stays 1, so
        // the photo joined her record instead of creating a person.
        assertEquals(second, people.get(0).getAsJsonArray("faces").get(1).getAsString());
        assertTrue(name.isFinishing());
    }

    @Test
    public void aPictureWithoutAFaceKeepsNextOff() throws Exception {
        Activity local = AppRunner.tap(openFaces("garden@example.com"), R.id.btn_add_face);
        assertEquals(FaceRegisterLocalActivity.class, local.getClass());
        Bitmap garden = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        // A uniform green picture has no face-like shape to detect.
        garden.eraseColor(Color.GREEN);
        pickAndCrop(local, garden, "garden.jpg");
        assertTrue(AppRunner.visibleTexts(local).contains(local.getString(R.string.txt_face_detection_fail)));
        assertFalse(local.findViewById(R.id.btn_next).isEnabled());
        // The add icon is gone after the failed detection as well.
        assertEquals(View.GONE, local.findViewById(R.id.iv_add).getVisibility());
    }

    private static boolean inOval(int x, int y, int cx, int cy, int rx, int ry) {
        // Offsets are scaled by the radii, and a point is inside when the squares sum to at most
        // 1: with centre (120,125) and rx 70, (190,125) gives 1 and is on the edge, while
        // (191,125) is outside.
        double dx = (x - cx) / (double) rx, dy = (y - cy) / (double) ry;
        return dx * dx + dy * dy <= 1;
    }

    /** Taps a cell of a registered-faces grid as its adapter binds it. */
    private static void tapCell(GridView grid, int position) {
        // Builds a cell from the adapter with no convertView rather than using an on-screen child,
        // so the click reaches whatever listener the adapter set while binding.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.ll_face_registered).performClick();
        // Waits 1500 ms so the page the tap starts is recorded before it is followed.
        AppRunner.settle(1500);
    }

    /** Me -> Face recognition. */
    private static Activity openFaces(String email) {
        MainActivity main = AppRunner.loginAndOpenHome(email, "secret12");
        AppRunner.tap(main, R.id.riv_me);
        Activity faces = AppRunner.tap(main, R.id.item_face_recognition);
        // Fails early if the Me entry opened some other screen.
        assertEquals(FaceRecognitionActivity.class, faces.getClass());
        return faces;
    }

    /**
     * Add photo -> "Select picture" -> the gallery hands over the picture (saved as a JPEG) -> the
     * system crop writes the square where it was asked to and names it in its answer. Returns the
     * cropped file's path.
     */
    private static String pickAndCrop(Activity local, Bitmap picture, String fileName) throws Exception {
        // FileProvider keeps the folders it resolved in a static cache; each test has new ones.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // setAccessible lets reflection read the static field whatever its access; get(null) works
        // because the field is static.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        local.findViewById(R.id.iv_add).performClick();
        AppRunner.settle(500);
        // The picture sheet is looked up by its tag, and its dialog holds the Select picture item.
        DialogFragment sheet = (DialogFragment) ((FragmentActivity) local).getSupportFragmentManager().findFragmentByTag("FacePictureSelectFragment");
        sheet.getDialog().findViewById(R.id.item_select_picture).performClick();
        AppRunner.settle(500);

        // The photo goes into the app's cache directory as a quality-95 JPEG before the gallery's
        // answer points to it.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), fileName);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent pick = shadowOf(local).getNextStartedActivity();
        Activity picker = AppRunner.start(PhotoPickerActivity.class, pick);
        Intent gallery = shadowOf(picker).getNextStartedActivity();
        // The gallery answers with a file URI, and the picker must finish once it has that answer.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(picker.isFinishing());
        // The picker's result code and intent go back to the local page, which then asks for the
        // crop.
        shadowOf(local).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppRunner.settle(500);

        Intent crop = shadowOf(local).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is asked for a 300-pixel-wide output.
        assertEquals(300, crop.getIntExtra("outputX", 0));
        // Both files go to the crop app as content URIs, since a file:// URI may not leave the app.
        Uri cut = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", crop.getData().getScheme());
        assertEquals("content", cut.getScheme());
        // Copies the source bytes to the output URI through the app's content resolver, playing
        // the crop app's part, so the cut is the same JPEG.
        try (java.io.InputStream in = local.getContentResolver().openInputStream(crop.getData());
             java.io.OutputStream out = local.getContentResolver().openOutputStream(cut)) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // The crop's answer is an Intent whose action string is the output URI.
        shadowOf(local).receiveResult(crop, Activity.RESULT_OK, new Intent(cut.toString()));
        AppRunner.settle(2000);
        // Reads the activity's cropPath field through MediaRun.field; this is the path the app
        // kept for the cut.
        return (String) com.cydedex.ui.media.MediaRun.field(local, "cropPath");
    }
}
