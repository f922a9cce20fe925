/*
 * Lets the user rename or delete one enrolled fingerprint, read from the arguments together with
 * its DeviceItem. Deleting sends an op_type 7 command through a DeviceAccSetEngine and waits for
 * the reply under request code 31. That reply dismisses the loading dialog and, on success, posts
 * event 412 and goes back. Renaming uses an HTTP setHubOp call instead, started by the title bar's
 * right button once the name is checked to be non-empty.
 */
package com.cydedex.smartlock;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cydedex.R;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.smartlock.FingerListResponse;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.TitleBarFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.DialogUtils;
import com.cydedex.support.util.JsonUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑指纹
 */
public class FingerPrintEditFragment extends TitleBarFragment implements DeviceAccSetEngine.ResponseListener, View.OnClickListener {

    private DeviceAccSetEngine accSetEngine;

    private DeviceItem deviceItem;

    private FingerListResponse.FingerItem fingerPrintItem;

    private EditText nameEdit;
    private View deleteButton;

    /**
     * Holds the dialog shown by requestDeleteFingerPrint so that onResponse can dismiss it; it is
     * set back to null after dismissal.
     */
    private Dialog loadingDialog;

    /**
     * Argument key under which the caller must put the FingerItem; onCreate reads it by this key.
     */
    public static String fingerPrintItemKey = "extra_fingerprint_item";

    /**
     * 拼接删除指纹请求
     */
    private void requestDeleteFingerPrint() {
        // The command is {op_type: 7, request_data: {passive_id: physical_id, finger_id: [id]}},
        // with finger_id sent as an array holding only this one id.
        JSONObject object = new JSONObject();
        JSONObject cmdObject = new JSONObject();
        JSONObject reqObject = new JSONObject();
        try {
            cmdObject.put("op_type", 7);
            reqObject.put("passive_id", deviceItem.physical_id);
            JSONArray fingerIdArray = new JSONArray();
            fingerIdArray.put(fingerPrintItem.getFinger_id());
            reqObject.put("finger_id", fingerIdArray);
            cmdObject.put("request_data", reqObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        object = cmdObject;
        accSetEngine.sendCommand(object.toString());

        // The dialog is shown after the command is handed to the engine. It stays up until a
        // request code 31 reply arrives while the fragment is active.
        loadingDialog = DialogUtils.showDefaultLoadingDialog(activity);
    }

    /**
     * 更新指纹名字
     */
    private void renameFingerPrint(String _fingerPrintName) {
        // The body is a one-element array of {finger_id, finger_name}, passed to setHubOp with op
        // 2.
        JSONArray jsonArray = new JSONArray();
        JSONObject finger = new JSONObject();
        try {
            finger.put("finger_id", fingerPrintItem.getFinger_id());
            finger.put("finger_name", _fingerPrintName);
            jsonArray.put(finger);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final Dialog loading = DialogUtils.showDefaultLoadingDialog(activity);
        DeviceRequests.setHubOp(deviceItem, 2, jsonArray.toString(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int code, JSONObject result) {
                // Event 413 is posted on every reply, success or not, and before the isActive
                // check, so listeners are told even when this page is gone.
                EventBus.post(new EventMessage(413));

                // Past this check, the dialog is dismissed and the page goes back whatever the
                // result code.
                if (!isActive()) return;
                if (loading != null && loading.isShowing()) {
                    loading.dismiss();
                }
                goBack();
            }
        });
    }

    @Override
    protected void onLeftClick() {
        goBack();
    }

    @Override
    protected void onRightClick() {
        String newName = nameEdit.getText().toString();
        // An empty name shows a toast and sends nothing.
        if (TextUtils.isEmpty(newName)) {
            AppUtil.showShortToast("The finger name can not be null");
        } else {
            renameFingerPrint(newName);
        }
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews() {
        super.initViews();
        setTitle(R.string.txt_smartlock_finger_prints);

        nameEdit = (EditText) findView(R.id.et_fingerprint_name);
        nameEdit.setText(fingerPrintItem.getFinger_name());

        deleteButton = findView(R.id.btn_delete_fingerprint);
        deleteButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_edit, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_delete_fingerprint:
            requestDeleteFingerPrint();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fingerPrintItem = (FingerListResponse.FingerItem) serializeFromArguments(fingerPrintItemKey);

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
    public void onResponse(int requestCode, boolean success, String data) {
        // Replies that arrive while the page is inactive are dropped, and so is the dialog
        // dismissal.
        if (!isActive()) return;
        switch (requestCode) {
            case 31:
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                if (success) {
                    int opType = JsonUtil.getInt(data, "op_type");
                    // Only an op_type 7 reply counts as a finished delete; other successful
                    // replies under code 31 just close the dialog.
                    if (7 == opType) {
                        // 删除成功，发送通知并返回
                        EventBus.post(new EventMessage(412));
                        goBack();
                    }
                } else {
                    AppUtil.showShortToast(data);
                }
                break;
        }
    }
}
