/*
 * Lets the user name one fingerprint on a smart lock; the fingerprint is identified by the
 * "extra_finger_id" argument and the lock by "device_item". On start it fetches the hub's
 * fingerprint list through getHubInfo. If the entry with the same id, compared ignoring case,
 * already has a name, that name prefills the text field. Save sends the id and the typed name
 * through setHubOp with operation 2 and closes the fragment once the server accepts it. Both save
 * and the back key post event 411, so listeners such as the fingerprint manager reload their list.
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
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.smartlock.FingerListResponse;
import com.cydedex.data.smartlock.FingerListResponse.FingerItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.AppUtils;
import com.cydedex.support.util.DialogUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintAddNameFragment extends BaseFragment implements View.OnClickListener {


    private DeviceItem deviceItem;
    private EditText nameEdit;
    private View saveButton;


    /**
     * Id of the fingerprint being named. It must be non-null, because the prefill loop calls
     * equalsIgnoreCase on it.
     */
    private String fingerId;
    /**
     * Used only for the initial list fetch. The save request uses its own local dialog.
     */
    private Dialog progressDialog;


    /**
     * Sends a single-entry array [{"finger_id": fingerId, "finger_name": fingerName}] as the
     * operation-2 payload. onClick has already rejected an empty name.
     */
    private void addFingerprint(String fingerName) {

        JSONArray fingers = new JSONArray();
        JSONObject finger = new JSONObject();
        try {
            finger.put("finger_id", fingerId);
            finger.put("finger_name", fingerName);
            fingers.put(finger);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Dialog loading = DialogUtils.showDefaultLoadingDialog(activity);

        DeviceRequests.setHubOp(deviceItem, 2, fingers.toString(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int msgCode, JSONObject rspBody) {
                // Returns before any UI work when the fragment is no longer active. In that case
                // event 411 is not posted and goBack is not called.
                if (!isActive()) {
                    return;
                }
                if (loading != null && loading.isShowing())
                    loading.dismiss();
                // 411 is posted whatever msgCode says, so the fingerprint list reloads either way.
                // The fragment closes only when the name was stored.
                EventBus.post(new EventMessage(411));

                if (!ResultUtils.isSuccess(msgCode)) {
                    AppUtil.showShortToast("Failed to save the name for fingerprint");
                    return;
                }
                goBack();
            }

        });
    }

    @Override
    protected void initViewsAndEvents(Bundle savedInstanceState) {


        // 获取指纹列表，用已有的名字预填输入框

        progressDialog = DialogUtils.showDefaultLoadingDialog(activity);

        DeviceRequests.getHubInfo(deviceItem, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int msgCode, JSONObject rspBody) {
                if (!isActive()) {
                    return;
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // On failure the field stays as the user left it, and no message is shown.
                if (ResultUtils.isSuccess(msgCode)) {
                    // The whole response body is parsed again with Gson into FingerListResponse.
                    // isListEmpty guards an empty result before the loop.
                    FingerListResponse rsp = new com.google.gson.Gson().fromJson(rspBody.toString(), FingerListResponse.class);
                    List<FingerItem> fingers = rsp.getData();

                    // 遍历指纹集合中指纹id和fingerId相等的fingerId --> fingerName
                    if (!AppUtils.isListEmpty(fingers)) {
                        for(FingerItem item : fingers){
                            if(fingerId.equalsIgnoreCase(item.getFinger_id())) {
                                // Only a non-empty stored name overwrites the field. The loop
                                // stops at the first matching id either way.
                                if(!TextUtils.isEmpty(item.getFinger_name()))
                                    nameEdit.setText(item.getFinger_name());
                                break;
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);
        saveButton = findViewById(R.id.btn_add_new_fingerprint_finish);
        saveButton.setOnClickListener(this);

        nameEdit = (EditText) findViewById(R.id.et_fingerprint_name);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint_finish:
            // The text is taken as typed, so whitespace-only input passes the TextUtils.isEmpty
            // check.
            String fingerName = nameEdit.getText().toString();
            if (TextUtils.isEmpty(fingerName)) {
                AppUtil.showShortToast("Please input the name for fingerprint");
            } else {
                addFingerprint(fingerName);
            }
            break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        fingerId = (String) serializeFromArguments("extra_finger_id");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        // Also posted on back, so the list reloads even when no name was saved. The fragment then
        // closes itself with goBack.
        EventBus.post(new EventMessage(411));

        goBack();
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_name, null);
    }
}
