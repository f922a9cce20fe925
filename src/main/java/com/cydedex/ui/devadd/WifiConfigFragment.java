/*
 * Collects the Wi-Fi network name and password that a device should join and hands them to
 * WifiConnectFragment. The SSID comes from the phone's current connection: refreshWifiInfo reads
 * it when the view is created and again on every signal-strength broadcast while the fragment is
 * started. The user types only the password, and either the submit button or the keyboard's done
 * action forwards both values.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class WifiConfigFragment extends AddDevBaseFragment {

    protected TextView wifiNameView;
    protected EditText passwordView;
    protected View submitButton;
    protected WifiInfo wifiInfo;

    /**
     * The SSID last shown, used to tell a real network change from a repeated broadcast.
     */
    private String lastSsid = null;
    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Signal-strength changes arrive often, which gives a regular trigger for noticing a
            // network switch.
            if (action.equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiInfo();
            }
        }
    };

    public static WifiConfigFragment newInstance(AddDevState state) {
        Logger.logLocation();
        WifiConfigFragment fragment = new WifiConfigFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", state);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Does nothing when no SSID is shown; an empty password is still passed on.
     */
    protected void submitWifiConfig() {
        String ssid = wifiNameView.getText().toString();
        String password = passwordView.getText().toString();
        if (!TextUtils.isEmpty(ssid)) {
            startFragment(WifiConnectFragment.newInstance(addState, ssid, password), true);
        }
    }

    protected void refreshWifiInfo() {
        wifiInfo = AppUtils.getWifiInfo(activity);
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            // Android reports this placeholder when no SSID is available, so it is treated like
            // having no connection.
            if ("<unknown ssid>".equals(ssid)) {
                ssid = null;
            }
            if (!TextUtils.isEmpty(ssid)) {
                // Drops the first and last characters, which are the double quotes Android puts
                // around a UTF-8 SSID; for example "Home" becomes Home.
                ssid = ssid.substring(1, ssid.length() - 1);
            }
        }

        if (ssid != null) {
            // The password is cleared only when the network really changes, so repeated broadcasts
            // for the same SSID keep what the user typed.
            if (!ssid.equals(lastSsid)) {
                lastSsid = ssid;
                wifiNameView.setText(ssid);
                passwordView.setText(null);
            }
        } else {
            // Resetting lastSsid makes the next network found count as a change.
            lastSsid = null;
            wifiNameView.setText(null);
            showWifiSwitchDialog(false);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_config, null);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {
        refreshWifiInfo();
    }

    @Override
    protected void setupViews() {
        if (addState.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (addState.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else if (addState.isAccessory()) {
            setTitle(R.string.title_adddev_add_accessory);
        }

        wifiNameView = findView(R.id.tv_wifi_name);

        passwordView = findView(R.id.tv_wifi_password);
        /** the traditional WIFI password not display ,set Password mode */
        passwordView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordView.setTypeface(Typeface.SANS_SERIF);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    submitWifiConfig();
                // Returning false lets the keyboard also run its own done handling.
                return false;
            }
        });

        submitButton = findView(R.id.btn_submit);
        submitButton.setEnabled(true);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitWifiConfig();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Registered in onStart and removed in onStop, so updates arrive only while the fragment
        // is started. The two calls must stay paired, because unregisterReceiver throws for a
        // receiver that is not registered.
        activity.registerReceiver(wifiReceiver, filter);
    }

    @Override
    public void onStop() {
        activity.unregisterReceiver(wifiReceiver);
        super.onStop();
    }
}
