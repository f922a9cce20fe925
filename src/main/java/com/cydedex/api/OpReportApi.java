package com.cydedex.api;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.helper.LoginManager2;

/**
 * Reports a user operation (opening the app, a tab, live video...) and how it went.
 */
public class OpReportApi {

    /**
     * @param physicalId the device the operation was on, "" for none
     * @param opType     what was done
     * @param time       when, in seconds
     * @param result     "ok" or "failed"
     */
    public static boolean report(String physicalId, int opType, long time, String result, HttpResultListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.opReport);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("physical_id", physicalId);
        req.addIntParam("op_type", opType);
        req.addLongParam("op_time", time);
        req.addParam("op_result", result);
        return HttpCallbacks.send(req, listener);
    }
}
