/*
 * Wraps the moment calls of the social feed. Each method builds a request with request(), which
 * adds the current login token, sends it through HttpCallbacks.send and returns send's boolean. On
 * reply, the "data" object is mapped with Gson to an item type and handed to the caller's callback
 * together with the raw error code. Likes and comments share one endpoint, told apart by the
 * "type" parameter, and unliking uses the same endpoint with op=delete. Because data() yields null
 * on any failure, parsed items in callbacks are null unless the call succeeded.
 */
package com.cydedex.helper;

import android.text.TextUtils;

import com.cydedex.callback.MomentCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.CommentItem;
import com.cydedex.data.MomentItem;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Moments of the social feed: load one, its comments and likes, like and unlike, comment, delete
 * and post (text with photos). All requests go to the moments host.
 */
public class MomentManager {

    /**
     * The result is the error code from the HTTP layer; the moment is null unless the reply
     * succeeded with a data object.
     */
    public interface PostCallback {
        void onResult(int result, MomentItem moment);
    }

    public interface CommentCallback {
        /**
         * The moment id is passed back so the caller can match a reply to its moment.
         */
        void onResult(int result, String momentId, CommentItem comment);
    }

    public interface LikeCallback {
        void onResult(int result);
    }

    /** Comment types of /user/snscomment. */
    static final int TYPE_COMMENT = 0;
    /**
     * Sent as the "type" parameter; TYPE_COMMENT (0) is a text comment.
     */
    static final int TYPE_LIKE = 1;

    /**
     * Created lazily by getInstance; it holds no state of its own.
     */
    private static MomentManager instance;

    public static synchronized MomentManager getInstance() {
        if (instance == null) {
            instance = new MomentManager();
        }
        return instance;
    }

    /**
     * The token is read when each request is built, so requests use whichever login is current at
     * that time.
     */
    private static ApiRequest request(String path) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_MOMENTS, path, true);
        req.addParam("token", LoginManager2.getToken());
        return req;
    }

    /**
     * Round-trips through a JSON string so Gson can map the fields. A null object gives null
     * rather than an empty item.
     */
    private static <T> T parse(JSONObject obj, Class<T> type) {
        return obj == null ? null : new Gson().fromJson(obj.toString(), type);
    }

    /**
     * Returns null unless the error code is a success and the response has a "data" object. This
     * is what makes items null on failure.
     */
    private static JSONObject data(int error, JSONObject resp) {
        return ResultUtils.isSuccess(error) && resp != null ? resp.optJSONObject("data") : null;
    }

    public boolean loadMoment(String momentId, final MomentCallbacks.MomentCallback callback) {
        ApiRequest req = request(ApiEndpoints.snsGetMoment);
        req.addParam("momentid", momentId);
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                callback.onResult(error, parse(data(error, resp), MomentItem.class));
            }
        });
    }

    /** The moment's comments and likes, as two lists. */
    public boolean loadComments(MomentItem moment, final MomentCallbacks.CommentsCallback callback) {
        ApiRequest req = request(ApiEndpoints.snsNewComment);
        req.addParam("momentid", moment.momentid);
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // Both lists are never null; they stay empty on failure or when an array is
                // absent.
                List<CommentItem> comments = new ArrayList<CommentItem>();
                List<CommentItem> likes = new ArrayList<CommentItem>();
                JSONObject data = data(error, resp);
                if (data != null) {
                    fill(data.optJSONArray("comments"), comments);
                    fill(data.optJSONArray("likes"), likes);
                }
                callback.onResult(error, comments, likes);
            }
        });
    }

    /**
     * A null array adds nothing. Entries that are not objects parse to null and are skipped, so
     * the output can be shorter than the array.
     */
    private static void fill(JSONArray array, List<CommentItem> out) {
        for (int i = 0; array != null && i < array.length(); i++) {
            CommentItem item = parse(array.optJSONObject(i), CommentItem.class);
            if (item != null) {
                out.add(item);
            }
        }
    }

    public boolean likeMoment(String momentId, CommentCallback callback) {
        // A like is a comment of TYPE_LIKE with no text and no reply user.
        return comment(momentId, TYPE_LIKE, null, null, callback);
    }

    public boolean postComment(String momentId, String text, String replyUserId, CommentCallback callback) {
        return comment(momentId, TYPE_COMMENT, text, replyUserId, callback);
    }

    private boolean comment(final String momentId, int type, String text, String replyUserId, final CommentCallback callback) {
        ApiRequest req = request(ApiEndpoints.snsComment);
        req.addParam("momentid", momentId);
        req.addIntParam("type", type);
        req.addParam("content", text);
        // The reply target is sent only when non-empty, so a top-level comment omits the
        // parameter.
        if (!TextUtils.isEmpty(replyUserId)) {
            req.addParam("replyuserid", replyUserId);
        }
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // On success, the reply's data is the created comment or like item. unlikeMoment
                // later needs that item's commentid.
                callback.onResult(error, momentId, parse(data(error, resp), CommentItem.class));
            }
        });
    }

    /** Takes back the user's like (the like comment given). */
    public boolean unlikeMoment(String momentId, CommentItem like, final LikeCallback callback) {
        ApiRequest req = request(ApiEndpoints.snsComment);
        req.addParam("momentid", momentId);
        // Unliking deletes the like entry by its commentid on the comment endpoint, rather than
        // calling a separate like endpoint.
        req.addParam("op", "delete");
        req.addParam("commentid", like != null ? like.commentid : null);
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                callback.onResult(error);
            }
        });
    }

    /**
     * The callback receives only the error code.
     */
    public boolean deleteMoment(String momentId, final MomentCallbacks.DeleteCallback callback) {
        ApiRequest req = request(ApiEndpoints.snsDelete);
        req.addParam("momentid", momentId);
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                callback.onResult(error);
            }
        });
    }

    /** Posts a moment of text and photos (local file paths, uploaded with the request). */
    public boolean postMoment(String text, List<String> photoPaths, final PostCallback callback) {
        ApiRequest req = request(ApiEndpoints.snsPost);
        req.addParam("content", text);
        // Photos are sent as photo0, photo1 and so on, in list order; for example, two paths give
        // photo0 and photo1. A null list sends the text only.
        for (int i = 0; photoPaths != null && i < photoPaths.size(); i++) {
            // The File is built from the path without checking that it exists.
            req.put("photo" + i, new File(photoPaths.get(i)));
        }
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                callback.onResult(error, parse(data(error, resp), MomentItem.class));
            }
        });
    }
}
