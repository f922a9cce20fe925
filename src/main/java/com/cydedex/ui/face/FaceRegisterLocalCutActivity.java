/*
 * Scales a received photo so that its shorter side is 300 pixels, keeping the aspect ratio. It
 * writes the result as a JPEG to a new timestamp-named face file and returns that file's URI to
 * the caller as "extra_result_uri". The photo URI and "extra_resource_way" come in as extras. With
 * resource way 1, the default, the source file is deleted once it has been loaded.
 */
package com.cydedex.ui.face;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;

import java.io.File;
import java.io.IOException;

/**
 * 本地人脸裁剪
 */
public class FaceRegisterLocalCutActivity extends BaseActivity2 implements View.OnClickListener {

    private SimpleDraweeView facePhoto;
    private View cancelButton;
    private View rotateButton;
    private View completeButton;
    /**
     * Points to the source photo until cropAndReturn finishes, then to the saved output file.
     */
    private Uri photoUri = null;
    private int resourceWay = 1;

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.activity_face_register_local_cut);
        photoUri = (Uri) getParcelableFromExtra("extra_photo_uri");
        resourceWay = getIntFromExtra("extra_resource_way", 1);
        initView();
    }

    private void initView() {
        facePhoto = (SimpleDraweeView) findViewById(R.id.iv_face_photo);
        cancelButton = findViewById(R.id.tv_cancel);
        rotateButton = findViewById(R.id.iv_rotate);
        completeButton = findViewById(R.id.tv_complete);
        if (photoUri != null) {
            ImageLoader.setViewImage(photoUri.toString(), facePhoto);
        }

        cancelButton.setOnClickListener(this);
        rotateButton.setOnClickListener(this);
        completeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                cropAndReturn();
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪本地图片，保存，返回给跳转页面
     */
    private void cropAndReturn() {
        // Needs photoUri to name a readable file path that decodes to a bitmap, because its size
        // is used directly.
        Bitmap bm = AppUtils.loadBitmap(photoUri.getPath());
        int oWidth = bm.getWidth(), oHeight = bm.getHeight();
        Bitmap resultBm;
        // Example: 1200x800 gives a ratio of 1.5, so the width becomes 1200*300/800 = 450 and the
        // height 300. A portrait 600x900 image takes the else branch: the height becomes
        // 900*300/600 = 450 and the width 300. Multiplying before dividing keeps integer
        // precision.
        if ((float) oWidth / oHeight > 1f) {
            int scaleWidth = oWidth * 300 / oHeight;
            int scaleHeight = 300;
            resultBm = AppUtils.scaleBitmap(bm, scaleWidth, scaleHeight);
        } else {
            int scaleHeight = oHeight * 300 / oWidth;
            int scaleWidth = 300;
            resultBm = AppUtils.scaleBitmap(bm, scaleWidth, scaleHeight);
        }
        if (resourceWay == 1) {
            // Happens after the bitmap is already in memory, so deleting the source does not
            // affect the scaled image.
            CacheFileUtil.deleteFile(photoUri.getPath());
        }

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
        photoUri = Uri.fromFile(imgFile);
        AppUtils.saveBitmap(imgFile, resultBm, Bitmap.CompressFormat.JPEG, 90);

        Intent intent = new Intent();
        intent.putExtra("extra_result_uri", photoUri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
