/*
 * Shows a waiting screen with a button that opens Wi-Fi settings. When the phone has some
 * connection but not the hub's Wi-Fi, this screen is replaced by ApConnectFragment.
 * checkConnectivity decides this; it runs on every connectivity broadcast, which the receiver
 * hears between onStart and onStop, and again on each onResume. The receiver is registered on the
 * application object, so the onStop unregister is what stops it.
 */
package com.cydedex.ui.devadd.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cydedex.CydedexApp;
import com.cydedex.R;
import com.cydedex.support.widget.LoadingBtn;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class SoftApWaitFragment extends AddDevBaseFragment implements View.OnClickListener {


    protected TextView contentView;

    /**
     * 获取实例
     */
    public static SoftApWaitFragment newInstance(AddDevState state) {

        SoftApWaitFragment fragment = new SoftApWaitFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", state);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected void initData(Bundle savedInstance) {
    }

    /**
     * Leaves this screen only when some network, mobile or Wi-Fi, is up and the Wi-Fi is not the
     * hub's. For example, mobile data on with Wi-Fi off navigates, Wi-Fi on the hub stays, and no
     * connection at all stays.
     */
    private void checkConnectivity() {
        ConnectivityManager connManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if ((mMobile != null && mMobile.isConnected())
                || (mWifi != null && mWifi.isConnected())) {
            if (mWifi == null || mWifi.isConnected() == false || isConnectedToHubWifi() == false) {
                replaceFragment(ApConnectFragment.newInstance(addState), true);
            }
        }
    }

    /**
     * Any connectivity broadcast reruns the check, whatever network change it reports.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkConnectivity();
        }
    };

    private void registerConnectivityReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so it outlives the fragment unless onStop
        // unregisters it.
        CydedexApp.getInstance().registerReceiver(connectivityReceiver, filter);
    }

    private void unregisterConnectivityReceiver() {
        if (connectivityReceiver != null) {
            CydedexApp.getInstance().unregisterReceiver(connectivityReceiver);
        }
    }

    protected void checkConnectivityOnResume() {
        checkConnectivity();
    }

    @Override
    protected void initViews() {
        setTitleRes(R.string.txt_adddev_devtype_zink);

        contentView = (TextView) findView(R.id.tv_content);
        LoadingBtn submitBtn = (LoadingBtn) findView(R.id.btn_submit);
        submitBtn.setText(R.string.text_softap_goto_wifi_setting);
        submitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                 int sdkVersion = Build.VERSION.SDK_INT;
                // On Android 13+ without NEARBY_WIFI_DEVICES, this click only requests the
                // permission and does not open settings. Android 10 and later use the settings
                // panel, and older versions open the full Wi-Fi settings screen.
                if (sdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.NEARBY_WIFI_DEVICES)
                            != PackageManager.PERMISSION_GRANTED) {
                        // 如果没有权限，请求权限
                        requestPermissions(new String[]{
                                        Manifest.permission.NEARBY_WIFI_DEVICES},
                                999);
                    } else {
                        Intent wifiSettings = new Intent(Settings.Panel.ACTION_WIFI);
                        startActivity(wifiSettings);
                    }

                }else if(sdkVersion >= Build.VERSION_CODES.Q){
                    Intent wifiSettings = new Intent(Settings.Panel.ACTION_WIFI);
                    startActivity(wifiSettings);
                }else{
                    Intent wifiSettings = new Intent(Settings.ACTION_WIFI_SETTINGS);
                    startActivity(wifiSettings);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from settings does not always produce a broadcast that reaches this
        // receiver, so the check runs again on every resume.
        checkConnectivityOnResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        registerConnectivityReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterConnectivityReceiver();
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        return inflater.inflate(R.layout.devadd_fragment_softapp_connecting2, null);
    }
}
