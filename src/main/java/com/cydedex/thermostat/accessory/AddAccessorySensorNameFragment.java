/*
 * Final step for a newly added sensor. The user types a name or picks one from a fixed list of
 * room names, and Next sends it as nick_name for the first accessory through setHubRelations. A
 * TextWatcher keeps Next enabled only while the field is non-empty. Picking a room writes its name
 * into the field, which fires that same watcher. On success the device list is reloaded, and once
 * the reload succeeds an event is posted and the screen closes. On failure a toast is shown and
 * the user stays on this screen.
 */
package com.cydedex.thermostat.accessory;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddAccessorySensorNameFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private String[] roomNames;
    private RoomNameAdapter roomAdapter;
    /**
     * -1 means no room has been picked, so no row shows the check icon. onItemClick sets it and
     * getView reads it.
     */
    private int selectedIndex = -1;
    private EditText nameInput ;
    private ListView roomList ;
    private View nextButton;

    private List<NewAccessInfo> accessories;
    private DeviceItem deviceItem;
    private int accessType;
    /**
     * Raw text from the input, refreshed by the watcher and again in submitNickName. It is not
     * trimmed, so spaces alone enable Next.
     */
    private String nickName;

    public static AddAccessorySensorNameFragment newInstance(DeviceItem item, int accessType) {
        AddAccessorySensorNameFragment fragment = new AddAccessorySensorNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", item);
        bundle.putInt("extra_access_type", accessType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Closes the screen only when the reload succeeds. Otherwise nothing happens and the dialog is
     * already gone, so another tap on Next sends setHubRelations again.
     */
    private void finishAddingDevices() {
        // 重新加载所有设备
        DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {

            @Override
            public void onResult(int result, List<DeviceItem> succList) { if (!com.cydedex.config.ResultUtils.isSuccess(result)) return;
                EventBus.post(new EventMessage(338));
                finish();
            }

            public void onFailure(int result, boolean hasMore, List<DeviceItem> succList) {
            }
        });
    }

    /**
     * Builds [{"physical_id":…,"nick_name":…}] for accessories.get(0) only, so the list must hold
     * at least one item. Does nothing when the field is empty, which the disabled Next normally
     * prevents.
     */
    private void submitNickName() {
        nickName = nameInput.getText().toString();
        if(!TextUtils.isEmpty(nickName)){
            NewAccessInfo accessInfo = accessories.get(0);
            JSONArray jsonArray = new JSONArray();
            try {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("physical_id", accessInfo.physical_id);
                jsonItem.put("nick_name", nickName);
                jsonArray.put(jsonItem);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The dialog is dismissed in the callback before the result is checked, on success and
            // on failure alike, but not once the fragment is inactive.
            final Dialog loadingDialog = DialogUtils.showDefaultLoadingDialog(context);
            DeviceRequests.setHubRelations(deviceItem.physical_id, deviceItem.type(),jsonArray.toString(), new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (!isActive()) {
                        return;
                    }
                    if(loadingDialog !=null && loadingDialog.isShowing()){
                        loadingDialog.dismiss();
                    }
                    if (ResultUtils.isSuccess(result)) {
                        finishAddingDevices();
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(result));
                    }
                }
            });

        }

    }

    /**
     * Fires for typing and for the setText in onItemClick alike, so picking a room also enables
     * Next.
     */
    private TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            nickName = nameInput.getText().toString();
            if(!TextUtils.isEmpty(nickName)){
                nextButton.setEnabled(true);
            }else {
                nextButton.setEnabled(false);
            }
        }
    };

    public AddAccessorySensorNameFragment setAccessories(List<NewAccessInfo> accessories) {
        this.accessories = accessories;
        return this;
    }

    @Override
    protected void onInit(Bundle savedInstanceState) {
        setTitle(R.string.txt_thermostat_add_accessory_sensor_2);
        roomNames = getResources().getStringArray(R.array.thermostat_sensor_room_name);
        // With an empty room array, no adapter or click listener is set and the list stays empty.
        if (!AppUtils.isArrayEmpty(roomNames)){
            roomAdapter = new RoomNameAdapter(context);
            roomList.setAdapter(roomAdapter);
            roomList.setOnItemClickListener(this);
        }
    }

    @Override
    protected void initViews() {
        nameInput = (EditText) findView(R.id.et_name);
        roomList = (ListView) findView(R.id.lv_name);
        nextButton = findView(R.id.tv_next);
        nameInput.addTextChangedListener(nameWatcher);
        // Starts disabled because the field starts empty; the watcher enables it.
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_next:
                submitNickName();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessType = intFromArguments("extra_access_type", 1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_add_accessory_sensor_name, null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Copies the picked room name into the field, which enables Next through the watcher. The
        // index is stored so that only that row shows the check icon after the list is redrawn.
        if(position >=0){
            nameInput.setText(roomNames[position]);
            selectedIndex = position;
            roomAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Reads roomNames and selectedIndex straight from the fragment, so notifyDataSetChanged after
     * a pick is enough to move the check mark.
     */
    class RoomNameAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        private Context context;
        public RoomNameAdapter(Context context){
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return roomNames!= null? roomNames.length:0;
        }

        @Override
        public Object getItem(int position) {
            return roomNames!=null&&position < roomNames.length ? roomNames[position] :null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated and its views are looked up only once; a recycled row gets its
            // ViewHolder back from the tag.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.item_thermostat_sensor_house_name,parent,false);

                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                holder.selectIcon = (ImageView) convertView.findViewById(R.id.iv_select);
                convertView.setTag(holder);
            }else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(roomNames[position]);
            holder.selectIcon.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }

    /**
     * Caches the row's name text and check icon, so getView does not look them up again on
     * recycled rows.
     */
    public class ViewHolder{
        public TextView nameText;
        public ImageView selectIcon;
    }
}
