/*
 * Shows the seven themes as a grid built from three arrays that share one index, so a grid
 * position picks an id, an icon and a name together. The marked theme lives in selectedTemplate.
 * It is first read from the host's device when the views are built, then changed by a tap or by a
 * call to selectTemplate, and each redraw shows the arrow only on the cell whose id equals it. A
 * tap only has an effect when the host is a LightOptionActivity with a device.
 */
package com.cydedex.ui.light;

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
import com.cydedex.support.widget.LightGrayImageView;

/**
 * The colour themes of an indicator light in the light option screen: the templates 50 to 56
 * (candle to lavender, the ids of LightOptionActivity.colorTemplates and of ThemeFragment2). A tap
 * writes the template into the device and asks the host to send it; the arrow marks the selected
 * one.
 */
public class ThemeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * These arrays must keep the same length and order, since getCount takes TEMPLATE_IDS.length
     * and getView indexes ICONS and NAMES by the same position; for example, position 2 gives id
     * 52, the orange icon and the orange name.
     */
    private static final int[] TEMPLATE_IDS = {50, 51, 52, 53, 54, 55, 56};
    private static final int[] ICONS = {R.drawable.light_candle, R.drawable.light_rose, R.drawable.light_orange,
            R.drawable.light_lemon, R.drawable.light_leaf, R.drawable.light_renegade, R.drawable.light_xxxlavender};
    private static final int[] NAMES = {R.string.light_candle, R.string.light_rose, R.string.light_orange,
            R.string.light_lemon, R.string.light_leaf, R.string.light_renegade, R.string.light_lavender};

    private ThemeAdapter adapter;
    /**
     * -1 matches no id in TEMPLATE_IDS, so no arrow shows until the device or a tap supplies a
     * template.
     */
    private int selectedTemplate = -1;

    public static ThemeFragment newInstance() {
        return new ThemeFragment();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_theme, container, false);
    }

    @Override
    protected void initViews() {
        DeviceItem device = getDevice();
        // With no device the field keeps its value; with one, a value set earlier through
        // selectTemplate is replaced by the device's template.
        if (device != null) {
            selectedTemplate = device.color_template_id;
        }
        GridView grid = (GridView) findView(R.id.gv_themes);
        adapter = new ThemeAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    /**
     * Marks the template with this id; an id that is not a theme (a plain colour) marks none.
     */
    public void selectTemplate(int templateId) {
        selectedTemplate = templateId;
        // The adapter exists only after initViews, so an earlier call just stores the id.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private DeviceItem getDevice() {
        // Any other host, or no activity at all, gives null, which turns taps into no-ops.
        return getActivity() instanceof LightOptionActivity ? ((LightOptionActivity) getActivity()).getDeviceItem() : null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DeviceItem device = getDevice();
        if (device == null) {
            return;
        }
        // The id is written into the DeviceItem the host returns, before the arrow moves and
        // before the host is called.
        device.color_template_id = TEMPLATE_IDS[position];
        selectTemplate(TEMPLATE_IDS[position]);
        if (getActivity() instanceof ColorFragment.ColorFragmentListener) {
            ((ColorFragment.ColorFragmentListener) getActivity()).onOperationRequested(2);
        }
    }

    private class ThemeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return TEMPLATE_IDS.length;
        }

        @Override
        public Object getItem(int position) {
            return TEMPLATE_IDS[position];
        }

        @Override
        public long getItemId(int position) {
            // The item id is the grid position, not the template id that getItem returns.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused, and every field below is set on each call, so an old
            // icon, name or arrow is always overwritten.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_light_color_theme, null);
            }
            ((LightGrayImageView) convertView.findViewById(R.id.lgiv)).setImageResource(ICONS[position]);
            ((TextView) convertView.findViewById(R.id.tv_name)).setText(NAMES[position]);
            ImageView arrow = (ImageView) convertView.findViewById(R.id.iv_arrow);
            arrow.setVisibility(TEMPLATE_IDS[position] == selectedTemplate ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
