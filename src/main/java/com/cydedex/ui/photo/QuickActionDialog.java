/*
 * Builds a bottom-anchored, full-width dialog of text rows: one row for each action, then a Cancel
 * row. Each action row is tagged with the view id of a button in the host activity. A tap on any
 * row closes the dialog. If the row carries a tag and the dialog was created with an Activity, the
 * matching button in that activity is then clicked. All rows share this single click handler.
 */
package com.cydedex.ui.photo;

import android.app.Activity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * Bottom dialog of the room page's quick action area. Its actions are the thermostat page's own
 * buttons on the same screen (mode, fan, schedule, usage): a tap on one closes the dialog and taps
 * that button. Cancel only closes it.
 */
public class QuickActionDialog extends Dialog implements View.OnClickListener {

    /**
     * Parallel to ACTION_NAMES: the same index is the same action. The loop runs over this array's
     * length, so ACTION_NAMES must be at least as long.
     */
    private static final int[] ACTION_BUTTONS = {R.id.mIv_button, R.id.mIv_fan, R.id.mIv_schedule, R.id.mIv_usage};
    private static final int[] ACTION_NAMES = {R.string.txt_thermostat_quick_action_mode, R.string.txt_thermostat_fan_title,
            R.string.txt_thermostat_schedule, R.string.txt_setting_item_thermostat_usage_data};

    /**
     * Kept so clicks can reach the host activity's views. Forwarding only works when this is an
     * Activity.
     */
    private final Context host;

    public QuickActionDialog(Context context) {
        super(context, R.style.Timedialog);
        host = context;
    }

    @Override
    public void onClick(View view) {
        // Every row dismisses the dialog first. The Cancel row has no tag, so dismissing is all it
        // does.
        dismiss();
        if (view.getTag() instanceof Integer && host instanceof Activity) {
            View button = ((Activity) host).findViewById((Integer) view.getTag());
            // If the host has no view with that id, the tap only closes the dialog.
            if (button != null) {
                button.performClick();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < ACTION_BUTTONS.length; i++) {
            TextView actionView = row(ACTION_NAMES[i]);
            actionView.setTag(ACTION_BUTTONS[i]);
            column.addView(actionView);
        }
        TextView closeView = row(R.string.cancel);
        closeView.setTextColor(Color.DKGRAY);
        column.addView(closeView);
        setContentView(column);

        Window win = getWindow();
        win.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = win.getAttributes();
        // The height wraps the content, and the width spans the whole display.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
    }

    private TextView row(int textRes) {
        float density = getContext().getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText(textRes);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.WHITE);
        // Each row is at least 48 dp tall.
        view.setMinHeight((int) (48 * density));
        view.setOnClickListener(this);
        return view;
    }
}
