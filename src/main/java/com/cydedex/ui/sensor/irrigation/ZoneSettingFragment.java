/*
 * Lists the irrigation zones of one device and access item, and opens ZoneInfoFragment for the
 * tapped row. initData attaches the adapter and click handler to the list found in initViews,
 * shows a loading state, then asks HoleManager for the holes. Both the cached and the loaded
 * callbacks clear and refill the same holeItems list in place, and the adapter reads that list
 * directly for its count, items and rows. This class never reassigns the list, so the adapter and
 * the click handler always see the latest contents. Event 402 only redraws the rows.
 */
package com.cydedex.ui.sensor.irrigation;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.data.Irrigation.HoleManager;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.UrlUtil;

import java.util.ArrayList;

public class ZoneSettingFragment extends BaseFragment {

    private ListView listView;
    /**
     * Created once with the fragment; the callbacks only clear and refill it, and ZoneAdapter
     * keeps no copy of its own.
     */
    private ArrayList<HoleItem> holeItems = new ArrayList<HoleItem>();
    private DeviceItem deviceItem;
    private AccessItem accessItem;
    private ZoneAdapter adapter;

    public static ZoneSettingFragment newInstance(DeviceItem deviceItem, AccessItem accessItem) {
        ZoneSettingFragment fragment = new ZoneSettingFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putSerializable("access_item", accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These keys must match the ones written in newInstance.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessItem = (AccessItem) serializeFromArguments("access_item");
        setHasOptionsMenu(true);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.irrigation_fragment_zone_setting, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_water_setting_zone);

        adapter = new ZoneAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes holeItems directly, which holds because each row comes
                // from getView at the same position and the list has no headers.
                startFragment(ZoneInfoFragment.newInstance(deviceItem, accessItem, holeItems.get(position)));
            }
        });

        bindLoadingView(listView);
        // Only onLoaded calls hideLoading, so cached rows can appear while the loading state is
        // still showing.
        showLoading();
        // 加载水区数据
        HoleManager.loadHoles(deviceItem.physical_id, accessItem.physical_id,
                              new HoleManager.HoleListener() {
            @Override
            public void onLoaded(ArrayList<HoleItem> holeItems) {
                if (ZoneSettingFragment.this.holeItems != null) {
                    ZoneSettingFragment.this.holeItems.clear();
                    ZoneSettingFragment.this.holeItems.addAll(holeItems);
                    hideLoading();
                    adapter.notifyDataSetChanged();
                } else {
                    AppUtil.showShortToastRes(R.string.tip_operation_failed);
                }
            }

            @Override
            public void onCached(ArrayList<HoleItem> holeItems) {
                // Cached data replaces the list just as loaded data does, so whichever callback
                // runs last decides what is shown.
                ZoneSettingFragment.this.holeItems.clear();
                ZoneSettingFragment.this.holeItems.addAll(holeItems);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void initViews() {
        listView = (ListView) findView(R.id.list_view);
    }

    /**
     * Holds a row's child views in the row's tag so a recycled row skips the findViewById lookups.
     */
    private class ViewHolder {

        public SimpleDraweeView holeImage;
        public TextView         holeNameView;
        public View             dividerLine;
    }

    private class ZoneAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return holeItems.size();
        }

        @Override
        public Object getItem(int position) {
            return holeItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, matching how onItemClick looks up holeItems.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                // Inflating with a null parent means the row's root layout attributes are not
                // resolved against the ListView; the annotation silences lint's warning about
                // this.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_irrigation_setting_zone, null);
                holder = new ViewHolder();
                holder.holeImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_hole_image);
                holder.holeNameView = (TextView) convertView.findViewById(R.id.tv_hole_name);
                holder.dividerLine = convertView.findViewById(R.id.divider_line);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            HoleItem holeItem = holeItems.get(position);
            // Rows whose item has an empty image_url skip the image load entirely.
            if(!TextUtils.isEmpty(holeItem.image_url)) {
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(holeItem.image_url), holder.holeImage);
            }
            // The label comes from getHoleName(), while ZoneInfoFragment displays the name field
            // directly.
            holder.holeNameView.setText(holeItem.getHoleName());
            // The last row hides its divider; INVISIBLE keeps the space, so every row stays the
            // same height. With 3 holes, only position 2 hides it.
            if (position == holeItems.size() - 1) {
                holder.dividerLine.setVisibility(View.INVISIBLE);

            } else {
                holder.dividerLine.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected void onEvent(EventMessage event) {
        super.onEvent(event);
        /**
         * 1、图片刷新事件
         * 2、区域名称刷新
         */
        switch (event.what) {
        case 402:
            // Event 402 triggers no reload from HoleManager; it only rebinds every row from the
            // items already in holeItems.
            adapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }
}
