/*
 * Feeds a list of registered faces, wrapping each RegisteredFaceItem in a FaceItem that carries a
 * selection flag owned by the adapter. In add-button mode getCount reserves one cell past the last
 * face; getItem returns null for that cell, and bindItemView uses the null to draw the add image
 * and label. Otherwise a tap toggles the face's flag and clears every other flag so at most one
 * stays selected. It then redraws through notifyDataSetChanged and reports the new state to the
 * OnSelectListener. In add-button mode a tap only reports the position, with selected false.
 */
package com.cydedex.ui.face.registered;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.face.RegisteredFaceItem;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.UrlUtil;

import java.util.ArrayList;
import java.util.List;

public class RegisteredFaceAdapter extends BaseAdapter {

    private Context             context;
    private LayoutInflater      inflater;
    private OnSelectListener    listener;
    private boolean             showAddButton;
    
    /**
     * Wrapped copies of the caller's faces; replaced in full by updateItems and read by position
     * in getItem.
     */
    private List<FaceItem>  items = new ArrayList<>();
    
    public RegisteredFaceAdapter(Context context, List<RegisteredFaceItem> list, boolean showAddButton) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        updateItems(list);
        this.showAddButton = showAddButton;
    }

    /**
     * Rebuilds items with fresh FaceItems, so every selection flag starts at false. A null or
     * empty list returns early and keeps the previous items. This method does not call
     * notifyDataSetChanged, so callers must do that themselves.
     */
    public void updateItems(List<RegisteredFaceItem> list) {
        if (AppUtils.isListEmpty(list)) {
            return;
        }
        items.clear();
        for (RegisteredFaceItem item : list) {
            FaceItem faceItem = new FaceItem(item);
            items.add(faceItem);
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.listener = listener;
    }
    
    @Override
    public int getCount() {
        // With no faces the count is 0 even in add-button mode, so the add cell is not shown for
        // an empty list.
        if (AppUtils.isListEmpty(items)) {
            return 0;
        }
        // One extra cell for the "add" button
        return showAddButton ? items.size() + 1 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Position items.size() is the add cell in add-button mode; for example, with 3 faces
        // position 3 returns null.
        if (AppUtils.isListEmpty(items) || position >= items.size()) {
            return null;
        }
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are rebound fully, including their click listener, so a view reused for
        // another position acts on the new position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_face_existed, parent, false);
        }
        bindItemView(position, convertView);
        return convertView;
    }
    
    private void bindItemView(final int position, View parentView) {
        final FaceItem faceItem = (FaceItem) getItem(position);
        
        View llFace = parentView.findViewById(R.id.ll_face_registered);
        SimpleDraweeView imageView = (SimpleDraweeView) parentView.findViewById(R.id.iv_face);
        TextView txtName = (TextView) parentView.findViewById(R.id.tv_name);
        
        View.OnClickListener clickListener = new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // In add-button mode no flag is toggled; the listener gets the tapped position
                // with false, for faces and for the add cell alike.
                if (showAddButton) {
                    if (listener != null) {
                        listener.onSelectChanged(position, false);
                    }
                } else {
                    if (faceItem != null) {
                        faceItem.selected = !faceItem.selected;
                        Logger.error("selected:" + faceItem.selected);
                        // Clearing the others before the redraw keeps at most one face selected;
                        // for example, tapping face 2 while face 0 is selected leaves only face 2
                        // set.
                        clearSelectionExcept(faceItem);
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onSelectChanged(position, faceItem.selected);
                        }
                    }
                    
                    
                }
                
            }
        };

        if (faceItem != null) {
            // The selected highlight is only applied outside add-button mode.
            if (!showAddButton) {
                llFace.setSelected(faceItem.selected);
            }
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(faceItem.item.photo_url), imageView);
            txtName.setText(faceItem.item.face_name);
            llFace.setOnClickListener(clickListener);
        } else {
            imageView.setActualImageResource(R.drawable.icon_face_recognition_add_image);
            txtName.setText(R.string.add);
            llFace.setOnClickListener(clickListener);
        }
    }

    private void clearSelectionExcept(FaceItem eItem) {
        if (AppUtils.isListEmpty(items)) {
            return;
        }
        
        for (FaceItem item : items) {
            // FaceItem does not override equals, so this compares identity with the tapped
            // wrapper.
            if (!item.equals(eItem) && item.selected) {
                item.selected = false;
            }
        }
    }

    public interface OnSelectListener {
        void onSelectChanged(int position, boolean selected);
    }
    
    class FaceItem {
        public boolean selected = false;
        public RegisteredFaceItem item;
        
        public FaceItem(RegisteredFaceItem item) {   
            this.item = item;
        }
    }
}
