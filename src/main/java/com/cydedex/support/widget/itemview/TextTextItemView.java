/*
 * Builds a settings row in code: two one-pixel divider lines above a horizontal row of icon, key
 * text, red dot, value text, switch, check mark and arrow. The constructor reads the key, value,
 * icon, switch, arrow, top line and relyView layout attributes, then sets the starting visibility.
 * The setters change single pieces afterwards. Taps on the row can be forwarded to the switch, and
 * the switch's change reports name the row instead of the switch. updateRelyView copies this row's
 * visibility onto another view chosen by id.
 */
package com.cydedex.support.widget.itemview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.widget.LoadingSwitch;

/**
 * A settings row: [icon] key text [red spot] ... value text [switch] [check] [arrow], with a full
 * top line and an inset second top line. What shows comes from the layout attributes and the
 * setters below.
 */
public class TextTextItemView extends LinearLayout {

    /**
     * Full-width divider, controlled by the showTopLine attribute and setTopLineVisibility.
     */
    private final View topLine;
    /**
     * Divider inset by the row's left padding, so it starts where the row content starts. It is
     * always hidden at first.
     */
    private final View topLine2;
    private final ImageView iconView;
    private final TextView keyView;
    private final View redSpot;
    private final TextView valueView;
    private final LoadingSwitch loadingSwitch;
    private final TextView selectView;
    private final TextView arrowView;
    /**
     * Id of another view whose visibility follows this row's. NO_ID, when the attribute is absent,
     * makes updateRelyView do nothing.
     */
    private int relyViewId = View.NO_ID;
    private boolean clickForToggle = false;

    public TextTextItemView(Context context) {
        this(context, null);
    }

    public TextTextItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The same 16 dp is used for the row's side padding and the second line's inset, which
        // keeps the two aligned.
        int pad = dp(16);

        topLine = line();
        // Height 1 here is one pixel, not one dp.
        addView(topLine, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        topLine2 = line();
        LayoutParams line2Params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        line2Params.leftMargin = pad;
        addView(topLine2, line2Params);

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(48));
        row.setPadding(pad, 0, pad, 0);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        iconView = new ImageView(context);
        LayoutParams iconParams = new LayoutParams(dp(24), dp(24));
        iconParams.rightMargin = dp(12);
        row.addView(iconView, iconParams);

        keyView = new TextView(context);
        keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        keyView.setTextColor(Color.BLACK);
        row.addView(keyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        redSpot = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        redSpot.setBackground(dot);
        LayoutParams spotParams = new LayoutParams(dp(8), dp(8));
        spotParams.leftMargin = dp(6);
        row.addView(redSpot, spotParams);

        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        valueView.setTextColor(Color.GRAY);
        valueView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 gives the value text all the space left between the key and the
        // right-hand widgets. END gravity then pushes the value text against those widgets. A
        // hidden (GONE) widget gives its width back to the value text.
        LayoutParams valueParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        valueParams.leftMargin = dp(8);
        row.addView(valueView, valueParams);

        loadingSwitch = new LoadingSwitch(context);
        row.addView(loadingSwitch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        selectView = new TextView(context);
        // The check mark and the arrow are drawn as text characters, so they scale with text size
        // rather than as images.
        selectView.setText("\u2713");
        selectView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        row.addView(selectView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        arrowView = new TextView(context);
        arrowView.setText("\u203A");
        arrowView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        arrowView.setTextColor(Color.GRAY);
        LayoutParams arrowParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        arrowParams.leftMargin = dp(8);
        row.addView(arrowView, arrowParams);

        // Without attributes, all three stay false and setIcon(0) hides the icon, which leaves
        // just the key and value texts.
        boolean showSwitch = false, showArrow = false, showTopLine = false;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextTextItemView);
            keyView.setText(a.getText(R.styleable.TextTextItemView_keyText));
            valueView.setText(a.getText(R.styleable.TextTextItemView_valueText));
            setIcon(a.getResourceId(R.styleable.TextTextItemView_itemIcon, 0));
            showSwitch = a.getBoolean(R.styleable.TextTextItemView_showSwitch, false);
            showArrow = a.getBoolean(R.styleable.TextTextItemView_showArrow, false);
            showTopLine = a.getBoolean(R.styleable.TextTextItemView_showTopLine, false);
            // This id is only stored here; nothing happens until updateRelyView is called.
            relyViewId = a.getResourceId(R.styleable.TextTextItemView_relyView, View.NO_ID);
            a.recycle();
        } else {
            setIcon(0);
        }
        // Visibility is set after the attributes are read. The second line, the red dot and the
        // check mark always start hidden, whatever the attributes say.
        loadingSwitch.setVisibility(showSwitch ? VISIBLE : GONE);
        arrowView.setVisibility(showArrow ? VISIBLE : GONE);
        topLine.setVisibility(showTopLine ? VISIBLE : GONE);
        topLine2.setVisibility(GONE);
        redSpot.setVisibility(GONE);
        selectView.setVisibility(GONE);
        setClickable(true);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private View line() {
        View v = new View(getContext());
        v.setBackgroundColor(0xFFE0E0E0);
        return v;
    }

    public TextView getKeyView() {
        return keyView;
    }

    public TextView getValueView() {
        return valueView;
    }

    public LoadingSwitch getLoadingSwitchView() {
        return loadingSwitch;
    }

    public void setKeyText(String text) {
        keyView.setText(text);
    }

    public void setKeyText(int resId) {
        keyView.setText(resId);
    }

    public void setKeyTextColor(int color) {
        keyView.setTextColor(color);
    }

    public void setValueText(String text) {
        valueView.setText(text);
    }

    public void setValueText(int resId) {
        valueView.setText(resId);
    }

    /** 0 hides the icon. */
    public void setIcon(int resId) {
        // GONE rather than INVISIBLE, so the key text moves left into the icon's place.
        if (resId == 0) {
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(VISIBLE);
        }
    }

    /** Shows the check mark of a chosen row. */
    public void setSelect(boolean selected) {
        selectView.setVisibility(selected ? VISIBLE : GONE);
        // Also sets the row's selected state, so background and colour selectors follow the check
        // mark.
        setSelected(selected);
    }

    public void showRedSpot(boolean show) {
        redSpot.setVisibility(show ? VISIBLE : GONE);
    }

    public void setRightArrowVisibility(boolean visible) {
        arrowView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTopLineVisibility(boolean visible) {
        topLine.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setTopLine2Visibility(boolean visible) {
        topLine2.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBgColor(int color) {
        setBackgroundColor(color);
    }

    public void setBgResColor(int resId) {
        setBackgroundResource(resId);
    }

    public void setSwitchState(int state) {
        loadingSwitch.setState(state);
    }

    /** The listener is told of this row (with its layout id), as the screens tell rows apart by id. */
    public void setOnCheckedChangedListener(final LoadingSwitch.OnCheckedChangedListener listener) {
        // The switch is wrapped so the listener gets this row instead of the switch, and it can
        // read the row's layout id with getId. A null listener is passed through as null and
        // clears the listener.
        loadingSwitch.setOnCheckedChangedListener(listener == null ? null
                : (v, state) -> listener.onCheckedChanged(TextTextItemView.this, state));
    }

    /** With true, a tap on the row flips the switch as a tap on the switch would. */
    public void setClickForToggle(boolean clickForToggle) {
        this.clickForToggle = clickForToggle;
    }

    @Override
    public boolean performClick() {
        // The row's own click listener runs first. The switch is clicked only when toggling is
        // enabled and the switch is showing; true is returned then because a toggle happened.
        // Otherwise the row behaves like a normal click.
        boolean handled = super.performClick();
        if (clickForToggle && loadingSwitch.getVisibility() == VISIBLE) {
            loadingSwitch.performClick();
            return true;
        }
        return handled;
    }

    /** The view named by the relyView attribute in root takes this row's visibility. */
    public void updateRelyView(ViewGroup root) {
        // Visibility is copied once, not tracked. Call again after changing this row's visibility.
        // A missing view is skipped.
        if (relyViewId == View.NO_ID) {
            return;
        }
        View rely = root.findViewById(relyViewId);
        if (rely != null) {
            rely.setVisibility(getVisibility());
        }
    }
}
