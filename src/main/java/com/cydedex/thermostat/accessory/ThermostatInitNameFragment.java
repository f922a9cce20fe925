/*
 * Collects the thermostat's name as the second setup step, either typed or picked from a list of
 * room names loaded from resources. Typing and picking feed the same EditText. A picked room is
 * written into it, which fires the text watcher, and any delete key press clears the list
 * highlight. Next stays disabled while the text is empty. Once pressed, it passes the device, the
 * zip code from the previous step and the name to ThermostatInitUnitFragment.
 */
package com.cydedex.thermostat.accessory;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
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
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtils;

public class ThermostatInitNameFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private DeviceItem deviceItem;
    private String zipCode;
    private String name;
    /** 名字输入框 */
    private EditText nameEdit;
    /** 名字列表 */
    private ListView roomListView;
    /** 列表适配器 */
    private NameAdapter roomAdapter;
    /** 名字列表 */
    private String[] roomNames;
    /** 下一步按钮 */
    private View nextButton;
    /** 选择位置 */
    private int selectedRoom = -1;

    public static ThermostatInitNameFragment newInstance(DeviceItem deviceItem, String zipCode) {
        ThermostatInitNameFragment fragment = new ThermostatInitNameFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        bundle.putString("extra_zip_code", zipCode);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 输入框输入监听 */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Runs after every change, including setText from a list pick, so name and the next
            // button follow the current text. An empty field disables next.
            name = nameEdit.getText().toString();
            if (!TextUtils.isEmpty(name)) {
                nextButton.setEnabled(true);
            } else {
                nextButton.setEnabled(false);
            }
        }
    };
    /** 输入框按键监听 */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Any delete key press clears the highlight, since the text no longer has to match the
            // picked room. Returning false lets the EditText still perform the deletion.
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (selectedRoom != -1) {
                    selectedRoom = -1;
                    roomAdapter.notifyDataSetChanged();
                }
            }
            return false;
        }
    };

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_thermostat_init_2);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        zipCode = stringFromArguments("extra_zip_code");

        // 获取室内名称
        roomNames = getResources().getStringArray(R.array.thermostat_sensor_room_name);
        // The adapter and click listener are attached only when the array has entries, so getView
        // is never asked to index an empty array. roomListView must already have been found by
        // initViews.
        if (!AppUtils.isArrayEmpty(roomNames)) {
            roomAdapter = new NameAdapter(activity);
            roomListView.setAdapter(roomAdapter);
            roomListView.setOnItemClickListener(this);
        }
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_thermostat_init_name, null);
        return view;
    }

    @Override
    protected void initViews() {
        nameEdit = (EditText) findView(R.id.et_name);
        roomListView = (ListView) findView(R.id.lv_name);
        nextButton = findView(R.id.tv_next);

        nameEdit.addTextChangedListener(textWatcher);
        nameEdit.setOnKeyListener(keyListener);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_next: {
                // Reads the field again instead of relying on name, and returns without leaving
                // when it is empty.
                name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    return;
                }
                replaceFragment(ThermostatInitUnitFragment.newInstance(deviceItem, zipCode, name));
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (i >= 0) {
            // Writing the room name triggers the text watcher, which stores it in name and enables
            // next. For example, picking row 2 fills the field with roomNames[2] and moves the
            // check mark there.
            nameEdit.setText(roomNames[i]);
            // -1 means no room is highlighted; any other value indexes roomNames.
            selectedRoom = i;
            roomAdapter.notifyDataSetChanged();
        }
    }

    /** 名字列表适配器 */
    class NameAdapter extends BaseAdapter {
        /** 上下文 */
        private Context context;
        /** 布局装填器 */
        private LayoutInflater inflater;

        public NameAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Checks for null, although the adapter exists only when roomNames is non-empty.
            return roomNames != null ? roomNames.length : 0;
        }

        @Override
        public Object getItem(int i) {
            return roomNames != null && i < roomNames.length ? roomNames[i] : null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            NameViewHolder viewHolder = null;
            // Recycled rows reuse their cached holder, so the two lookups happen only once per
            // inflated row.
            if (view == null) {
                view = inflater.inflate(R.layout.item_thermostat_sensor_house_name, viewGroup, false);
                viewHolder = new NameViewHolder();
                viewHolder.nameView = (TextView) view.findViewById(R.id.tv_name);
                viewHolder.selectView = (ImageView) view.findViewById(R.id.iv_select);
                view.setTag(viewHolder);
            } else {
                viewHolder = (NameViewHolder) view.getTag();
            }
            viewHolder.nameView.setText(roomNames[i]);
            // Only the highlighted room shows the select image, and -1 hides it on every row.
            viewHolder.selectView.setVisibility(selectedRoom != i ? View.GONE : View.VISIBLE);
            return view;
        }
    }

    public class NameViewHolder {
        /** 名称 */
        public TextView nameView;
        /** 选中图片 */
        public ImageView selectView;
    }

}
