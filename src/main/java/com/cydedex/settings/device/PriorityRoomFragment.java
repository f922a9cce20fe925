/*
 * Lets the user pick which room a device treats as its priority room, from a single-choice list.
 * onCreate reads the DeviceItem from the fragment arguments, and initViews builds the rows from
 * it, so the device must be set before the views are built. The first row stands for the device
 * itself and is followed by its passive devices of type 10. The click handler keeps each row's
 * checked flag and selectedIndex in step. Saving sends the chosen physical id to the server; on
 * success it stores the id in the device record, persists it through DeviceManager, posts an event
 * and leaves the page.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 功能说明：优先房间设置页面
 */

public class PriorityRoomFragment extends BaseFragment implements View.OnClickListener {

    private TextView toolbarTitle, saveButton;
    private ListView roomListView;
    private RoomAdapter adapter;
    /**
     * The adapter reads this same list instance; loadRooms fills it, and later code only changes
     * the rows' checked flags.
     */
    private List<RoomItem> roomItems = new ArrayList<>();

    private DeviceItem device;
    /**
     * Position in roomItems of the row that saving will send; 0 is the first entry, which stands
     * for the device itself.
     */
    private int selectedIndex = 0;

    /**
     * One list row: the access entry whose nick_name is shown and whose physical_id is sent on
     * save, plus whether the row shows its check icon.
     */
    class RoomItem implements Serializable {

        private AccessItem accessItem;
        private boolean isChecked;

        public RoomItem() {

        }

        public AccessItem getAccessItem() {
            return accessItem;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setAccessItem(AccessItem accessItem) {
            this.accessItem = accessItem;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle("Prority Room");
    }

    @Override
    protected void initViews() {
        toolbarTitle = (TextView) findView(R.id.common_toolbar_title);
        toolbarTitle.setText("Prority Room");
        saveButton = (TextView) findView(R.id.text_save);
        saveButton.setOnClickListener(this);

        roomListView = (ListView) findView(R.id.lv_pri);

        // The list is filled before the adapter is created, and the adapter keeps a reference to
        // roomItems rather than its own copy of the rows.
        loadRooms();

        adapter = new RoomAdapter(roomItems);

        roomListView.setAdapter(adapter);
        roomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Single choice: every row is unchecked before the tapped one is checked, so
                // exactly one check icon shows after a tap.
                for (RoomItem item : roomItems) {
                    item.setChecked(false);
                }
                RoomItem item = roomItems.get(position);
                item.setChecked(true);
                // selectedIndex follows the tap, so the save button acts on the row now shown as
                // checked.
                selectedIndex = position;
                adapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Builds the rows in order: first an entry copied from the device's own name, nick name and
     * physical id, then each passive device of type 10, then it flags the row whose physical_id
     * equals priority_did.
     */
    private void loadRooms() {
        RoomItem virtualRoom = new RoomItem();
        AccessItem virtualItem = new AccessItem();
        virtualItem.device_name = device.device_name;
        virtualItem.nick_name = device.nick_name;
        virtualItem.physical_id = device.physical_id;
        virtualRoom.setAccessItem(virtualItem);
        // An empty priority_did means no other room is chosen, so the device's own entry starts
        // checked.
        if (TextUtils.isEmpty(device.priority_did)){
            virtualRoom.setChecked(true);
        }else{
            virtualRoom.setChecked(false);
        }
        roomItems.add(virtualRoom);

        // Passive devices of any other type are left out, so list positions do not match positions
        // in passive_device.
        for (int i=0; i<device.passive_device.size(); i++){
            if (device.passive_device.get(i).device_type == 10){
                RoomItem item = new RoomItem();
                item.setAccessItem(device.passive_device.get(i));
                roomItems.add(item);
            }
        }

        // With priority_did set, matching rows are checked, all others unchecked, and
        // selectedIndex ends at the last match; e.g. rooms A, B, C at positions 1 to 3 with
        // priority_did equal to B's id leave only position 2 checked and selectedIndex 2. With
        // priority_did empty, the else-if branch is skipped, so the device entry keeps its check
        // and selectedIndex stays 0 unless some row's physical_id is also empty.
        for (int i=0; i<roomItems.size(); i++){
            if (device.priority_did.equals(roomItems.get(i).getAccessItem().physical_id)){
                roomItems.get(i).setChecked(true);
                selectedIndex = i;
            }else if (!TextUtils.isEmpty(device.priority_did)){
                roomItems.get(i).setChecked(false);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.text_save:
                // Saving the room already stored only shows a toast naming it, with no request.
                // Choosing the device's own entry sends the device's physical id as the priority
                // id.
                if (device.priority_did.equals(roomItems.get(selectedIndex).getAccessItem().physical_id)){
                    AppUtil.showCenteredToast("Current Prority Room is " + roomItems.get(selectedIndex).getAccessItem().nick_name);
                }else{
                    savePriorityRoom(roomItems.get(selectedIndex).getAccessItem().physical_id);
                }
                break;
            default:
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        device = (DeviceItem) serializeFromArguments("device_item");

    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_prority_room, container, false);
    }


    /**
     * Persists the changed record. On success it posts an EventMessage with code 8 carrying the
     * device and closes the page; on failure it shows a toast and the page stays open.
     */
    private void saveDevice(DeviceItem deviceItem) {
        DeviceManager.getInstance().updateDevice(deviceItem, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultValue) {
                if (ResultUtils.isSuccess(resultValue)) {
                    Log.d("andy", "---write-datebase-success-" + resultValue);
                    EventBus.post(new EventMessage(8, deviceItem));
                    goBack();
                } else {
                    AppUtil.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

    /**
     * Shared by the request and its callback: shown when setPriorityDevice returns true, and
     * dismissed when the result arrives, whether it succeeded or not.
     */
    Dialog loadingDialog = null;
    private void savePriorityRoom(String id) {
        // The boolean returned by setPriorityDevice decides whether the loading dialog is shown;
        // when it is false, nothing else happens here.
        if (DeviceRequests.setPriorityDevice(device.physical_id, device.device_type, id, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int resultValue) {

                if (loadingDialog!=null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }

                // Only a successful result puts the new id into the local record. A failed one is
                // just logged, so the screen keeps the new selection while the stored value stays
                // unchanged.
                if (ResultUtils.isSuccess(resultValue)){
                    Log.d("andy", "---result-ok-" + resultValue);
                    device.priority_did = id;
                    saveDevice(device);
                }else{
                    Log.d("andy", "---result--fail-" + resultValue);
                }

            }
        })) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }

    }

    /**
     * Adapter over the room rows. getView reads the fragment's roomItems, which is the list passed
     * to the constructor, so notifyDataSetChanged redraws the rows from the current checked flags.
     */
    class RoomAdapter extends BaseAdapter{

        private List<RoomItem> rooms;

        public RoomAdapter(List<RoomItem> list){
            this.rooms = list;
        }

        @Override
        public int getCount() {
            return this.rooms.size();
        }

        @Override
        public Object getItem(int position) {
            return this.rooms.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener works from the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are inflated only for new rows, and recycled rows reuse the holder stored in
            // the tag. Every bound field must therefore be set on each call, as the name text and
            // icon visibility are below.
            if (convertView == null){
                convertView = View.inflate(getContext(), R.layout.item_thermostat_prorityroom, null);
                holder = new ViewHolder();

                holder.layout = (RelativeLayout)convertView.findViewById(R.id.rl_prority);
                holder.nameView = (TextView)convertView.findViewById(R.id.tv_priority);
                holder.checkedIcon = (ImageView)convertView.findViewById(R.id.img_priority);

                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }


            holder.nameView.setText(roomItems.get(position).getAccessItem().nick_name);
            if (roomItems.get(position).isChecked){
                holder.checkedIcon.setVisibility(View.VISIBLE);
            }else{
                holder.checkedIcon.setVisibility(View.GONE);
            }

            return convertView;
        }

        public class ViewHolder{
            private RelativeLayout layout;
            private TextView nameView;
            private ImageView checkedIcon;
        }
    }

}
