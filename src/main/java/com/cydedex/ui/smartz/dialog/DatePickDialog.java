package com.cydedex.ui.smartz.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import com.cydedex.R;

import java.util.Calendar;

/**
 * Bottom dialog with a date picker, used for the birthday. Done hands the picked date to the
 * listener with the month counted from 1; cancel just closes.
 */
public class DatePickDialog extends Dialog implements View.OnClickListener {

    public interface OnDateSetListener {
        void onDateSet(int month, int day, int year);
    }

    private DatePicker datePicker;
    private OnDateSetListener onDateSetListener;

    public DatePickDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.onDateSetListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_date_pick);
        datePicker = (DatePicker) findViewById(R.id.dp_date);
        // A birthday lies in the past, so today is the latest date offered.
        datePicker.setMaxDate(Calendar.getInstance().getTimeInMillis());
        findViewById(R.id.tv_date_cancel).setOnClickListener(this);
        findViewById(R.id.tv_date_done).setOnClickListener(this);

        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_date_done:
                if (onDateSetListener != null) {
                    // DatePicker months run from 0.
                    onDateSetListener.onDateSet(datePicker.getMonth() + 1, datePicker.getDayOfMonth(), datePicker.getYear());
                }
                dismiss();
                break;
            case R.id.tv_date_cancel:
                dismiss();
                break;
        }
    }
}
