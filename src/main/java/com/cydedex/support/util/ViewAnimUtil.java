package com.cydedex.support.util;

import android.view.View;

public class ViewAnimUtil {

    /** Shows the view, fading it in from transparent over duration ms. */
    public static void fadeIn(View view, long duration) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(duration).setListener(null).start();
    }

    /** Fades the view out over duration ms, then hides it. */
    public static void fadeOut(final View view, long duration) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
                view.setAlpha(1f);
            }
        }).start();
    }
}
