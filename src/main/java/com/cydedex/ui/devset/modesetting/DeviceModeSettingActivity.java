/*
 * Shows one tab per scene mode for a single device, each tab a ModeSettingFragment holding that
 * mode's alarm push item. Two independent asynchronous requests fetch the device's per-mode switch
 * items and the mode list. Flags record which request has answered, and whichever callback arrives
 * second calls onDataLoaded. A loading dialog covers the wait, and a failure view replaces the
 * pager when no mode list was obtained.
 */
package com.cydedex.ui.devset.modesetting;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.cydedex.R;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ModeInfo;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.helper.LoginManager2;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.library.base.BaseActivity2;
import com.cydedex.library.base.FragmentAdapter;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.pageslidetabview.PagerSlidingTabStrip;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 设置模式
 */
@SuppressWarnings("unused")
public class DeviceModeSettingActivity extends BaseActivity2 {
    private DeviceItem deviceItem;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private List<ModeInfo> modes;
    /**
     * Starts empty rather than null, so a failed switch request leaves zero items and zero pages
     * instead of a NullPointerException.
     */
    private List<PushAlarmItem> alarmItems = new ArrayList<>();
    private View failedView;
    private Dialog loadingDialog;
    /**
     * Set by the switch callback; together with modeListLoaded it lets the later of the two
     * callbacks build the tabs.
     */
    private boolean switchLoaded;
    private boolean modeListLoaded;

    private void showModeTabs(boolean success) {
        loadingDialog.dismiss();

        if (success) {
            viewPager.setAdapter(new FragmentAdapter(getSupportFragmentManager()) {
                @SuppressWarnings("ConstantConditions")
                @Override
                public Fragment[] getFragments() {
                    // Modes and alarm items are paired by index, and only as many pages are built
                    // as both lists cover; 4 modes and 3 items give 3 pages.
                    int count = Math.min(modes.size(), alarmItems.size());
                    Fragment[] fragments = new Fragment[count];
                    for (int i = 0; i < count; i++) {
                        fragments[i] = ModeSettingFragment.newInstance(deviceItem, modes.get(i).mode_type, alarmItems.get(i));
                    }
                    return fragments;
                }

                @Override
                public int getCount() {
                    return Math.min(modes.size(), alarmItems.size());
                }

                @Override
                public CharSequence[] getTitles() {
                    CharSequence[] titles = new CharSequence[modes.size()];
                    for (int i = 0; i < modes.size(); i++) {
                        titles[i] = modes.get(i).mode_name;
                    }
                    return titles;
                }
            });
            // Tabs stretch to fill the strip only when there are at most 4 pages.
            tabStrip.setShouldExpand(viewPager.getAdapter().getCount() <= 4);
            tabStrip.setViewPager(viewPager);
        } else {
            // Failure hides the pager that beginLoading made visible and shows the failure view.
            viewPager.setVisibility(View.GONE);
            failedView.setVisibility(View.VISIBLE);
        }
    }

    private void onDataLoaded() {
        // Success depends only on the mode list: modes stays null when the first answer is null or
        // empty, while a failed switch request still counts as success with zero pages.
        showModeTabs(modes != null);
    }


    @SuppressWarnings("Convert2Lambda")
    private void loadModeData() {
        Logger.debug("getDeviceModeSwitchValue()");
        // Both flags are cleared before sending so that a reload waits for fresh answers to both
        // requests.
        switchLoaded = false;
        modeListLoaded = false;
        // The result map is keyed by physical_id, and only this device's entry is used; -1 is
        // passed as given.
        DeviceManager.getInstance().loadModeSwitches(deviceItem.physical_id, -1, new DeviceManager.DeviceModeCallback() {
            @Override
            public void onResult(int resultCode, Map<String, List<PushAlarmItem>> result) {
                switchLoaded = true;
                boolean success = ResultUtils.isSuccess(resultCode);

                if (success && result != null && result.containsKey(deviceItem.physical_id)) {
                    alarmItems = result.get(deviceItem.physical_id);
                }
                if (switchLoaded && modeListLoaded) {
                    onDataLoaded();
                }
            }
        });

        LoginManager2.getModeList(new ApiCallbacks.ListListener<ModeInfo>() {
            @Override
            public void onResult(int resultCode, List<ModeInfo> list) {
                modeListLoaded = true;
                // A null or empty list keeps any earlier modes untouched, and a non-empty one
                // replaces their content in place.
                if (list != null && list.size() > 0) {
                    if (modes == null) {
                        modes = new ArrayList<>();
                    } else {
                        modes.clear();
                    }
                    modes.addAll(list);
                }
                if (switchLoaded && modeListLoaded) {
                    onDataLoaded();
                }
            }
        });
    }

    private void beginLoading() {
        Logger.debug("getUserSceneMode()");
        viewPager.setVisibility(View.VISIBLE);
        failedView.setVisibility(View.GONE);
        // showModeTabs dismisses the dialog stored here.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(this);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_mode_setting);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        failedView = findViewById(R.id.get_data_failed);

        setTitle(R.string.title_txt_setting_item_mode_setting);
        deviceItem = (DeviceItem) getSerializeFromExtra("extra_device_item");
        // beginLoading runs first so loadingDialog exists before either callback can reach
        // showModeTabs.
        beginLoading();
        loadModeData();
    }
}
