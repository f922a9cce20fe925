/*
 * Builds a scrollable list of tappable rows inside a focusable popup capped at half the screen
 * height, and fills it on show according to filterType. The filter state passed to the constructor
 * (keyword, device id, accessory id, with nulls made empty) decides which row is ticked and
 * supplies the half of the result this popup does not change. A tap dismisses the popup and
 * reports through OnFilterListener; type 1 rows carry a device or accessory id, other rows a
 * category keyword. The category arrays are shared with EventFilterPopupWndSmartz, and
 * categoryLabel maps a keyword back to its label.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The filter list dropped below the event page's filter bar. Type 1 lists "all devices", every
 * device of the account and each device's accessories; type 2 lists the alarm categories. The
 * current choice is ticked. A choice reports the keyword, the category label, the device id and
 * the device label (the ones not chosen here stay as they were).
 * A category's keyword is the alarm types it covers, comma separated ("" for all).
 */
public class EventFilterPopupWnd {

    public interface OnFilterListener {
        void onFilterResult(String keyword, String alertCategoryStr, String deviceId, String deviceFilterStr);

        void onDismiss();
    }

    /** Label resource and keyword of each category, "all" first. */
    static final int[] CATEGORY_LABELS = {
            R.string.txt_alert_category_all,
            R.string.txt_notification_title_move,
            R.string.txt_notification_title_pir,
            R.string.txt_notification_title_sound,
            R.string.txt_notification_title_ring,
            R.string.txt_notification_title_missed,
            R.string.txt_notification_title_water_sensor,
            R.string.txt_events_alert_smoke,
            R.string.txt_notification_low_battery,
    };
    /**
     * Index-aligned with CATEGORY_LABELS; the two arrays must keep the same length and order.
     */
    static final String[] CATEGORY_KEYWORDS = {"", "0,14,16", "26", "8,9", "11", "10", "28", "17", "31"};

    private final Context context;
    private final View anchor;
    private final int filterType;
    private final String keyword;
    private final String deviceId;
    private final String subDeviceId;
    private final PopupWindow popup;
    private final LinearLayout list;
    private OnFilterListener listener;

    public EventFilterPopupWnd(Context context, View anchor, int filterType, String keyword, String deviceId,
                               String subDeviceId) {
        this.context = context;
        this.anchor = anchor;
        this.filterType = filterType;
        // Nulls become empty strings so the equals and isEmpty checks below need no null handling.
        this.keyword = keyword == null ? "" : keyword;
        this.deviceId = deviceId == null ? "" : deviceId;
        this.subDeviceId = subDeviceId == null ? "" : subDeviceId;

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        // The list scrolls within half the screen height.
        int maxHeight = context.getResources().getDisplayMetrics().heightPixels / 2;
        popup = new PopupWindow(scroll, ViewGroup.LayoutParams.MATCH_PARENT, maxHeight, true);
        // A background drawable lets outside touches dismiss the popup; its translucent colour
        // shows wherever the list is shorter than the popup.
        popup.setBackgroundDrawable(new ColorDrawable(0x66000000));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }

    public void setOnFilterListener(OnFilterListener listener) {
        this.listener = listener;
    }

    static String categoryLabel(Context context, String keyword) {
        for (int i = 0; i < CATEGORY_KEYWORDS.length; i++) {
            // Exact string match: "8,9" gives the label at index 3, while "9,8" or any unknown
            // keyword falls through to the "all" label after the loop.
            if (CATEGORY_KEYWORDS[i].equals(keyword)) {
                return context.getString(CATEGORY_LABELS[i]);
            }
        }
        return context.getString(R.string.txt_alert_category_all);
    }

    public void show() {
        if (filterType == 1) {
            // The "all devices" row carries an empty id and is ticked while no device is chosen.
            addItem(context.getString(R.string.txt_all_devices), TextUtils.isEmpty(deviceId), "", 0);
            DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback2() {
                @Override
                public void onResult(List<DeviceItem> devices) {
                    // A null list leaves only the "all devices" row.
                    if (devices == null) {
                        return;
                    }
                    for (DeviceItem device : devices) {
                        // A device is ticked only when no accessory is chosen, so a chosen
                        // accessory ticks its own row instead; ids are compared ignoring case.
                        boolean current = device.physical_id != null && device.physical_id.equalsIgnoreCase(deviceId)
                                && TextUtils.isEmpty(subDeviceId);
                        addItem(device.getDeviceName(), current, device.physical_id, 0);
                        List<AccessItem> accessories = device.passive_device == null
                                ? new ArrayList<AccessItem>() : device.passive_device;
                        for (AccessItem access : accessories) {
                            boolean currentAccess = access.physical_id != null && access.physical_id.equalsIgnoreCase(subDeviceId);
                            // Accessory rows are indented one more step and report the accessory's
                            // own id as the device id.
                            addItem(access.device_name, currentAccess, access.physical_id, 1);
                        }
                    }
                }
            });
        } else {
            for (int i = 0; i < CATEGORY_LABELS.length; i++) {
                // The row whose keyword equals the current one is ticked; with keyword "" that is
                // the "all" row.
                addItem(context.getString(CATEGORY_LABELS[i]), CATEGORY_KEYWORDS[i].equals(keyword), CATEGORY_KEYWORDS[i], 0);
            }
        }
        // Shown once the rows are requested; device rows are added whenever the callback runs.
        popup.showAsDropDown(anchor);
    }

    /** One row; value is the device id (type 1) or the keyword (type 2). */
    private void addItem(final String label, boolean current, final String value, int indent) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        TextView item = new TextView(context);
        item.setText(current ? "\u2713 " + label : label);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        item.setTextColor(current ? 0xFF2196F3 : Color.DKGRAY);
        item.setGravity(Gravity.CENTER_VERTICAL);
        // The left padding grows with indent: 16dp at 0, 32dp at 1.
        item.setPadding(pad * (1 + indent), 0, pad, 0);
        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listener == null) {
                    return;
                }
                if (filterType == 1) {
                    // The category part stays as passed in and its label is derived from it again;
                    // the row's id and label become the device part.
                    listener.onFilterResult(keyword, categoryLabel(context, keyword), value, label == null ? "" : label);
                } else {
                    // A category choice keeps the device id but reports an empty device label.
                    listener.onFilterResult(value, label, deviceId, "");
                }
            }
        });
        // Each row is 44dp high and spans the full width.
        list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * density)));
    }
}
