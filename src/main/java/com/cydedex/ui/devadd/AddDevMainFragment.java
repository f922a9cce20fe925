/*
 * Main add-device menu. initViews looks up the views, hides entries according to the AppConfig
 * build variant, makes this fragment the click listener, loads the animations and shows the menu.
 * onViewCreated then starts loading the owned devices into deviceList. A click either switches
 * between three panels (the main items, smart link and smart home) or starts a flow: it builds an
 * AddDevState, reusing addState when there is one, and pushes the next page. Bluetooth scans are
 * held in scanTask, which onDestroyView and onDestroy stop.
 */
package com.cydedex.ui.devadd;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.immersionbar.ImmersionBar;
import com.cydedex.library.base.LibraryConfig;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.devadd.p.EzlinkPowerUpFragment;
import com.cydedex.ui.devadd.onekey.PassiveDeviceFragment;
import com.cydedex.ui.devadd.repeater.IpcCountFragment;
import com.cydedex.ui.devadd.repeater.RepeaterListFragment;
import com.cydedex.ui.devadd.scan.WirelessPowerUpFragment;
import com.cydedex.ui.devadd.wifi.DeviceCountFragment;
import com.cydedex.ui.devadd.wifi.SoftApConnectingFragment;

import java.util.ArrayList;
import java.util.List;

public class AddDevMainFragment extends AddDevBaseFragment implements View.OnClickListener {
    private TextView tvTitle;
    private ImageView btnClose;

    private View titleContainer;
    private View containerItems;
    private View containerAdddevFooter;
    private View containerSmartLink;
    private View itemSmartLinkWirelessDevice;
    private View itemSmartLinkSmartKits;
    private View itemSmartLinkAccessories;

    private View itemSmartLink;
    private View itemEzlink;
    private View itemZink;
    private View itemAutomatic;
    private View itemQrCode;

    private View containerSmartHome;
    private View itemSmartHomeBeam;
    private TextView tvAddBeam;
    private TextView tvNeedBeamToConnect;

    private DeviceManager deviceManager;

    private Animation slideInFromTop;
    private Animation slideOutToTop;

    private Animation slideInFromBottom;
    private Animation slideOutToBottom;
    private Animation animVibration;
    private Animation animFadeIn;
    private View itemAutomaticNew;
    /**
     * Kept so that onDestroyView and onDestroy can stop a scan that is still running.
     */
    protected BluetoothHelper scanTask = null;
    /**
     * Used only by loadDeviceList. The scan and accessory paths show their own local dialogs.
     */
    private Dialog loadingDialog = null;

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup bodyContainer) {
        return inflater.inflate(R.layout.devadd_fragment_add_device, null);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        if (LibraryConfig.IS_USE_WHITE_THEME) {
            ImmersionBar.with(this).statusBarDarkFont(false, 0.2f).init();
        }

        setTitleBarVisibility(View.GONE);

        tvTitle.setText(R.string.title_more_adddev);

        loadDeviceList();
    }

    @Override
    protected void initViews() {
        tvTitle = (TextView) findView(R.id.tv_title);
        titleContainer = findView(R.id.title_container);

        btnClose = (ImageView) findView(R.id.btn_close);
        containerItems = findView(R.id.container_items);
        itemZink = findView(R.id.item_zink);
        itemAutomatic = findView(R.id.item_automatic);
        itemAutomaticNew = findView(R.id.item_automatic_new);
        itemQrCode = findView(R.id.item_qr_code);

        itemSmartLink = findView(R.id.item_smart_link);
        containerSmartLink = findView(R.id.container_smart_link);
        itemSmartLinkWirelessDevice = findView(R.id.item_smart_link_wireless_device);
        itemSmartLinkSmartKits = findView(R.id.item_smart_link_smart_kits);
        itemSmartLinkAccessories = findView(R.id.item_smart_link_accessories);

        itemEzlink = findView(R.id.item_ezlink);
        containerAdddevFooter = findView(R.id.container_adddev_footer);

        tvNeedBeamToConnect = (TextView) findView(R.id.tv_need_beam_to_connect);
        tvAddBeam = (TextView) findView(R.id.tv_add_beam);

        containerSmartHome = findView(R.id.container_smart_home);
        itemSmartHomeBeam = findView(R.id.item_smart_home_beam);

        // On variant six, the Zink flow is pushed during initViews itself, so the user goes
        // straight past this menu.
        if (AppConfig.isProductVariantSix()){
            itemAutomatic.setVisibility(View.GONE);
            itemAutomaticNew.setVisibility(View.GONE);
            itemSmartLink.setVisibility(View.GONE);
            itemQrCode.setVisibility(View.GONE);
            openZinkAdd();
        }
        // These checks are independent and can all apply. Each one only hides entries, except the
        // last, which also shows tvAddBeam.
        if (AppConfig.isSimplifiedAddVariant()){
            itemAutomatic.setVisibility(View.GONE);
            itemSmartLink.setVisibility(View.GONE);
        }
        if (AppConfig.isBeamAddVariant() || AppConfig.isServiceBuild()){
            itemAutomaticNew.setVisibility(View.GONE);
            tvAddBeam.setVisibility(View.VISIBLE);
            itemSmartLink.setVisibility(View.GONE);
            itemAutomatic.setVisibility(View.GONE);
        }

        btnClose.setOnClickListener(this);
        itemZink.setOnClickListener(this);
        itemAutomatic.setOnClickListener(this);
        itemAutomaticNew.setOnClickListener(this);
        itemQrCode.setOnClickListener(this);

        itemSmartLink.setOnClickListener(this);
        itemSmartLinkWirelessDevice.setOnClickListener(this);
        itemSmartLinkSmartKits.setOnClickListener(this);
        itemSmartLinkAccessories.setOnClickListener(this);

        itemEzlink.setOnClickListener(this);
        tvAddBeam.setOnClickListener(this);
        itemSmartHomeBeam.setOnClickListener(this);
        tvNeedBeamToConnect.setOnClickListener(this);

        slideInFromTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_top);
        slideOutToTop = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
        slideInFromBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_from_bottom);
        slideOutToBottom = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_bottom);
        animVibration = AnimationUtils.loadAnimation(getContext(), R.anim.anim_vibration);
        animFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.anim_fade_in);

        showAddDevMenu();
    }

    /**
     * Hides both sub-panels and slides the title and item list back in. btn_close calls this to
     * return from a panel.
     */
    private void showAddDevMenu(){
        containerSmartLink.setVisibility(View.GONE);
        containerSmartHome.setVisibility(View.GONE);
        titleContainer.startAnimation(slideInFromTop);
        containerItems.startAnimation(slideInFromBottom);
        containerAdddevFooter.startAnimation(animFadeIn);

        titleContainer.setVisibility(View.VISIBLE);
        containerItems.setVisibility(View.VISIBLE);
        tvTitle.setText(R.string.title_more_adddev);
    }

    /**
     * Stays null until the device list callback runs, and is replaced by a new list on each
     * result. onAutomaticAddClick reads it through isListEmpty.
     */
    private List<DeviceItem> deviceList = null;
    private void loadDeviceList(){
        loadingDialog = DialogUtils.showDefaultLoadingDialog(context);

        deviceManager = DeviceManager.getInstance();
        if(deviceManager != null) {
            deviceManager.getDeviceList(new DeviceManager.DeviceListCallback2() {
                @Override
                public void onResult(List<DeviceItem> items) {
                    dismissLoadingDialog();
                    deviceList = new ArrayList<>();
                    if (!AppUtils.isListEmpty(items)) {
                        // keep only owned devices of type 15, 16 or 30
                        for (DeviceItem item : items) {
                            if(item.isOwned() && (item.type() == 15 ||
                                    item.type() == 16 || item.type() == 30)){
                                deviceList.add(item);
                            }
                        }
                    }
                }
            });
        }
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void openEzlinkPowerUp(){
        addFragment(new EzlinkPowerUpFragment(), true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.item_zink:
                openZinkAdd();
                break;
            case R.id.item_automatic:
                // The footer stays invisible while the smart home panel is up. btn_close makes it
                // visible again.
                containerAdddevFooter.setVisibility(View.INVISIBLE);
                showSmartHomePanel();
                break;
            case R.id.item_automatic_new:
                onAutomaticAddClick();
                break;
            case R.id.item_qr_code:
                openQrCodeAdd();
                break;
            case R.id.item_smart_home_beam:
                openBeamAddFlow();
                break;
            case R.id.tv_add_beam:
                // Beam search requires Wi-Fi to be enabled. Without it, only a toast is shown and
                // no scan starts.
                if (!AppUtils.isWifiEnabled(getContext())) {
                    AppUtil.showCenteredToastRes(R.string.wifi_not_connect);
                    return;
                }
                startBeamSearch();
                break;
            case R.id.item_smart_link:
                showSmartLinkPanel();
                break;
            case R.id.item_smart_link_wireless_device:
                // Adding a wireless device or a smart kit requires a Wi-Fi connection. Without
                // one, the Wi-Fi dialog is shown instead.
                if (!AppUtils.isConnectedToWifi(context)) {
                    showWifiSwitchDialog(true);
                } else {
                    startWirelessDeviceSearch();
                }
                break;
            case R.id.item_smart_link_smart_kits:
                if (!AppUtils.isConnectedToWifi(context)) {
                    showWifiSwitchDialog(true);
                } else {
                    openSmartKitAdd();
                }
                break;
            case R.id.item_smart_link_accessories:
                // The accessory query has no Wi-Fi check; it goes straight to the device list
                // request.
                queryAccessoryDevices();
                break;
            case R.id.item_ezlink:
                openEzlinkPowerUp();
                break;
            case R.id.btn_close:
                // On the main menu, close acts as back and opens the quit dialog. On a sub-panel,
                // it returns to the menu and restores the footer.
                if (containerItems.getVisibility() == View.VISIBLE) {
                    onBackPressed();
                } else {
                    showAddDevMenu();
                    containerAdddevFooter.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The path depends on how many devices were kept. None: shake the footer hint if the footer is
     * visible, otherwise show a toast. Exactly one of type 30 with 3 passive devices: the channel
     * flow with oldDeviceChannel = 3. Exactly one of type 15 or 16: the passive-device page. Two
     * or more: the repeater list.
     */
    private void onAutomaticAddClick() {
        if (AppUtils.isListEmpty(deviceList)){
            if(containerAdddevFooter.getVisibility() == View.VISIBLE) {
                tvNeedBeamToConnect.startAnimation(animVibration);
            } else {
                Toast.makeText(getContext(), "Beam device not found, please add a Beam device first.", Toast.LENGTH_SHORT).show();
            }
        } else if (deviceList.size() == 1){
            DeviceItem item = deviceList.get(0);
            if (item.type() == 30){
                int oldChannelCount = 0;
                if(item.passive_device != null){
                    oldChannelCount = item.passive_device.size();
                }
                openChannelChangeFlow(oldChannelCount);
            } else {
                openDeviceSetupFlow();
            }
        } else {
            openHubSetupFlow();
        }
    }

    /**
     * The state is replaced by addState when present, so repeaterList is written onto this
     * fragment's own state. A fresh wireless state is used only when addState is null.
     */
    private void openDeviceSetupFlow(){
        AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
        if(addState != null) {
            s = addState;
        }
        s.repeaterList = deviceList;
        addFragment(PassiveDeviceFragment.newInstance(s), true);
    }

    /**
     * Reuses addState the same way as openDeviceSetupFlow, and also records the old channel count
     * for IpcCountFragment.
     */
    private void openChannelChangeFlow(int oldChannelCount){
        AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
        if(addState != null) {
            s = addState;
        }
        s.repeaterList = deviceList;
        s.oldDeviceChannel = oldChannelCount;
        addFragment(IpcCountFragment.newInstance(s), true);
    }

    private void openHubSetupFlow(){
        AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
        if(addState != null) {
            s = addState;
        }
        s.repeaterList = deviceList;
        addFragment(RepeaterListFragment.newInstance(s), true);
    }

    private void showSmartLinkPanel() {
        tvTitle.setText(R.string.title_more_adddev);
        containerItems.setVisibility(View.GONE);
        containerSmartLink.startAnimation(slideInFromBottom);
        containerSmartLink.setVisibility(View.VISIBLE);
    }

    private void showSmartHomePanel() {
        containerSmartLink.setVisibility(View.GONE);
        containerItems.setVisibility(View.GONE);
        tvTitle.setText(R.string.title_more_adddev);
        containerSmartHome.startAnimation(slideInFromBottom);
        containerSmartHome.setVisibility(View.VISIBLE);
    }

    /**
     * Always starts from a fresh smart-kit state; addState is not reused.
     */
    private void openSmartKitAdd() {
        AddDevState s = new AddDevState(AddDevState.ADD_TYPE_SMART_KIT);
        addFragment(AddDevSearchFragment.newInstance(s), true);
    }

    private void openZinkAdd() {
        AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
        if(addState != null) {
            s = addState;
        }
        s.isZink = true;
        addFragment(DeviceCountFragment.newInstance(s), true);
    }

    /**
     * Sets both isZink and isAddBeam, where the plain Zink path sets only isZink.
     */
    private void openBeamAddFlow() {
        AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
        if(addState != null) {
            s = addState;
        }
        s.isZink = true;
        s.isAddBeam = true;
        addFragment(SoftApConnectingFragment.newInstance(s), true);
    }

    /**
     * This page gets no state argument.
     */
    private void openQrCodeAdd() {
        addFragment(new WirelessPowerUpFragment(), true);
    }

    /**
     * A scan result may arrive after the fragment is detached; the loading dialog is closed first,
     * and the early return keeps it from pushing fragments then. An empty result leads to the
     * search page, and any found devices to the result list.
     */
    private void startWirelessDeviceSearch() {
        scanTask = new BluetoothHelper();
        final Dialog loading = DialogUtils.showDefaultLoadingDialog(context);
        scanTask.startScan(new BluetoothHelper.ScanResultCallback() {

            @Override
            public void onResult(List<AddDevInfo> devices) {
                // The dialog is closed before the isActive check, so it does not stay open when
                // the result arrives after the fragment has gone.
                loading.dismiss();
                if (!isActive()) {
                    return;
                }

                AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
                s.is_new_platform_dev = true;

                if (AppUtils.isListEmpty(devices)) {
                    addFragment(AddDevSearchFragment.newInstance(s), true);
                } else {
                    // The cast requires the scan result to be an ArrayList at runtime.
                    addFragment(DeviceFoundFragment.newInstance(s, (ArrayList<AddDevInfo>) devices, false), true);
                }
            }
        });
    }

    /**
     * The dialog is handed to DeviceQueryCallback, which dismisses it and chooses the next page.
     */
    private void queryAccessoryDevices() {
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        deviceManager = DeviceManager.getInstance();
        deviceManager.getDeviceList(new DeviceQueryCallback(this, dialog));
    }

    /**
     * Both branches pass the device list on, the empty one included, and use startFragment instead
     * of addFragment. A non-empty result opens the result page with the extra true flag.
     */
    private void startBeamSearch() {
        scanTask = new BluetoothHelper();
        final Dialog loading = DialogUtils.showDefaultLoadingDialog(context);
        scanTask.startScan(new BluetoothHelper.ScanResultCallback() {

            @Override
            public void onResult(List<AddDevInfo> devices) {
                loading.dismiss();
                if (!isActive()) {
                    return;
                }

                AddDevState s = new AddDevState(AddDevState.ADD_TYPE_WIRELESS);
                s.is_new_platform_dev = true;

                if (AppUtils.isListEmpty(devices)) {
                    startFragment(NoDeviceFoundFragment.newInstance(s, (ArrayList<AddDevInfo>) devices));
                } else {
                    startFragment(DeviceFoundFragment.newInstance(s, (ArrayList<AddDevInfo>) devices, true));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Clearing scanTask makes the same check in onDestroy do nothing after it has already run
        // here.
        if (scanTask != null) {
            scanTask.stopScan();
            scanTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (scanTask != null) {
            scanTask.stopScan();
            scanTask = null;
        }
        super.onDestroy();
    }
}
