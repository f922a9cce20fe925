package com.cydedex.support.widget.playview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Still image shown in place of the video (preview or placeholder). It keeps the video's width to
 * height ratio unless it is in full screen, where it fills its parent.
 */
public class YuvImgView extends ImageView {
    private float viewRatio = 16f / 9f;
    private boolean fullscreen = false;

    public YuvImgView(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_XY);
    }

    public YuvImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_XY);
    }

    public void setViewRatio(float ratio) {
        if (ratio > 0 && ratio != viewRatio) {
            viewRatio = ratio;
            requestLayout();
        }
    }

    public void setFullscreen(boolean fullscreen) {
        if (this.fullscreen != fullscreen) {
            this.fullscreen = fullscreen;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (fullscreen || View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.UNSPECIFIED) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) (width / viewRatio));
    }
}
