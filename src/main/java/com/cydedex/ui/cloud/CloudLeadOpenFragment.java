/*
 * Lead page that invites the user to open cloud service for one device. createView reads the
 * device, picks the layout by build variant and binds the views. In the subscribe variant it also
 * asks the login manager for the account's cloud status, which sets the button text, the
 * description and the keys later sent to the subscribe screen. initViews fills the non-subscribe
 * description from the cached cloud device list, first loading and caching that list when none is
 * held. onClick routes the main button by ownership and variant to the order list, the subscribe
 * flow or the package page.
 */
package com.cydedex.ui.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.api.CloudUrlBuilder;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.CloudDeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.activity.WebActivity;
import com.cydedex.ui.fragment.BrowserFragment;
import com.cydedex.ui.fragment.WebNavigator;
import com.cydedex.ui.smartz.subscribe.SubscribeLeadActivity;

import java.util.List;

public class CloudLeadOpenFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Extras for SubscribeLeadActivity, set by fetchSubscriptionStatus. subscribeMode becomes -1
     * for any status outside 0 and -1..-3, and nothing sets it back.
     */
    int cloudDeviceKey = 0,cloudTrialKey=0,subscribeMode=0;
    private List<CloudDeviceItem> cloudDevices;
    private int cloudStatus;


    private void loadCloudDevices() {
        // Requests all cloud devices by passing a null id and stores them in CloudDeviceManager
        // for later pages. It then derives this device's status from that cache. An empty or null
        // reply leaves the description as initViews set it.
        CloudUrlBuilder.queryCloudDevices(null, new CloudUrlBuilder.CloudDeviceCallback() {
            @Override
            public void onResult(int error, List<CloudDeviceItem> items, String etag) {
                if (items != null && items.size() > 0) {
                    CloudDeviceManager.getInstance().setCloudDevices(items);
                    cloudStatus = CloudDeviceManager.getInstance().getCloudStatus(deviceItem);
                    updateDescription(cloudStatus);
                }
            }
        });
    }

    public static CloudLeadOpenFragment newInstance(DeviceItem device) {
        CloudLeadOpenFragment fragment = new CloudLeadOpenFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", device);
        fragment.setArguments(bundle);
        return fragment;
    }

    private DeviceItem deviceItem;
    private TextView descriptionView;
    private LoadingBtn actionButton;

    private TextView descriptionTextView;

    private void updateDescription(int status){
        // Only statuses 0 and 1 change the text, and other values keep it. The subscribe variant
        // returns at once because its text comes from fetchSubscriptionStatus.
        if(AppConfig.isSubscribeVariant())return;
        if (status == 0) {
            descriptionTextView.setText(R.string.txt_cloud_lead_open_content_4);
        }else if (status == 1) {
            descriptionTextView.setText(R.string.txt_cloud_lead_open_content_3);
        }
    }

   public void fetchSubscriptionStatus(){
        // Example: status 0 on a low-power device gives device key 1, trial key 1 and the
        // free-trial text. Status -2 gives trial key 0 and the subscribe text. Status 5 clears
        // both keys and sets subscribeMode to -1. The texts written first are overwritten by the
        // later branches.
        LoginManager2.fetchCloudStatus(new LoginManager2.CloudStatusListener() {
            @Override
            public void onRecv(int status) {
                actionButton.setText("Start My Free Trial Today");
                descriptionView.setText("Start Free Trial to unlock premium features for your devices.");
                if (status==0) {
                    if (deviceItem.isLowpowerDevice()){
                        cloudDeviceKey=1;
                    }else {
                        cloudDeviceKey=0;
                    }
                    cloudTrialKey=1;
                }else if (status==-1||status==-2||status==-3){
                    actionButton.setText("Subscribe Today");
                    descriptionView.setText("Subscribe today to unlock premium features for your devices.");
                    if (deviceItem.isLowpowerDevice()){
                        cloudDeviceKey=1;
                    }else {
                        cloudDeviceKey=0;
                    }
                    cloudTrialKey=0;
                }else {
                    actionButton.setText("Enable Cloud Service");
                    descriptionView.setText("Enable cloud service today add premium security feature to your devices fo devices.");
                    cloudDeviceKey=0;
                    cloudTrialKey=0;
                    // -1 opens the order page instead of the subscribe flow
                    subscribeMode=-1;
                }
            }
        });
    }

    @Override
    protected void initViews() {
        TextView  learnMore = findView(R.id.mTv_learnmore);
        learnMore.setOnClickListener(this);
        cloudDevices = CloudDeviceManager.getInstance().getCloudDevices();
        actionButton.setOnClickListener(this);
        // A null cache means no list has been loaded yet, so it is fetched; otherwise the status
        // comes straight from the cache.
        if (CloudDeviceManager.getInstance().getCloudDevices() == null) {
            loadCloudDevices();
        }
        else {
            cloudStatus = CloudDeviceManager.getInstance().getCloudStatus(deviceItem);
            updateDescription(cloudStatus);

        }

        // A device the user does not own gets the disabled look, but its click listener stays set,
        // so onClick shows the permission toast.
        if (!deviceItem.isOwned()) {
            actionButton.setBackgroundResource(R.drawable.adddev_btn_disable);
            actionButton.setTextColor(getResources().getColor(R.color.text_color_gray));
        }

        String desc = CydedexApp.getLanguage()=="zh" ? "该设备未开通云服务。点击试用开始体验智能云存储、快速回放及更多云服务功能。\n*无需提供信用卡":"This device is not subscribed to the Cloud Service.\nStart now to experience smart cloud recordings, Flashback, and more.\n*No credit card required. ";
        // Variant six replaces both the button text and the description. The description is still
        // skipped in the subscribe variant, where fetchSubscriptionStatus sets it.
        if(AppConfig.isProductVariantSix()){
            actionButton.setText(this.getResources().getString(R.string.go_to_subscribe));
            desc = "With a Contoso Cloud Plan, get continuous\n cloud recording and access your footage from\n anywhere. Learn more.";
        }
        if(!AppConfig.isSubscribeVariant())descriptionView.setText(desc);
    }

    @Override
    public void onClick(View v) {
        // The learn-more link does nothing for a device the user does not own.
        if(v.getId() == R.id.mTv_learnmore){
            if(deviceItem.isOwned()){
                WebNavigator.openCloud(activity, deviceItem.physical_id);
            }
            return;
        }
        if (deviceItem.isOwned()) {
            if(AppConfig.isSubscribeVariant()){
                // The -1 comes from fetchSubscriptionStatus, so before its reply arrives the
                // button opens SubscribeLeadActivity with both keys at 0.
                if(subscribeMode==-1){
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("extra_fragment", BrowserFragment.class);
                    intent.putExtra("load_url", ApiEndpoints.orderListUrl());
                    activity.startActivity(intent);
                }else {
                    Intent intent2 = new Intent(activity, SubscribeLeadActivity.class);
                    intent2.putExtra("cloud_device_key",cloudDeviceKey);
                    intent2.putExtra("cloud_trial_key",cloudTrialKey);
                    activity.startActivity(intent2);
                }
            }else WebNavigator.openPackageUrl(activity, deviceItem.physical_id);
        }else {
            Toast.makeText(getContext(),R.string.txt_cloud_lead_open_permission,Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected View createView(LayoutInflater inflater,  ViewGroup container) {
        View view = null;
        // The device must be read here because both fetchSubscriptionStatus and initViews use it.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");

        if(AppConfig.isSubscribeVariant()){
            fetchSubscriptionStatus();
            // Inflated with no parent, so layout parameters on the layout's root element are not
            // applied.
            view = inflater.inflate(R.layout.fragment_lead_open_cloud_smartz, null);
        }else {
            view = inflater.inflate(R.layout.fragment_lead_open_cloud, null);
        }

        // mTv_des takes the status text from updateDescription and mTv_http takes the main
        // description, so the two texts live in separate views.
        descriptionTextView = (TextView)view.findViewById(R.id.mTv_des);
        descriptionView = (TextView)view.findViewById(R.id.mTv_http);
        actionButton = (LoadingBtn) view.findViewById(R.id.mBt_submit);

        return view;
    }

    @Override
    protected void initData(Bundle args) {

    }
}
