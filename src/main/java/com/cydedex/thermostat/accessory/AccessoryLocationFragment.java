/*
 * Lets the user choose where a new accessory belongs. Row 0 of the list is the thermostat itself,
 * and each later row is one of its passive devices of type 10. Tapping a row records its position
 * and name, redraws the check marks and enables next. Next sends the chosen target and a JSON body
 * built from the first accessory entry to DeviceRequests.setThermostatConfig. On success it opens
 * AccessoryAddedFragment with the same device, type and accessory list. The accessory list arrives
 * through setAccessInfos and is saved to and restored from the instance state bundle.
 */
package com.cydedex.thermostat.accessory;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.AccessItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.device.NewAccessInfo;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

public class AccessoryLocationFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** 设备信息对象 */
    private DeviceItem deviceItem;
    /** 配件信息列表 */
    private List<NewAccessInfo> accessInfos;
    /** 列表控件 */
    private ListView listView;
    /** 列表适配器 */
    private LocationAdapter adapter;
    /** 下一步按钮 */
    private View nextButton;
    /** 被动设备列表 */
    private ArrayList<AccessItem> passiveDevices = null;
    /** 选项position */
    private int selectedPosition = -1;
    /** 添加配件的类型 */
    private int accessType;
    /** 列表选中的条目名称 */
    private String selectedName;

    public static AccessoryLocationFragment newInstance(DeviceItem deviceItem, int accessType) {
        AccessoryLocationFragment fragment = new AccessoryLocationFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putInt("extra_access_type", accessType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 组装位置接口的参数 */
    private String buildRequestJson() {
        // Needs a non-empty accessInfos: only the first entry is sent, and an empty or null list
        // throws here.
        NewAccessInfo newAccessInfo = accessInfos.get(0);
        String jsonString = "";
        JSONObject object = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            JSONObject info = new JSONObject();
            info.put("op_type", 1);
            info.put("physical_id", newAccessInfo.physical_id);
            array.put(info);
            // The array is stored in its string form, so the body nests an encoded array, such as
            // {"list":"[{\"op_type\":1,\"physical_id\":...}]"}. If put throws, the exception is
            // only printed and whatever was added so far is still serialized.
            object.put("list", array.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        jsonString = object.toString();
        return jsonString;
    }

    public AccessoryLocationFragment setAccessInfos(List<NewAccessInfo> accessInfos) {
        this.accessInfos = accessInfos;
        return this;
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_thermostat_add_accessory_vent_2);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_thermostat_add_accessory_vent_location, null);
        return view;
    }

    @Override
    protected void initViews() {
        listView = (ListView) findView(R.id.lv_sensor);
        nextButton = findView(R.id.tv_next);
        nextButton.setEnabled(false); // 初始状态下，next不可用

        nextButton.setOnClickListener(this);

        adapter = new LocationAdapter(activity);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_next: {
                // Nothing happens without a selection, or when the chosen row's name is empty.
                if (!TextUtils.isEmpty(selectedName)) {
                    int position = selectedPosition;
                    // 位置0对应设备本身，其余对应passive_device列表
                    String passiveId = null;
                    // Row 0 sends a null passive id, which targets the thermostat. Row 3, for
                    // example, becomes index 2 and sends passiveDevices.get(2).physical_id.
                    if (position == 0) {
                        passiveId = null;
                    } else {
                        // passive_device列表id
                        position--;
                        passiveId = passiveDevices.get(position).physical_id;
                    }
                    DeviceRequests.setThermostatConfig(deviceItem.physical_id, passiveId, buildRequestJson(), new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int errCode) {
                            if (ResultUtils.isSuccess(errCode)) {
                                // The accessory type and list are passed on, so the finished
                                // screen receives the same state.
                                addFragment(AccessoryAddedFragment.newInstance(deviceItem, accessType).setAccessInfos(accessInfos), true);
                            } else {
                                AppUtil.showShortToast(ResultUtils.getErrorMessage(errCode));
                            }
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        accessType = intFromArguments("extra_access_type", 1);
        // Restores the list only when setAccessInfos has not already supplied one. This covers
        // re-creation by the system, where the chained call is not made again.
        if (accessInfos == null && savedInstanceState != null) {
            Serializable saved = savedInstanceState.getSerializable("access_infos");
            if (saved instanceof List) {
                accessInfos = (List<NewAccessInfo>) saved;
            }
        }
        // 获取被动设备
        if (passiveDevices != null) {
            // Clearing first stops a repeated onCreate on the same instance from adding the same
            // passive devices twice.
            passiveDevices.clear();
        }
        if (!AppUtils.isListEmpty(deviceItem.passive_device)) {
            for (int i = 0; i < deviceItem.passive_device.size(); i++) {
                AccessItem accessItem = deviceItem.passive_device.get(i);
                // Only passive devices of type 10 become rows, and the list is created on the
                // first match. When none match, passiveDevices stays null and the adapter shows
                // one row, so the i - 1 lookups run only when the list exists.
                if (accessItem.device_type == 10) {
                    if (passiveDevices == null) {
                        passiveDevices = new ArrayList<>();
                    }
                    passiveDevices.add(accessItem);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (accessInfos != null) {
            // Copied into an ArrayList because the bundle needs a Serializable value, and the
            // incoming List type may not be one.
            outState.putSerializable("access_infos", new ArrayList<>(accessInfos));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Besides storing the name that next checks, a click enables next and redraws every row so
        // the check mark moves to position i.
        if (i >= 0) {
            if (i == 0) {
                // device
                selectedName = deviceItem.device_name;
            } else {
                // passive device
                selectedName = passiveDevices.get(i - 1).device_name;
            }
            nextButton.setEnabled(true);
            // Kept as a list position, not a passive index: 0 is the device, n maps to
            // passiveDevices index n - 1, and -1 means nothing is chosen yet.
            selectedPosition = i;
            adapter.notifyDataSetChanged();
        }
    }

    /** 列表适配器 */
    class LocationAdapter extends BaseAdapter {
        /** 上下文 */
        private Context context;
        /** 布局装填器 */
        private LayoutInflater inflater;

        public LocationAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // 设备本身加被动设备
            int count = 0;
            if (passiveDevices != null) {
                count = passiveDevices.size();
            }
            // With two matching passive devices the list shows three rows.
            return count + 1;
        }

        @Override
        public Object getItem(int i) {
            // The click handlers read rows by position from selectedPosition and the two device
            // lists, not through getItem or ids.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LocationViewHolder viewHolder = null;
            // A recycled row reuses its cached holder, so findViewById runs only once per inflated
            // row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_thermostat_sensor_house_name, viewGroup, false);
                viewHolder = new LocationViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.selectView = (ImageView) view.findViewById(R.id.iv_select);
                view.setTag(viewHolder);
            } else {
                viewHolder = (LocationViewHolder) view.getTag();
            }
            if (i == 0) {
                viewHolder.nameView.setText(deviceItem.device_name);
            } else {
                viewHolder.nameView.setText(passiveDevices.get(i - 1).device_name);
            }
            // Only the row at selectedPosition shows the select image. With -1, every row hides
            // it.
            viewHolder.selectView.setVisibility(selectedPosition != i ? View.GONE : View.VISIBLE);
            return view;
        }
    }

    public class LocationViewHolder {
        /** 名称 */
        public TextView nameView;
        /** 选中图片 */
        public ImageView selectView;
    }
}
