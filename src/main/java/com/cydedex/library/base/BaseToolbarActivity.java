package com.cydedex.library.base;

/**
 * <p>An editing screen: leaving (title bar left button or back) asks
 * {@link #showLeaveConfirm()}, the right button runs {@link #onRightAction()}.</p>
 */
public abstract class BaseToolbarActivity extends BaseActivity2 {

    @Override
    protected final void onExit() {
        showLeaveConfirm();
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
