package com.cydedex.ui.adapter.devicesetting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.ui.devicesetting.GridRowAdapter;
import com.cydedex.ui.devset.DeviceSettingItemView;

/**
 * A grid of setting cells (icon and name). Bit i of the selection mask shows the item of type i;
 * the cells take the shown types in order, and the grid is padded with empty cells to whole rows.
 * Subclasses give the grid size and fill in each cell by its type.
 */
public abstract class DeviceSettingAdapter extends GridRowAdapter {

    public static final int ITEM_TYPE_NONE = -1;

    public DeviceSettingAdapter(Context context, long selectionMask, int itemCount) {
        super(context, selectionMask, itemCount);
    }

    protected abstract int getRowCount();

    protected abstract int getColumnCount();

    public abstract void bindItem(int position, DeviceSettingItemView holder);

    /**
     * The type of the item in the cell, or ITEM_TYPE_NONE for an empty cell.
     */
    public int getItemType(int position) {
        return getRealPosition(position);
    }

    @Override
    protected int getNoneValue() {
        return ITEM_TYPE_NONE;
    }

    @Override
    protected int getSlotCount() {
        return getRowCount() * getColumnCount();
    }

    @Override
    public int getCount() {
        int columns = getColumnCount();
        if (itemCount <= 0 || columns <= 0) {
            return 0;
        }
        return (itemCount + columns - 1) / columns * columns;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemType(position) != ITEM_TYPE_NONE;
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        DeviceSettingItemView cell = convertView instanceof DeviceSettingItemView
                ? (DeviceSettingItemView) convertView : new DeviceSettingItemView(context);
        cell.clear();
        if (getItemType(position) != ITEM_TYPE_NONE) {
            bindItem(position, cell);
        }
        return cell;
    }
}
