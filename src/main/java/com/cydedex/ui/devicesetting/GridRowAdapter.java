/*
 * Abstract adapter for a grid of the settings whose bits are set in selectionMask. It pads the
 * cell count up to a multiple of three so that the last row of three is filled. Subclasses supply
 * the slot range, the empty value and the cell view, and getView hands straight to createView.
 */
package com.cydedex.ui.devicesetting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cydedex.support.util.AppUtils;

public abstract class GridRowAdapter extends BaseAdapter {
	
	public int itemCount = 0;					//item number
	public long selectionMask = 0;	//displayed item mask,bit4 means the 5th item
	public Context context = null;
	
	public GridRowAdapter(Context context,long selectionMask,int itemCount)
	{
		this.context = context;
		this.selectionMask = selectionMask;
		this.itemCount = itemCount;
	}
	
	/**
	 * position is go backwards in mask digit
	 * */
	 /**
	  * *-----*-----*-----*-----*-----*-----*-----*--
	  * |  0  |  1  |  2   |  0  |  0  |  1  |  2   |
	  * *-----*-----*-----*-----*-----*-----*-----*--
	  * 即item只看有含多少个1,不看前后位置.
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
	
	protected abstract int getNoneValue();
	
	abstract protected int getSlotCount();//how many slots should be considered
	
	@Override
	public int getCount() {
		int count = 0;
		if(itemCount > 0)
		{
			count = itemCount;
			// This pads to the next multiple of 3: itemCount 4 adds 2 for 6 cells, and itemCount 6
			// adds 0. Padding positions are at or past itemCount, so getRealPosition gives them
			// getNoneValue().
			count += (3 - itemCount % 3) % 3; //为了item对齐,按3的倍数来分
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
