/*
 * Builds a clickable bar with one centred label whose text carries the selection count and whose
 * enabled state follows that count.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;

/** The delete bar of an edit list: "Delete (n)", enabled only while something is selected. */
public class DeleteNumView extends LinearLayout {

    private final TextView textView;

    public DeleteNumView(Context context) {
        this(context, null);
    }

    public DeleteNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        textView = new TextView(context);
        // Lets the label take the bar's enabled and pressed state, so it looks disabled together
        // with the bar.
        textView.setDuplicateParentStateEnabled(true);
        addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setClickable(true);
        setDeleNum(0);
    }

    public void setDeleNum(int count) {
        String label = getContext().getString(R.string.delete);
        // E.g. 3 gives the delete label followed by " (3)"; 0 or less shows the bare label and
        // disables clicks.
        textView.setText(count > 0 ? label + " (" + count + ")" : label);
        setEnabled(count > 0);
    }
}
