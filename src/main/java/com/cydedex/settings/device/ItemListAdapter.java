/*
 * Exposes a list by index and count; an index outside 0 to size-1 returns an empty string instead
 * of throwing.
 */
package com.cydedex.settings.device;

import java.util.List;

public class ItemListAdapter<T> implements c.a.a.a_2 {

    private List<T> items;

    public ItemListAdapter(List<T> items) {
        this.items = items;
    }

    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return "";
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

}
