/*
 * Builds face-recognition requests for the AI host and sends them through HttpCallbacks. Every
 * call starts from request(), which targets HOST_TYPE_AI with the constructor flag set to true and
 * adds the login token. Each method then adds its own parameters. The face list parses the whole
 * reply into a FaceListResponse, while every other call passes only the result code to its
 * callback through ResultAdapter.
 */
package com.cydedex.api;

import com.cydedex.api.ApiCallbacks.ResultAdapter;
import com.cydedex.api.ApiCallbacks.ResultCallback;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.HttpCallbacks.HttpResultListener;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.FaceListResponse;
import com.cydedex.helper.LoginManager2;
import com.google.gson.Gson;

import java.io.File;

import org.json.JSONObject;

/**
 * Face recognition on the AI host: the registered people and their faces.
 */
public class FaceApi {

    public interface FaceListCallback {
        /**
         * The response is null when the request failed.
         */
        void onResult(int result, FaceListResponse response);
    }

    /**
     * The reply body as a whole, not just its data array, is parsed with Gson, and only when
     * ResultUtils.isSuccess accepts the code. On failure the callback gets the code with a null
     * response. The callback is called without a null check, so it must not be null, unlike the
     * ResultCallback methods below.
     */
    public static boolean getFaceList(int type, final FaceListCallback callback) {
        ApiRequest req = request(ApiEndpoints.faceInfo);
        req.addIntParam("type", type);
        return HttpCallbacks.send(req, new HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject body) {
                FaceListResponse response = null;
                if (ResultUtils.isSuccess(result)) {
                    response = new Gson().fromJson(body.toString(), FaceListResponse.class);
                }
                callback.onResult(result, response);
            }
        });
    }

    /**
     * Registers a new person under the name, with the face image.
     */
    public static boolean addPeople(int flag, String name, String imgUrl, ResultCallback callback) {
        ApiRequest req = request(ApiEndpoints.faceReg);
        req.addIntParam("flag", flag);
        req.addParam("name", name);
        req.addParam("img_url", imgUrl);
        return HttpCallbacks.send(req, new ResultAdapter(callback));
    }

    /**
     * Registers a face the cloud already holds as a new person under the name.
     */
    public static boolean registerFace(int flag, String faceId, String imgUrl, String name, ResultCallback callback) {
        // Uses the same faceReg endpoint as addPeople. The extra face_id is what marks this as
        // registering a face the cloud already holds rather than a new image.
        ApiRequest req = request(ApiEndpoints.faceReg);
        req.addIntParam("flag", flag);
        req.addParam("face_id", faceId);
        req.addParam("img_url", imgUrl);
        req.addParam("name", name);
        return HttpCallbacks.send(req, new ResultAdapter(callback));
    }

    /**
     * Adds the face image to a registered person.
     */
    public static boolean addFaceToPeople(String peopleId, String imgUrl, ResultCallback callback) {
        ApiRequest req = request(ApiEndpoints.faceModify);
        req.addParam("people_id", peopleId);
        req.addParam("img_url", imgUrl);
        return HttpCallbacks.send(req, new ResultAdapter(callback));
    }

    /**
     * Uploads a face image file to a registered person.
     */
    public static boolean uploadPeopleFace(String peopleId, String path, ResultCallback callback) {
        // Unlike addFaceToPeople, which sends an image URL, this puts a File built from the path
        // under "file". The path is not checked for existence here.
        ApiRequest req = request(ApiEndpoints.faceModify);
        req.addParam("people_id", peopleId);
        req.put("file", new File(path));
        return HttpCallbacks.send(req, new ResultAdapter(callback));
    }

    /**
     * state and faceId are passed through unchanged; what each state value means is up to the
     * server.
     */
    public static boolean setFaceState(int state, String faceId, ResultCallback callback) {
        ApiRequest req = request(ApiEndpoints.faceSwitch);
        req.addParam("face_id", faceId);
        req.addIntParam("state", state);
        return HttpCallbacks.send(req, new ResultAdapter(callback));
    }

    /**
     * Reads the token at the moment the request is built, so each call carries whatever
     * LoginManager2 holds then.
     */
    private static ApiRequest request(String path) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_AI, path, true);
        req.addParam("token", LoginManager2.getToken());
        return req;
    }
}
