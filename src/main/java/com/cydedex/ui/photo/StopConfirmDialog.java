/*
 * A bottom-anchored confirmation dialog with a message line, a confirm button and a cancel button.
 * Confirm runs the optional confirm listener and then closes, and cancel only closes. The window
 * spans the display width and wraps its content height.
 */
package com.cydedex.ui.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydedex.R;

public class StopConfirmDialog extends Dialog implements View.OnClickListener {
    private TextView confirmView;
    private TextView cancelView;
    private TextView messageView;

    public interface ConfirmListener {
        public void onConfirm();
    }
    private ConfirmListener confirmListener;

    public StopConfirmDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    /**
     * messageView is assigned in onCreate, so this works only after the dialog has been created by
     * its first show. Called earlier, messageView is still null.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void onClick(View view) {
        // The confirm branch matches the mTv_confrim id exactly as the layout lookup in onCreate
        // spells it. A click from any other id does nothing.
        switch (view.getId()) {
            case R.id.mTv_cancle:
                dismiss();
                break;

            case R.id.mTv_confrim:
                // Here the listener runs before dismiss, so the dialog is still showing while
                // onConfirm executes.
                if (null != confirmListener) {
                    confirmListener.onConfirm();
                }
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_thermostat_stop);
        confirmView = findViewById(R.id.mTv_confrim);
        cancelView = findViewById(R.id.mTv_cancle);
        messageView = findViewById(R.id.mTv_time);

        confirmView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        Display display = win.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = win.getAttributes();
        // The height wraps the message and buttons, and the width takes the full display width.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = display.getWidth();
        win.setAttributes(lp);
    }
}
