/*
 * Adds a title bar to BaseFragment pages by finding its left, right and title text views and
 * routing their clicks to the subclass's onLeftClick and onRightClick. Binding runs from
 * onViewCreated before the base hook and again from initViews after super, so the views get found
 * either way. The title and right-text setters then write into the found views.
 */
package com.cydedex.library.base;

import android.view.View;
import android.widget.TextView;

import com.cydedex.R;

/**
 * <p>The base {@link androidx.fragment.app.Fragment} has a titlebar.</p>
 */
public abstract class TitleBarFragment extends BaseFragment {

    private TextView leftText;
    private TextView rightText;
    private TextView titleText;
    private View customContainer;

    @Override
    public void setTitle(int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Unlike setRightText this has no null check, so call it only after the title bar is bound.
     */
    protected void setRightEnabled(boolean enabled) {
        rightText.setEnabled(enabled);
    }

    protected void setRightText(int id) {
        if (rightText != null) {
            rightText.setText(id);
        }
    }

    protected abstract void onLeftClick();
    protected abstract void onRightClick();

    @Override
    final protected boolean isToolbarDisabled() {
        return false;
    }

    /**
     * The title bar is bound before the subclass's own view hooks run, because most subclasses
     * override initViews without calling super.
     */
    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        bindTitleBar();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void initViews() {
        super.initViews();
        bindTitleBar();
    }

    private void bindTitleBar() {
        // Both come from BaseFragment; while either is null the fields stay null and setTitle and
        // setRightText do nothing.
        if (toolbar == null || rootView == null) {
            return;
        }

        customContainer = findView(R.id.common_toolbar_custom_container);
        leftText = (TextView) findView(R.id.text_left);
        rightText = (TextView) findView(R.id.text_right);
        titleText = (TextView) findView(R.id.text_title);
        // The right button is the page's save unless the page names it otherwise.
        if (rightText.getText().length() == 0) {
            rightText.setText(R.string.save);
        }
        
        // A second bind replaces these listeners rather than adding to them, since a View holds
        // one click listener.
        leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeftClick();
            }
        });
        
        rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClick();
            }
        });
    }
}
