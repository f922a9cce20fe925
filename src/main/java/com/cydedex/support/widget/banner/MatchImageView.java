/*
 * Measures to the full width offered and derives the height from the drawable's aspect ratio. It
 * falls back to ImageView's own measuring when there is no drawable or its size is unknown.
 */
package com.cydedex.support.widget.banner;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An image as wide as its parent and as tall as its picture's aspect ratio asks. */
public class MatchImageView extends ImageView {

    public MatchImageView(Context context) {
        super(context);
    }

    public MatchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Integer division truncates: 1080 wide with a 1200 by 600 image gives 540.
        int height = width * d.getIntrinsicHeight() / d.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
