/*
 * Runs the wait screen while a new fingerprint is enrolled on the lock, talking to the hub through
 * a DeviceAccSetEngine that onCreate creates for the device's hub_id. Three seconds after
 * loadData, a Handler message starts polling the enrollment status with op_type 3. Each reply
 * under request code 32 either opens the naming page, schedules another poll three seconds later,
 * or switches the screen to retry mode. The single button sends op_type 5 to cancel or, in retry
 * mode, op_type 4 to retry; replies to those arrive under request code 31. onDestroy clears
 * pending polls before releasing the engine.
 */
package com.cydedex.smartlock;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydedex.R;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.DeviceAccSetEngine;
import com.cydedex.library.base.BaseFragment;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;
import com.cydedex.support.util.AppUtil;
import com.cydedex.support.util.JsonUtil;
import com.cydedex.support.widget.LoadingBtn;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加指纹
 */
public class FingerPrintAddFragment extends BaseFragment implements View.OnClickListener,
        DeviceAccSetEngine.ResponseListener {

    private DeviceItem deviceItem;

    private DeviceAccSetEngine accSetEngine;

    private TextView tipView;

    private LoadingBtn confirmButton;

    // 是否处于添加失败重试状态
    private boolean retryMode = false;

    /**
     * Only message 1 is handled, and each one sends a single status query. The next tick is
     * scheduled from onResponse, not here, so polling continues only while replies keep asking for
     * it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    sendQueryStatus();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 取消添加指纹
     */
    private void sendCancelRequest() {
        // All three commands share the shape {op_type: n, request_data: {passive_id:
        // physical_id}}. They differ only in op_type: 5 here, 3 for the status query and 4 for
        // retry.
        JSONObject object = new JSONObject();
        JSONObject cmdObject = new JSONObject();
        JSONObject reqObject = new JSONObject();
        try {
            cmdObject.put("op_type", 5);
            reqObject.put("passive_id", deviceItem.physical_id);
            cmdObject.put("request_data", reqObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        object = cmdObject;
        accSetEngine.sendCommand(object.toString());
    }

    /**
     * 请求查询指纹状态
     */
    private void sendQueryStatus() {
        JSONObject object = new JSONObject();
        JSONObject cmdObject = new JSONObject();
        JSONObject reqObject = new JSONObject();
        try {
            cmdObject.put("op_type", 3);
            reqObject.put("passive_id", deviceItem.physical_id);
            cmdObject.put("request_data", reqObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        object = cmdObject;
        accSetEngine.sendCommand(object.toString());
    }

    /**
     * 跳转到给指纹命名页面
     */
    private void openNamingPage(String _fingerId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("device_item", deviceItem);
        // The naming page receives the same DeviceItem plus the finger_id reported in the status
        // reply.
        bundle.putString("extra_finger_id", _fingerId);
        startFragment(FingerPrintAddNameFragment.class, bundle);
    }

    /**
     * 重试添加
     */
    private void sendRetryRequest() {
        JSONObject object = new JSONObject();
        JSONObject cmdObject = new JSONObject();
        JSONObject reqObject = new JSONObject();
        try {
            cmdObject.put("op_type", 4);
            reqObject.put("passive_id", deviceItem.physical_id);
            cmdObject.put("request_data", reqObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        object = cmdObject;
        accSetEngine.sendCommand(object.toString());
    }

    /**
     * No new tick is scheduled on the failure path, so polling has stopped by the time this runs;
     * the button now retries instead of cancelling.
     */
    private void showAddFailed() {
        retryMode = true;
        tipView.setText(R.string.txt_smartlock_finger_print_add_failed);
        confirmButton.setText(R.string.retry);
    }

    private void showAddTip() {
        retryMode = false;
        tipView.setText(R.string.txt_smartlock_finger_print_add_new_add_tip);
        confirmButton.setText(R.string.cancel);
    }

    @Override
    protected void loadData(Bundle savedInstanceState) {
        // The first status query goes out three seconds after data loading.
        handler.sendEmptyMessageDelayed(1, 3000);
    }

    @Override
    protected void initViews() {
        setTitle(R.string.txt_smartlock_finger_print_add);

        tipView = (TextView) findView(R.id.tv_add_tip);
        confirmButton = (LoadingBtn) findView(R.id.btn_add_new_fingerprint_cancel);
        confirmButton.setOnClickListener(this);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_finger_print_add_wait, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_add_new_fingerprint_cancel:
            if (retryMode) {
                sendRetryRequest();
            } else {
                sendCancelRequest();
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        deviceItem = (DeviceItem) serializeFromArguments("device_item");
        // The DeviceItem must be in the arguments by onCreate, because the engine is keyed on its
        // hub_id.
        accSetEngine = new DeviceAccSetEngine(deviceItem.hub_id);
        accSetEngine.setResponseListener(this);
    }

    @Override
    public void onDestroy() {
        // Pending ticks are removed first, so no queued sendQueryStatus runs against the engine
        // after it is destroyed and set to null.
        handler.removeCallbacksAndMessages(null);
        accSetEngine.destroy();
        accSetEngine = null;
        super.onDestroy();
    }

    @Override
    public void onResponse(int requestCode, boolean success, String data) {
        switch (requestCode) {
            case 31:
                if (success) {
                    int opType = JsonUtil.getInt(data, "op_type");
                    // A successful cancel posts event 411 before leaving, the same event posted
                    // when enrollment succeeds.
                    if (5 == opType) {
                        EventBus.post(new EventMessage(411));
                        // 取消成功，返回上一页
                        goBack();
                    } else if (opType == 4) {
                        // 重试添加
                        showAddTip();
                        // A successful retry restarts the three-second polling loop that the
                        // failure had stopped.
                        handler.sendEmptyMessageDelayed(1, 3000);
                    }
                } else {
                    // On failure, the reply data itself is shown as the toast text.
                    AppUtil.showShortToast(data);
                }
                break;
            case 32:
                if (success) {
                    int opType = JsonUtil.getInt(data, "op_type");
                    if (3 == opType) {
                        String recData = JsonUtil.getString(data, "result_data");
                        // An empty result_data keeps polling, as does status 2. Status 1 ends
                        // polling by opening the naming page, and any other status stops polling
                        // without changing the screen.
                        if (!TextUtils.isEmpty(recData)) {
                            int fpStat = JsonUtil.getInt(recData, "cur_fingerprint_status");
                            if (1 == fpStat) {
                                // 添加成功，跳转到命名页面
                                EventBus.post(new EventMessage(411));
                                openNamingPage(JsonUtil.getString(recData, "finger_id"));
                            } else if (2 == fpStat) {
                                // 继续轮询指纹状态
                                handler.sendEmptyMessageDelayed(1, 3000);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(1, 3000);
                        }
                    }
                } else {
                    // 添加失败，提供重试操作
                    showAddFailed();
                }
                break;
        }
    }
}
