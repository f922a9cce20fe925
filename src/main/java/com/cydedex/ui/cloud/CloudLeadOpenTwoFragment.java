/*
 * Cloud introduction page for time-lapse videos, which CloudLeadOpenActivityNew shows for the
 * "flashback" type. createView reads the device and binds the button from
 * fragment_lead_open_cloud2, and initViews then attaches the click handler to that button. An
 * owner's click opens the cloud page in the subscribe variant and the package page otherwise;
 * other users see a permission toast.
 */
package com.cydedex.ui.cloud;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.fragment.WebNavigator;

public class CloudLeadOpenTwoFragment extends BaseFragment implements View.OnClickListener {

    public static CloudLeadOpenTwoFragment newInstance(DeviceItem device) {
        CloudLeadOpenTwoFragment fragment = new CloudLeadOpenTwoFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    private DeviceItem deviceItem;

    private LoadingBtn submitButton;

    @Override
    protected void initViews() {
        submitButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View v) {
        // Ownership is checked at click time; the button keeps its normal look for a non-owner,
        // who only gets this toast.
        if (deviceItem.isOwned()) {
            if(AppConfig.isSubscribeVariant())WebNavigator.openCloud(activity, deviceItem.physical_id);
            else WebNavigator.openPackageUrl(activity, deviceItem.physical_id);
        }else {
            Toast.makeText(getContext(),R.string.txt_cloud_lead_open_permission,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        View view = inflater.inflate(R.layout.fragment_lead_open_cloud2, null);
        submitButton = (LoadingBtn) view.findViewById(R.id.mBt_submit);

        return view;
    }

    @Override
    protected void initData(Bundle args) {

    }
}
