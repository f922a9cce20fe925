/*
 * Shows the id from addState at once. It then asks DeviceManager for the device with that id and
 * fills in the name, online state, channel count and icon when the device arrives. The callback
 * does nothing when the page is no longer active or the device is null, so those fields keep what
 * the layout gives them. The done button calls closePage.
 */
package com.cydedex.ui.devadd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.cydedex.R;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.support.util.UrlUtil;

/**
 * The smart kit the user picked is bound to this account already: its details from the device
 * list (name, id, picture, online state, channels), and a button that ends the flow.
 */
public class DeviceDetailFragment extends AddDevBaseFragment implements View.OnClickListener {

    public static DeviceDetailFragment newInstance(AddDevState addState) {
        DeviceDetailFragment fragment = new DeviceDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_device_detail, container, false);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.title_adddev_add_smart_kit);
        ((TextView) findView(R.id.tv_device_id)).setText(getString(R.string.txt_adddev_devid_prefix, addState.devId));
        findView(R.id.btn_done).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        DeviceManager.getInstance().getDevice(addState.devId, new DeviceManager.DeviceCallback() {
            @Override
            public void onDeviceLoaded(DeviceItem device) {
                if (!isActive() || device == null) {
                    return;
                }
                ((TextView) findView(R.id.tv_device_name)).setText(device.getDeviceName());
                ((TextView) findView(R.id.tv_state)).setText(device.isOnline() ? R.string.online : R.string.offline);
                ((TextView) findView(R.id.tv_channel_count)).setText(getString(R.string.txt_adddev_channel_count, device.channelCount()));
                // The icon URL is built only from the device model, so all devices of one model
                // show the same picture.
                ImageLoader.setViewImage(UrlUtil.buildImageUrl(ApiEndpoints.iconUrl(device.device_model)),
                        (SimpleDraweeView) findView(R.id.iv_dev_icon));
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_done) {
            closePage();
        }
    }
}
