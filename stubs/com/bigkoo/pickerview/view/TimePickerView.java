package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.d.e_2;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import c.a.a.a_2;

/**
 * Stand-in for Android-PickerView's TimePickerView (not served by a registry): a bottom dialog
 * with year, month and day wheels (today preselected, years 1900 to this year) and cancel and
 * confirm buttons. public_() shows it; confirm hands the date to the listener and closes it.
 */
public class TimePickerView {

    private static final int FIRST_YEAR = 1900;

    private final Dialog dialog;
    private final WheelView yearWheel;
    private final WheelView monthWheel;
    private final WheelView dayWheel;

    public TimePickerView(Context context, final e_2 listener, String cancelText, String submitText, boolean cyclic,
                          int submitColor, int cancelColor) {
        // The picker is a Dialog in this stub, while the library's picker by default adds its view
        // to the activity's decor view and uses a dialog only when set to.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Calendar today = Calendar.getInstance();

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff);
        LinearLayout bar = new LinearLayout(context);
        final Button cancel = new Button(context);
        cancel.setText(cancelText);
        cancel.setTextColor(cancelColor);
        final Button submit = new Button(context);
        submit.setText(submitText);
        submit.setTextColor(submitColor);
        View gap = new View(context);
        bar.addView(cancel);
        bar.addView(gap, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(submit);
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(context);
        yearWheel = new WheelView(context);
        monthWheel = new WheelView(context);
        dayWheel = new WheelView(context);
        for (WheelView wheel : new WheelView[]{yearWheel, monthWheel, dayWheel}) {
            wheel.setCyclic(cyclic);
            wheels.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(wheels);

        // The years end at the current year in this stub, while the library's default range is
        // 1900 to 2100.
        yearWheel.setAdapter(numbers(FIRST_YEAR, today.get(Calendar.YEAR)));
        monthWheel.setAdapter(numbers(1, 12));
        yearWheel.setCurrentItem(today.get(Calendar.YEAR) - FIRST_YEAR);
        monthWheel.setCurrentItem(today.get(Calendar.MONTH));
        updateDays();
        dayWheel.setCurrentItem(today.get(Calendar.DAY_OF_MONTH) - 1);
        OnItemSelectedListener dayCount = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                updateDays();
            }
        };
        yearWheel.setOnItemSelectedListener(dayCount);
        monthWheel.setOnItemSelectedListener(dayCount);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar chosen = Calendar.getInstance();
                chosen.clear();
                chosen.set(FIRST_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(),
                        dayWheel.getCurrentItem() + 1);
                if (listener != null) {
                    listener.do_(chosen.getTime(), v);
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** The day wheel follows the chosen month's length, keeping the day when it still exists. */
    private void updateDays() {
        Calendar month = Calendar.getInstance();
        month.clear();
        month.set(FIRST_YEAR + yearWheel.getCurrentItem(), monthWheel.getCurrentItem(), 1);
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        int day = dayWheel.getCurrentItem();
        dayWheel.setAdapter(numbers(1, days));
        dayWheel.setCurrentItem(Math.min(day, days - 1));
    }

    private static a_2 numbers(final int from, final int to) {
        final List<String> items = new ArrayList<>();
        for (int i = from; i <= to; i++) {
            items.add(i < 10 ? "0" + i : String.valueOf(i));
        }
        return new a_2() {
            @Override
            public int getItemsCount() {
                return items.size();
            }

            @Override
            public Object getItem(int index) {
                return items.get(index);
            }
        };
    }

    public void public_() {
        dialog.show();
    }
}
