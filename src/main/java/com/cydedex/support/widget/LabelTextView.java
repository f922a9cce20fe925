package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

/**
 * The word beside a picture that a screen makes a control (android:labelFor): it shows only while
 * the picture shows, and a tap on it is a tap on the picture.
 */
public class LabelTextView extends TextView implements ViewTreeObserver.OnPreDrawListener, View.OnClickListener {

    public LabelTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
    }

    /** The labelled view, found once per attachment (it is looked at before every frame). */
    private View target;

    /** The nearest view with the labelled id, rows of a list having their own. */
    private View target() {
        for (ViewParent p = getParent(); target == null && p instanceof View; p = p.getParent()) {
            target = ((View) p).findViewById(getLabelFor());
        }
        return target;
    }

    @Override
    public void onClick(View v) {
        View target = target();
        if (target == null || !target.isEnabled()) {
            return;
        }
        if (target.hasOnClickListeners()) {
            target.performClick();
            return;
        }
        // the picture's container takes its taps
        for (ViewParent p = target.getParent(); p instanceof View; p = p.getParent()) {
            if (((View) p).hasOnClickListeners()) {
                ((View) p).performClick();
                return;
            }
        }
        target.requestFocus();
    }

    @Override
    public boolean onPreDraw() {
        View target = target();
        if (target != null && target.getVisibility() != getVisibility()) {
            setVisibility(target.getVisibility());
            return false;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(this);
        target = null;
        super.onDetachedFromWindow();
    }
}
