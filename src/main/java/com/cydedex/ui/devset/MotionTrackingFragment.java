/*
 * Toggles a device's motion_trace attribute with one switch. onCreate loads the DeviceItem from
 * DeviceManager by the id argument. initView shows the switch on only when motion_trace is 1 and
 * attaches TrackingCheckedListener. A change puts the switch into loading and calls
 * modifyDeviceAttr. On success loading ends and the cached motion_trace takes the new value; on
 * failure the switch's cancel is called instead.
 */
package com.cydedex.ui.devset;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;

public class MotionTrackingFragment extends BaseFragment {

    private TextTextItemView itemView;
    private LoadingSwitch trackingSwitch;
    private DeviceItem deviceItem;
    private TrackingCheckedListener listener;

    public static MotionTrackingFragment newInstance(String devID) {
        MotionTrackingFragment f = new MotionTrackingFragment();

        Bundle args = new Bundle();
        // Stored with putSerializable and read back with stringFromArguments under the same key.
        args.putSerializable("extra_device_id", devID);
        f.setArguments(args);

        return f;
    }

    @Override
    protected void initView() {
        setTitleRes(R.string.txt_setting_item_motion_tracking);

        itemView = (TextTextItemView) findViewById(R.id.item_motion_tracking);
        trackingSwitch = itemView.getLoadingSwitchView();
        listener = new TrackingCheckedListener();
        itemView.setOnCheckedChangedListener(listener);
        // Any motion_trace value other than 1 shows the switch as off.
        trackingSwitch.setState(deviceItem.motion_trace == 1 ? 1 : 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String devId = stringFromArguments("extra_device_id");
        deviceItem = DeviceManager.getInstance().getDevice(devId);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_motion_tracking, container, false);
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    /**
     * Sends the switch's value as the new motion_trace value and touches the cached item only
     * after success.
     */
    private class TrackingCheckedListener implements LoadingSwitch.OnCheckedChangedListener {
        @Override
        public void onCheckedChanged(View view, final int checked) {
            trackingSwitch.setLoading(true);
            DeviceManager.getInstance().modifyDeviceAttr(deviceItem, "motion_trace", checked, new ApiCallbacks.ResultCallback() {
                @Override
                public void onResult(int result) {
                    if (ResultUtils.isSuccess(result)) {
                        trackingSwitch.setLoading(false);
                        deviceItem.motion_trace = checked;
                    } else {
                        // On failure cancel is called on the switch, and deviceItem.motion_trace
                        // keeps its old value.
                        trackingSwitch.cancel();
                    }
                }
            });
        }
    }
}
