/*
 * Sends one local file, together with the login token, to the storage upload endpoint on the alert
 * host, and passes back the "url" from the reply.
 */
package com.cydedex.api;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.helper.LoginManager2;

import java.io.File;

import org.json.JSONObject;

/**
 * Uploads a local file to the cloud storage, which answers with the file's "url".
 */
public class FileUploader {

    public interface UploadCallback {
        void onResult(int result, String url);
    }

    /**
     * The callback runs for every reply, failed ones included. url is null whenever the body has
     * no "url", so check result before using it. The callback is called without a null check.
     */
    public static boolean upload(String path, final UploadCallback callback) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, ApiEndpoints.storageAppUploadFile);
        req.addParam("token", LoginManager2.getToken());
        req.put("file", new File(path));
        return HttpCallbacks.send(req, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                callback.onResult(result, body.optString("url", null));
            }
        });
    }
}
