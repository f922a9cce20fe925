package com.cydedex.library.base;

import com.cydedex.R;

/**
 * <p>An editing screen: leaving (title bar left button or back) asks
 * {@link #showLeaveConfirm()}, the right button runs {@link #onRightAction()}.</p>
 */
public abstract class BaseToolbarActivity extends BaseActivity2 {

    @Override
    protected final void onExit() {
        showLeaveConfirm();
    }

    /**
     * The right button is the editor's save.
     */
    @Override
    protected void initTitleBar() {
        super.initTitleBar();
        setRightText(R.string.save);
    }

    @Override
    protected final void refreshSelection() {
        onRightAction();
    }

    @Override
    public void onBackPressed() {
        showLeaveConfirm();
    }

    protected void showLeaveConfirm() {
        finish();
    }

    protected void onRightAction() {
    }
}
