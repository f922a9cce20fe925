package com.cydedex.support.widget.timepick;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

/**
 * Minute picker placed into a container: one wheel of 1..MAX_MINUTES. getCurrentMin returns the
 * selected position plus one, so callers that put their own labels into pv_time get a 1-based
 * index back.
 */
public class TimeView {

    public interface OnMinSelectListener {
        void onMinSelect(int min);
    }

    private static final int MAX_MINUTES = 240;

    public PickerView pv_time;
    private OnMinSelectListener minSelectListener;

    public TimeView(Context context, RelativeLayout container) {
        this(context, container, true);
    }

    public TimeView(Context context, RelativeLayout container, int initialValue) {
        this(context, container, true);
        setDefaultValue(initialValue);
    }

    /**
     * @param withMinutes false leaves the wheel empty for the caller's own labels
     */
    public TimeView(Context context, RelativeLayout container, boolean withMinutes) {
        pv_time = new PickerView(context);
        container.removeAllViews();
        container.addView(pv_time, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        if (withMinutes) {
            ArrayList<String> minutes = new ArrayList<>();
            for (int i = 1; i <= MAX_MINUTES; i++) {
                minutes.add(String.valueOf(i));
            }
            pv_time.setData(minutes);
        }
        pv_time.setRecycle(false);
        pv_time.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(View view, String text) {
                if (minSelectListener != null) {
                    minSelectListener.onMinSelect(getCurrentMin());
                }
            }
        });
    }

    public void setDefaultValue(int value) {
        pv_time.setSelected(value - 1);
    }

    public int getCurrentMin() {
        return pv_time.getSelected() + 1;
    }

    public void setOnMinSelectListener(OnMinSelectListener listener) {
        minSelectListener = listener;
    }
}
