/*
 * Shows the phone's current Wi-Fi network name during QR-code adding and lets the user continue to
 * the password step or open the system Wi-Fi settings. The name is read through requestWifiInfo,
 * which asks for fine location permission first. It runs once when the content is created and
 * again on every signal-strength broadcast while the fragment is started. onStart also plays an
 * audio prompt from a raw resource, and onStop unregisters the receiver and releases the player.
 * The 5 GHz notices are hidden only when addState.is_support_5G is 1.
 */
package com.cydedex.ui.devadd.scan;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.library.permission.PermissionCallback;
import com.cydedex.library.permission.PermissionRequest;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.LocationHelper;
import com.cydedex.support.util.Logger;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class QrWifiSsidFragment extends AddDevBaseFragment {

    private TextView fiveGNotSupportedView;
    private TextView fiveGSupportText;
    private TextView changeWifiButton;
    private View nextButton;
    private MediaPlayer mediaPlayer;
    private TextView currentWifiText;
    private WifiInfo wifiInfo;
    /**
     * Last name shown, used to skip redundant label updates; it is null when no usable name is
     * known.
     */
    private String ssid;

    public static QrWifiSsidFragment newInstance(AddDevState info) {
        Logger.logLocation();
        QrWifiSsidFragment fragment = new QrWifiSsidFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("status_info", info);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Built in an instance initializer so it exists before onStart registers it; each RSSI change
     * triggers a fresh name read.
     */
    final BroadcastReceiver wifiRssiReceiver;
    {
        wifiRssiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                    requestWifiInfo();
                }
            }
        };
    }

    /**
     * Android wraps readable SSIDs in double quotes and reports "<unknown ssid>" when the name is
     * not available to the app. For example, "\"Home\"" becomes Home, while "<unknown ssid>" or a
     * missing WifiInfo becomes null, which clears the label and calls showWifiSwitchDialog(false).
     */
    private void updateWifiName() {
        WifiInfo info = AppUtils.getWifiInfo(context);
        wifiInfo = info;
        String name = null;
        if (wifiInfo != null) {
            name = wifiInfo.getSSID();
            if (!TextUtils.isEmpty(name)) {
                // The length check stops a lone quote character from reaching substring(1, 0),
                // which would throw.
                if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                    // strip the surrounding quotes of the SSID
                    name = name.substring(1, name.length() - 1);
                } else if ("<unknown ssid>".equals(name)) {
                    name = null;
                }
            }
        }
        if (name != null) {
            // Only a changed name rewrites the label, so repeated broadcasts on the same network
            // change nothing visible.
            if (!name.equals(ssid)) {
                ssid = name;
                currentWifiText.setText(ssid);
            }
        } else {
            ssid = null;
            currentWifiText.setText(null);
            showWifiSwitchDialog(false);
        }
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        if (immersionBar != null) {
            immersionBar.statusBarDarkFont(true, 16).init();
        }

        fiveGSupportText.setVisibility(addState.is_support_5G == 1 ? View.GONE : View.VISIBLE);
        fiveGNotSupportedView.setVisibility(addState.is_support_5G == 1 ? View.GONE : View.VISIBLE);

        requestWifiInfo();
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_wifi_config_ssid, null);
    }

    /**
     * Moves on only when the label holds text, so a cleared name keeps the user on this screen;
     * the password fragment receives addState and null.
     */
    protected void onNextClicked() {
        String tmpSSID = currentWifiText.getText().toString();
        if (!TextUtils.isEmpty(tmpSSID)) {
            replaceFragment(WifiPasswordFragment.newInstance(addState, null), true);
        }
    }

    protected void requestWifiInfo() {
        // Android ties reading the Wi-Fi SSID to location permission. When it is granted, the name
        // is read only if location services are on; otherwise a toast asks the user to turn them
        // on.
        PermissionRequest.with(this).requestCode(200).permissions(android.Manifest.permission.ACCESS_FINE_LOCATION).callback(new PermissionCallback() {
            @Override
            public void onGranted(int requestCode) {
                boolean isLocationEnable = LocationHelper.getInstance(getContext()).isLocationEnabled();
                if (isLocationEnable) {
                    updateWifiName();
                } else {
                    showToast("to get the wifi name please turn location on,then try again!");
                }
            }

            @Override
            public void onDenied(int requestCode) {
                // Even without the permission the name is still read, so the label reflects
                // whatever the system returns, and a toast then explains the need.
                updateWifiName();
                showToast(getResources().getString(R.string.need_current_wifi));
            }
        }).request();
    }

    @Override
    protected void initView() {
        setTitle(R.string.txt_adddev_type_qr_title);
        currentWifiText = (TextView) findView(R.id.tv_current_wifi);
        nextButton = findView(R.id.btn_next);
        fiveGSupportText = (TextView) findView(R.id.tv_5g_no_support);
        fiveGNotSupportedView = (TextView) findView(R.id.dev_add_qr_wifi_no_5g);
        changeWifiButton = (TextView) findView(R.id.tv_change);

        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClicked();
            }
        });

        changeWifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves for the system Wi-Fi settings; on return, onStart registers the receiver
                // again and the next RSSI broadcast refreshes the name.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Registered here and unregistered in onStop, so each start holds exactly one
        // registration; unregistering a receiver that is not registered would throw.
        context.registerReceiver(wifiRssiReceiver, wifiFilter);

        // The null check keeps a single player per start; onStop releases it and nulls the field,
        // so the prompt plays again on the next start.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.qrcode_v2_ssid);
            mediaPlayer.setVolume(0.8f, 0.8f);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
        }
    }

    @Override
    public void onStop() {
        context.unregisterReceiver(wifiRssiReceiver);
        super.onStop();
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
