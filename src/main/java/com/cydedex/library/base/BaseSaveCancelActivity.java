package com.cydedex.library.base;

/**
 * <p>A screen with Cancel (title bar left) and Save (title bar right) buttons around the fragment
 * in R.id.fragment_content.</p>
 */
public abstract class BaseSaveCancelActivity extends BaseActivity2 {

    @Override
    protected final void onExit() {
        onPanelResult(false);
    }

    @Override
    protected final void refreshSelection() {
        onPanelResult(true);
    }

    /**
     * @param confirm true for Save, false for Cancel
     */
    public void onPanelResult(boolean confirm) {
        if (confirm) {
            onSaveClick();
            onSave();
        } else {
            onCancelClick();
            onCancel();
        }
    }

    protected void onSaveClick() {
    }

    protected void onSave() {
    }

    protected void onCancelClick() {
    }

    protected void onCancel() {
    }
}
