/*
 * The grid is built in code from a list of picture URLs. It declares two view types, so the camera
 * tile and picture tiles are never recycled into one another. Each tile is a square-ish
 * FrameLayout whose padding shows the background as a frame. setSelectedPosition only stores the
 * index; the frame moves when rows are next drawn.
 */
package com.cydedex.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydedex.support.util.UrlUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;

import java.util.List;

/**
 * The picture grid for a zone: position 0 is the camera tile, then one tile per stored picture
 * (position n shows picture n - 1). The selected position is framed.
 */
public class ImageAdapter extends BaseAdapter {

    private final Context context;
    private final List<String> imageUrls;
    /**
     * -1 matches no position, so no tile is framed.
     */
    private int selectedPosition = -1;

    public ImageAdapter(Context context, List<String> imageUrls) {
        this.context = context;
        this.imageUrls = imageUrls;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        // The extra 1 is the camera tile: two URLs give three tiles.
        return imageUrls.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // The camera tile has no item, so position 0 gives null.
        return position == 0 ? null : imageUrls.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Keeping the types apart matters because getView casts the child of a picture tile to
        // SimpleDraweeView. A recycled camera tile holds a plain ImageView, and that cast would
        // fail.
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A tile is a third of the parent's width, for example 360 px of 1080 px. Before layout
        // the width is 0, so 100 dp is used. The size is applied only when a tile is created, so a
        // recycled tile keeps the height it was made with.
        int size = parent.getWidth() > 0 ? parent.getWidth() / 3 : (int) (100 * context.getResources().getDisplayMetrics().density);
        int frame = (int) (3 * context.getResources().getDisplayMetrics().density);
        FrameLayout tile = (FrameLayout) convertView;
        if (tile == null) {
            tile = new FrameLayout(context);
            tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
            ImageView image;
            if (position == 0) {
                image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER);
                image.setImageResource(android.R.drawable.ic_menu_camera);
                image.setBackgroundColor(Color.LTGRAY);
            } else {
                image = new SimpleDraweeView(context);
            }
            tile.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        tile.setPadding(frame, frame, frame, frame);
        // The opaque blue shows only in the 3 dp padding around the image, which draws the frame.
        tile.setBackgroundColor(position == selectedPosition ? 0xFF2196F3 : Color.TRANSPARENT);
        if (position > 0) {
            // Picture tile n shows URL n - 1, expanded through UrlUtil.buildImageUrl.
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(imageUrls.get(position - 1)), (SimpleDraweeView) tile.getChildAt(0));
        }
        return tile;
    }
}
