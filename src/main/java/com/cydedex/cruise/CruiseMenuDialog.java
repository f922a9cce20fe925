package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.cydedex.R;

/**
 * Shown when the camera already holds the most cruise positions it can: it says so and offers to
 * open the list for deleting some. The listener runs on that button only.
 */
public class CruiseMenuDialog extends Dialog implements View.OnClickListener {

    private final View.OnClickListener deleteListener;

    public CruiseMenuDialog(Context context, View.OnClickListener deleteListener) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.deleteListener = deleteListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_cruise_menu);
        findViewById(R.id.mTvCancel).setOnClickListener(this);
        findViewById(R.id.mTvConfirm).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.mTvConfirm && deleteListener != null) {
            deleteListener.onClick(v);
        }
    }
}
