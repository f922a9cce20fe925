package com.cydedex.support.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenUtil {

    private static int screenWidth = 0;

    /** Remembers the screen width for getAdjustedWidth. */
    public static void init(Context context) {
        screenWidth = getScreenWidth(context);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** The screen height less offsetDp dp. */
    public static int getScreenHeightOffset(Context context, int offsetDp) {
        return getScreenHeight(context) - dp2px(context, offsetDp);
    }

    /** A 16:9 video height for the screen width. */
    public static int getVideoHeight(Context context) {
        return getScreenWidth(context) * 9 / 16;
    }

    /** The view width when it is laid out, else the screen width remembered by init. */
    public static int getAdjustedWidth(int viewWidth) {
        return viewWidth > 0 ? viewWidth : screenWidth;
    }

    public static boolean isPortrait(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dp2px(Context context, float dp) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return (int) (dp * dm.density + 0.5f);
    }
}
