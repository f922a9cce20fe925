package com.cydedex.api;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.helper.LoginManager2;

import org.json.JSONArray;

/**
 * Reports an event for the statistics (a crash, a failed playback...), with its details.
 */
public class StatReporter {

    /**
     * @param event      what happened
     * @param physicalId the device concerned, null for none
     * @param code       the error code or kind
     * @param details    the event's records
     */
    public static boolean report(String event, String physicalId, Object code, JSONArray details) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.statReport, true);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("event", event);
        req.addParam("physical_id", physicalId);
        req.put("code", code);
        req.addParam("details", details != null ? details.toString() : null);
        return HttpCallbacks.send(req, null);
    }
}
