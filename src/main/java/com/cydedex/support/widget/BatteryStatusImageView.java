package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cydedex.R;
import com.cydedex.data.BatteryLevel;

/**
 * Battery icon of a battery device: the charging icon while charging, else the icon of the level
 * bucket.
 */
public class BatteryStatusImageView extends ImageView {

    public BatteryStatusImageView(Context context) {
        super(context);
    }

    public BatteryStatusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setChargingLevelAndStatus(BatteryLevel level, boolean charging) {
        if (charging) {
            setImageResource(R.drawable.icon_battery_level_charge);
        } else {
            setImageResource(iconOf(level));
        }
    }

    /** Shows the bucket of a percentage, e.g. 60 shows the 50 icon. */
    public void setBatteryLevel(int percent) {
        setImageResource(iconOf(BatteryLevel.valueOf(percent)));
    }

    private static int iconOf(BatteryLevel level) {
        switch (level) {
            case FULL:
                return R.drawable.icon_battery_level_full;
            case HIGH_80:
                return R.drawable.icon_battery_level_high_80;
            case HIGH_75:
                return R.drawable.icon_battery_level_high_75;
            case HIGH_50:
                return R.drawable.icon_battery_level_high_50;
            default:
                return R.drawable.icon_battery_level_low;
        }
    }
}
