/*
 * Gives a horizontal RecyclerView row a wide margin before its first item and after its last, with
 * a fixed 5-pixel gap between items.
 */
package com.cydedex.ui.media.thumbnail;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int edgeSpacing;
    private int itemCount;

    public SpacingItemDecoration(int edgeSpacing, int itemCount) {
        this.edgeSpacing = edgeSpacing;
        this.itemCount = itemCount;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With edgeSpacing 30 and itemCount 10, item 0 gets 30 left and 5 right, item 9 gets 30
        // right, and items 1 to 8 get only 5 right. itemCount is fixed when the decoration is
        // built.
        int position = parent.getChildAdapterPosition(view);

        if (position == 0) {
            // 左边留更多空间
            outRect.left = edgeSpacing;
            outRect.right = 5;
        } else if (position == itemCount - 1) {
            outRect.left = 0;
            outRect.right = edgeSpacing;
        } else {
            outRect.left = 0;
            outRect.right = 5;
        }
    }
}
