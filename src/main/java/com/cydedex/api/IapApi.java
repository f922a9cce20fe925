package com.cydedex.api;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.helper.LoginManager2;

/**
 * Hands the store's in-app purchases to the cloud, which answers per order in "data".
 */
public class IapApi {

    /**
     * @param orders JSON array of the purchases not reported yet
     */
    public static boolean reportIapOrders(String orders, HttpResultListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.gpaCharge, true);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("orders", orders);
        return HttpCallbacks.send(req, listener);
    }
}
