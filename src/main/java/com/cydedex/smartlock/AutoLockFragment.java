/*
 * Shows and edits a smart lock's auto-lock setting: a switch for auto_lock and a row that shows
 * the lock delay in seconds. The DeviceItem comes from the "device_item" argument in onCreate, so
 * initViews can read it. Toggling the switch sends the new auto_lock value through
 * DeviceRequests.setHubList. On success the fragment stores the value, shows or hides the delay
 * row, and posts event 415 with the device. The same event, received from the bus, refreshes the
 * delay text. Tapping the delay row opens AutoLockFragment2 in StandardActivity2 with the device.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.LoadingSwitch;
import com.cydedex.support.widget.itemview.TextTextItemView;
import com.cydedex.ui.activity.StandardActivity2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoLockFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Loading dialog for a pending setHubList request. It is set to null when a reply arrives, so
     * the next toggle can show a fresh one.
     */
    Dialog progressDialog = null;
    private TextTextItemView autoLockSwitchItem;
    private TextTextItemView lockAfterItem;
    private DeviceItem deviceItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read here, before initViews, which dereferences deviceItem straight away.
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
    }

    @Override
    protected boolean isBindEventBusHere() {
        return true;
    }

    @Override
    protected void onEventComming(EventMessage event) {
        super.onEventComming(event);
        switch (event.what) {
        case 415:
            // The posted object replaces the held device, so later toggles and the delay screen
            // use its values. setAutoLock also posts 415, so this runs after every successful
            // toggle too.
            deviceItem = (DeviceItem) event.obj;
            lockAfterItem.setValueText((deviceItem.lock_duration) + " seconds");
            Logger.debugTagged("robin", "------autolock-----" + deviceItem.lock_duration);
            break;
        }
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {
        setTitle("Auto Locking");
    }

    @Override
    protected void initViews() {
        autoLockSwitchItem = (TextTextItemView) findViewById(R.id.item_auto_lock);
        lockAfterItem = (TextTextItemView) findViewById(R.id.item_auto_lockafter);
        lockAfterItem.setOnClickListener(this);
        autoLockSwitchItem.getLoadingSwitchView().setState(deviceItem.auto_lock);
        // The delay row shows only while auto-lock is on. Any value above 0 shows it, and 0 or
        // below hides it.
        lockAfterItem.setVisibility(deviceItem.auto_lock > 0 ? View.VISIBLE : View.GONE);
        // A stored duration of 0 is treated as unset and becomes 20 seconds. This writes into
        // deviceItem, so the 20 is also what the delay screen receives.
        if(0==deviceItem.lock_duration)
            deviceItem.lock_duration = 20;
        lockAfterItem.setValueText(deviceItem.lock_duration + " seconds");
        autoLockSwitchItem.getLoadingSwitchView().setOnCheckedChangedListener(new LoadingSwitch.OnCheckedChangedListener() {
            @Override
            public void onCheckedChanged(View v, int state) {
                setAutoLock(state);
            }
        });
    }

    /**
     * Sends a one-element array [{"physical_id": ..., "auto_lock": autoLock}]. The delay row,
     * deviceItem and the 415 event change only after the server reports success.
     */
    private void setAutoLock(final int autoLock) {
        JSONArray optArray = new JSONArray();
        JSONObject optObj = new JSONObject();
        try {
            optObj.put("physical_id", deviceItem.physical_id);
            optObj.put("auto_lock", autoLock);
            optArray.put(optObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        boolean b = DeviceRequests.setHubList(deviceItem, optArray.toString(), new HttpCallbacks.HttpResultListener() {

            @Override
            public void onHttpResult(int msgCode, JSONObject rspBody) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                progressDialog = null;
                if (ResultUtils.isSuccess(msgCode)) {
                    lockAfterItem.setVisibility(autoLock > 0 ? View.VISIBLE : View.GONE);
                    deviceItem.auto_lock = autoLock;

                    EventMessage msg = new EventMessage();
                    msg.what = 415;
                    msg.obj = deviceItem;
                    EventBus.post(msg);
                }

            }
        });
        // The dialog is shown only when setHubList returns true and no dialog from an earlier
        // toggle is still held.
        if (b && progressDialog == null) {
            progressDialog = DialogUtils.showDefaultLoadingDialog(getContext());
        }
    }

    @Override
    public void onClick(View v) {
        // The intent is built for every click, but only the delay row has a case, so clicks on
        // other views start nothing.
        Intent intent = new Intent(activity, StandardActivity2.class);
        switch (v.getId()) {

        case R.id.item_auto_lockafter:
            intent.putExtra("extra_fragment", AutoLockFragment2.class);
            intent.putExtra("device_item", deviceItem);
            activity.startActivity(intent);
            break;
        }
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_smarklock_setting_autolock, container, false);
    }
}
