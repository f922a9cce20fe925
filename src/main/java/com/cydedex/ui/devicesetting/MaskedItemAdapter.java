package com.cydedex.ui.devicesetting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.AppUtils;

/**
 * allow to bind item data and view, even create view 
 * */
public abstract class MaskedItemAdapter extends BaseAdapter {
	
	public int itemCount = 0;					//item number
	public long selectionMask = 0;	//displayed item mask,bit4 means the 5th item
	public Context context = null;
	
	public MaskedItemAdapter(Context context,long selectionMask,int itemCount)
	{
		this.context = context;
		this.selectionMask = selectionMask;
		this.itemCount = itemCount;
	}
	
	/**
	 * position is go backwards in mask digit
	 * */
	public int getRealPosition(int position)
	{
		if(position < itemCount)
		{
			int wide = position;
			int slotNumTotal = 0;
			for (int i = 0; i < getSlotCount(); i++) {
				if(AppUtils.isBitSet(selectionMask, i)) //说明item存在
				{
					slotNumTotal++;
				}
				
				if(slotNumTotal == wide + 1) //说明现在处理的是第wide+1个item
				{
					return i;
				}
			}
		}
		
		return getNoneValue();
	}
	
	abstract protected int getNoneValue();
	
	abstract protected int getSlotCount();//how many slots should be considered
	
	@Override
	public int getCount() {
		// No padding here. The count is itemCount, or 0 when itemCount <= 0.
		int count = 0;
		if(itemCount > 0)
		{
			count = itemCount;
		}
		
		return count;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return createView(position, convertView, parent);
	}
	
	abstract public View createView(int position, View convertView, ViewGroup parent);

}
