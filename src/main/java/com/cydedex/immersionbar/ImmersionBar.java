/*
 * Builds status-bar settings for one window and applies them in init(). The colour comes from a
 * resource or the window's current colour. On API 23 and above a dark font is set through the
 * light-status-bar flag; below that, the colour is darkened instead. When keyboard tracking is on,
 * a global layout listener on the decor view measures the keyboard and reports height changes to
 * the OnKeyboardListener. Each init() replaces the previous listener, and destroy() removes it.
 */
package com.cydedex.immersionbar;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * <p>Status bar styling for one window: colour, dark or light font, and keyboard tracking. The
 * setters only record the choice; {@link #init()} applies it.</p>
 */
public class ImmersionBar {

    private final Activity activity;
    /**
     * The styled window: a dialog's window or the activity's.
     */
    private final Window window;

    /**
     * -1 is opaque white as an ARGB int, so statusBarColorSet, not this value, decides whether a
     * colour was chosen.
     */
    private int statusBarColor = -1;
    private boolean statusBarColorSet;
    private boolean darkFont;
    /**
     * Blend fraction toward black for ColorUtils.blendARGB; 0 leaves the colour unchanged.
     */
    private float darkAlpha;
    private boolean keyboardEnable;
    /**
     * Used only while keyboard tracking is enabled; it is set on the window in applyKeyboard.
     */
    private int keyboardMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    private OnKeyboardListener keyboardListener;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Last height reported to the listener. It starts at 0, so a hidden keyboard on the first
     * layout is not reported.
     */
    private int keyboardHeight;

    private ImmersionBar(Activity activity, Window window) {
        this.activity = activity;
        this.window = window;
    }

    public static ImmersionBar with(Activity activity) {
        return new ImmersionBar(activity, activity.getWindow());
    }

    public static ImmersionBar with(Fragment fragment) {
        return with(fragment.requireActivity());
    }

    /**
     * Styles the dialog's own window; before the dialog exists it falls back to the activity's.
     */
    public static ImmersionBar with(DialogFragment fragment) {
        Activity activity = fragment.requireActivity();
        // A DialogFragment's dialog and its window exist only once the dialog has been created;
        // before that, for example during onCreate, the activity's window is styled.
        if (fragment.getDialog() != null && fragment.getDialog().getWindow() != null) {
            return new ImmersionBar(activity, fragment.getDialog().getWindow());
        }
        return new ImmersionBar(activity, activity.getWindow());
    }

    /**
     * @param colorRes a colour resource id
     */
    public ImmersionBar statusBarColor(int colorRes) {
        statusBarColor = ContextCompat.getColor(activity, colorRes);
        statusBarColorSet = true;
        return this;
    }

    public ImmersionBar statusBarDarkFont(boolean isDarkFont) {
        return statusBarDarkFont(isDarkFont, 0f);
    }

    /**
     * @param alpha how much the bar colour is darkened where the system cannot draw a dark font
     */
    public ImmersionBar statusBarDarkFont(boolean isDarkFont, float alpha) {
        darkFont = isDarkFont;
        darkAlpha = alpha;
        return this;
    }

    /**
     * @param mode a WindowManager.LayoutParams.SOFT_INPUT_* mode set while the keyboard is tracked
     */
    public ImmersionBar keyboardEnable(boolean enable, int mode) {
        keyboardEnable = enable;
        keyboardMode = mode;
        return this;
    }

    public ImmersionBar setOnKeyboardListener(OnKeyboardListener listener) {
        keyboardListener = listener;
        return this;
    }

    public void init() {
        if (window == null) {
            return;
        }
        // setStatusBarColor takes effect only without translucent status and with system bar
        // backgrounds drawn by the window.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // If no colour was chosen, the window's current colour is kept and only the font handling
        // changes it.
        int color = statusBarColorSet ? statusBarColor : window.getStatusBarColor();
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (darkFont) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        } else if (darkFont) {
            // Before API 23 there is no light-status-bar flag, so the colour is blended toward
            // black. For example, white with alpha 0.2 gives channels of 255 × 0.8 = 204.
            color = ColorUtils.blendARGB(color, Color.BLACK, darkAlpha);
        }
        // The existing flags are kept; only the light-status-bar bit may have changed.
        decor.setSystemUiVisibility(flags);
        window.setStatusBarColor(color);
        applyKeyboard(decor);
    }

    private void applyKeyboard(final View decor) {
        // A listener from an earlier init() is removed first, so repeated calls do not stack
        // listeners.
        if (layoutListener != null) {
            decor.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
        if (!keyboardEnable) {
            return;
        }
        window.setSoftInputMode(keyboardMode);
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                decor.getWindowVisibleDisplayFrame(visible);
                // The keyboard height is the root height minus the bottom of the visible frame.
                // For example, a root of 2000 with a visible bottom of 1200 gives 800, which is at
                // least 2000 / 5 = 400 and so counts as a keyboard.
                int height = decor.getRootView().getHeight() - visible.bottom;
                // Anything under a fifth of the screen is a navigation bar, not a keyboard.
                if (height < decor.getRootView().getHeight() / 5) {
                    height = 0;
                }
                // Only changes are reported. Showing gives true with the height, and hiding gives
                // false with 0.
                if (height != keyboardHeight) {
                    keyboardHeight = height;
                    if (keyboardListener != null) {
                        keyboardListener.onKeyboardChange(height > 0, height);
                    }
                }
            }
        };
        decor.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * Stops keyboard tracking; call when the window's owner is destroyed.
     */
    public void destroy() {
        // This does nothing if init() never installed a listener or the window is null.
        if (layoutListener != null && window != null) {
            window.getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            layoutListener = null;
        }
    }

    public static int getStatusBarHeight(Activity activity) {
        // Looks up the platform's status_bar_height dimension by name. The id is 0 when the
        // resource is absent, and the method then returns 0.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
    }
}
