/*
 * Supplies the row view for mask-driven settings lists. createView inflates item_setting_item_new
 * once and keeps its TextTextItemView in the view tag. When the list recycles a row, it reuses the
 * view from the tag, then passes it to the subclass's bindItem with the unchanged position.
 */
package com.cydedex.ui.devicesetting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.support.widget.itemview.TextTextItemView;

public abstract class InflatingItemAdapter extends MaskedItemAdapter {
	
	public InflatingItemAdapter(Context context,long selectionMask,int itemCount) {
		super(context,selectionMask,itemCount);
	}

	
	public abstract void bindItem(int position, TextTextItemView itemView);
	
	@Override
	public View createView(int position, View convertView, ViewGroup parent)
	{
		View v = null;
		TextTextItemView itemView = null;
		
		if(convertView == null)
		{
			v = View.inflate(context, R.layout.item_setting_item_new, null);
			itemView = (TextTextItemView)v.findViewById(R.id.item_setting);
			v.setTag(itemView);
		}
		else
		{
			v = convertView;
			itemView = (TextTextItemView)v.getTag();
		}
		
		bindItem(position,itemView);
		return v;
	}

}
