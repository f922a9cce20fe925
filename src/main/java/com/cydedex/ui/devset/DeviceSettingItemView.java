/*
 * A vertical, centred LinearLayout that inflates its icon and name children into itself and sets
 * them from resource ids.
 */
package com.cydedex.ui.devset;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/**
 * One cell of a settings grid: an icon above its name.
 */
public class DeviceSettingItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView nameView;

    public DeviceSettingItemView(Context context) {
        this(context, null);
    }

    public DeviceSettingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Inflated with this view as parent, so the two child views exist as soon as the line
        // returns and can be looked up in the next lines.
        View.inflate(context, R.layout.item_device_setting_grid, this);
        iconView = (ImageView) findViewById(R.id.iv_setting_icon);
        nameView = (TextView) findViewById(R.id.tv_setting_name);
    }

    public void setIconDrawable(int resId) {
        iconView.setImageResource(resId);
    }

    public void setNameText(int resId) {
        nameView.setText(resId);
    }

    /** Empties the cell (a grid's padding cell). */
    public void clear() {
        // Visibility is left as it is, so the cell keeps its place in the grid as an empty cell
        // instead of collapsing.
        iconView.setImageDrawable(null);
        nameView.setText("");
    }
}
