package com.cydedex.ui.adapter;

import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * The views of one list row, found by id once and kept on the row (its tag), with the item the
 * row showed last.
 */
public class ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private final View convertView;
    /** The item this row was last bound to, or null for a new row. */
    Object item;

    ViewHolder(View convertView) {
        this.convertView = convertView;
        convertView.setTag(this);
    }

    public View getConvertView() {
        return convertView;
    }

    public View getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }
        return view;
    }

    public void setText(int viewId, CharSequence text) {
        ((TextView) getView(viewId)).setText(text);
    }

    public void setTextRes(int viewId, int resId) {
        ((TextView) getView(viewId)).setText(resId);
    }

    public void setVisibility(int viewId, int visibility) {
        getView(viewId).setVisibility(visibility);
    }

    public void setClickable(int viewId, boolean clickable) {
        getView(viewId).setClickable(clickable);
    }

    public void setTag(int viewId, Object tag) {
        getView(viewId).setTag(tag);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
    }
}
