/*
 * Adapts a list to RecyclerView. Each row is inflated from the single layout id, wrapped in a
 * RecyclerViewHolder, and then passed with its list item and position first to bindData and then
 * to bindAction. The list is read by position on every bind, so it must not shrink without the
 * adapter being notified.
 */
package com.cydedex.support.widget.recycle;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A RecyclerView adapter over a list, every row inflated from one layout. Subclasses fill a row in
 * bindData and wire its actions in bindAction.
 */
public abstract class BaseRecyclerView extends RecyclerView.Adapter<RecyclerViewHolder> {

    protected final Context context;
    /**
     * Kept as given and read directly; a null list gives zero rows.
     */
    protected final List mData;
    private final int layoutId;

    public BaseRecyclerView(Context context, List mData, int layoutId) {
        this.context = context;
        this.mData = mData;
        this.layoutId = layoutId;
    }

    public abstract void bindData(RecyclerViewHolder holder, Object item, int position);

    public abstract void bindAction(RecyclerViewHolder holder, Object item, int position);

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still used
        // to build the row's layout params.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        Object item = mData.get(position);
        bindData(holder, item, position);
        // Runs after bindData on every bind, including rebinds of recycled rows, so it must reset
        // any listener it sets.
        bindAction(holder, item, position);
    }

    @Override
    public int getItemCount() {
        return mData == null ? 0 : mData.size();
    }
}
