/*
 * Swaps the image's colour filter with its selected state; the constructor and every setSelected
 * call run applyFilter.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image shown in light grey while not selected, and in its own colours when selected. */
public class LightGrayImageView extends ImageView {

    public LightGrayImageView(Context context) {
        this(context, null);
    }

    public LightGrayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFilter();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        applyFilter();
    }

    /**
     * When not selected, saturation 0 turns the image grey and alpha 128 makes it half
     * see-through; when selected, the filter is removed and alpha returns to 255, fully opaque.
     */
    private void applyFilter() {
        if (isSelected()) {
            clearColorFilter();
        } else {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            setColorFilter(new ColorMatrixColorFilter(matrix));
            setImageAlpha(128);
            return;
        }
        setImageAlpha(255);
    }
}
