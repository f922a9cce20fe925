/*
 * Guides the user to join the device's own access point and moves to DeviceFoundFragment once the
 * phone is on it. initViews chooses the quoted target SSID and the text from addState.isAddBeam.
 * On submit, Android 13+ first needs NEARBY_WIFI_DEVICES, Android 10 and later opens the Wi-Fi
 * settings panel, and older versions configure and enable the network through WifiManager. While
 * resumed, a Handler polls the current SSID every refreshInterval ms. Between onStart and onStop,
 * an RSSI receiver also tries to navigate. The home Wi-Fi name captured in initData is passed on
 * when known, and the adding token is fetched again at lifecycle points once connectPending is
 * set.
 */
package com.cydedex.ui.devadd.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cydedex.AppConfig;
import com.cydedex.R;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.api.DeviceRequests;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class SoftApConnectingFragment extends AddDevBaseFragment implements View.OnClickListener {

    /**
     * Non-null only between registerRssiReceiver in onStart and unregisterRssiReceiver in onStop.
     */
    private BroadcastReceiver rssiReceiver = null;

    /**
     * Set only by connectToTargetWifi when enableNetwork succeeded and the connection already
     * reports the target SSID.
     */
    private boolean targetJoined = false;
    private boolean submitClicked = false;
    /**
     * Set by openWifiSettings when the phone is already on the target after submit. It is never
     * cleared, so onStart, onResume and onPause each fetch the token again from then on.
     */
    private boolean connectPending = false;

    /**
     * Holds the SSID with surrounding double quotes, matching the quoted form that
     * WifiInfo.getSSID returns, so the trimmed comparisons below can use equals directly.
     */
    private String targetSsid = "";

    /**
     * 1 when targeting ZMD_SAP, 0 for Beam. It selects which not-connected toast is shown, is set
     * again in onStart and is reset to 0 in onStop.
     */
    private int apMode = 0;
    /**
     * Name of the Wi-Fi the phone was on when the screen opened, with quotes stripped. It stays
     * empty when the phone was offline, already on an AP, or an error occurred.
     */
    private String currentSsid = "";

    Handler handler = new Handler();
    Runnable refreshTask;

    /**
     * Delay in milliseconds between the SSID checks run by refreshTask.
     */
    int refreshInterval = 2000; // 2 seconds

    /**
     * Used only below Android 10, where apps may still add and enable networks through
     * WifiManager.
     */
    private void connectToTargetWifi() {

        WifiConfiguration wc = new WifiConfiguration();
        wc.SSID = targetSsid;
        wc.wepTxKeyIndex = 0;
        // KeyMgmt.NONE makes this an open-network configuration for the target SSID.
        wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        wc.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

        Context appContext = activity.getApplicationContext();
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiManager.addNetwork(wc);

        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String macAddress = wifiInfo.getMacAddress();
        Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);

        // The Wi-Fi picker is launched without waiting, so the SSID check after it sees the
        // connection as it was at launch.
        startActivity(intent);


        if (wifiInfo.getSSID().trim().equals(targetSsid)) {
            retryFetchToken();
        }
        // getConfiguredNetworks is read only once fine location is granted. Without it, the
        // permission is requested and this call ends, so the user must submit again.
        if (ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // 如果没有，申请权限
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            return;
        }

        boolean success = false;
        List<WifiConfiguration> wifiList = wifiManager.getConfiguredNetworks();
        if (wifiList == null) {
            return;
        }

        // Every other configured network is disabled so the system does not move back to it. The
        // target is then enabled with disconnect and reconnect around the enable, and the loop
        // breaks at the first SSID that matches.
        for (WifiConfiguration cfg : wifiList) {
            String ssid = cfg.SSID;
            if (ssid == null || !ssid.equals(targetSsid)) {
                wifiManager.disableNetwork(cfg.networkId);
            } else {
                wifiManager.disconnect();
                success = wifiManager.enableNetwork(cfg.networkId, true);
                wifiManager.reconnect();
                if (success && wifiManager.getConnectionInfo().getSSID().trim().equals(cfg.SSID)) {
                    targetJoined = true;
                    onTargetWifiJoined();
                }
                break;
            }
        }
    }

    public static SoftApConnectingFragment newInstance(AddDevState state) {

        SoftApConnectingFragment fragment = new SoftApConnectingFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", state);
        fragment.setArguments(args);

        return fragment;
    }

    private void onTargetWifiJoined() {
        if (targetJoined) {
            retryFetchToken();
        }
    }

    private void goToNextStep() {
        // Navigation depends on the base-class hub Wi-Fi check and not on targetSsid. When no home
        // SSID was captured, the one-argument newInstance is used.
        if (isConnectedToHubWifi()) {
            if(TextUtils.isEmpty(currentSsid)){
                replaceFragment(DeviceFoundFragment.newInstance(addState), true);
            }else{
                replaceFragment(DeviceFoundFragment.newInstance(addState,currentSsid), true);
            }
        }
    }

    private void registerRssiReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        rssiReceiver = new RssiReceiver();
        activity.registerReceiver(rssiReceiver, filter);
    }

    private void unregisterRssiReceiver() {
        if (rssiReceiver != null) {
            activity.unregisterReceiver(rssiReceiver);
            rssiReceiver = null;
        }
    }

    /**
     * Fires on every signal-strength change. Each broadcast is another chance for goToNextStep to
     * see that the hub Wi-Fi is up.
     */
    public class RssiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                goToNextStep();
            }
        }
    }

    /**
     * Called by the polling task. Unlike goToNextStep, it navigates when the current SSID equals
     * targetSsid, quotes included.
     */
    public void checkWifiAndNavigate() {

        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo.getSSID().trim().equals(targetSsid)) {
            if(TextUtils.isEmpty(currentSsid)){
                replaceFragment(DeviceFoundFragment.newInstance(addState), true);
            }else{
                replaceFragment(DeviceFoundFragment.newInstance(addState,currentSsid), true);
            }
        }
    }

    protected void checkPermissionAndConnect(){
        // Android 13+ needs NEARBY_WIFI_DEVICES before the panel opens, and the result comes back
        // through onRequestPermissionsResult. Android 10–12 opens the panel directly, and older
        // versions connect programmatically.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {

            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                // 如果没有权限，请求权限
                Log.e("aaa", "=======  无权限");
                requestPermissions(new String[]{Manifest.permission.NEARBY_WIFI_DEVICES}, 999);
            } else {
                Log.e("aaa", "=======  有权限");
                openWifiSettings();
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            openWifiSettings();
        } else {
            connectToTargetWifi();
        }
    }

    @Override
    protected void initData(Bundle savedInstance) {
        try {
            // With no Wi-Fi connection, currentSsid stays empty and the next screen gets the
            // one-argument form.
            if (AppUtils.isConnectedToWifi(getContext()) == false) {
                return;
            }

            WifiInfo wifiinfo = AppUtils.getWifiInfo(getContext());
            if (wifiinfo != null) {
                String wifiName = wifiinfo.getSSID().replace("\"", "").trim();
                // Neither AP name is stored, so when the phone already sits on ZMD_SAP or AP_ZMD,
                // no home SSID is carried forward.
                if (!wifiName.contentEquals("ZMD_SAP")) {
                    if (!wifiName.contentEquals("AP_ZMD")) {
                        currentSsid = wifiName;
                    }
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only adding_token is taken from the response. A JSON error is ignored, and a failed result
     * code shows the server error as a toast.
     */
    public void fetchAddingToken(){
        DeviceRequests.searchDevice("", addState.devId, new HttpCallbacks.HttpResultListener() {

            @Override
            public void onHttpResult(int resultCode, JSONObject json) {
                if (ResultUtils.isSuccess(resultCode)) {
                    try {
                        if (json.has("data")) {
                            JSONObject data = json.getJSONObject("data");
                            if (data != null) {
                                if (data.has("adding_token")) {
                                    addState.adding_token = data.getString("adding_token");
                                }
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    AppUtil.showShortToast(ResultUtils.getErrorMessage(resultCode));
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_type_zink_connection);

        TextView stepTextView = (TextView) findView(R.id.tvadddev_standard_step1_standard);
        TextView waitTextView = (TextView) findView(R.id.tv_adddev_standard_ap_not_appear_to_wait);
        ImageView ivStep = (ImageView) findView(R.id.iv_adddev_standard_step1_standard);

        TextView cydedexMessage = (TextView) findView(R.id.mesharemessage);

        if (AppConfig.isProductVariantSix()) {
            // Hide the read-instruction tip
            View readInstructionTextView = findView(R.id.tv_adddev_standard_read_instruction_tip);
            readInstructionTextView.setVisibility(View.GONE);
        }

        // Beam targets AP_ZMD with apMode 0, and every other device targets ZMD_SAP with apMode 1.
        // The embedded quotes match the form that getSSID returns.
        if (addState.isAddBeam) {
            setTitle("Add Beam");
            targetSsid = "\"AP_ZMD\"";
            Log.d("robin", "ssid is 2" + targetSsid.toString());
            cydedexMessage.setText(R.string.txt_addev_zink_step2_zink_improvement2);
            stepTextView.setText(R.string.txt_adddev_zink_step1_beam);
            waitTextView.setText(R.string.txt_adddev_zink_beam_ap_not_appear_to_wait);
            ivStep.setImageResource(R.drawable.adddev_standard_step1_beam);
        } else {
            targetSsid = "\"ZMD_SAP\"";
            cydedexMessage.setText(R.string.txt_addev_zink_step2_zink_improvement);
            apMode = 1;
            stepTextView.setText(R.string.txt_adddev_zink_step1_zink);
            waitTextView.setText(R.string.txt_adddev_zink_zink_ap_not_appear_to_wait);
            ivStep.setImageResource(R.drawable.adddev_standard_step1_standard);
        }

        LoadingBtn submitBtn = (LoadingBtn) findView(R.id.btn_submit);
        submitBtn.setText(R.string.text_softap_goto_wifi_setting);
        submitBtn.setOnClickListener(this);
    }

    public void retryFetchToken() {
        fetchAddingToken();
    }

    /**
     * open wifi settings
     */
    public void openWifiSettings() {
        // The Wi-Fi panel is launched and the connection is checked right away, so the checks
        // below describe the state before the user picks a network.
        Intent wifiSettings = new Intent(Settings.Panel.ACTION_WIFI);
        startActivityForResult(wifiSettings, 545);
        WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            if (!wifiInfo.getSSID().trim().equals(targetSsid)) {
                // The not-connected toast appears only after a submit click. apMode chooses the
                // Beam or ZMD_SAP wording.
                if (submitClicked) {
                    if (apMode == 1)
                        AppUtil.showShortToastRes(R.string.txt_adddev_type_zink_notconnect_zap);
                    else
                        AppUtil.showShortToastRes(R.string.txt_adddev_type_zink_notconnect_zap2);
                }
            }
            if (wifiInfo.getSSID().trim().equals(targetSsid)) {
                if (submitClicked) {
                    connectPending = true;
                }
            }
            // Runs whether or not the SSID matched. It navigates only when the base-class hub
            // check passes.
            goToNextStep();
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                submitClicked = true;
                checkPermissionAndConnect();
                break;
        }
    }

    @Override
    public void onPause() {
        Log.d("robin", "registerBroadcastReceiver on pause");
        // Stops the polling chain, so checkWifiAndNavigate does not run while the fragment is
        // paused.
        handler.removeCallbacks(refreshTask);
        if (connectPending) {
            retryFetchToken();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("aaa", "返回权限========== " + requestCode);
        // The request code is not checked. Whenever NEARBY_WIFI_DEVICES is now granted, the panel
        // opens, so a denial leaves the user on this screen.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.NEARBY_WIFI_DEVICES) == PackageManager.PERMISSION_GRANTED) {
                    Log.e("aaa", "获取权限成功   ");
                    openWifiSettings();
        }
    }

    @Override
    public void onResume() {

        // The field is assigned before postDelayed runs, so each run reposts the same Runnable.
        // This keeps a repeating chain until onPause removes it.
        handler.postDelayed(refreshTask = new Runnable() {
            @Override
            public void run() {
                checkWifiAndNavigate();
                handler.postDelayed(refreshTask, refreshInterval);
            }
        }, refreshInterval);

        if (connectPending) {
            retryFetchToken();
        }
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // apMode is derived again from isAddBeam because onStop zeroes it. Without this, a
        // Beam-or-not mismatch could pick the wrong toast after a stop.
        apMode = addState.isAddBeam ? 0 : 1;
        registerRssiReceiver();
        if (connectPending) {
            retryFetchToken();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterRssiReceiver();
        apMode = 0;
        Log.d("robin", "registerBroadcastReceiver on stop");
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_fragment_softapp_connecting, null);
    }
}
