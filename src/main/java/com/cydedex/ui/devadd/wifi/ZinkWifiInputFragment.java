/*
 * Collects a Wi-Fi SSID and password while a device is being added, checks them, sends them
 * through DeviceApi.sendWifiConfig and then picks the next screen from the phone's connectivity.
 * submit checks the input, then sendDeviceConfig chooses the token and sets is_new_platform_dev
 * from the reply. On success it disconnects Wi-Fi and, after five seconds off the UI thread,
 * replaces this screen with SoftApWaitFragment or ApConnectFragment. Unlike
 * ZinkWifiInput5gFragment, it has no background poll, band tip, SSID alert or cancel button.
 */
package com.cydedex.ui.devadd.wifi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.DeviceApi;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDevBaseFragment;

import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiInputFragment extends AddDevBaseFragment implements View.OnClickListener {

    private InputEditTextView ssidInput;
    protected InputEditTextView passwordInput;
    protected View submitButton;
    private TextView tipText;
    private Dialog progressDialog;

    /**
     * Puts addState in the arguments under "status_info"; no band flag is passed.
     */
    public static ZinkWifiInputFragment newInstance(AddDevState addState) {
        Logger.logLocation();

        ZinkWifiInputFragment instance = new ZinkWifiInputFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        instance.setArguments(args);

        return instance;
    }

    @Override
    protected View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(R.layout.devadd_fragment_zink_wifi_input  ,null);
    }

    @Override
    protected void afterViewCreated(Bundle bundle) {

    }

    @Override
    protected void initViews() {
        submitButton = findViewById(R.id.btn_submit);
        passwordInput = (InputEditTextView)findViewById(R.id.edit_password);
        ssidInput = (InputEditTextView)findViewById(R.id.edit_ssid);
        tipText = (TextView)findViewById(R.id.tv_zink_wifi_input_tip3);

        passwordInput.setTypeface(Typeface.SANS_SERIF);

        // Only the submit button gets this listener, so onClick handles only btn_submit.
        submitButton.setOnClickListener(this);

    }

    /**
     * An empty SSID is rejected with a toast and the SSID tip. A password of 1 to 7 characters is
     * rejected with the password tip, but an empty password is accepted. Nothing is sent once the
     * fragment is no longer active.
     */
    protected void submit() {
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();
        if(TextUtils.isEmpty(ssid)){
            AppUtil.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            tipText.setText( R.string.text_zink_wifi_input_tip3_ssid);
            tipText.setVisibility(View.VISIBLE);
            return;

        }else if(!TextUtils.isEmpty(password) && password.length()<8){
            tipText.setText(R.string.text_zink_wifi_input_tip3_pwd);
            tipText.setVisibility(View.VISIBLE);
            return;
        }
        if(!isActive()){
            return;
        }
        sendDeviceConfig(ssid, password);

    }

    /**
     * The poll result and token are read on whatever thread calls this method, which is the click
     * path from onClick; only the later wait runs on a separate thread.
     */
    protected void sendDeviceConfig(String ssid, String password) {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);

        String token = null;
        // With no pending poll result the user id from LoginManager2 is the token; otherwise
        // addState.adding_token is used and is_new_force is set on the shared state.
        if (DeviceApi.getPollResult() == null) {
            Log.e("aaa","case0");
            token = LoginManager2.getUserId();
        } else {
            Log.e("aaa","case1");
            token = addState.adding_token;
            addState.is_new_force =true;
        }
        Log.e("aaa","发送设备的信息0   ");

        DeviceApi.sendWifiConfig(ssid, password, token, addState.wirelessDeviceCount, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObject) {

                try {
                    // True only when "is_new" is present and reads as the integer 1; any failure
                    // to read it leaves the flag false.
                    addState.is_new_platform_dev = jsonObject.has("is_new") && jsonObject.getInt("is_new") == 1;
                } catch (Exception e) {
                    addState.is_new_platform_dev = false;
                }

                if (ResultUtils.isSuccess(result)) {
                    // After a successful send the phone leaves Wi-Fi, and a separate thread waits
                    // five seconds so the check below reflects the state after that.
                    AppUtils.disconnectWifi(context);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(5000L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    boolean handled = false;
                                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                                    // With neither mobile data nor Wi-Fi connected, the flow goes
                                    // to SoftApWaitFragment.
                                    if (!((mobile != null && mobile.isConnected())  || (wifi != null && wifi.isConnected()))) {
                                        progressDialog.dismiss();
                                        replaceFragment(SoftApWaitFragment.newInstance(addState), true);
                                    } else {
                                        if(wifi != null && wifi.isConnected()){
                                            String ssid = null;
                                            WifiInfo wifiInfo = AppUtils.getWifiInfo(context);
                                            if (wifiInfo != null) {
                                                ssid = wifiInfo.getSSID();
                                                if (!TextUtils.isEmpty(ssid)) {
                                                    // Quotes are removed from the SSID and it is
                                                    // lower-cased. A reported "AP_ZMD_7" becomes
                                                    // "ap_zmd_7", matches, routes to SoftApWaitFragment
                                                    // and sets handled.
                                                    ssid = ssid.replace("\"", "");
                                                }
                                            }
                                            // still connected to the device's own access point
                                            if (ssid != null) {
                                                ssid = ssid.toLowerCase();
                                                if (ssid.contains("zmd_sap") || ssid.contains("ap_zmd")) {
                                                    progressDialog.dismiss();
                                                   replaceFragment(SoftApWaitFragment.newInstance(addState), true);
                                                    handled = true;
                                                }
                                            }
                                        }
                                        // Mobile-only connections and Wi-Fi on any other SSID fall
                                        // through to ApConnectFragment.
                                        if(!handled){
                                            progressDialog.dismiss();
                                            replaceFragment(ApConnectFragment.newInstance(addState), true);
                                        }
                                    }
                                }
                            });
                        }
                    }).start();
                } else {
                    // On failure only the dialog closes, leaving the user on this screen to try
                    // again.
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_submit:
                submit();
                break;
        }
    }

}
