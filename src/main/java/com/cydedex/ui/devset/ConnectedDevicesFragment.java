/*
 * Shows the devices attached to a given device as a list. A DeviceItem comes in through the
 * "device_item" argument and is read back in onCreate. loadConnectedDevices sends it with
 * DeviceRequests.getDeviceSettings, and each object in the response's "data" array becomes a
 * ConnectedDevice. The resulting list goes to ConnectedDeviceAdapter, which the ListView set up in
 * initViews draws as one row per device with its image, name and MAC address.
 */
package com.cydedex.ui.devset;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.UrlUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 连接设备列表界面
 */
@SuppressLint("ValidFragment")
public class ConnectedDevicesFragment extends BaseFragment {

	/**
	 * 创建连接设备列表界面实例
	 * 
	 * @param deviceItem 表示传递的设备对象
	 */
	public static ConnectedDevicesFragment newInstance(DeviceItem deviceItem) {
        // The device travels in the arguments bundle, so Android keeps it when the fragment is
        // re-created; the key "device_item" must match the key read in onCreate.
        ConnectedDevicesFragment fragment = new ConnectedDevicesFragment();
		Bundle arguments = new Bundle();
		arguments.putSerializable("device_item", deviceItem);
		fragment.setArguments(arguments);
		return fragment;
	}

	/** 传递的设备对象 */
	private DeviceItem deviceItem;
	/** 设备列表视图 */
    private ListView deviceListView;
	/** 设备适配器 */
    private ConnectedDeviceAdapter adapter;

	/**
	 * 通过获取参数得到设备数据并请求，更新设备列表
	 */
    @Override
	protected void loadConnectedDevices(Bundle savedState) {
		setTitle(R.string.txt_repeater_connected_devices);
        // The loading dialog stays up until the response arrives and is dismissed first thing in
        // the callback, whatever the result.
        final Dialog loadingDialog = DialogUtils.showLoadingDialogRes(context, R.string.txt_wait_loading);
        DeviceRequests.getDeviceSettings(deviceItem, new HttpCallbacks.HttpResultListener() {

            @Override
            public void onHttpResult(int code, JSONObject jsonObj) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                // Stays null when the code is not a success, so the finally block hands null to
                // the adapter and getCount then reports 0 rows.
                List<ConnectedDevice> connectedDevices = null;
                try {
                    if (ResultUtils.isSuccess(code)) {
                        connectedDevices = new ArrayList<ConnectedDevice>();
                        // The list is created before this call, so a response without a "data"
                        // array jumps to the catch and leaves an empty list rather than null.
                        JSONArray jsonArray = jsonObj.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            ConnectedDevice cd = ConnectedDevice.createFromJsonObj(jo);
                            if (cd != null) {
                                connectedDevices.add(cd);
                            }
                        }
                    } else {
                        AppUtil.showShortToast(ResultUtils.getErrorMessage(code));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // 解析失败时也显示已解析的部分
                    adapter.setItems(connectedDevices);
                    adapter.notifyDataSetChanged();
                }
            }

        });
	}

	/**
	 * 加载列表控件 new一个适配器 添加到列表
	 */
	@Override
	protected void initViews() {
        deviceListView = (ListView) findView(R.id.connected_devices_list);
        adapter = new ConnectedDeviceAdapter();
        deviceListView.setAdapter(adapter);
	}

	/**
	 * 获取传递的设备对象作为参数
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
        // Must use the same key as newInstance; this is the device that loadConnectedDevices sends
        // with the request.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

	/**
	 * 加载界面布局
	 */
	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container) {
		// Inflated with no parent, so the layout params on the XML root are not resolved against a
		// container here.
		return inflater.inflate(R.layout.fragment_connected_devices, null);
	}

	/**
	 * 连接设备适配器 继承自基类的适配器
	 */
    class ConnectedDeviceAdapter extends BaseAdapter {

        /**
         * Null until the first response arrives; null and empty both count as no rows.
         */
        List<ConnectedDevice> items = null;

		public void setItems(List<ConnectedDevice> cd) {
            items = cd;
        }

		/**
		 * 获取列表条数
		 */
        @Override
        public int getCount() {
            // The isListEmpty guard makes a null list give 0 instead of throwing.
            return !AppUtils.isListEmpty(items) ? items.size() : 0;
        }

		/**
		 * 根据列表位置获取子项
		 */
        @Override
        public ConnectedDevice getItem(int position) {
            return AppUtils.isListEmpty(items) ? null : items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position, so rows have no stable ids across updates.
            return position;
        }

		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ConnectedDevice connectedDevice = getItem(position);
            // Rows are recycled, and a new row is inflated only when the ListView has none to
            // reuse, so every view below must be set again for the current item.
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.item_repeater_connected_device, null);
            }
            SimpleDraweeView ivDeviceImage = (SimpleDraweeView) convertView.findViewById(R.id.iv_device_image);
            TextView tvDeviceName = (TextView) convertView.findViewById(R.id.tv_device_name);
            TextView tvDeviceMac = (TextView) convertView.findViewById(R.id.tv_device_mac);
            // With a picture path, UrlUtil builds the full URL and Fresco loads it. Otherwise the
            // default drawable is set explicitly, so a recycled row does not keep the previous
            // device's image.
            if (!TextUtils.isEmpty(connectedDevice.pic_url)) {
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(connectedDevice.pic_url), ivDeviceImage);
            } else {
                ivDeviceImage.setActualImageResource(R.drawable.repeater_connected_device_default);
            }
            tvDeviceName.setText(connectedDevice.device_name);
            tvDeviceMac.setText(connectedDevice.mac);
            return convertView;
        }
    }

	/**
	 * 链接设备 实现序列化接口
	 */
    static class ConnectedDevice implements Serializable {

		private static final long serialVersionUID = 1l;

        public String device_name;
        public String mac;
		public String pic_url;

		/**
		 * Always returns an object. Missing keys leave their fields null. Keys are read in the
		 * order mac, device_name, pic_url, so if one read throws, the fields before it keep their
		 * values and the rest stay null.
		 */
		public static ConnectedDevice createFromJsonObj(JSONObject jsonObj) {
            ConnectedDevice connectedDevice = new ConnectedDevice();
            try {
				if (jsonObj.has("mac")) {
                    connectedDevice.mac = jsonObj.getString("mac");
                }
				if (jsonObj.has("device_name")) {
					connectedDevice.device_name = jsonObj.getString("device_name");
				}
				if (jsonObj.has("pic_url")) {
					connectedDevice.pic_url = jsonObj.getString("pic_url");
				}
            } catch (Exception e) {
                e.printStackTrace();
            }
			return connectedDevice;
        }
    }
}
