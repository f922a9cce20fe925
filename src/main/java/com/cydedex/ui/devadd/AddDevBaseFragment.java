/*
 * Base fragment for the add-device pages. onCreate reads an AddDevState from the "status_info"
 * argument into addState, and subclasses read or change it and hand it on to the next page. Once
 * the activity exists, swipe-back and the bottom bar are turned off, and a back press opens a quit
 * confirmation instead of leaving the page. Shared helpers end the flow in different ways: finish
 * with RESULT_OK, finish after opening the cloud service page for some devices, or close at once.
 * A static check tells whether the phone's current Wi-Fi network looks like a hub's own access
 * point.
 */
package com.cydedex.ui.devadd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.FileNameUtil;
import com.cydedex.ui.fragment.WebNavigator;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.List;

public abstract class AddDevBaseFragment extends BaseFragment {

    /**
     * Set in onCreate, so it can only be used from then on. The menu's open*Flow methods reuse
     * this same object when it is present, which means their changes land on this fragment's state
     * too.
     */
    protected AddDevState addState;

    /**
     * Serializable so it can travel as a Bundle argument between pages and as an Intent extra in
     * returnAddedDevices.
     */
    public static class AddDevState implements Serializable, Cloneable {
        private static final long serialVersionUID = 1L;

        /**
         * These are bit flags for kit_type_bit, not values to compare directly: a kit that
         * supports both has 0x01 | 0x02 = 0x03, so test a flag with kit_type_bit &
         * KIT_TYPE_BIT_WIRED.
         */
        public static final int KIT_TYPE_BIT_WIRELESS = 0x01;   // add kit type is wireless of bit mask.
        public static final int KIT_TYPE_BIT_WIRED = 0x02;      // add kit type is wired of bit mask.

        /**
         * Values for addType. Only the first four have is* helpers below.
         */
        public static final int ADD_TYPE_WIRELESS = 0;          // wireless add type.
        public static final int ADD_TYPE_SMART_KIT = 1;         // add smart kit type.
        public static final int ADD_TYPE_ACCESSORY = 2;         // add accessory type.
        public static final int ADD_TYPE_EZLINK = 3;            // add ezlink type.
        public static final int ADD_TYPE_QRCODE = 4;            // add qrcode type.
        public static final int ADD_TYPE_BLUETOOTH = 5;            // add bluetooth type.
        public static final int ADD_TYPE_INVALID = -1;          // add type is invalid

        /**
         * AddDevFailedFragment compares errorCode against these. DeviceQueryCallback and
         * ShowAddResultTask write the literal 2, which equals ERR_DEV_EMPTY.
         */
        public static final int ERR_NULL = 0;           // no error exists.
        public static final int ERR_WIFI_FAIL = 1;
        public static final int ERR_DEV_EMPTY = 2;      // no device exists on server which can be added.
        public static final int ERR_ACC_EMPTY = 3;      // no accessory currently connected to hub.



        /**
         * Public and not final, but the constructor is the only place shown that sets it. The is*
         * helpers all compare against it.
         */
        public int addType;

        public int wifiTryTimes = 0;

        /**
         * the last error code of the add flow.
         */
        public int errorCode = 0;

        /**
         * Set true by AddDevMainFragment before it opens the Zink flow. The Beam flow sets both
         * flags.
         */
        public boolean isZink = false;
        public boolean isAddBeam = false;
        public int totalDeviceCount = 1;
        public int wirelessDeviceCount = 1;
        /**
         * Filled in by openChannelChangeFlow with the passive_device count of the single type-30
         * device, or 0 when that list is null.
         */
        public int oldDeviceChannel = 0;
        
        public int devType = -1;          // device type of the device selected by user.
        public String devId = null;             // the device selected by user.

        public String hub_dev_pic_url = "";
        public String hub_dev_time_zone = "";

        /**
         * Written by returnAddedDevices just before the list is put into the result Intent.
         */
        public List<DeviceItem> addDevices = null;    // newly adding devices.
        /**
         * AddDevMainFragment sets this to its filtered deviceList before it opens the repeater,
         * channel or passive-device pages.
         */
        public List<DeviceItem> repeaterList = null;

        /**
         * When this is true on an accessory flow, the failure page's retry button finishes the
         * activity with RESULT_OK instead of restarting the menu.
         */
        public boolean isOperationFromDevSet = false;


        public boolean is_new_platform_dev = true;
        /**
         * whether this device is forced to the new platform.
         */
        public boolean is_new_force = false;


        public int is_support_5G = 0;

        public String product_url = null;

        public int add_mode = -1;


        public int brightness = -1;

        public int distance = -1;

        public int kit_type_bit = 0;    // kit type of bit mask, both wireless and wired could be supported.

        public boolean free_cloud_service = false;

        public String adding_token = "";

        /**
         * Only addType is taken from the caller; every other field keeps its declared default.
         */
        public AddDevState(int type) {
            super();
            addType = type;
        }

        public boolean isWireless() {
            return addType == ADD_TYPE_WIRELESS;
        }

        public boolean isSmartKit() {
            return addType == ADD_TYPE_SMART_KIT;
        }

        public boolean isAccessory() {
            return addType == ADD_TYPE_ACCESSORY;
        }

        public boolean isEzlink() {
            return addType == ADD_TYPE_EZLINK;
        }
    }

    /**
     * Returns false when there is no WifiInfo or no SSID. Matching ignores case. Example on a
     * build that is not variant six: "\"ZMD_SAP_01\"" becomes zmd_sap_01 after the first and last
     * characters are removed, and it contains "zmd_sap", so the result is true.
     */
    public static boolean isConnectedToHubWifi() {
        WifiInfo wi = AppUtils.getWifiInfo(CydedexApp.getInstance());
        String SSID = null;
        if (wi != null) {
            SSID = wi.getSSID();

            if (!TextUtils.isEmpty(SSID)) {
                // strip the surrounding quotes
                SSID = SSID.substring(1, SSID.length() - 1);
            }
        }

        if (SSID != null) {
            String lowssid = SSID.toLowerCase();
            // The two branches share "ap_zmd"; variant six accepts "hub_sap" where the others
            // accept "zmd_sap".
            if (AppConfig.isProductVariantSix()){
                if (lowssid.contains("hub_sap")
                        || lowssid.contains("ap_zmd")) {
                    return true;
                }
            } else {
                if (lowssid.contains("zmd_sap")
                        || lowssid.contains("ap_zmd")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The local password of a device added without a typed one: a random one, which the device's
     * settings can change.
     */
    protected static String getLocalPassword() {
        // SecureRandom gives a 64-bit value, and Long.toHexString writes it as unsigned lowercase
        // hex of up to 16 digits before encodePassword transforms it.
        return FileNameUtil.encodePassword(Long.toHexString(new SecureRandom().nextLong()));
    }

    /**
     * Returns to the device settings page that started this flow.
     */
    protected void finishToDeviceSettings() {
        // getActivity() is null once the fragment is detached, so nothing happens then.
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * If the cloud prompt is turned off, this acts exactly like finishToDeviceSettings. Otherwise
     * it joins the physical_id of every device with support_cvr == 1 and if_cvr == 0 with "-". For
     * example, matching ids A1 and B2 give "A1-B2", and that string opens the cloud service page.
     * The activity then finishes without a result code being set here.
     */
    protected void finishWithCvrCheck(List<DeviceItem> addDevices) {
        if (AppConfig.isCloudPromptDisabled()){
            finishToDeviceSettings();
            return;
        }
        if (!AppUtils.isListEmpty(addDevices)) {
            StringBuilder sb = new StringBuilder();
            for (DeviceItem devItem : addDevices) {
                if (devItem.support_cvr == 1 && devItem.if_cvr == 0) {
                    sb.append(devItem.physical_id).append("-");
                }
            }

            if (sb.length() > 0) {
                // Drops the trailing "-" left by the loop. This only runs when at least one id was
                // appended.
                sb.deleteCharAt(sb.length() - 1);
                WebNavigator.openFormattedCloudService(getContext(), sb.toString());
            }
        } 

        getActivity().finish();
    }

    /**
     * Finishes the activity straight away: no confirmation dialog and no result.
     */
    protected void closePage() {
        getActivity().finish();
    }
    
    protected void showQuitConfirmDialog() {
        DialogUtils.showResAlertDialog(getContext(), R.string.dlg_adddev_quit_cfm_title,
                R.string.dlg_adddev_quit_cfm_content, R.string.cancel, R.string.quit, true,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive (quit) button ends the activity. Cancel or any other
                        // button just closes the dialog.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.dismiss();
                            getActivity().finish();
                            break;

                        default:
                            dialog.dismiss();
                            break;
                        }
                    }
                });
    }

    /**
     * A null list leaves both addState and the result untouched. The page is not finished here.
     * The list's runtime class must be Serializable (for example ArrayList), or the cast throws
     * ClassCastException.
     */
    protected void returnAddedDevices(List<DeviceItem> addDevList) {
        if(addDevList != null) {
            addState.addDevices = addDevList;

            Intent intent = new Intent();

            intent.putExtra("add_dev_type", addState.addType);
            intent.putExtra("devices", (Serializable)addState.addDevices);

            setResult(Activity.RESULT_OK, intent);
        }
    }

    /**
     * The dialog has a single OK button, which only dismisses it. The caller stays on its current
     * panel.
     */
    protected void showWifiSwitchDialog(boolean isSmartLink) {
        DialogUtils.showResMessageWithListener(getContext(), R.string.dlg_adddev_check_open_wifi_switch, R.string.ok, true,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        FragmentActivity a = getActivity();
        // Swipe-back is turned off only when the host is a BaseActivity2. The bottom bar is hidden
        // on every add page.
        if (a instanceof BaseActivity2) {
            BaseActivity2 topActivity = (BaseActivity2)a;
            topActivity.setSwipeBackEnable(false);
        }

        setBottomBarVisible(false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addState = (AddDevState) serializeFromArguments("status_info");
    }

    @Override
    public boolean onBackPressed() {
        showQuitConfirmDialog();
        return true;
    }

}
