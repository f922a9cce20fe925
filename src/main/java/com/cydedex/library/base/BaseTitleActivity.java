package com.cydedex.library.base;

/**
 * <p>A screen whose title bar has a left (back) and a right action button.</p>
 */
public abstract class BaseTitleActivity extends BaseActivity2 {

    @Override
    protected final void onExit() {
        onBackAction();
        onTitleLeftClick();
    }

    @Override
    protected final void refreshSelection() {
        refreshAlarms();
        onTitleRightClick();
    }

    protected void onBackAction() {
    }

    protected void onTitleLeftClick() {
    }

    protected void refreshAlarms() {
    }

    protected void onTitleRightClick() {
    }
}
