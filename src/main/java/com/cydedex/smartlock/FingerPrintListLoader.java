/*
 * Fetches a hub's fingerprint list over HTTP through one shared instance and hands the list to a
 * callback. A failed result code calls back with false and a null list. Otherwise the whole JSON
 * reply is parsed with Gson as a FingerListResponse, and its data list is passed on with true.
 */
package com.cydedex.smartlock;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.data.smartlock.FingerListResponse;

import java.util.List;

import org.json.JSONObject;

public class FingerPrintListLoader {

    private static FingerPrintListLoader instance;

    /**
     * Created on first call; synchronized so that concurrent first calls get the same instance.
     */
    public synchronized static FingerPrintListLoader getInstance() {
        if (instance == null) {
            instance = new FingerPrintListLoader();
        }
        return instance;
    }

    public void loadFingerPrints(DeviceItem item, final FingerPrintListCallback callback) {
        DeviceRequests.getHubInfo(item, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int requestCode, JSONObject result) {
                if (!ResultUtils.isSuccess(requestCode)) {
                    callback.onResult(false, null);
                    return;
                }

                List<FingerListResponse.FingerItem>  storages = new com.google.gson.Gson().fromJson(result.toString(), FingerListResponse.class).getData();
                callback.onResult(true, storages);
            }
        });
    }

    public interface FingerPrintListCallback {
        void onResult(boolean success, List<FingerListResponse.FingerItem> items);
    }
}
