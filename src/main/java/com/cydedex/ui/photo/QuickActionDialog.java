package com.cydedex.ui.photo;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Bottom dialog of the room page's quick action area; its button closes it.
 */
public class QuickActionDialog extends Dialog implements View.OnClickListener {

    public QuickActionDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getContext().getResources().getDisplayMetrics().density;
        TextView closeView = new TextView(getContext());
        closeView.setText(R.string.cancel);
        closeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        closeView.setTextColor(Color.DKGRAY);
        closeView.setGravity(Gravity.CENTER);
        closeView.setBackgroundColor(Color.WHITE);
        closeView.setMinHeight((int) (48 * density));
        closeView.setOnClickListener(this);
        setContentView(closeView);

        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        // The height wraps the content, and the width spans the whole display.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
    }
}
