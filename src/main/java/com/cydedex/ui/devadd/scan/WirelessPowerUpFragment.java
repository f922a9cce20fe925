/*
 * Shows the power-up instructions that begin a wireless device add, and branches to the next step
 * depending on the view tapped. The next link needs a Wi-Fi connection and location permission;
 * addDeviceByWireless then picks QR scanning or silent mode by brand, resuming through
 * onRequestPermissionsResult after a grant. The beam link scans over Bluetooth and opens the found
 * or not-found list. For main and subscription brands, two tabs swap the picture and texts, and
 * subscription brands can reveal a button that opens the main add menu.
 */
package com.cydedex.ui.devadd.scan;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.PermissionUtil;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDevMainFragment;
import com.cydedex.ui.devadd.DeviceFoundFragment;
import com.cydedex.ui.devadd.NoDeviceFoundFragment;

import java.util.ArrayList;
import java.util.List;

public class WirelessPowerUpFragment extends AddDevBaseFragment implements View.OnClickListener {

    private View nextContainerView;
    private TextView addBeamText;
    /**
     * A new helper is created on each searchDevices call and replaces the previous one.
     */
    protected BluetoothHelper bluetoothHelper = null;

    private LinearLayout mFooterContainer;
    private TextView mLeftTab;
    private TextView mRightTab;
    private ImageView mPowerUpImage;
    private TextView mContent;
    private TextView mContentSub;
    private Button mBtn_next;
    private ImageView mAddOption;
    /**
     * Every path uses add type 4. Main-brand variants and QR-scan brands go to QR scanning, and
     * the rest go to silent mode with add_mode 1, is_support_5G 0 and an empty product URL.
     */
    private void addDeviceByWireless() {
        if (AppConfig.isMainBrand() || AppConfig.isProductVariantSix() || AppConfig.isMainBrandVariant()) {
            startFragment(QrScanFragment.newInstance(new AddDevState(4)), true);
        } else if (AppConfig.isQrScanBrand()) {
            startFragment(QrScanFragment.newInstance(new AddDevState(4)), true);
        } else  {
            final AddDevState state = new AddDevState(4);
            state.add_mode = 1;
            state.is_support_5G = 0;
            state.product_url = "";
            startFragment(SilentModeFragment.newInstance(state), true);
        }
    }

    /**
     * A non-empty result opens the found page with a new add state of type 0 marked as a
     * new-platform device. An empty result opens the not-found page only when bLocationRequired is
     * false, which is what the tap handler passes.
     */
    private void searchDevices(boolean bLocationRequired) {
        bluetoothHelper = new BluetoothHelper();
        final Dialog dialog = DialogUtils.showDefaultLoadingDialog(context);
        bluetoothHelper.startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> list) {
                if (!isActive()) return;
                dialog.dismiss();
                AddDevState mAddDevState = new AddDevState(0);
                mAddDevState.is_new_platform_dev = true;
                if (AppUtils.isListEmpty(list)) {
                    if (!bLocationRequired) {
                        // The cast requires the scan callback to deliver an ArrayList.
                        startFragment(NoDeviceFoundFragment.newInstance(mAddDevState, (ArrayList<AddDevInfo>) list));
                    }
                } else {
                    Log.e("aaa", "搜索设备数量   " + list.size());
                    startFragment(DeviceFoundFragment.newInstance(mAddDevState, (ArrayList<AddDevInfo>) list, true));
                }
            }
        });
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_power_up, null);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * Tab 0 highlights the left tab and shows the standard power-up picture and texts; any other
     * value shows the right tab's low-power versions. The tab views are only found for main and
     * subscription brands, so this must not be called for other brands.
     */
    public void switchTab(int tab) {
        if (tab == 0) {
            mLeftTab.setTextColor(getResources().getColor(R.color.color_accent));
            mRightTab.setTextColor(getResources().getColor(R.color.gray));
            mPowerUpImage.setImageResource(R.drawable.adddev_wireless_power);
            mContent.setText(R.string.txt_adddev_wireless_power_up);
            mContentSub.setText(R.string.dev_add_power_on_hint);
            // 0xffeeeeee is an opaque light gray marking the active tab, and 0xffffffff is opaque
            // white for the other tab.
            mLeftTab.setBackgroundColor(0xffeeeeee);
            mRightTab.setBackgroundColor(0xffffffff);
        } else {
            mLeftTab.setTextColor(getResources().getColor(R.color.gray));
            mRightTab.setTextColor(getResources().getColor(R.color.color_accent));
            mPowerUpImage.setImageResource(R.drawable.adddev_wireless_lowpower);
            mContent.setText(R.string.txt_adddev_wireless_power_up_new);
            mContentSub.setText(R.string.dev_add_power_on_hint_new);
            mLeftTab.setBackgroundColor(0xffffffff);
            mRightTab.setBackgroundColor(0xffeeeeee);
        }

    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_home_add_device);

        nextContainerView = findView(R.id.tv_next);
        nextContainerView.setOnClickListener(this);

        addBeamText = findView(R.id.tv_add_beam);
        addBeamText.setOnClickListener(this);

        mAddOption = findView(R.id.mAddOption);
        mAddOption.setOnClickListener(this);

        mBtn_next = findView(R.id.mBtn_next);
        mBtn_next.setOnClickListener(this);
        if (AppConfig.isSubscriptionBrand()) {
            mAddOption.setVisibility(View.VISIBLE);
        }
        mFooterContainer = findView(R.id.container_adddev_footer);
        if (AppConfig.isQrScanBrand() || AppConfig.isMainBrand() || AppConfig.isMainBrandVariant() || AppConfig.isExtraFooterBrand()) {
            mFooterContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the footer's space in the layout for the other brands.
            mFooterContainer.setVisibility(View.INVISIBLE);
        }

        if(AppConfig.isMainBrand() || AppConfig.isSubscriptionBrand()) {
            mLeftTab = findView(R.id.mTable_left);
            mRightTab = findView(R.id.mTable_right);
            mPowerUpImage = findView(R.id.iv_power_up);
            mContent = findView(R.id.tv_content);
            mContentSub = findView(R.id.tv_content_sub);
            mLeftTab.setOnClickListener(this);
            mRightTab.setOnClickListener(this);
            findView(R.id.mTvTabGroup).setVisibility(View.VISIBLE);
            switchTab(0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_next) {
            // Wi-Fi must be connected first. Location permission is then requested with code 1 if
            // it is missing, and addDeviceByWireless runs at once if it is already held.
            if (AppUtils.isConnectedToWifi(context)) {

                if (!PermissionUtil.hasLocationPermission(context)) {
                    PermissionUtil.requestLocationPermission(this, 1);
                } else {
                    addDeviceByWireless();
                }
            } else {
                DialogUtils.showResMessage(context, R.string.dlg_txt_connect_to_wireless_network, R.string.ok);
            }
        } else if (v.getId() == R.id.tv_add_beam) {
            searchDevices(false);
        } else if(v.getId() == R.id.mTable_left) {
            switchTab(0);
        } else if(v.getId() == R.id.mTable_right) {
            switchTab(1);
        } else if(v.getId() == R.id.mAddOption) {
            // The option icon toggles the next button between visible and invisible.
            if (mBtn_next.getVisibility() == View.VISIBLE) {
                mBtn_next.setVisibility(View.INVISIBLE);
            } else {
                mBtn_next.setVisibility(View.VISIBLE);
            }
        } else if(v.getId() == R.id.mBtn_next) {
            mAddOption.setVisibility(View.GONE);
            startFragment(new AddDevMainFragment(), true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission in the result stops the add. An empty result array leaves ok as
        // true, so the add proceeds.
        if (requestCode == 1) {
            boolean ok = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    ok = false;
                }
            }
            if (ok) {
                addDeviceByWireless();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only checks that Wi-Fi is switched on, on each resume; the connection itself is checked
        // when next is tapped.
        if (!AppUtils.isWifiEnabled(getContext())) {
            AppUtil.showCenteredToastRes(R.string.wifi_not_connect);
        }
    }

}
