/*
 * Shows the phone's current Wi-Fi name, takes its password and hands both to
 * GenerateQrCodeFragment. refreshWifiInfo runs when the immersion bar is set up and again for each
 * signal-strength broadcast received between onStart and onStop. It keeps currentSsid, clears the
 * password when the network changes and shows a dialog when there is no Wi-Fi. Submitting from the
 * keyboard's done action or the next button uses the same wait-for-keyboard polling through the
 * handler. A spoken hint plays on each start and is released on stop.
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
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.InputEditTextView;
import com.cydedex.ui.devadd.AddDevBaseFragment;

@SuppressLint("ValidFragment")
public class WifiPasswordFragment extends AddDevBaseFragment {
    private ScrollView scrollView;
    private TextView currentWifiText;
    private InputEditTextView passwordInput;
    private View nextButton;

    /**
     * Last WifiInfo read by refreshWifiInfo; null when AppUtils returns none.
     */
    private WifiInfo currentWifi = null;
    private MediaPlayer hintPlayer;

    /**
     * Static, so the value is shared by every instance and holds the last keyboard state reported.
     * Each new page resets it to false in onCreate.
     */
    private static boolean keyboardVisible;

    private int scrollToBottomMessage = 1;
    private int checkKeyboardMessage = 2;
    /**
     * A check message posts itself again every 100 ms while the static keyboardVisible is true,
     * and submits once it turns false.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollToBottomMessage) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (msg.what == checkKeyboardMessage) {
                if (!keyboardVisible) {
                    submitPassword();
                } else {
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        }
    };

    /**
     * A password is stored only when non-empty; initViews puts it back in the input.
     */
    public static WifiPasswordFragment newInstance(AddDevState addState, String password) {
        Logger.logLocation();
        WifiPasswordFragment fragment = new WifiPasswordFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("status_info", addState);
        if (!TextUtils.isEmpty(password)) {
            bundle.putString("extra_password", password);
        }
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initImmersionBar(Bundle savedInstanceState) {
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .setOnKeyboardListener(new OnKeyboardListener() {
                        @Override
                        public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                            keyboardVisible = isPopup;
                            if (isPopup) {
                                handler.sendEmptyMessageDelayed(scrollToBottomMessage, 200);
                            }
                        }
                    })
                    .init();
        }
        // Runs whether or not the immersion bar exists, so the Wi-Fi name is read even without a
        // keyboard listener.
        refreshWifiInfo();
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_adddev_type_qr_title);
        scrollView = findView(R.id.scroll_view);
        currentWifiText = findView(R.id.tv_current_wifi);
        passwordInput = findView(R.id.input_password);
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the done action is handled, and returning false leaves the event unconsumed
                // so default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (!keyboardVisible) {
                        submitPassword();
                    } else {
                        hideKeyboard();
                        handler.removeMessages(checkKeyboardMessage);
                        handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                    }
                }
                return false;
            }
        });
        nextButton = findView(R.id.btn_next);
        // The button stays enabled whatever is typed, so an empty password can be submitted.
        nextButton.setEnabled(true);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keyboardVisible) {
                    submitPassword();
                } else {
                    hideKeyboard();
                    handler.removeMessages(checkKeyboardMessage);
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        });

        String password = stringFromArguments("extra_password");
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }
    }

    private void submitPassword() {
        String password = passwordInput.getText().toString();
        // With no known SSID the tap does nothing; an empty password is passed on as it is.
        if (!TextUtils.isEmpty(currentSsid)) {
            addFragment(GenerateQrCodeFragment.newInstance(addState, currentSsid, password), true);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
    }

    private String currentSsid;

    protected void refreshWifiInfo() {
        currentWifi = AppUtils.getWifiInfo(activity);
        // Stays null when there is no WifiInfo, which leads to the no-Wi-Fi branch below.
        String ssid = null;
        if (currentWifi != null) {
            ssid = currentWifi.getSSID();
            // Drops the quotes getSSID puts around a plain-text name, when both are present. For
            // example, "\"Home\"" becomes "Home". The "<unknown ssid>" placeholder counts as no
            // Wi-Fi.
            if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\""))
                ssid = ssid.substring(1, ssid.length() - 1); //delete double quotation
            else if ("<unknown ssid>".equals(ssid))
                ssid = null;
        }
        // No usable SSID clears the stored name and the label and calls showWifiSwitchDialog with
        // false.
        if (ssid == null) {
            currentSsid = null;
            currentWifiText.setText(null);
            showWifiSwitchDialog(false);
        } else if (!ssid.equals(currentSsid)) {
            currentSsid = ssid;
            currentWifiText.setText(currentSsid);
            passwordInput.setText(null);
        }
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_wifi_config_pwd, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new page starts from false, since the static flag may still hold a previous page's
        // value.
        keyboardVisible = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears queued scroll and check messages so none of them runs after destruction.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so the name refreshes only while the page
        // is started.
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);

        activity.registerReceiver(wifiReceiver, filter);
        // A new hint player is created and started on each start, because onStop always stops and
        // releases it.
        if (hintPlayer == null) {
            hintPlayer = MediaPlayer.create(activity, R.raw.qrcode_v2_wifi_pwd);
            hintPlayer.setVolume(0.8f, 0.8f);
            hintPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            hintPlayer.start();
        }
    }

    @Override
    public void onStop() {
        // Unregisters before calling super, pairing with the registration in onStart.
        activity.unregisterReceiver(wifiReceiver);
        super.onStop();

        if (hintPlayer != null) {
            hintPlayer.stop();
            hintPlayer.release();
            hintPlayer = null;
        }
    }

    final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Signal-strength change is the only action in the filter, and each one re-reads the
            // current network.
            if (intent.getAction().equals(WifiManager.RSSI_CHANGED_ACTION)) {
                refreshWifiInfo();
            }
        }
    };
}
