/*
 * Builds all rows once in the constructor: a check box for each real category, then a check box
 * for each accessory of the given device, then a confirm row, inside a focusable scrolling popup
 * capped at half the screen height. The boxes are kept in lists parallel to the category arrays
 * (offset by one, since "all" is skipped) and to the accessory ids, and the lists passed in decide
 * which boxes start ticked. Only confirm reports a result; closing the popup any other way reaches
 * the listener only through onDismiss.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;

import java.util.ArrayList;

/**
 * The event filter of subscription builds, dropped below the filter bar: the alarm categories and,
 * for a device with accessories, those accessories, each to be ticked; confirm applies. Nothing
 * ticked in a section means all of it. The result gives the category label, the alarm types
 * (filter type) and the accessory ids (filter sub type), comma separated, and the ticked
 * accessory ids and category keywords so the next popup opens with the same ticks.
 */
public class EventFilterPopupWndSmartz {

    public interface OnFilterListener {
        void onFilterResult(String alertCategoryStr, String filterType, String filterSubType,
                            ArrayList filterItems, ArrayList arrayList);

        void onDismiss();
    }

    private final Context context;
    private final View anchor;
    private final PopupWindow popup;
    private final LinearLayout list;
    /**
     * Box i stands for category i + 1 of EventFilterPopupWnd's arrays.
     */
    private final ArrayList<CheckBox> categoryBoxes = new ArrayList<>();
    private final ArrayList<CheckBox> itemBoxes = new ArrayList<>();
    /**
     * Parallel to itemBoxes: the accessory id of each box.
     */
    private final ArrayList<String> itemIds = new ArrayList<>();
    private OnFilterListener listener;

    public EventFilterPopupWndSmartz(Context context, View anchor, String keyword, ArrayList filterItems,
                                     ArrayList filterCategories, String deviceId) {
        this.context = context;
        this.anchor = anchor;
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        list.setPadding(pad, pad / 2, pad, pad / 2);

        // "All" (index 0) is what an empty selection means, so only the real categories are listed.
        for (int i = 1; i < EventFilterPopupWnd.CATEGORY_LABELS.length; i++) {
            CheckBox box = new CheckBox(context);
            box.setText(EventFilterPopupWnd.CATEGORY_LABELS[i]);
            // Ticks are restored by exact keyword match against the category list handed back by
            // an earlier result.
            box.setChecked(filterCategories != null && filterCategories.contains(EventFilterPopupWnd.CATEGORY_KEYWORDS[i]));
            categoryBoxes.add(box);
            list.addView(box);
        }

        // Accessory rows appear only for a device that is found and has at least one accessory.
        DeviceItem device = DeviceManager.getInstance().getDevice(deviceId);
        if (device != null && device.passive_device != null && !device.passive_device.isEmpty()) {
            for (AccessItem access : device.passive_device) {
                CheckBox box = new CheckBox(context);
                box.setText(access.device_name);
                // Matched on the accessory id, as reported in an earlier result's items list.
                box.setChecked(filterItems != null && filterItems.contains(access.physical_id));
                itemBoxes.add(box);
                itemIds.add(access.physical_id);
                list.addView(box);
            }
        }

        TextView confirm = new TextView(context);
        confirm.setText(R.string.confirm);
        confirm.setTextColor(0xFF2196F3);
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(0, pad / 2, 0, pad / 2);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                // The boxes keep their state after the popup closes, so report can read them after
                // dismissing.
                report();
            }
        });
        list.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        popup = new PopupWindow(scroll, ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDisplayMetrics().heightPixels / 2, true);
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

    private void report() {
        if (listener == null) {
            return;
        }
        ArrayList<String> categories = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // The i + 1 offset undoes the skipped "all" entry.
        for (int i = 0; i < categoryBoxes.size(); i++) {
            if (categoryBoxes.get(i).isChecked()) {
                categories.add(EventFilterPopupWnd.CATEGORY_KEYWORDS[i + 1]);
                labels.add(context.getString(EventFilterPopupWnd.CATEGORY_LABELS[i + 1]));
            }
        }
        ArrayList<String> items = new ArrayList<>();
        for (int i = 0; i < itemBoxes.size(); i++) {
            if (itemBoxes.get(i).isChecked()) {
                items.add(itemIds.get(i));
            }
        }
        // E.g. ticking the first and third boxes gives their two labels joined by a comma and the
        // filter type "0,14,16,8,9"; ticking nothing gives the "all" label and empty strings.
        String label = labels.isEmpty() ? context.getString(R.string.txt_alert_category_all) : TextUtils.join(",", labels);
        // The last two lists are the ticked accessory ids and category keywords, in the order the
        // constructor takes them back.
        listener.onFilterResult(label, TextUtils.join(",", categories), TextUtils.join(",", items), items, categories);
    }

    public void show() {
        // Shows rows built in the constructor, so the ticks reflect the lists passed then, or the
        // user's earlier changes if the popup is shown again.
        popup.showAsDropDown(anchor);
    }
}
