package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter whose rows all come from one layout. Each row is filled by convert and then by
 * bindView (a subclass overrides one), which also get the item the recycled row showed before, or
 * null, so unchanged rows can be left alone.
 */
public abstract class BaseAdapter2<T> extends BaseAdapter {

    protected final Context context;
    private final int layoutId;
    private List<T> items;

    public BaseAdapter2(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    public void convert(ViewHolder holder, T item, T before) {
    }

    public void bindView(ViewHolder holder, T item, T before) {
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new ViewHolder(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        T item = getItem(position);
        T before = (T) holder.item;
        convert(holder, item, before);
        bindView(holder, item, before);
        holder.item = item;
        return convertView;
    }
}
