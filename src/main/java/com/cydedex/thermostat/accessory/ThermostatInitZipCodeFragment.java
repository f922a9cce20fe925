/*
 * Asks for a five-character zip code in a GridEditText and moves on to ThermostatInitNameFragment
 * once it is complete. A global layout listener estimates whether the soft keyboard is open. When
 * it is, the listener hooks an immersionBar keyboard listener that records keyboardShown and
 * scrolls the form down. Next proceeds directly only when the keyboard is closed. Otherwise it
 * hides the keyboard, and the handler polls every 100 ms until keyboardShown turns false before
 * taking the step.
 */
package com.cydedex.thermostat.accessory;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.immersionbar.OnKeyboardListener;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.GridEditText;

public class ThermostatInitZipCodeFragment extends BaseFragment implements View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * This is static, so its value is shared by all instances and outlives any one fragment. Only
     * the keyboard listener sets it to true; initViews resets it for each new view.
     */
    private static boolean keyboardShown = false;
    private DeviceItem deviceItem;
    private ScrollView scrollView;
    private View nextButton;
    private GridEditText zipEdit;
    /**
     * The two message codes share one handler: scrollMessage scrolls to the bottom, and
     * checkMessage retries goToNextStep.
     */
    private int scrollMessage = 1;
    private int checkMessage = 2;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == scrollMessage) {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            } else if (msg.what == checkMessage) {
                if (!keyboardShown) {
                    goToNextStep();
                } else {
                    // There is no retry limit; the message keeps reposting as long as
                    // keyboardShown stays true.
                    handler.sendEmptyMessageDelayed(checkMessage, 100);
                }
            }
        }
    };

    public static ThermostatInitZipCodeFragment newInstance(DeviceItem deviceItem) {
        ThermostatInitZipCodeFragment fragment = new ThermostatInitZipCodeFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** 跳转下一步 */
    private void goToNextStep() {
        String code = zipEdit.getText().toString();
        // Anything other than exactly five characters, such as a four-character entry, returns
        // without moving on, even when called from the handler.
        if (TextUtils.isEmpty(code) || code.length() != 5) {
            return;
        }
        replaceFragment(ThermostatInitNameFragment.newInstance(deviceItem, code));
    }

    /** 显示后随即隐藏键盘 */
    private void showKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(zipEdit, InputMethodManager.SHOW_FORCED);
        inputMethodManager.hideSoftInputFromWindow(zipEdit.getWindowToken(), 0);
    }

    /** 隐藏键盘 */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(zipEdit.getWindowToken(), 0);
    }

    @Override
    protected void initTitle(Bundle savedInstanceState) {
        setTitle(R.string.txt_thermostat_init_1);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View view = layoutInflater.inflate(R.layout.fragment_thermostat_init_zip_code, null);
        return view;
    }

    @Override
    protected void initViews() {
        scrollView = (ScrollView) findView(R.id.scroll_view);
        zipEdit = (GridEditText) findView(R.id.get_zip_code);
        keyboardShown = false;
        zipEdit.getViewTreeObserver().addOnGlobalLayoutListener(this);
        zipEdit.setOnInputFinishListener(new GridEditText.OnInputFinishListener() {
            @Override
            public void onInputFinish(boolean full, String number) {
                // Next is enabled only while the grid reports full.
                nextButton.setEnabled(full);
            }
        });
        nextButton = findView(R.id.tv_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_next: {
                if (!keyboardShown) {
                    goToNextStep();
                } else {
                    hideKeyboard();
                    // The flag is updated later by the keyboard listener, so the handler checks it
                    // again after 100 ms instead of stepping now.
                    handler.sendEmptyMessageDelayed(checkMessage, 100);
                }
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending scroll and check messages are dropped so neither runs after the fragment is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        // 获取当前界面可视部分
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
        // 获取屏幕的高度
        int screenHeight = getActivity().getWindow().getDecorView().getRootView().getHeight();
        // 计算键盘高度
        int keyboardHeight = screenHeight - r.bottom;
        // The keyboard counts as shown when it covers more than a third of the root height. For a
        // 1920 px root and a visible bottom of 1100 px, 820 > 640, so it is shown; a bottom of
        // 1920 gives 0, so it is not.
        boolean shown = keyboardHeight > screenHeight / 3;
        // Each layout pass that detects the keyboard configures immersionBar again. Its listener,
        // not this method, writes keyboardShown and schedules a scroll 200 ms after the keyboard
        // appears.
        if (immersionBar != null && shown) {
            immersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE).setOnKeyboardListener(new OnKeyboardListener() {
                @Override
                public void onKeyboardChange(boolean isPopup, int keyboardHeight) {
                    keyboardShown = isPopup;
                    if (isPopup) {
                        handler.sendEmptyMessageDelayed(scrollMessage, 200);
                    }
                }
            }).init();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Makes the show-then-hide keyboard call before the base back handling decides the return
        // value.
        showKeyboard();
        return super.onBackPressed();
    }
}
