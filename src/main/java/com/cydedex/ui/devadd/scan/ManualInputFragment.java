/*
 * Lets the user type a device ID by hand and passes it to requestAddDevice, showing a toast
 * instead when the field is empty. An immersion-bar keyboard listener keeps keyboardVisible
 * current and scrolls the form to the bottom when the keyboard opens. Tapping next while the
 * keyboard is up hides it and polls through the handler until the listener reports it closed, then
 * submits. The handler is emptied and dropped in onDestroy, so nothing it queued runs after that.
 */
package com.cydedex.ui.devadd.scan;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.widget.InputEditTextView;

public class ManualInputFragment extends DeviceAddBaseFragment {

    private ScrollView scrollView;
    private InputEditTextView deviceIdInput;
    private View nextButton;
    /**
     * Holds the last state the keyboard listener reported for this instance.
     */
    private boolean keyboardVisible;

    /**
     * What values the handler switches on; the keyboard listener and the next button post them.
     */
    private int scrollToBottomMessage = 1;
    private int checkKeyboardMessage = 2;
    /**
     * A check-keyboard message posts itself again every 100 ms while keyboardVisible is true, so
     * submission waits for the listener to report the keyboard closed. Example: tap at 0 ms,
     * keyboard reported hidden at 250 ms; the checks at 100 and 200 ms post again, and the one at
     * 300 ms submits.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollToBottomMessage) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (msg.what == checkKeyboardMessage) {
                if (!keyboardVisible) {
                    submitDeviceId();
                } else {
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        }
    };


    /**
     * Puts the add-device state in the arguments under "status_info", where the base fragment's
     * addState is expected to come from.
     */
    public static ManualInputFragment newInstance(AddDevState addState) {
        ManualInputFragment fragment = new ManualInputFragment();
        Bundle bundle = new Bundle();

        bundle.putSerializable("status_info", addState);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void initImmersionBar(Bundle savedInstanceState) {
        // With no immersion bar there is no listener, so keyboardVisible stays false and every tap
        // submits right away.
        if (immersionBar != null) {
            immersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
                    .setOnKeyboardListener(new OnKeyboardListener() {
                        @Override
                        public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                            keyboardVisible = isPopup;
                            if (isPopup) {
                                // Waits 200 ms before scrolling, which gives the resized layout
                                // time to settle so the input and button stay in view.
                                handler.sendEmptyMessageDelayed(scrollToBottomMessage, 200);
                            }
                        }
                    })
                    .init();
        }
    }


    @Override
    protected void initViews() {
        setTitle(R.string.add_product);
        scrollView = findView(R.id.scroll_view);
        deviceIdInput = findView(R.id.edit_device_id);
        nextButton = findView(R.id.tv_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keyboardVisible) {
                    submitDeviceId();
                } else {
                    hideKeyboard();
                    // Drops any check already queued, so repeated taps keep a single polling chain
                    // and submit only once.
                    handler.removeMessages(checkKeyboardMessage);
                    handler.sendEmptyMessageDelayed(checkKeyboardMessage, 100);
                }
            }
        });
    }

    private void submitDeviceId() {
        String deviceId = deviceIdInput.getText().toString();
        // TextUtils.isEmpty checks only the length, so a whitespace-only ID is still sent.
        if (TextUtils.isEmpty(deviceId)) {
            AppUtil.showShortToastRes(R.string.txt_adddev_type_qr_code_v2_scan_bar_code_manual_input_device_id_empty_tip);
        } else {
            // Only the typed ID is passed; the first argument is null here.
            requestAddDevice(null, deviceId);
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(deviceIdInput.getWindowToken(), 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears pending scroll and check messages so none of them runs on a destroyed view.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_qr_code_v2_fragment_scan_input_device_id, null);
    }
}
