/*
 * Opens a system chooser for image content, optionally with camera capture as an extra choice,
 * then copies what comes back into new files and returns their absolute paths. onCreate starts the
 * chooser once. onActivityResult reads the reply in one of three forms: several ClipData items
 * capped by the requested count, a single data URI, or a Bitmap in the "data" extra. It sets
 * RESULT_OK only when at least one file was written. Both methods read the count from the
 * launching intent, defaulting to 1.
 */
package com.cydedex.support.widget.photopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Lets the user pick photos with the system picker (and the camera when asked), copies each into
 * the image cache directory and returns their paths as an ArrayList under "result".
 */
public class PhotoPickerActivity extends Activity {

    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the earlier chooser is still pending and its reply still reaches
        // onActivityResult, so launching again would stack a second chooser.
        if (savedInstanceState != null) {
            return;
        }
        int count = getIntent().getIntExtra(PhotoPickerIntent.EXTRA_PHOTO_COUNT, 1);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        // Multiple selection is offered only when more than one photo is wanted: a count of 3
        // gives true, the default of 1 gives false.
        pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1);
        Intent chooser = Intent.createChooser(pick, null);
        if (getIntent().getBooleanExtra(PhotoPickerIntent.EXTRA_SHOW_CAMERA, true)) {
            // Camera capture is offered unless the caller turned it off, since the extra defaults
            // to true; that capture can return its picture as a Bitmap extra, handled below.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{new Intent(MediaStore.ACTION_IMAGE_CAPTURE)});
        }
        startActivityForResult(chooser, REQUEST_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A different request code, a back-out or an empty reply all end with RESULT_CANCELED.
        if (requestCode != REQUEST_PICK || resultCode != RESULT_OK || data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int count = getIntent().getIntExtra(PhotoPickerIntent.EXTRA_PHOTO_COUNT, 1);
        ArrayList<String> paths = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            // Only successful copies count toward the cap, so picking 5 with a count of 3 keeps
            // the first 3 that copy, and a failed item lets the next one take its place.
            for (int i = 0; i < clip.getItemCount() && paths.size() < count; i++) {
                addCopy(clip.getItemAt(i).getUri(), paths);
            }
        } else if (data.getData() != null) {
            addCopy(data.getData(), paths);
        } else if (data.getParcelableExtra("data") instanceof Bitmap) {
            File file = newFile();
            // Saved as JPEG at quality 90; the path is kept only when saveBitmap reports true.
            if (AppUtils.saveBitmap(file, (Bitmap) data.getParcelableExtra("data"), Bitmap.CompressFormat.JPEG, 90)) {
                paths.add(file.getAbsolutePath());
            }
        }
        // Cancelled also when the user picked something but no copy succeeded.
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            Intent result = new Intent();
            result.putExtra("result", paths);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    private File newFile() {
        // Each name comes from System.nanoTime under the directory CacheFileUtil returns for that
        // subpath.
        return new File(CacheFileUtil.getDirPath("/shoai/image/"), "pick_" + System.nanoTime() + ".jpg");
    }

    /**
     * Streams the content behind uri into a new file and appends its path only after the whole
     * copy; an IOException or a NullPointerException is printed and adds no path.
     */
    private void addCopy(Uri uri, ArrayList<String> paths) {
        File file = newFile();
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read stops returning bytes.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            paths.add(file.getAbsolutePath());
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }
}
