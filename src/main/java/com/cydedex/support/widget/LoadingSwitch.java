package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

/**
 * An on/off switch (state 1/0) that can wait for a request: a tap flips it and reports the new
 * state; while loading a spinner shows and taps are ignored; cancel() goes back to the state
 * before the tap.
 */
public class LoadingSwitch extends FrameLayout {

    public interface OnCheckedChangedListener {
        void onCheckedChanged(View view, int state);
    }

    public interface OnSwitchListener {
        void onSwitchClick(View view, int currentState);
    }

    private final Switch switchView;
    private final ProgressBar progressBar;
    private int state = 0;
    private int stateBefore = 0;
    private boolean loading = false;
    private OnCheckedChangedListener checkedListener;

    public LoadingSwitch(Context context) {
        this(context, null);
    }

    public LoadingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        switchView = new Switch(context);
        switchView.setClickable(false);
        switchView.setFocusable(false);
        addView(switchView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        setClickable(true);
    }

    public void setOnCheckedChangedListener(OnCheckedChangedListener listener) {
        this.checkedListener = listener;
    }

    /** Shows state (1 on, 0 off) and ends loading, without telling the listener. */
    public void setState(int state) {
        this.state = state == 1 ? 1 : 0;
        stateBefore = this.state;
        switchView.setChecked(this.state == 1);
        setLoading(false);
    }

    public int getSwitchState() {
        return state;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        progressBar.setVisibility(loading ? VISIBLE : GONE);
        switchView.setVisibility(loading ? INVISIBLE : VISIBLE);
    }

    /** Ends loading and goes back to the state before the last tap. */
    public void cancel() {
        state = stateBefore;
        switchView.setChecked(state == 1);
        setLoading(false);
    }

    @Override
    public boolean performClick() {
        if (loading || !isEnabled()) {
            return false;
        }
        stateBefore = state;
        state = state == 1 ? 0 : 1;
        switchView.setChecked(state == 1);
        boolean handled = super.performClick();
        if (checkedListener != null) {
            checkedListener.onCheckedChanged(this, state);
        }
        return handled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        switchView.setEnabled(enabled);
    }
}
