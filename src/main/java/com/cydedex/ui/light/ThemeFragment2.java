/*
 * Grid of eight light themes; tapping one sends that theme's color command through the hosting
 * LightControlActivity and redraws the grid when the command completes. Grid position p stands for
 * theme id p + 49, so positions 0 to 7 map to ids 49 to 56. The arrow mark appears on the cell
 * whose id equals the device's theme_id. The host's device is read on every cell draw, so each
 * redraw shows theme_id as it is at that moment, and getThemeColor supplies the color string sent
 * for each id.
 */
package com.cydedex.ui.light;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LightGrayImageView;

public class ThemeFragment2 extends BaseFragment implements AdapterView.OnItemClickListener{

    private View rootView;
    private GridView themeGrid;
    private ThemeAdapter themeAdapter;

    @Override
    protected void initViews() {

    }

    @Override
    protected void initData(Bundle bundle) {

    }

    /**
     * Called from createView once rootView exists; the fragment itself handles item clicks.
     */
    private void setupThemeList() {
        themeGrid = (GridView) rootView.findViewById(R.id.gv_themes);
        themeAdapter = new ThemeAdapter();
        themeGrid.setAdapter(themeAdapter);
        themeGrid.setOnItemClickListener(this);
    }

    /**
     * The grid is built right after inflating because setupThemeList looks it up in rootView.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_theme, container, false);
        setupThemeList();
        return rootView;
    }

    /**
     * Casts the host to LightControlActivity, so any other host fails here. Position 0 (id 49)
     * sends the fixed string "0,0,0" with -1 in the first index argument. Every other position
     * sends its getThemeColor string with its id in both index arguments; for example, position 3
     * sends id 52 with "204,30,0".
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LightControlActivity activity = (LightControlActivity) getActivity();

        final int indexTheme = position + 49;

        String colorValue = getThemeColor(indexTheme);
        if (position == 0) {
            activity.sendColorCommand("0,0,0", -1, "1", -1, 49,
                    3,new LightControlActivity.OnCommandDoneListener() {
                        @Override
                        public void onDone() {
                            themeAdapter.notifyDataSetChanged();
                        }
                    });
        } else {
            activity.sendColorCommand(colorValue, indexTheme, "1", -1, indexTheme,
                    3, new LightControlActivity.OnCommandDoneListener() {
                        @Override
                        public void onDone() {
                            themeAdapter.notifyDataSetChanged();
                        }
                    });
        }

    }

    /**
     * Always eight cells; the item and id are just the position.
     */
    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a cell once and caches its child views in a ViewHolder tag, so recycled cells
         * skip the lookups. Each position gets its own icon and name, and the arrow is shown only
         * when the device's theme_id equals position + 49; for example, theme_id 53 marks position
         * 4.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(getContext(), com.cydedex.R.layout.item_light_color_theme, null);
                holder = new ViewHolder();
                holder.iconView = (LightGrayImageView) convertView.findViewById(R.id.lgiv);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.arrowView = (ImageView) convertView.findViewById(R.id.iv_arrow);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Read for each cell; a theme_id outside 49 to 56 leaves every arrow hidden, since
            // each case sets the arrow both ways.
            DeviceItem deviceItem = ((LightControlActivity) getActivity()).getDevice();
            switch (position) {
	            case 0:
                    holder.iconView.setImageResource(R.drawable.light_breathing);
	                    holder.nameView.setText(R.string.light_breathing);
	                    Logger.info(new StringBuilder("mColor=")
	                    		.append("lampItem.breathe_switch=")
	                    		.append(deviceItem.breathe_switch)
	                    		.toString());
	                    if (deviceItem.theme_id == 49) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
		                break;
	            case 1:
                    holder.iconView.setImageResource(R.drawable.light_candle);
	                    holder.nameView.setText(R.string.light_candle);
	                    if (deviceItem.theme_id == 50) {
                        holder.arrowView.setVisibility(View.VISIBLE);
                    } else {
                        holder.arrowView.setVisibility(View.GONE);
                    }
		                break;
	            case 2:
                	holder.iconView.setImageResource(R.drawable.light_rose);
	                    holder.nameView.setText(R.string.light_rose);
	                    if (deviceItem.theme_id == 51) {
                            holder.arrowView.setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowView.setVisibility(View.GONE);
                        }
		                break;
	            case 3:
                    holder.iconView.setImageResource(R.drawable.light_orange);
	                    holder.nameView.setText(R.string.light_orange);
	                    if (deviceItem.theme_id == 52) {
                            holder.arrowView.setVisibility(View.VISIBLE);
	                    } else {
	                        holder.arrowView.setVisibility(View.GONE);
	                    }
	                	break;
				case 4:
                    holder.iconView.setImageResource(R.drawable.light_lemon);
	                    holder.nameView.setText(R.string.light_lemon);
	                    if (deviceItem.theme_id == 53) {
                            holder.arrowView.setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowView.setVisibility(View.GONE);
                        }
		                break;
		        case 5:
                    holder.iconView.setImageResource(R.drawable.light_leaf);
	                    holder.nameView.setText(R.string.light_leaf);
	                    if (deviceItem.theme_id == 54) {
                            holder.arrowView.setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowView.setVisibility(View.GONE);
                        }
		                break;
		        case 6:
                    holder.iconView.setImageResource(R.drawable.light_renegade);
	                    holder.nameView.setText(R.string.light_renegade);
	                    if (deviceItem.theme_id == 55) {
                            holder.arrowView.setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowView.setVisibility(View.GONE);
                        }
		                break;
		        case 7:
                    holder.iconView.setImageResource(R.drawable.light_xxxlavender);
	                    holder.nameView.setText(R.string.light_lavender);
	                    if (deviceItem.theme_id == 56) {
                            holder.arrowView.setVisibility(View.VISIBLE);
                        } else {
                            holder.arrowView.setVisibility(View.GONE);
                        }
		                break;
            }

            return convertView;
        }

        /**
         * Cached child views of one grid cell.
         */
        class ViewHolder {
            LightGrayImageView iconView;
            TextView nameView;
            ImageView arrowView;
        }
    }

    /**
     * Maps a theme id to the comma-separated color string sent for it; ids without a case,
     * including 49 and 50, keep the default assigned first.
     */
    public static String getThemeColor(int theme_id) {
        String color = "255,50,0";
        switch (theme_id) {
            case 51:
                color = "255,0,7";
                break;
            case 52:
                color = "204,30,0";
                break;
            case 53:
                color = "255,120,0";
                break;
            case 54:
                color = "138,255,0";
                break;
            case 55:
                color = "88,0,255";
                break;

            case 56:
                color = "200,0,100";
                break;

            default:
                break;
        }
        return color;
    }
}
