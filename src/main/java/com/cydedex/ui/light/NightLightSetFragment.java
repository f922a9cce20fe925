/*
 * Settings screen for a night light, with three color views and three mode tabs, and one container
 * that shows a manual, timer or auto fragment. The device comes from the arguments in onCreate or,
 * failing that, is loaded by id in initData; initFragments then builds the mode fragments and
 * marks the device's current color and mode. Color clicks and the manual tab push the value
 * through DeviceManager and change the local copy and selection only on success. Timer and auto
 * only swap the shown fragment; those fragments get this screen as listener and can hand an
 * updated device back through onDeviceChanged.
 */
package com.cydedex.ui.light;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.ui.light.NightLightTimerFragment.OnScrollToBottomListener;

@SuppressLint("ValidFragment")
public class NightLightSetFragment extends BaseFragment implements View.OnClickListener,
        DeviceArgsFragment.OnDeviceChangedListener, NightLightTimerFragment.OnScrollToBottomListener {
    private DeviceItem deviceItem;
    private String deviceId;
    /**
     * Indexed by mode value (0 manual, 1 timer, 2 auto), the same order as modeViews, so
     * updateModeSelection uses one index for both.
     */
    private Fragment[] modeFragments;
    private View[] colorViews;
    private View[] modeViews;
    private ScrollView scrollView;

    /**
     * Stores the device under the same "device_item" key that onCreate reads back.
     */
    public static NightLightSetFragment newInstance(DeviceItem deviceItem) {
        NightLightSetFragment fragment = new NightLightSetFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Required by the interface; scroll requests from the timer fragment go to the listener
     * created in updateModeSelection instead.
     */
    @Override
    public void onScrollToBottom() {

    }

    /**
     * Needs initViews to have filled colorViews and modeViews. The mode call also puts that mode's
     * fragment into the container.
     */
    private void refreshSelection() {
        updateColorSelection(deviceItem.light_color);
        updateModeSelection(deviceItem.light_mode);
    }

    /**
     * The manual fragment needs no device, so it is created plain. Timer and auto get the device
     * in their arguments and this screen as listener so their saves reach deviceItem. Runs only
     * once deviceItem is known, either directly or from the load callback in initData.
     */
    private void initFragments() {
        NightLightManualFragment fragment0 = new NightLightManualFragment();
        DeviceArgsFragment fragment1 = NightLightTimerFragment.newInstance(deviceItem);
        DeviceArgsFragment fragment2 = NightLightAutoFragment.newInstance(deviceItem);
        fragment1.setDeviceChangedListener(this);
        fragment2.setDeviceChangedListener(this);
        modeFragments = new Fragment[]{fragment0, fragment1, fragment2};
        refreshSelection();
    }

    /**
     * Sends nothing when the color is already current. A loading dialog covers the call and is
     * dismissed in the callback whatever the result; the local value and highlight change only on
     * success, otherwise the error text is toasted.
     */
    private void setLightColor(final int index) {
        if (index != deviceItem.light_color) {
            final Dialog loadingDialog =
                    DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
            DeviceManager.getInstance().modifyDeviceAttr(deviceItem,
                    "light_color", index, new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int error) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            if (ResultUtils.isSuccess(error)) {
                                deviceItem.light_color = index;
                                updateColorSelection(index);
                            } else {
                                AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                            }
                        }
                    });
        }
    }

    /**
     * Same request flow as setLightColor, but for light_mode. When the mode is already current it
     * still reselects it, so tapping manual again shows the manual fragment.
     */
    private void setLightMode(final int index) {
        if (index != deviceItem.light_mode) {
            final Dialog loadingDialog =
                    DialogUtils.showLoadingDialogRes(activity, R.string.txt_wait_loading);
            DeviceManager.getInstance().modifyDeviceAttr(deviceItem,
                    "light_mode", index, new ApiCallbacks.ResultCallback() {
                        @Override
                        public void onResult(int error) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            if (ResultUtils.isSuccess(error)) {
                                deviceItem.light_mode = index;
                                updateModeSelection(index);
                            } else {
                                AppUtil.showShortToast(ResultUtils.getErrorMessage(error));
                            }
                        }
                    });
        } else {
            updateModeSelection(index);
        }
    }

    /**
     * Highlights the color view at index and clears the others; an index outside 0 to 2 leaves
     * every view unselected.
     */
    private void updateColorSelection(final int index) {
        if (index < 0 && index >= modeViews.length) {
            return;
        }
        for (int i = 0; i < colorViews.length; i++) {
            colorViews[i].setSelected(i == index);
        }
    }

    /**
     * Ignores indexes outside modeViews. Otherwise it highlights the tab and replaces the
     * container content with the matching fragment; for example, index 1 shows the timer fragment
     * and gives it a scroll listener.
     */
    private void updateModeSelection(final int index) {
        if (index < 0) {
            return;
        }
        if (index >= modeViews.length) {
            return;
        }
        for (int i = 0; i < modeViews.length; i++) {
            modeViews[i].setSelected(i == index);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment fragment = modeFragments[index];
        transaction.replace(R.id.fl_light_mode_container, fragment).commit();
        // The timer fragment calls this when its picker opens; posting runs fullScroll as a later
        // message on the UI thread, after the picker has been made visible.
        if (index == 1) {
            ((NightLightTimerFragment) fragment).setScrollListener(new OnScrollToBottomListener() {

                @Override
                public void onScrollToBottom() {
                    scrollView.post(new Runnable() {

                        @Override
                        public void run() {
                            scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });

                }
            });
        }

    }

    /**
     * Called by the timer and auto fragments; replaces the working copy so later color and mode
     * comparisons use the saved values.
     */
    @Override
    public void onDeviceChanged(DeviceItem deviceItem) {
        this.deviceItem = deviceItem;
    }

    /**
     * Without a device from the arguments, loads one by the "extra_device_id" argument and closes
     * the screen if the manager or the device is missing. The fragments are built only once a
     * device is present.
     */
    @Override
    protected void initData(Bundle bundle) {
        setTitleRes(R.string.txt_setting_item_night_light_settings);
        if (deviceItem == null) {
            deviceId = stringFromArguments("extra_device_id");
            DeviceManager manager = DeviceManager.getInstance();
            if (manager != null) {
                manager.getDevice(deviceId, new DeviceManager.DeviceCallback() {
                    @Override
                    public void onDeviceLoaded(DeviceItem data) {
                        if (data != null) {
                            NightLightSetFragment.this.deviceItem = data;
                            initFragments();
                        } else {
                            finish();
                        }
                    }
                });
            } else {
                finish();
            }
        } else {
            initFragments();
        }
    }

    /**
     * Array order sets the index each view stands for, matching onClick: colors 0, 1, 2 for warm
     * white, green and blue, and modes 0, 1, 2 for manual, timer and auto.
     */
    @Override
    protected void initViews() {
        View colorView0 = findView(R.id.ll_light_color_warm_white);
        View colorView1 = findView(R.id.ll_light_color_green);
        View colorView2 = findView(R.id.ll_light_color_blue);
        scrollView = (ScrollView) findView(R.id.scroll_layout);
        colorView0.setOnClickListener(this);
        colorView1.setOnClickListener(this);
        colorView2.setOnClickListener(this);
        colorViews = new View[]{colorView0, colorView1, colorView2,};

        View modeView0 = findView(R.id.tv_light_mode_manual);
        View modeView1 = findView(R.id.tv_light_mode_timer);
        View modeView2 = findView(R.id.tv_light_mode_auto);
        modeView0.setOnClickListener(this);
        modeView1.setOnClickListener(this);
        modeView2.setOnClickListener(this);
        modeViews = new View[]{modeView0, modeView1, modeView2};
    }

    /**
     * Colors and the manual tab go to the device at once. The timer and auto tabs only switch the
     * shown fragment and send no light_mode from here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_light_color_warm_white:
                setLightColor(0);
                break;
            case R.id.ll_light_color_green:
                setLightColor(1);
                break;
            case R.id.ll_light_color_blue:
                setLightColor(2);
                break;
            case R.id.tv_light_mode_manual:
                setLightMode(0);
                break;
            case R.id.tv_light_mode_timer:
                updateModeSelection(1);
                break;
            case R.id.tv_light_mode_auto:
                updateModeSelection(2);
                break;

            default:
                break;
        }
    }

    /**
     * Reads the device passed by newInstance; it stays null when the screen was opened with only a
     * device id, which initData then handles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    /**
     * Inflates with a null parent, so the layout is not attached here and its root gets no layout
     * parameters from a container.
     */
    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_night_light_set, null);
    }

}
