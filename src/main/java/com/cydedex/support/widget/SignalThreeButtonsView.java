package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The 3-button row of the repeater's signal-strength screen: a {@link ThreeButtonsView}.
 */
public class SignalThreeButtonsView extends ThreeButtonsView {

    public SignalThreeButtonsView(Context context) {
        this(context, null);
    }

    public SignalThreeButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
