/*
 * Shows a bottom-anchored dialog whose picker holds eight fan-duration labels loaded from string
 * resources into a TimeView. The caller sets a default value and a min-select listener before the
 * first show, because onCreate reads them only then. On confirm the dialog closes and reports the
 * picker's current value to the listener, and cancel only closes it.
 */
package com.cydedex.ui.photo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.timepick.TimeView;

import java.util.ArrayList;

public class FanTimeDialog extends Dialog implements View.OnClickListener {

    private TextView titleView;
    private RelativeLayout timeContainer;
    private TextView cancelView;
    private TextView confirmView;

    private TimeView timeView;
    /**
     * Never below 1, because setDefaultValue clamps lower input (0 or -5 both become 1). It is
     * read only in onCreate, which a Dialog runs once on its first show, so a later change is not
     * applied.
     */
    private int defaultValue = 1;

    public interface OnMinSelectListener {
        public void onMinSelect(int min);
    }
    /**
     * Must be set before the user can confirm, because the confirm branch calls it without a null
     * check.
     */
    private OnMinSelectListener listener;

    public interface OnConfirmListener {
        public void onConfirm();
    }
    private OnConfirmListener confirmListener;

    public FanTimeDialog(Context context) {
        super(context, R.style.Timedialog);
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue < 1 ? 1 : defaultValue;
    }

    public void setListener(OnMinSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this handler and the view id picks the branch. A click from any other
        // id does nothing.
        switch (v.getId()) {
            case R.id.mTv_cancle:
                dismiss();
                break;

            case R.id.mTv_confirm:
                // The dialog is dismissed first, and then the listeners run. The current value is
                // still read from the timeView field, which dismiss leaves in place.
                dismiss();
                if (null != confirmListener) {
                    confirmListener.onConfirm();
                }
                listener.onMinSelect(timeView.getCurrentMin());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dlg_mim_select);

        titleView = findViewById(R.id.mTv_title);
        timeContainer = findViewById(R.id.time);
        cancelView = findViewById(R.id.mTv_cancle);
        confirmView = findViewById(R.id.mTv_confirm);

        cancelView.setOnClickListener(this);
        confirmView.setOnClickListener(this);

        // The TimeView is built inside the time container. Its pv_time picker then gets the eight
        // labels in this list order, so the order here is the order the user sees.
        timeView = new TimeView(getContext(), timeContainer, false);
        ArrayList<String> list = new ArrayList<>();
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_15min));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_30min));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_1hour));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_2hour));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_4hour));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_8hour));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_12hour));
        list.add(AppUtil.getStringRes(R.string.txt_thermostat_fan_aways));
        timeView.pv_time.setData(list);

        // The window sits at the bottom, spans the display width and takes 40% of its height. On a
        // 2000-pixel-tall display, lp.height = (int)(2000 * 0.4) = 800.
        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        Display display = win.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.height = (int) (display.getHeight() * 0.4);
        lp.width = display.getWidth();
        win.setAttributes(lp);

        // These resource texts replace whatever the layout declares for the title and both
        // buttons.
        titleView.setText(R.string.txt_thermostat_fan_title);
        confirmView.setText(R.string.txt_confirm);
        cancelView.setText(R.string.txt_schedule_dontset);

        // This runs last, once the picker already holds its entries, and passes the clamped
        // defaultValue.
        timeView.setDefaultValue(defaultValue);
    }
}
