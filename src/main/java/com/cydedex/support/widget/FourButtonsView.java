/*
 * Passes a button count of 4 to the ThreeButtonsView constructor, and the one-argument constructor
 * passes no attributes.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A {@link ThreeButtonsView} with 4 buttons (position 0..3).
 */
public class FourButtonsView extends ThreeButtonsView {

    public FourButtonsView(Context context) {
        this(context, null);
    }

    public FourButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs, 4);
    }
}
