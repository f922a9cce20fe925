package com.cydedex.payment;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.helper.LoginManager2;

import org.json.JSONObject;

/**
 * Cloud side of a store purchase: whether an order is paid, and reporting a failed one.
 */
public class PayApi {

    public interface OnPayStatusListener {
        /**
         * @param status below 0 while the order is not settled yet, 1 once it is paid
         */
        void onResult(int result, int status, String paidUrl);
    }

    public interface OnResultListener {
        void onResult(int result, String reason);
    }

    /**
     * Confirms the purchase of the order with the cloud and asks for its state.
     */
    public static boolean queryPayResult(String orderId, int payType, String token, OnPayStatusListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.gpaConfirm, true);
        req.addParam("token", token);
        req.addParam("order_id", orderId);
        req.addIntParam("pay_type", payType);
        return HttpCallbacks.send(req, new StatusAdapter(listener));
    }

    /**
     * Asks for the state of the order alone.
     */
    public static boolean queryOrderStatus(String orderId, OnPayStatusListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.gpaConfirm, true);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("order_id", orderId);
        return HttpCallbacks.send(req, new StatusAdapter(listener));
    }

    /**
     * Tells the cloud the purchase of the order failed with the store's response code.
     */
    public static boolean sendPayFailure(String orderId, int code, final OnResultListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.gpaOrderFail, true);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("order_id", orderId);
        req.addIntParam("code", code);
        return HttpCallbacks.send(req, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                listener.onResult(result, ResultUtils.getErrorMessage(result));
            }
        });
    }

    // "status" and "paid_url" of the reply's data; status -1 when the reply has none.
    private static class StatusAdapter implements HttpResultListener {
        private final OnPayStatusListener listener;

        StatusAdapter(OnPayStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void onHttpResult(int result, JSONObject body) {
            JSONObject data = body.optJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            listener.onResult(result, data.optInt("status", -1), data.optString("paid_url"));
        }
    }
}
