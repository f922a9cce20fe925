/*
 * Failure page of the add flow, built through newInstance with the state that led here. errorCode
 * picks one of two content blocks: the Wi-Fi failure block for ERR_WIFI_FAIL, and the empty block
 * for every other value. For accessory flows, the empty block's title also depends on the code,
 * and ERR_DEV_EMPTY reduces the page to a single OK button. onViewCreated uses the views that
 * initViews looks up, so it depends on initViews having run first.
 */
package com.cydedex.ui.devadd;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.support.util.Logger;

@SuppressLint("ValidFragment")
public class AddDevFailedFragment extends AddDevBaseFragment {
    protected View llFailedContent;
    protected View llEmptyContent; 
    protected TextView btnCancel;
    protected TextView btnRetry;

    /**
     * Puts the state under "status_info", the key the base class onCreate reads back into
     * addState.
     */
    public static AddDevFailedFragment newInstance(AddDevState state) {
        Logger.logLocation();
        AddDevFailedFragment fragment = new AddDevFailedFragment();
        Bundle b = new Bundle();
        b.putSerializable("status_info", state);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup bodyContainer) {
        return inflater.inflate(R.layout.devadd_fragment_failed, null);
    }

    @Override
    protected void onViewCreated(Bundle savedInstanceState) {

        // Any code other than ERR_WIFI_FAIL, ERR_NULL included, shows the empty block. For
        // example, DeviceQueryCallback's code 2 lands here in the else branch.
        if (addState.errorCode == AddDevState.ERR_WIFI_FAIL) {
            llFailedContent.setVisibility(View.VISIBLE);
            llEmptyContent.setVisibility(View.GONE);
        } else {
            llFailedContent.setVisibility(View.GONE);
            llEmptyContent.setVisibility(View.VISIBLE);
        }

        if (addState.isAccessory()) {
            TextView tvEmptyTitle = llEmptyContent.findViewById(R.id.tv_empty_tip_1);
            TextView tvEmptyContent = llEmptyContent.findViewById(R.id.tv_empty_tip_2);
            // INVISIBLE rather than GONE, so the second tip keeps its space in the layout.
            tvEmptyContent.setVisibility(View.INVISIBLE);

            switch (addState.errorCode) {
                case AddDevState.ERR_ACC_EMPTY :
                    tvEmptyTitle.setText(R.string.txt_adddev_failed_no_accessory);
    
                    break;
    
                case AddDevState.ERR_DEV_EMPTY :
                    tvEmptyTitle.setText(R.string.txt_adddev_failed_no_avail_dev);
                    // With cancel hidden, the retry button is relabelled OK but still runs the
                    // retry handling in clickListener.
                    btnCancel.setVisibility(View.GONE);
                    btnRetry.setText(R.string.ok);
                    break;
                  
                default :
    
                    break;
            }
        }
    }

    @Override
    protected void initViews() {
        // Every type other than wireless and smart kit, ezlink and QR code included, gets the
        // accessory title.
        if (addState.isWireless()) {
            setTitle(R.string.title_adddev_add_wireless);
        } else if (addState.isSmartKit()) {
            setTitle(R.string.title_adddev_add_smart_kit);
        } else {
            setTitle(R.string.title_adddev_add_accessory);
        }

        llFailedContent = findView(R.id.ll_failed_content);
        llEmptyContent = findView(R.id.ll_empty_content);
        btnCancel = (TextView) findView(R.id.btn_cancel);
        btnRetry = (TextView) findView(R.id.btn_retry);

        btnCancel.setOnClickListener(clickListener);
        btnRetry.setOnClickListener(clickListener);
    }

    /**
     * A field initialised at construction, so it already exists when initViews attaches it to both
     * buttons.
     */
    final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel :
                    closePage();
                    break;

                case R.id.btn_retry :
                    // Only an accessory flow started from device settings returns there. Every
                    // other retry pushes a fresh menu page on top.
                    if (addState.isAccessory() && addState.isOperationFromDevSet) {
                        finishToDeviceSettings();
                    } else {
                        addFragment(new AddDevMainFragment(), true);
                    }
                    break;
            
                default :
    
                    break;
            }
        }
    };
}
