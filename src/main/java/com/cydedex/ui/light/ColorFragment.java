package com.cydedex.ui.light;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;

/**
 * The colors an indicator light can take. Position p of the grid is color id p; the arrow marks
 * the light's current color. In the light control screen a tap sends the color at once; in the
 * light option screen it is written into the device and the host is asked to send it.
 */
public class ColorFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /** Asks the hosting screen to send the device's light settings (2: a color was chosen). */
    public interface ColorFragmentListener {
        void onOperationRequested(int operationType);
    }

    /** "r,g,b" of color id 0 to 7. */
    private static final String[] COLORS = {
            "255,0,0", "255,128,0", "255,255,0", "0,255,0",
            "0,255,255", "0,0,255", "128,0,255", "255,0,255"
    };

    private ColorAdapter adapter;

    public static ColorFragment newInstance() {
        return new ColorFragment();
    }

    /**
     * The color the device shows: its own rgb, else the color of its color id.
     */
    public static String getDeviceRgb(DeviceItem device) {
        if (!TextUtils.isEmpty(device.rgb)) {
            return device.rgb;
        }
        int id = device.color_id >= 0 && device.color_id < COLORS.length ? device.color_id : 0;
        return COLORS[id];
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_light_color, container, false);
    }

    @Override
    protected void initViews() {
        GridView grid = (GridView) findView(R.id.gv_colors);
        adapter = new ColorAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
    }

    /**
     * Redraws the grid from the device's current color.
     */
    public void refreshColors() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private DeviceItem getDevice() {
        if (getActivity() instanceof LightControlActivity) {
            return ((LightControlActivity) getActivity()).getDevice();
        } else if (getActivity() instanceof LightOptionActivity) {
            return ((LightOptionActivity) getActivity()).getDeviceItem();
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String rgb = COLORS[position];
        if (getActivity() instanceof LightControlActivity) {
            ((LightControlActivity) getActivity()).sendColorCommand(rgb, 1, null, position, -1, 2,
                    new LightControlActivity.OnCommandDoneListener() {
                        @Override
                        public void onDone() {
                            refreshColors();
                        }
                    });
        } else {
            DeviceItem device = getDevice();
            if (device == null) {
                return;
            }
            device.rgb = rgb;
            device.color_id = position;
            device.color_template_id = 1;
            refreshColors();
            if (getActivity() instanceof ColorFragmentListener) {
                ((ColorFragmentListener) getActivity()).onOperationRequested(2);
            }
        }
    }

    private class ColorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return COLORS.length;
        }

        @Override
        public Object getItem(int position) {
            return COLORS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_light_color, null);
            }
            String[] parts = COLORS[position].split(",");
            convertView.findViewById(R.id.v_color).setBackgroundColor(Color.rgb(
                    Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])));
            DeviceItem device = getDevice();
            boolean current = device != null && device.color_id == position;
            convertView.findViewById(R.id.iv_arrow).setVisibility(current ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
