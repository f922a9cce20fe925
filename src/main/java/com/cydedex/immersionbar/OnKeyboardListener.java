package com.cydedex.immersionbar;

/**
 * <p>Told when the soft keyboard shows or hides, with its height in pixels (0 when hidden).</p>
 */
public interface OnKeyboardListener {

    void onKeyboardChange(boolean isPopup, int keyboardHeight);
}
