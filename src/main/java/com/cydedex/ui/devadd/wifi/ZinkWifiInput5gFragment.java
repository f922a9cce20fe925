/*
 * Collects a Wi-Fi SSID and password while a device is being added, checks them, sends them
 * through DeviceApi and then picks the next screen from the phone's connectivity. onCreate reads
 * the 5 GHz flag from the arguments and starts a background poll that may fill serverData. submit
 * later uses the send with data or without it, depending on whether that poll stored anything.
 * Both send paths set is_new_platform_dev from the reply, disconnect Wi-Fi on success and wait
 * five seconds off the UI thread. They then replace this screen with SoftApWaitFragment or
 * ApConnectFragment, while the poll thread and the reply callbacks both change the shared
 * addState.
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
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ValidFragment")
public class ZinkWifiInput5gFragment extends AddDevBaseFragment implements View.OnClickListener {

    private InputEditTextView ssidInput;
    protected InputEditTextView passwordInput;
    protected View submitButton;
    private TextView tipText;
    private TextView alertText;
    private Dialog progressDialog;
    private TextView bandTipText;
    /**
     * Flag read from the "is_support_5g" argument in onCreate and passed to updateBandTip once the
     * views exist.
     */
    private int supports5g = 0;

    private View leftButton;
    private TextView titleText;
    private TextView rightButton;

    /**
     * @param supports5g 当前局域网是否支持5g频道
     */
    private void updateBandTip(int supports5g) {
        // Only the exact value 1 selects the 5 GHz text; 0, 2 or a negative value all fall through
        // to the plain tip.
        if (supports5g == 1) {
            bandTipText.setText(R.string.txt_zink_wifi_input_tip2_sup_5g);
        } else {
            bandTipText.setText(R.string.txt_zink_wifi_input_tip2);
        }
    }



    /**
     * Shows alertText while the trimmed SSID field equals "ZMD_SAP" exactly. The match is
     * case-sensitive, so " ZMD_SAP " shows the alert and "zmd_sap" hides it. Only afterTextChanged
     * does any work, and it reads the field itself rather than the Editable it is given.
     */
    private TextWatcher ssidWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {

            if (ssidInput.getEditText().getText().toString().trim().equals("ZMD_SAP")) {
                alertText.setVisibility(View.VISIBLE);

            } else {
                alertText.setVisibility(View.GONE);
            }

        }
    };
    /**
     * Written by the polling thread in pollDeviceInfo and read by submit on the UI thread. It
     * stays empty when no poll succeeds, and an empty value selects sendConfigWithoutData.
     */
    String serverData = "";

    /**
     * Loop counter kept as a field so the anonymous thread can update it; pollDeviceInfo resets it
     * on each call.
     */
    int pollCount = 0;

    // polls up to three times for pending device data
    private void pollDeviceInfo() {

        // Reset before the thread starts, so each call gets the full three attempts.
        pollCount = 0;
        final Dialog dlgRequest = DialogUtils.showDefaultLoadingDialog(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each pass sleeps 500 ms first, so three empty polls take about 1.5 s. For
                // example, null, null, then a reply with "data" ends after the third pass with
                // serverData set. The loop also stops early once the fragment is no longer active.
                while (pollCount < 3) {
                    SystemClock.sleep(500);
                    pollCount++;
                    if (!isActive()) {
                        break;
                    }
                    JSONObject data = DeviceApi.getPollResult();
                    if (null != data && data.has("data")) {
                        try {
                            String str = data.getString("data");
                            // Sets is_new_force on the shared state before storing the data; the
                            // break then ends polling at the first readable reply.
                            addState.is_new_force = true;
                            serverData = str;
                            break;
                        } catch (JSONException e) {
                            // retried on the next iteration
                        }
                    }
                }
                // The loading dialog is dismissed however the loop ends, including the early exit
                // when inactive.
                Dialog dlg = dlgRequest;
                if (dlg != null && dlg.isShowing()) dlg.dismiss();
            }
        }).start();
    }

    /**
     * Puts addState under "status_info" and the band flag under "is_support_5g"; onCreate reads
     * the flag back under the same key.
     */
    public static ZinkWifiInput5gFragment newInstance(AddDevState addState, int supports5g) {
        Logger.logLocation();

        ZinkWifiInput5gFragment instance = new ZinkWifiInput5gFragment();

        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        args.putInt("is_support_5g", supports5g);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Cancel path: replaces this screen with DeviceFoundFragment for the same addState, passing
     * true as every replaceFragment call in this class does.
     */
    private void  backToDeviceFound(){
        replaceFragment(DeviceFoundFragment.newInstance(addState), true);
    }

    @Override
    protected View inflateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        // With a null parent, the layout_* attributes on the layout's root are not applied from
        // any container.
        return layoutInflater.inflate(R.layout.devadd_fragment_zink_wifi_input_2, null);
    }

    @Override
    protected void afterViewCreated(Bundle bundle) {

    }

    @Override
    protected void initViews() {
        submitButton = findViewById(R.id.btn_submit);
        passwordInput = (InputEditTextView) findViewById(R.id.edit_password);
        ssidInput = (InputEditTextView) findViewById(R.id.edit_ssid);

        bandTipText = (TextView) findViewById(R.id.tv_network_band_tip);
        // Sets the band tip as soon as its view is found, using the value onCreate read from the
        // arguments.
        updateBandTip(supports5g);

        tipText = (TextView) findViewById(R.id.tv_zink_wifi_input_tip3);

        passwordInput.setTypeface(Typeface.SANS_SERIF);
        ssidInput.addTextChangedListener(ssidWatcher);
        alertText = (TextView) findViewById(R.id.tv_alert);
        submitButton.setOnClickListener(this);
        leftButton = findViewById(R.id.text_left);
        titleText = (TextView) findViewById(R.id.text_title);

        rightButton = (TextView) findViewById(R.id.text_right);


        // INVISIBLE hides the left header button but keeps its space. The right button becomes
        // Cancel and routes through onClick to backToDeviceFound.
        leftButton.setVisibility(View.INVISIBLE);
        rightButton.setText(R.string.cancel);
        titleText.setText(R.string.txt_adddev_type_zink_connection);

        rightButton.setOnClickListener(this);

        ssidInput.setFocusable(true);

    }


    /**
     * An empty SSID shows a toast and the SSID tip, and a non-empty password shorter than 8
     * characters shows the password tip. An empty password passes, so "" and "abcdefgh" are sent
     * while "abc" is rejected.
     */
    protected void submit() {
        String ssid = ssidInput.getText().toString();
        String password = passwordInput.getText().toString();
        if (TextUtils.isEmpty(ssid)) {
            AppUtil.showShortToastRes(R.string.txt_zink_wifi_input_ssid_isempty);
            tipText.setText(R.string.text_zink_wifi_input_tip3_ssid);
            tipText.setVisibility(View.VISIBLE);
            return;

        } else if (!TextUtils.isEmpty(password) && password.length() < 8) {
            tipText.setText(R.string.text_zink_wifi_input_tip3_pwd);
            tipText.setVisibility(View.VISIBLE);
            return;
        }
        // Nothing is sent once the fragment is no longer active, since both send paths show a
        // dialog and replace fragments.
        if (!isActive()) {
            return;
        }
        // serverData holds whatever the poll had stored when the button was pressed, so a press
        // before the poll succeeds takes the path without data.
        if (TextUtils.isEmpty(serverData)) {
            sendConfigWithoutData(ssid, password);
        } else {
            sendConfigWithData(ssid, password, serverData);
        }


    }

    /**
     * Chooses the token and sends the request on a new thread. With no pending poll result the
     * user id from LoginManager2 is the token; otherwise addState.adding_token is used and
     * is_new_force is set. On success the routing runs five seconds later on the UI thread; on
     * failure only the dialog is dismissed.
     */
    protected void sendConfigWithoutData(final String ssid, final String password) {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread(new Runnable() {
            @Override
            public void run() {

                String token = null;
                if (DeviceApi.getPollResult() == null) {
                    token = LoginManager2.getUserId();
                } else {
                    token = addState.adding_token;
                    addState.is_new_force = true;
                }
                Log.e("aaa","发送设备的信息1   ");
                DeviceApi.sendWifiConfig(ssid, password, token, addState.wirelessDeviceCount, new HttpResultListener() {
                    @Override
                    public void onHttpResult(int result, JSONObject jsonObject) {

                        Logger.debugTagged("aaa","返回信息  "+jsonObject.toString());

                        // True only when "is_new" is present and reads as the integer 1. A missing
                        // key gives false, and a value that cannot be read as an int lands in the
                        // catch and also gives false.
                        try {
                            addState.is_new_platform_dev = jsonObject.has("is_new") && jsonObject.getInt("is_new") == 1;
                        } catch (Exception e) {
                            addState.is_new_platform_dev = false;
                        }

                        if (ResultUtils.isSuccess(result)) {
                            // The connectivity check below runs after this disconnect and a
                            // five-second wait, so it sees the network state after leaving Wi-Fi.
                            AppUtils.disconnectWifi(context);

                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // The wait runs on its own thread, keeping the UI thread
                                        // free; routing goes through runOnUiThread because it
                                        // touches the dialog and fragments.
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

                                            // With neither mobile data nor Wi-Fi connected, the
                                            // flow goes to SoftApWaitFragment.
                                            if (!((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()))) {
                                                progressDialog.dismiss();
                                                replaceFragment(SoftApWaitFragment.newInstance(addState), true);
                                            } else {


                                                if(wifi != null && wifi.isConnected()){

                                                    String ssid = null;
                                                    WifiInfo wifiInfo = AppUtils.getWifiInfo(context);
                                                    if (wifiInfo != null) {
                                                        ssid = wifiInfo.getSSID();
                                                        if (!TextUtils.isEmpty(ssid)) {
                                                            // WifiInfo.getSSID returns a UTF-8 SSID wrapped in
                                                            // double quotes, so the quotes are removed before
                                                            // matching.
                                                            ssid = ssid.replace("\"", "");
                                                        }
                                                    }
                                                    // still connected to the device's own access point
                                                    if (ssid != null) {
                                                        // Lower-casing makes this match case-insensitive,
                                                        // unlike ssidWatcher. A reported "ZMD_SAP_01"
                                                        // becomes "zmd_sap_01", matches and routes to
                                                        // SoftApWaitFragment.
                                                        ssid = ssid.toLowerCase();
                                                        if (ssid.contains("zmd_sap") || ssid.contains("ap_zmd")) {
                                                            progressDialog.dismiss();
                                                            replaceFragment(SoftApWaitFragment.newInstance(addState), true);
                                                            handled = true;
                                                        }
                                                    }
                                                }

                                                // Any other connected case, such as mobile data only
                                                // or Wi-Fi on another SSID, goes to
                                                // ApConnectFragment.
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
                            // A failed send leaves the user on this screen with the entered
                            // values.
                            progressDialog.dismiss();
                        }


                    }
                });
            }
        }).start();
    }

    /**
     * Follows sendConfigWithoutData but also sends the polled data, always uses
     * addState.adding_token and starts the request on the calling thread. After the wait the
     * dialog is dismissed before any routing, and the Wi-Fi check uses isConnectedToHubWifi in
     * place of SSID matching.
     */
    protected void sendConfigWithData(String ssid, String password, final String data) {
        progressDialog = DialogUtils.showDefaultLoadingDialog(getActivity());
        progressDialog.setCanceledOnTouchOutside(false);
        DeviceApi.sendWifiConfigWithData(ssid, password, addState.adding_token, addState.wirelessDeviceCount, data, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject jsonObject) {
                try {
                    addState.is_new_platform_dev = jsonObject.has("is_new") && jsonObject.getInt("is_new") == 1;
                } catch (Exception e) {
                    addState.is_new_platform_dev = false;
                }
                if (ResultUtils.isSuccess(result)) {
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

                                    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                                    NetworkInfo mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                                    progressDialog.dismiss();
                                    if (!((mobile != null && mobile.isConnected()) || (wifi != null && wifi.isConnected()))) {
                                        replaceFragment(SoftApWaitFragment.newInstance(addState), true);
                                    } else {
                                        // Wi-Fi connected with isConnectedToHubWifi true goes to
                                        // SoftApWaitFragment; every other connected case goes to
                                        // ApConnectFragment.
                                        if (wifi != null && wifi.isConnected() && isConnectedToHubWifi()) {
                                            replaceFragment(SoftApWaitFragment.newInstance(addState), true);
                                        } else {
                                            replaceFragment(ApConnectFragment.newInstance(addState), true);
                                        }
                                    }

                                }
                            });
                        }
                    }).start();
                } else {
                    progressDialog.dismiss();
                }


            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                submit();
                break;
            case R.id.text_right:
                backToDeviceFound();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reading the flag and starting the poll at creation gives the poll time to run before the
        // user can press submit.
        supports5g = intFromArguments("is_support_5g", supports5g);
        pollDeviceInfo();
    }

    @Override
    protected boolean needsNetwork() {
        return false;
    }
}
