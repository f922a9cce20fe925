package com.cydedex.support.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the visible area of an activity's window: when it shrinks by more than a sixth of the
 * root view's height, the soft keyboard is taken as shown, and as hidden when it grows back.
 */
public class KeyboardUtils {

    public interface KeyboardListener {
        void onKeyboardShown(int keyboardHeight);

        void onKeyboardHidden(int keyboardHeight);
    }

    public static void addKeyboardListener(Activity activity, final KeyboardListener listener) {
        final View root = activity.getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean shown = false;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                int height = root.getRootView().getHeight();
                int keyboardHeight = height - visible.bottom;
                boolean nowShown = keyboardHeight > height / 6;
                if (nowShown != shown) {
                    shown = nowShown;
                    if (nowShown) {
                        listener.onKeyboardShown(keyboardHeight);
                    } else {
                        listener.onKeyboardHidden(keyboardHeight);
                    }
                }
            }
        });
    }
}
