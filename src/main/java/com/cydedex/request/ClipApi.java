package com.cydedex.request;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.helper.LoginManager2;

/**
 * Asks the cloud to cut a clip out of a device's recording; the reply names it by "clip_id".
 */
public class ClipApi {

    /**
     * @param startTime start of the clip, in seconds
     * @param length    length of the clip, in seconds
     */
    public static boolean createClip(String physicalId, long startTime, String clipName, int length, boolean withAudio, HttpResultListener listener) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_DEVICE_MGR, ApiEndpoints.clipResources);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("physical_id", physicalId);
        req.addLongParam("start_time", startTime);
        req.addParam("clip_name", clipName);
        req.addIntParam("clip_length", length);
        req.addIntParam("with_audio", withAudio ? 1 : 0);
        return HttpCallbacks.send(req, listener);
    }
}
