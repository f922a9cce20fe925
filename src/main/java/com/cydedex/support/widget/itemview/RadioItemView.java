/*
 * Builds a tab in code: a column centred in the frame holding a 24 dp icon above 11 sp text, plus
 * an 8 dp red dot laid over the frame. The icon, text and text colour come from the standard src,
 * text and textColor layout attributes. setNewicon and setRedSpotVisibility change the icon and
 * the dot later. The column and its children copy the frame's drawable state, so setSelected or a
 * press on the frame switches selector icons and colour lists.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tab: icon over text, with a red spot at the top right. Selection is the view's selected
 * state, which selector drawables and colours follow.
 */
public class RadioItemView extends FrameLayout {

    private final ImageView iconView;
    private final TextView textView;
    private final android.view.View redSpot;

    public RadioItemView(Context context) {
        this(context, null);
    }

    public RadioItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // Without duplicating parent state, the children's selectors would not see the frame's
        // selected or pressed state.
        column.setDuplicateParentStateEnabled(true);
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        iconView = new ImageView(context);
        iconView.setDuplicateParentStateEnabled(true);
        column.addView(iconView, new LinearLayout.LayoutParams(dp(24), dp(24)));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        textView.setGravity(Gravity.CENTER);
        textView.setDuplicateParentStateEnabled(true);
        column.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        redSpot = new android.view.View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        redSpot.setBackground(dot);
        // The dot is centred horizontally at the top and then shifted right by 14 dp. It spans 10
        // to 18 dp right of the centre, so it overlaps the right edge of the 24 dp icon, which
        // spans 12 dp either side of the centre.
        LayoutParams spotParams = new LayoutParams(dp(8), dp(8), Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        spotParams.leftMargin = dp(14);
        spotParams.topMargin = dp(4);
        addView(redSpot, spotParams);
        redSpot.setVisibility(GONE);

        if (attrs != null) {
            // The indexes 0, 1 and 2 used below are positions in this array, not attribute ids.
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.src, android.R.attr.text, android.R.attr.textColor});
            // A resource id of 0 means no src was given, and the icon is left empty.
            int icon = a.getResourceId(0, 0);
            if (icon != 0) {
                iconView.setImageResource(icon);
            }
            // When text is absent, getText returns null, and the TextView shows empty text.
            textView.setText(a.getText(1));
            if (a.hasValue(2)) {
                textView.setTextColor(a.getColorStateList(2));
            }
            a.recycle();
        }
        // Being clickable lets the frame take taps and show its pressed state.
        setClickable(true);
    }

    /**
     * The cast truncates; for example, 24 dp at density 2.625 is 63 px.
     */
    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Replaces the icon, e.g. with a brand's selector drawable. */
    public void setNewicon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setRedSpotVisibility(boolean visible) {
        redSpot.setVisibility(visible ? VISIBLE : GONE);
    }
}
