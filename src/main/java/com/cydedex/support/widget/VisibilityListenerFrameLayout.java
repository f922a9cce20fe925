/*
 * Wraps setVisibility so the listener hears only real changes, compared against the value held
 * before the call.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A FrameLayout that tells a listener whenever its own visibility is set to a new value. */
public class VisibilityListenerFrameLayout extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChanged(int visibility);
    }

    private VisibilityListener visibilityListener;

    public VisibilityListenerFrameLayout(Context context) {
        super(context);
    }

    public VisibilityListenerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    @Override
    public void setVisibility(int visibility) {
        // Read before super, which would overwrite it; setting VISIBLE on a visible view notifies
        // no one. The listener runs after the change, so getVisibility already returns the new
        // value.
        boolean changed = visibility != getVisibility();
        super.setVisibility(visibility);
        if (changed && visibilityListener != null) {
            visibilityListener.onVisibilityChanged(visibility);
        }
    }
}
