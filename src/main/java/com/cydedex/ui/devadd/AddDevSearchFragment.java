/*
 * Runs one scan when the page opens, under a looping loading animation, and routes the result. An
 * empty result shows the empty view with its two buttons. Otherwise the list is handed on: to
 * SelectDeviceFragment for a smart kit, or to DeviceFoundFragment with every addable device
 * ticked. The scanner is kept in a field so onDestroyView can stop it, and the callback checks
 * isActive so a late result does not touch the views of a closed page. The Wi-Fi button opens
 * WifiConfigFragment only while the phone is on Wi-Fi; otherwise it shows the switch dialog first.
 */
package com.cydedex.ui.devadd;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.common.CommonIcons;
import com.cydedex.data.device.AddDevInfo;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.BluetoothHelper;
import com.cydedex.support.widget.AnimateImage;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks for devices on the phone's network. Smart kits found go to the list to pick one from,
 * other devices to the found-devices list. When nothing answers, the user searches again or puts
 * the device on Wi-Fi by smart link.
 */
public class AddDevSearchFragment extends AddDevBaseFragment implements View.OnClickListener {

    private AnimateImage searchImage;
    private View emptyView;
    /**
     * The scanner from the latest startSearch; onDestroyView stops it and clears the field.
     */
    private BluetoothHelper scanner;

    public static AddDevSearchFragment newInstance(AddDevState addState) {
        AddDevSearchFragment fragment = new AddDevSearchFragment();
        Bundle args = new Bundle();
        // Every fragment in this flow stores its AddDevState under the same "status_info" key.
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_devadd_search, container, false);
    }

    @Override
    protected void initViews() {
        if (addState.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else {
            setTitle(R.string.title_adddev_add_wireless);
        }
        searchImage = (AnimateImage) findView(R.id.piv_content);
        searchImage.setImageResources(CommonIcons.LOADING_FRAMES);
        emptyView = findView(R.id.ll_search_empty);
        findView(R.id.btn_search_again).setOnClickListener(this);
        findView(R.id.btn_wifi_config).setOnClickListener(this);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        startSearch();
    }

    private void startSearch() {
        // Hides the empty view first, so a search started again after an empty result goes back to
        // the loading look.
        emptyView.setVisibility(View.GONE);
        searchImage.startAnimation(750);
        scanner = new BluetoothHelper();
        scanner.startScan(new BluetoothHelper.ScanResultCallback() {
            @Override
            public void onResult(List<AddDevInfo> devices) {
                if (!isActive()) {
                    return;
                }
                // The animation stops on any result, empty or not, before the branch picks what to
                // show.
                searchImage.stopAnimation();
                if (AppUtils.isListEmpty(devices)) {
                    emptyView.setVisibility(View.VISIBLE);
                } else if (addState.isSmartKit()) {
                    // The result is copied into an ArrayList because the next pages take it as a
                    // parcelable list argument.
                    startFragment(SelectDeviceFragment.newInstance(addState, new ArrayList<>(devices)), true);
                } else {
                    startFragment(DeviceFoundFragment.newInstance(addState, new ArrayList<>(devices), true), true);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_search_again) {
            startSearch();
        } else if (v.getId() == R.id.btn_wifi_config) {
            if (AppUtils.isConnectedToWifi(context)) {
                startFragment(WifiConfigFragment.newInstance(addState), true);
            } else {
                showWifiSwitchDialog(true);
            }
        }
    }

    @Override
    public void onDestroyView() {
        if (scanner != null) {
            scanner.stopScan();
            scanner = null;
        }
        searchImage.stopAnimation();
        super.onDestroyView();
    }
}
