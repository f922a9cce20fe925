/*
 * Shows a bottom-anchored minute-picker dialog. Its title, button texts, initial value and
 * listeners are stored by setters or the constructor and applied in onCreate on the first show.
 * onCreate picks a TimeView constructor by whether an initial value was given, sizes the window,
 * and replaces the layout's texts only with non-empty strings. Cancel notifies the optional cancel
 * listener and then closes. Confirm closes, notifies the optional confirm listener, then reports
 * the picker's current minute through the min-select listener.
 */
package com.cydedex.ui.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.timepick.TimeView;

public class MinuteSelectDialog extends Dialog implements View.OnClickListener {
    private TextView        titleView;      // 提示消息
    private RelativeLayout  timeContainer;  // 时间容器
    private TextView        cancelView;
    private TextView        confirmView;

    /**
     * These three are read only in onCreate. A null or empty value keeps the text the layout
     * already has, and setting one after the first show changes nothing on screen.
     */
    private String          titleText;
    private String          confirmText;
    private String          cancelText;

    // timeview
    private TimeView timeView;
    private int interval = 30;          // time interval

    // initial value for the time view, -1 when not set
    int initialValue = -1;


    public interface MinSelectListener {
        public void onMinSelect(int min);
    }

    /**
     * Must be set before the user can confirm, because the confirm branch calls it without a null
     * check.
     */
    private MinSelectListener minSelectListener;

    public interface CancelListener {
        public void cancel();
    }

    CancelListener cancelListener;
    public interface ConfirmListener {
        public void onConfirm();
    }

    ConfirmListener confirmListener;

    public MinuteSelectDialog(Context context, int value) {
        super(context, R.style.Timedialog);

        initialValue = value;
    }

    public MinuteSelectDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    public void setMinSelectListener(MinSelectListener listener) {
        this.minSelectListener = listener;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * This overloads Dialog.setTitle for String arguments only. It stores the text for titleView
     * and leaves the window title alone, while a call with a CharSequence-typed argument still
     * reaches the base method.
     */
    public void setTitle(String title) {
        this.titleText = title;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;

    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setInterval(int value) {
        interval = value < 1 ? 1 : value;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mTv_cancle:
                // Cancel notifies before dismissing, so the listener runs while the dialog is
                // still showing.
                if (null != cancelListener) {
                    cancelListener.cancel();
                }
                dismiss();
                break;

            case R.id.mTv_confirm:
                // Confirm dismisses first, the reverse of cancel. Then confirmListener runs, and
                // only after it is the minute reported.
                dismiss();
                if (null != confirmListener) {
                    confirmListener.onConfirm();
                }

                minSelectListener.onMinSelect(timeView.getCurrentMin());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_mim_select);
        titleView = (TextView) findViewById(R.id.mTv_title);
        timeContainer = (RelativeLayout) findViewById(R.id.time);
        cancelView = (TextView) findViewById(R.id.mTv_cancle);
        confirmView = (TextView) findViewById(R.id.mTv_confirm);

        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        // -1 is the unset marker. A value of -1 passed to the two-argument constructor therefore
        // ends up here in the one-argument TimeView constructor, the same as never giving a value.
        if (initialValue != -1){
            timeView = new TimeView(getContext(), timeContainer, initialValue);
        }else{
            timeView = new TimeView(getContext(), timeContainer);
        }

        // The window sits at the bottom, spans the full width and takes 40% of the display height.
        // For example, a 1920-pixel display gives (int)(1920 * 0.4) = 768.
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        Display display = win.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.height = (int) (display.getHeight() * 0.4);
        lp.width = display.getWidth();
        win.setAttributes(lp);

        // TextUtils.isEmpty treats null and "" alike, so an unset or empty string keeps the
        // layout's own text.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setText(titleText);
        }

        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }

        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
    }
}
