/*
 * Builds its views in code, with no layout file: a row of cancel and OK buttons above two
 * side-by-side 24-hour time pickers, shown as a full-width bottom sheet. The pickers start from
 * the given strings or from the current time. OK reads both back as zero-padded "HH:mm" text for
 * the listener.
 */
package com.cydedex.cruise;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.cydedex.R;

import java.util.Locale;

/**
 * Bottom sheet picking a daily time range: a start and an end time, each "HH:mm" (24-hour).
 * The listener gets {start, end} on confirm only, never on cancel.
 */
public class PlayFragment extends Dialog implements View.OnClickListener {

    private final String[] times;
    private final OnTimeSelectedListener listener;
    private TimePicker startPicker;
    private TimePicker endPicker;
    private Button cancelButton;

    /**
     * @param times the range shown first, {start, end} as "HH:mm"; null starts both pickers at the
     *              current time
     */
    public PlayFragment(Context context, String[] times, OnTimeSelectedListener listener) {
        super(context, R.style.Theme_Light_NoTitle_Dialog);
        this.times = times;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // When times is set, both entries are read, so the array needs at least two.
        startPicker = createPicker(context, times != null ? times[0] : null);
        endPicker = createPicker(context, times != null ? times[1] : null);

        LinearLayout pickers = new LinearLayout(context);
        pickers.setOrientation(LinearLayout.HORIZONTAL);
        // Zero width with weight 1 gives each picker half the row.
        pickers.addView(startPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        pickers.addView(endPicker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        cancelButton = new Button(context);
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(this);
        Button confirmButton = new Button(context);
        confirmButton.setText(android.R.string.ok);
        confirmButton.setOnClickListener(this);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirmButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        // The buttons are added first, so they sit above the pickers.
        root.addView(buttons);
        root.addView(pickers);
        setContentView(root);

        // Full width at the bottom of the screen, like the repeat-day sheet.
        Window window = getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(attributes);
        window.setGravity(Gravity.BOTTOM);
    }

    private static TimePicker createPicker(Context context, String time) {
        TimePicker picker = new TimePicker(context);
        // The 24-hour view keeps the hour wheel in 0..23, the same range in which the "HH" part is
        // parsed and formatted.
        picker.setIs24HourView(true);
        if (time != null) {
            // The time is split on the colon and each side is trimmed, so "8 : 30" sets 8 hours
            // and 30 minutes. A time without a colon, or with non-digits, throws here.
            String[] parts = time.split(":");
            picker.setCurrentHour(Integer.parseInt(parts[0].trim()));
            picker.setCurrentMinute(Integer.parseInt(parts[1].trim()));
        }
        return picker;
    }

    private static String format(TimePicker picker) {
        // Pads to two digits and uses Locale.US so the digits stay ASCII: 7 hours 5 minutes gives
        // "07:05".
        return String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
    }

    @Override
    public void onClick(View v) {
        // Dismissed before the listener runs, on both buttons.
        dismiss();
        // Any view other than the cancel button counts as confirm. The end is not checked against
        // the start, so 22:00 to 06:00 is passed on as chosen.
        if (v != cancelButton) {
            listener.onTimeSelected(new String[]{format(startPicker), format(endPicker)});
        }
    }

    public interface OnTimeSelectedListener {
        void onTimeSelected(String[] times);
    }
}
