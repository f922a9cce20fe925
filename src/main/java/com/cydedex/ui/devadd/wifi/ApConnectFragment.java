/*
 * Shows a loading animation while the host activity polls, and listens on the event bus for
 * whichever of events 325 and 323 arrives first. The finished flag makes that first event final
 * and ignores any later one, so this fragment is replaced only once. On 325 the host's first
 * pending device is passed to DeviceNameFragment. On 323 the host's pending messages are
 * cancelled, ERR_WIFI_FAIL is stored in addState, and the failure screen is shown.
 */
package com.cydedex.ui.devadd.wifi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.common.CommonIcons;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.widget.AnimateImage;
import com.cydedex.ui.devadd.AddDevBaseFragment;
import com.cydedex.ui.devadd.AddDeviceActivity;
import com.cydedex.ui.devadd.WifiConnectFailedFragment;
import com.cydedex.ui.devadd.scan.DeviceNameFragment;

/**
 * The device has the home Wi-Fi details and the phone is back online: waits until the device
 * reports to the cloud as adding (the host polls, event 325), then names it. When the host's
 * 90 s prompt (event 323) comes first, the Wi-Fi step has failed.
 */
public class ApConnectFragment extends AddDevBaseFragment {

    private AnimateImage loadingImage;
    /**
     * Set by the first handled 325 or 323. Without it, a later event could call replaceFragment a
     * second time.
     */
    private boolean finished = false;

    public static ApConnectFragment newInstance(AddDevState addState) {
        ApConnectFragment fragment = new ApConnectFragment();
        Bundle args = new Bundle();
        args.putSerializable("status_info", addState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returning true is what lets handleMessage receive the host's events.
     */
    @Override
    protected boolean useEventBus() {
        return true;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.devadd_fragment_wifi_connect_zink, null);
    }

    @Override
    protected void initView() {
        setTitleRes(R.string.txt_adddev_devtype_zink);
        ((TextView) findView(R.id.tv_device_found)).setText("");
        loadingImage = (AnimateImage) findView(R.id.piv_content);
        loadingImage.setImageResources(CommonIcons.LOADING_FRAMES);
        loadingImage.startAnimation(750L);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Under any host other than AddDeviceActivity, nothing is polled and handleMessage returns
        // early for every event, so the loader simply keeps spinning.
        if (getActivity() instanceof AddDeviceActivity) {
            ((AddDeviceActivity) getActivity()).startPolling();
        }
    }

    @Override
    protected void handleMessage(EventMessage msg) {
        if (finished || !(getActivity() instanceof AddDeviceActivity)) {
            return;
        }
        AddDeviceActivity host = (AddDeviceActivity) getActivity();
        if (msg.what == 325) {
            finished = true;
            replaceFragment(DeviceNameFragment.newInstance(addState, host.getFirstPendingDevice()), true);
        } else if (msg.what == 323) {
            finished = true;
            host.cancelPendingMessages();
            addState.errorCode = AddDevState.ERR_WIFI_FAIL;
            replaceFragment(WifiConnectFailedFragment.newInstance(addState), true);
        }
    }

    @Override
    public void onDestroy() {
        // Null when onDestroy runs before initView has set it.
        if (loadingImage != null) {
            loadingImage.stopAnimation();
        }
        super.onDestroy();
    }
}
