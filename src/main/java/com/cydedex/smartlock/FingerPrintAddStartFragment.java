/*
 * Starts enrolling a new fingerprint on a smart lock. Pressing the start button sends op_type 4,
 * with the device's physical_id as passive_id, through a DeviceAccSetEngine bound to the hub, and
 * then shows a loading dialog. The engine's reply arrives in onResponse. Message 31 with a success
 * result whose op_type is 4 opens FingerPrintAddFragment with the device, while a failure shows
 * the returned text as a toast. The engine is created in onCreate and destroyed in onDestroy.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintAddStartFragment extends BaseFragment implements View.OnClickListener, DeviceAccSetEngine.ResponseListener {

    private DeviceItem deviceItem;
    /**
     * Created for deviceItem.hub_id and released in onDestroy. It is null after that, so nothing
     * may send through it later.
     */
    private DeviceAccSetEngine accSetEngine;
    private View addButton;
    private Dialog progressDialog;


    private void openNameFragment() {
        Bundle arg = new Bundle();
        arg.putSerializable("device_item", deviceItem);
        // Only the device goes on to the next fragment, under the same "device_item" key this
        // fragment read.
        startFragment(FingerPrintAddFragment.class, arg);
    }


    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);
        addButton = findViewById(R.id.btn_add_new_fingerprint_start);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add_new_fingerprint_start:
                JSONObject startObj = new JSONObject();
                try {
                    // The payload is {"op_type": 4, "request_data": {"passive_id": physical_id}}.
                    // The reply must carry op_type 4 for onResponse to move on.
                    startObj.put("op_type", 4);
                    JSONObject passive_obj = new JSONObject();
                    passive_obj.put("passive_id", deviceItem.physical_id);
                    startObj.put("request_data", passive_obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                accSetEngine.sendCommand(startObj.toString());
                // Dismissed in onResponse when message 31 arrives.
                progressDialog = DialogUtils.showDefaultLoadingDialog(activity);
                break;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // Needs deviceItem, so it must come after the argument read above.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setResponseListener(this);
    }

    @Override
    public void onDestroy() {
        accSetEngine.destroy();
        accSetEngine = null;
        super.onDestroy();
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_start, null);
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
    }

    @Override
    public void onResponse(int msgID, boolean result, String msg) {
        switch (msgID) {
            // Only message 31 is handled; any other id is ignored.
            case 31:
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                if (result) {
                    // start成功
                    int op_type = JsonUtil.getInt(msg, "op_type");
                    if (op_type == 4) {

                        // 跳转到名字界面
                        openNameFragment();
                    }
                } else {
                    AppUtil.showShortToast(msg);
                }
                break;

            default:
                break;
        }
    }


}
