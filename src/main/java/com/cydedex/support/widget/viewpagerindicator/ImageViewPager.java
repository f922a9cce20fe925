/*
 * A ViewPager that ignores the size its parent offers and always measures itself at the screen
 * width, with a height of two-thirds of that width. Each measure pass also tells a set adapter
 * that its data changed, and any exception raised while measuring is printed and swallowed.
 */
package com.cydedex.support.widget.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

import com.cydedex.support.util.ScreenUtil;

public class ImageViewPager extends ViewPager
{

    public ImageViewPager(Context context)
    {
        super(context);
    }

    public ImageViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public int[] getPicSize()
    {
        int[] size = new int[2];
        size[0] = ScreenUtil.getScreenWidth(getContext());
        // The (int) cast truncates, so a 1080-pixel width gives 720 and a 1000-pixel width gives
        // 666.
        size[1] = (int) (size[0] * (2.0 / 3.0));
        return size;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        try
        {
            int[] size=getPicSize();
            super.onMeasure(MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(size[1], MeasureSpec.EXACTLY));
            if (getAdapter() != null)
                getAdapter().notifyDataSetChanged();
        } catch (Exception  e)
        {
            e.printStackTrace();
        }

    }
}
