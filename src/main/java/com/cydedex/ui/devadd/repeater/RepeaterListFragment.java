/*
 * Lists the repeaters held in addState.repeaterList, showing each one's icon, name and physical
 * id, and sends the tapped one to the next add-device step. RepeaterAdapter reads
 * addState.repeaterList directly each time the ListView asks for data. On a tap, the shared list
 * is replaced by a one-element list holding the chosen repeater, which is why the later pages can
 * use get(0). A type() of 30 leads to IpcCountFragment, after oldDeviceChannel is recorded. Every
 * other type leads to PassiveDeviceFragment.
 */
package com.cydedex.ui.devadd.repeater;

import android.os.Bundle;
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
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.UrlUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.onekey.PassiveDeviceFragment;

import java.util.ArrayList;
import java.util.List;

public class RepeaterListFragment extends AddDevBaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;

    /**
     * Puts the shared AddDevState into the fragment arguments under "status_info", the same key
     * the other pages in this flow use.
     */
    public static RepeaterListFragment newInstance(AddDevState state) {
        RepeaterListFragment fragment = new RepeaterListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", state);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.title_more_adddev);
        listView = (ListView) findView(R.id.lv_repeater_list);
        listView.setAdapter(new RepeaterAdapter());
        listView.setOnItemClickListener(this);
    }

    @Override
    protected View onCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_repeater_list, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Reads from the full list before it is replaced below, so position still matches the row
        // the user tapped.
        DeviceItem deviceItem = addState.repeaterList.get(position);
        List<DeviceItem> tempList = new ArrayList<>();
        tempList.add(deviceItem);
        // Narrowing the list to the selected item here is what makes repeaterList.get(0) in
        // IpcCountFragment, WifiConnectFragment and RepeaterResultFragment refer to this repeater.
        addState.repeaterList = tempList;

        if (deviceItem.type() == 30) {
            // Uses the same calculation that IpcCountFragment repeats on submit: the size of
            // passive_device, or 0 when it is null.
            addState.oldDeviceChannel = (deviceItem.passive_device != null) ? deviceItem.passive_device.size() : 0;
            startFragment(IpcCountFragment.newInstance(addState),true);
        } else {
            startFragment(PassiveDeviceFragment.newInstance(addState),true);
        }

    }

    /**
     * 列表适配器
     */
    class RepeaterAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows as an empty list instead of throwing.
            return addState.repeaterList != null ? addState.repeaterList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return addState.repeaterList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row view and looks up its three child views only once. Recycled rows get
            // them back from the tag instead of searching again.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_repeater_list_select, null);
                holder = new ViewHolder();
                holder.icon = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_device_name);
                holder.idText = (TextView) convertView.findViewById(R.id.tv_device_id);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DeviceItem item = (DeviceItem) getItem(position);
            // Builds the icon URL from device_model, so repeaters of the same model show the same
            // icon.
            ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(item.device_model)), holder.icon);
            holder.nameText.setText(item.getDeviceName());
            holder.idText.setText(item.physical_id);
            return convertView;
        }

        class ViewHolder {
            SimpleDraweeView icon;
            TextView nameText;
            TextView idText;
        }
    }
}
