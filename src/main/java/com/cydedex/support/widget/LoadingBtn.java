/*
 * A FrameLayout acting as a button. It holds a centred TextView that fills it and a 24dp
 * indeterminate spinner that starts hidden. The constructor copies textSize, textColor and text
 * from the layout attributes onto the inner TextView. startLoading swaps the text for the spinner
 * and sets a flag that makes performClick return false without running click listeners, and
 * stopLoading clears that flag. setEnabled is passed on to the TextView so its colours follow.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A button that can show a spinner in place of its text while a request runs. It reads
 * android:text, android:textColor and android:textSize from the layout.
 */
public class LoadingBtn extends FrameLayout {

    private final TextView textView;
    private final ProgressBar progressBar;
    private boolean loading = false;

    public LoadingBtn(Context context) {
        this(context, null);
    }

    public LoadingBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        // The text takes its drawable state from this button, so pressed or disabled colour lists
        // follow the button.
        textView.setDuplicateParentStateEnabled(true);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        if (attrs != null) {
            // The indices below follow this array: 0 is size, 1 is colour, 2 is text.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text});
            if (a.hasValue(0)) {
                // The size is already in pixels, so COMPLEX_UNIT_PX keeps it from being scaled a
                // second time.
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(0, 0));
            }
            if (a.hasValue(1)) {
                textView.setTextColor(a.getColorStateList(1));
            }
            // With no android:text attribute, getText returns null and the text stays empty.
            textView.setText(a.getText(2));
            a.recycle();
        }
        setClickable(true);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /** Hides the text, shows the spinner and takes no clicks until stopLoading. */
    public void startLoading() {
        loading = true;
        // INVISIBLE rather than GONE keeps the text's space, so a wrap_content button keeps its
        // size while loading.
        textView.setVisibility(INVISIBLE);
        progressBar.setVisibility(VISIBLE);
    }

    public void stopLoading() {
        loading = false;
        progressBar.setVisibility(GONE);
        textView.setVisibility(VISIBLE);
    }

    @Override
    public boolean performClick() {
        // Only clicks that go through performClick are blocked here; touch handling itself still
        // runs.
        if (loading) {
            return false;
        }
        return super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textView.setEnabled(enabled);
    }
}
