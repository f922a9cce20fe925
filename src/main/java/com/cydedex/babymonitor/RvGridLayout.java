/*
 * A RelativeLayout that always comes out square, with its height set to its width. It does this by
 * passing the width spec in place of the height spec when measuring.
 */
package com.cydedex.babymonitor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RvGridLayout extends RelativeLayout {
    public RvGridLayout(Context context) {
        super(context);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);   // 让宽度等于高度
    }

    /**
     * The two- and three-argument constructors are the ones used when the layout is inflated from
     * XML.
     */
    public RvGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RvGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
