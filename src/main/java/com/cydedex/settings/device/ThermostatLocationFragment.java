/*
 * Lets the user edit a device's location zip code. onCreate loads the item from the arguments,
 * initViews fills the text field from it, and the save button sends the text to the device only
 * when it differs from the stored value. Once the device accepts it, the item is updated, written
 * to the local store, event code 8 is posted and the page closes.
 */
package com.cydedex.settings.device;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.api.ApiCallbacks.ResultCallback;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.helper.DeviceManager;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;

public class ThermostatLocationFragment extends BaseFragment {

    private TextView titleView;
    private EditText locationEdit;
    private TextView saveView;
    Dialog loadingDialog = null;
    private DeviceItem deviceItem;


    @Override
    protected void initTitle(Bundle bundle) {
        setTitle("Location");
    }

    @Override
    protected void initViews() {
        titleView = (TextView) findView(R.id.common_toolbar_title);
        titleView.setText("Location");
        locationEdit = (EditText) findView(R.id.et_location);
        locationEdit.setText(deviceItem.location_zipcode);
        saveView = (TextView) findView(R.id.text_save);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String location = locationEdit.getText().toString();
                // An unchanged value skips the request; this comparison needs location_zipcode to
                // be non-null.
                if(deviceItem.location_zipcode.equals(locationEdit.getText().toString())){return;}
                saveLocation(location);
            }
        });
    }

    private void saveLocation(final String location) {
        // The loading dialog appears only when setLocation reports that the request started. The
        // callback dismisses and clears it whether the result is success or failure, so a retry
        // shows a new one.
        if (DeviceRequests.setSendLocation(deviceItem.physical_id, deviceItem.device_type,
                location,new ResultCallback() {
            @Override
            public void onResult(int result) {
                if(loadingDialog!=null &&loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
                if(ResultUtils.isSuccess(result)){
                    Log.d("andy","---result-ok-"+result);
                    // The zip code in the item changes only after the device accepts it, so a
                    // failure leaves the item as it was and the page open.
                    deviceItem.location_zipcode = location;
                    writeDeviceToDatabase(deviceItem);
                }else {
                    Log.d("andy","---result--fail-"+result);
                }
            }
        })) {
            // A dialog is shown only if none is held, which works because the callback clears the
            // field after every result.
            if (loadingDialog == null) {
                loadingDialog = DialogUtils.showDefaultLoadingDialog(getContext());
            }
        }

    }

    private void writeDeviceToDatabase(final DeviceItem item) {
        DeviceManager.getInstance().updateDevice(item, new ResultCallback() {
            @Override
            public void onResult(int result) {
                // On success the updated item is broadcast with event code 8 and the page closes;
                // on failure only a toast appears and the page stays open.
                if(ResultUtils.isSuccess(result)){
                    Log.d("andy","---write-datebase-success-"+result);
                    EventBus.post(new EventMessage(8, item));
                    finish();
                }else {
                    AppUtil.showCenteredToast("write-datebase-fail");
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before initViews reads deviceItem, and the "device_item" argument must hold a
        // serialized DeviceItem.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_thermostat_location, container, false);
    }
}
