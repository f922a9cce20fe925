package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import com.cydedex.R;

/**
 * Shows the snapshot of the view just saved as a cruise position. The caller closes it.
 */
public class CruisePreviewDialog extends Dialog {

    private final Bitmap bitmap;

    /**
     * @param bitmap the snapshot; null shows the frame without a picture
     */
    public CruisePreviewDialog(Context context, Bitmap bitmap) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.bitmap = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cruise_preview);
        if (bitmap != null) {
            ((ImageView) findViewById(R.id.mIvPreview)).setImageBitmap(bitmap);
        }
    }
}
