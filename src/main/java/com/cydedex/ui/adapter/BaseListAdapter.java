package com.cydedex.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter of items grouped by getHeaderId, rows from an item layout. The first row of each
 * group also shows a header (from the header layout) above the item. bindItemView is told whether
 * the row showed another item before, so slow work is done only then.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected final Context context;
    private final int headerLayoutId;
    private final int itemLayoutId;
    protected List<T> items;

    public BaseListAdapter(Context context, List<T> items, int headerLayoutId, int itemLayoutId) {
        this.context = context;
        this.headerLayoutId = headerLayoutId;
        this.itemLayoutId = itemLayoutId;
        this.items = items == null ? new ArrayList<T>() : items;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? new ArrayList<T>() : items;
        notifyDataSetChanged();
    }

    public abstract long getHeaderId(int position);

    public abstract void bindItemView(ViewHolder holder, T item, boolean bNeedUpdateView);

    public abstract void bindHeaderView(ViewHolder holder, T item);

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

    /** A row: the header holder's view above the item holder's view. */
    private static class Row {
        ViewHolder header;
        ViewHolder item;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row row;
        if (convertView == null) {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            LayoutInflater inflater = LayoutInflater.from(context);
            row = new Row();
            row.header = new ViewHolder(inflater.inflate(headerLayoutId, container, false));
            row.item = new ViewHolder(inflater.inflate(itemLayoutId, container, false));
            container.addView(row.header.getConvertView());
            container.addView(row.item.getConvertView());
            container.setTag(row);
            convertView = container;
        } else {
            row = (Row) convertView.getTag();
        }
        T item = getItem(position);
        boolean firstOfGroup = position == 0 || getHeaderId(position) != getHeaderId(position - 1);
        row.header.getConvertView().setVisibility(firstOfGroup ? View.VISIBLE : View.GONE);
        if (firstOfGroup) {
            bindHeaderView(row.header, item);
        }
        bindItemView(row.item, item, row.item.item != item);
        row.item.item = item;
        return convertView;
    }
}
