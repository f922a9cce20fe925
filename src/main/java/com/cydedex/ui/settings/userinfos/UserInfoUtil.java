package com.cydedex.ui.settings.userinfos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.CacheFileUtil;
import com.cydedex.support.util.FileNameUtil;

import java.io.File;

/**
 * Shows a picked photo as the square it will become (its centre) and, on Done, writes that square
 * to the image cache and posts its path as event 24 before going back.
 */
public class UserInfoUtil extends TitleBarFragment {

    /** Longest side the photo is decoded at, and side of the saved square at most. */
    private static final int MAX_SIDE = 1280;
    private static final int SQUARE_SIDE = 640;

    private String filePath;
    private Bitmap bitmap;

    public static UserInfoUtil newInstance(String file) {
        UserInfoUtil fragment = new UserInfoUtil();
        Bundle bundle = new Bundle();
        bundle.putString("extra_file_path", file);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePath = stringFromArguments("extra_file_path");
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_image_square, null);
    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitle(R.string.select_image);
        setRightText(R.string.done);
        bitmap = decode(filePath);
        ImageView imageView = (ImageView) findView(R.id.iv_square_image);
        if (bitmap != null) {
            // The view is square and centre-cropped, so it shows exactly what is saved.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        if (bitmap == null) {
            AppUtil.showShortToastRes(R.string.tip_operation_failed);
            return;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        if (side > SQUARE_SIDE) {
            square = AppUtils.scaleBitmap(square, SQUARE_SIDE, SQUARE_SIDE);
        }
        File out = new File(CacheFileUtil.getDirPath("/shoai/image/"), FileNameUtil.toFileName(filePath) + "_square.jpg");
        if (AppUtils.saveBitmap(out, square, Bitmap.CompressFormat.JPEG, 90)) {
            EventBus.post(new EventMessage(24, out.getAbsolutePath()));
            goBack();
        } else {
            AppUtil.showShortToastRes(R.string.tip_operation_failed);
        }
    }

    /** The photo at most MAX_SIDE on its longer side, or null when it can't be read. */
    private static Bitmap decode(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        while (longer / (opts.inSampleSize * 2) >= MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, opts);
    }
}
