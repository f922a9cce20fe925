/*
 * Shows the accessories attached to one device and offers an entry point for adding another. The
 * device arrives as the "device_item" argument in createView. initView wires the views and calls
 * initData, which fills the fixed "add product" row and runs refreshDeviceList. refreshDeviceList
 * copies the device's passive_device entries into accessItems and switches between the empty
 * layout and the list. Tapping the add row opens StandardActivity hosting DeviceDescribeFragment
 * with the current device, and when an event 8 arrives, onEvent swaps in the device it carries and
 * refreshes the list.
 */
package com.cydedex.ui.devadd.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.recycle.BaseRecyclerView;
import com.cydedex.support.widget.recycle.RecyclerViewHolder;
import com.cydedex.ui.activity.StandardActivity;

import java.util.ArrayList;
import java.util.List;

public class AddedDeviceFragment extends BaseFragment implements View.OnClickListener {

    private TextView countText;
    private TextView deviceNameText;
    private ImageView dragHandleIcon;
    private SimpleDraweeView deviceIcon;
    private LinearLayout emptyContainer;
    private LinearLayout listContainer;
    private RelativeLayout addButton;

    private DeviceItem device;
    /**
     * Owned by this fragment and shared with every adapter built in refreshDeviceList. It is
     * cleared and refilled in place, never replaced, so an adapter already set always reads the
     * current contents.
     */
    private ArrayList<AccessItem> accessItems = new ArrayList<>();
    private RecyclerView devicesList;

    @Override
    protected void initView() {

        countText = (TextView) findView(R.id.tv_count);
        deviceIcon = (SimpleDraweeView) findView(R.id.iv_device_icon);
        deviceNameText = (TextView) findView(R.id.tv_device_name);
        dragHandleIcon = (ImageView) findView(R.id.drag_handle);
        emptyContainer = (LinearLayout) findView(R.id.ll_no_dev);
        listContainer = (LinearLayout) findView(R.id.ll_have_dev);
        addButton = (RelativeLayout) findView(R.id.btn_add);
        // Only the add row gets a click listener. List rows have no actions, since bindAction in
        // the adapter is empty.
        addButton.setOnClickListener(this);

        devicesList = (RecyclerView) findView(R.id.add_devices_list);
        devicesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        devicesList.setItemAnimator(new DefaultItemAnimator());

        // Runs after all the finds above, because initData and refreshDeviceList write straight
        // into these views. It also reads device, which createView set while inflating the layout
        // that findView searches.
        initData();
    }

    @Override
    protected void loadData(Bundle bundle) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add) {
            Intent intent = new Intent(getActivity(), StandardActivity.class);
            intent.putExtra("extra_fragment", DeviceDescribeFragment.class);
            // Passes the current device, which may be one that onEvent swapped in rather than the
            // original argument.
            intent.putExtra("device_item", device);
            getActivity().startActivity(intent);
        }
    }


    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        device = (DeviceItem) serializeFromArguments("device_item");
        return inflater.inflate(R.layout.fragment_added_device, null);
    }

    @Override
    protected void onEvent(EventMessage msg) {
        super.onEvent(msg);
        // Event 8: device list changed
        if (msg.what == 8) {
            // msg.obj must be a DeviceItem, otherwise this cast fails. DeviceConnectFragment posts
            // the device it has just fetched, so the list then shows the new accessory.
            device = (DeviceItem) msg.obj;
            refreshDeviceList();
        }
    }

    private void initData() {
        setTitle(R.string.txt_setting_item_connected_devices);
        deviceNameText.setText(R.string.add_product);
        dragHandleIcon.setImageResource(R.drawable.item_direction_icon_right);
        // Fresco loads a local drawable through a res: URI whose path is the resource id written
        // as a decimal string.
        Uri uri = new Uri.Builder().scheme("res").path(String.valueOf(R.drawable.icon_irrigation_add_schedule)).build();
        deviceIcon.setImageURI(uri);
        refreshDeviceList();
    }

    private void refreshDeviceList() {
        accessItems.clear();
        // From here accessItems holds a copy of the device's passive_device list, and the
        // adapter shows that copy. A null or empty list shows the empty state.
        if (device.passive_device != null) {
            accessItems.addAll(device.passive_device);
        }
        if (accessItems != null && accessItems.size() > 0) {
            // The count string is formatted with the list size, so three accessories fill its
            // placeholder with 3.
            countText.setText(String.format(getResources().getString(R.string.txt_count_connected_devices), accessItems.size()));
            emptyContainer.setVisibility(View.GONE);
            listContainer.setVisibility(View.VISIBLE);

            // A new adapter is set on each refresh, and every one of them reads the same
            // accessItems list.
            devicesList.setAdapter(new DeviceListAdapter(getActivity(), accessItems, R.layout.item_device_sort));

        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            listContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean useEventBus() {
        // onEvent above depends on event-bus messages, such as the event 8 that
        // DeviceConnectFragment posts after a successful pairing.
        return true;
    }

    private class DeviceListAdapter extends BaseRecyclerView {

        public DeviceListAdapter(Context context, List mData, int layoutId) {
            super(context, mData, layoutId);
        }

        @Override
        public void bindData(RecyclerViewHolder holder, Object item, int position) {
            AccessItem strItem = (AccessItem)item;
            holder.setText(R.id.tv_device_name, strItem.device_name);
            // The row icon URL is built from the accessory's model, not its name.
            holder.setImageUrl(R.id.iv_device_icon, ApiEndpoints.iconUrl(strItem.device_model));
            // Hidden in every row of the list. Only the header row above shows its arrow, which
            // initData sets.
            holder.getView(R.id.drag_handle).setVisibility(View.GONE);
        }

        @Override
        public void bindAction(RecyclerViewHolder holder, Object item, int position) {
        }
    }
}
