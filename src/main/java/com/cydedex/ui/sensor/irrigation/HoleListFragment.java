/*
 * Lists the holes of an access item by name and opens a rename screen for a tapped hole. The
 * device and access items come from arguments set by newInstance and read in onCreate. The adapter
 * reads accessItem.hole_list directly, and a bus event with what 11 carrying a renamed HoleItem
 * updates the matching entry's name in that list and refreshes the rows.
 */
package com.cydedex.ui.sensor.irrigation;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cydedex.R;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.widget.itemview.TextTextItemView;

/**
 * hole list
 */
public class HoleListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    private ListView listView;
    private HoleAdapter holeAdapter;
    private DeviceItem deviceItem;
    private AccessItem accessItem;

    public static HoleListFragment newInstance(DeviceItem deviceItem, AccessItem accessItem){
        HoleListFragment fragment = new HoleListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        // The access item goes under extra_access_item; onCreate reads this same key.
        bundle.putSerializable("extra_access_item",accessItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(R.layout.fragment_hole_list, null);
        return rootView;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        setTitle(R.string.txt_hole_name);
        // Uses listView, so initViews must have run before this.
        holeAdapter = new HoleAdapter();
        listView.setAdapter(holeAdapter);
    }

    @Override
    protected void initViews() {
        listView = (ListView)findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem)serializeFromArguments("device_item");
        accessItem = (AccessItem)serializeFromArguments("extra_access_item");
    }

    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows map one-to-one to hole_list indexes, so position selects the hole to rename.
        startFragment(IrrigationHoleRenameFragment.newInstance(deviceItem,accessItem,accessItem.hole_list.get(position)));
    }

    @Override
    protected void onEvent(EventMessage message) {
        super.onEvent(message);
        // Matched by hole_id; only the first match is renamed, and the rows refresh only when
        // hole_list holds items.
        if(message.what == 11){
            HoleItem item = (HoleItem)message.obj;
            if(accessItem.hole_list != null && accessItem.hole_list.size() > 0){
                for (int i = 0; i < accessItem.hole_list.size(); i ++){
                    if(accessItem.hole_list.get(i).hole_id == item.hole_id){
                        accessItem.hole_list.get(i).name = item.name;
                        break;
                    }
                }
                holeAdapter.notifyDataSetChanged();
            }
        }
    }

    private class HoleAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return accessItem.hole_list.size();
        }

        @Override
        public HoleItem getItem(int position) {
            return accessItem.hole_list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the row and its holder from the tag when a recycled view is given, then sets
            // the hole name as the key text.
            HoleViewHolder viewHolder;
            if(convertView == null){
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_hole_name, null);
                viewHolder = new HoleViewHolder();

                viewHolder.nameView = (TextTextItemView)convertView.findViewById(R.id.item_name);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (HoleViewHolder)convertView.getTag();
            }
            viewHolder.nameView.setKeyText(getItem(position).name);
            return convertView;
        }
    }

    private class HoleViewHolder{
        public TextTextItemView nameView;
    }
}
