/*
 * Picks a photo for face registration, either from the camera or from the photo picker, and passes
 * it through the system crop activity to get a 300x300 square. It then checks the result for a
 * face on a background thread and moves on to the naming screen. Request codes link the steps: 1
 * is the picker, 2 the camera, 3 the crop, 4 a result carrying "extra_result_uri" and 5 the
 * registration screen. The fields cameraPhotoUri, cropPath and selectedUri carry state between
 * those callbacks. A Handler brings the detection result back to the UI thread, where it shows the
 * outcome and enables the next button on success.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.libseetaface.SeetaFace;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.support.widget.photopicker.PhotoPickerIntent;
import com.cydedex.ui.activity.StandardActivity;
import com.cydedex.ui.photo.PhotoSheetDialog;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 本地人脸选择
 */
public class FaceRegisterLocalActivity extends BaseActivity2 implements View.OnClickListener {

    private ImageView addButton;
    private Button nextButton;
    private SimpleDraweeView facePreview;
    private TextView resultText;
    private ImageView resultImage;
    private Dialog progressDialog;
    private View detectionLayout;
    private Uri cameraPhotoUri;
    /**
     * Set before detection starts. goToRegister reads its path as the image to register.
     */
    private Uri selectedUri;
    private PhotoSheetDialog pictureSelectFragment;
    /**
     * Output path of the most recent crop request. onActivityResult case 3 reads it because the
     * crop is asked not to return data inline.
     */
    private String cropPath;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_register_local);
        setTitle(R.string.txt_face_recognition_register);
        initView();
    }

    private void initView() {
        addButton = (ImageView) findViewById(R.id.iv_add);
        addButton.setOnClickListener(this);
        detectionLayout = findViewById(R.id.ll_detection);
        facePreview = (SimpleDraweeView) findViewById(R.id.iv_face);
        resultImage = (ImageView) findViewById(R.id.iv_detection_result);
        resultText = (TextView) findViewById(R.id.tv_detection_result);
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
    }

    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (intent.resolveActivity(mContext.getPackageManager()) != null) {
            // Creates an empty, timestamp-named file in the face cache directory first, so the
            // camera app has a concrete target to write into.
            File imgFile = new File(CacheFileUtil.getFacePath(System.currentTimeMillis() + ""));
            try {
                if (imgFile.exists()) {
                    imgFile.delete();
                }
                File dir = imgFile.getParentFile();
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                imgFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (Build.VERSION.SDK_INT < 24) {
                cameraPhotoUri = Uri.fromFile(imgFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);
                intent.putExtra("orientation", 0);
            } else {
                cameraPhotoUri = Uri.fromFile(imgFile);
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.evdavel.sho.provider",
                        imgFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            }
            startActivityForResult(intent, 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.hasExtra("result")) {
                        // The picker returns a serializable list of file paths. Only the first
                        // entry is used, since startPhotoPicker asks for one photo.
                        List<String> list = (List<String>) data.getSerializableExtra("result");
                        if (AppUtils.isListEmpty(list)) {
                            return;
                        }
                        startCrop(Uri.parse(UrlUtil.toFileUrl(list.get(0))), 2);
                    }
                }
                break;
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraPhotoUri != null) {
                        startCrop(cameraPhotoUri, 1);
                    }
                }
                break;
            // The camera temp file is removed first. On success, the cropped image is read from
            // the output file that was passed to the crop activity.
            case 3:
                // The camera temp file is deleted whenever a crop result arrives, whether or not
                // the crop succeeded.
                if (cameraPhotoUri != null) {
                    CacheFileUtil.deleteFile(cameraPhotoUri.getPath());
                }
                if (resultCode == RESULT_OK && cropPath != null) {
                    selectedUri = Uri.fromFile(new File(cropPath));
                    detectFace(selectedUri);
                }
                break;
            case 4:
                // Accepts a ready result URI under "extra_result_uri", the key
                // FaceRegisterLocalCutActivity returns. It skips cropping and goes straight to
                // detection.
                if (resultCode == RESULT_OK && data != null && data.hasExtra("extra_result_uri")) {
                    selectedUri = data.getParcelableExtra("extra_result_uri");
                    detectFace(selectedUri);
                }
                break;
            case 5:
                if (resultCode == RESULT_OK) {
                    // The registration screen reports RESULT_OK when it is done, and this activity
                    // then closes too, so the user does not land back on the photo step.
                    finish();
                }
                break;
            default:
                break;
        }
    }

    private void startCrop(final Uri uri, int flag) {
        // The flag argument is not used, so pictures from the camera and from the picker take the
        // same crop path.
        cropPhoto(uri);
    }

    private void cropPhoto(final Uri uri) {
        // The crop is requested at a 1:1 aspect with 300x300 output. With return-data set to
        // false, the result is written to EXTRA_OUTPUT and not returned in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(toContentUri(uri), "image/*");
        intent.putExtra("crop", true);
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("return-data", false);

        String cutPath = CacheFileUtil.getFacePath(System.currentTimeMillis() + "");
        // Saved in a field because the crop result intent is not read for the output location;
        // case 3 rebuilds the URI from this path.
        cropPath = cutPath;
        intent.putExtra(MediaStore.EXTRA_OUTPUT, toContentUri(Uri.fromFile(new File(cutPath))));
        // The read and write grants let the crop app open the source content URI and write to the
        // output content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 3);
    }

    /**
     * From API 24 a file:// URI handed to another app throws FileUriExposedException, so a file is
     * handed over as the same FileProvider content URI the camera gets.
     */
    private Uri toContentUri(Uri uri) {
        if (Build.VERSION.SDK_INT < 24 || !"file".equals(uri.getScheme())) {
            return uri;
        }
        return FileProvider.getUriForFile(this, "com.evdavel.sho.provider", new File(uri.getPath()));
    }

    private void showPictureSelect() {
        pictureSelectFragment = new PhotoSheetDialog();
        pictureSelectFragment.setListener(pictureSelectListener);
        pictureSelectFragment.setCancelable(true);
        pictureSelectFragment.show(getSupportFragmentManager(), "FacePictureSelectFragment");
    }

    private PhotoSheetDialog.OnActionListener pictureSelectListener = new PhotoSheetDialog.OnActionListener() {

        @Override
        public void onAction(int which) {
            // Choice 0 is the camera, which needs the camera permission first; choice 1 is the
            // gallery picker.
            switch (which) {
                case 0:
                    if (PermissionUtil.hasCameraPermission(FaceRegisterLocalActivity.this))
                        openCamera();
                    else
                        PermissionUtil.requestCameraPermission(FaceRegisterLocalActivity.this, 1);
                    break;
                case 1:
                    startPhotoPicker();
                    break;
            }
        }
    };

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_add:
                showPictureSelect();
                break;
            case R.id.btn_next:
                goToRegister();
                break;
            default:
                break;
        }
    }

    private void goToRegister() {
        Intent intent = new Intent(this, StandardActivity.class);
        // selectedUri must already be set, which happens before detection runs. The shown code
        // enables the next button only when a face is found. Flag 0 with a null face id and a
        // local file path selects the local-photo branch in FaceRegisterNameFragment.
        FaceRegisterNameFragment.FaceUnregisterData dataExtra = new FaceRegisterNameFragment.FaceUnregisterData(null, selectedUri.getPath(), 0);
        intent.putExtra("extra_fragment", FaceRegisterNameFragment.class);
        intent.putExtra("extra_argument_face_un_register_data", dataExtra);
        startActivityForResult(intent, 5);
    }

    private void startPhotoPicker() {
        PhotoPickerIntent intent = new PhotoPickerIntent(this);
        intent.setPhotoCount(1);
        intent.setShowCamera(false);
        startActivityForResult(intent, 1);
    }

    private void detectFace(final Uri photoUri) {
        detectionLayout.setVisibility(View.VISIBLE);
        addButton.setVisibility(View.GONE);
        Logger.error("photoUri:" + photoUri.getPath());
        ImageLoader.setViewImage(photoUri.toString(), facePreview);

        progressDialog = DialogUtils.showDefaultLoadingDialog(this);
        // Decoding and detection run off the UI thread. The results return only as messages 1
        // (face found) or 2 (no bitmap or no face), which detectionHandler applies on the thread
        // that created it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bm = AppUtils.loadBitmap(photoUri.getPath());
                if (bm != null) {
                    String path = CacheFileUtil.getDirPath("/shoai/download/") + "/seeta_fd_frontal_v1_0.bin";
                    // The detector model is copied from assets to external storage only if it is
                    // not already there, so later runs reuse the copied file.
                    CacheFileUtil.copyAssetIfAbsent(FaceRegisterLocalActivity.this, "seeta_fd_frontal_v1_0.bin", path);
                    long timeStart = System.currentTimeMillis();
                    // The detector is initialised, used and released on every call, so no detector
                    // state lasts between photos.
                    SeetaFace.init(path);
                    String result = SeetaFace.faceDetection(bm);
                    SeetaFace.unInit();
                    Logger.error("cost time:" + (System.currentTimeMillis() - timeStart) + "ms");
                    // Any non-empty result string counts as a detected face; an empty or null
                    // result counts as a failure.
                    if (!TextUtils.isEmpty(result)) {
                        detectionHandler.sendEmptyMessage(1);
                    } else {
                        detectionHandler.sendEmptyMessage(2);
                    }
                } else {
                    detectionHandler.sendEmptyMessage(2);
                }
            }
        }).start();
    }

    /**
     * Created with no looper argument on the activity's thread, so handleMessage runs there and
     * may touch views.
     */
    private Handler detectionHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    dismissProgress();
                    resultImage.setVisibility(View.VISIBLE);
                    resultText.setVisibility(View.VISIBLE);
                    resultImage.setImageResource(R.drawable.face_detection_ok);
                    resultText.setText(R.string.txt_face_detection_ok);

                    // The next button is enabled only here, after a positive detection, which is
                    // what makes goToRegister's use of selectedUri hold.
                    nextButton.setEnabled(true);
                    break;
                case 2:
                    dismissProgress();
                    resultImage.setVisibility(View.VISIBLE);
                    resultText.setVisibility(View.VISIBLE);
                    resultImage.setImageResource(R.drawable.face_detection_fail);
                    resultText.setText(R.string.txt_face_detection_fail);
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending detection messages so a detection that finishes after the activity is
        // destroyed does not update its views.
        detectionHandler.removeCallbacksAndMessages(null);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes later calls no-ops until a new dialog is shown.
            progressDialog = null;
        }
    }
}
