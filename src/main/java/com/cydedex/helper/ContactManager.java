/*
 * Caches contact details by user id in one process-wide instance. refresh fills the cache from the
 * friend list once, or again when forced. getContact answers from the cache or fetches a single
 * user's page and caches it. The map and the loaded flag are guarded by the instance's monitor,
 * and the HTTP callbacks take that monitor before writing. Callers always get an answer through
 * their callback, including when the request could not be sent.
 */
package com.cydedex.helper;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.ContactInfo;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the account's contacts (friends, device owners and sharers) by user id: the friend list
 * from /sns/friend_list, and single users from /user/snsuserpage when asked for one not known.
 */
public class ContactManager {

    public interface ContactListener {
        /** The contact, or null when the user could not be loaded. */
        void onResult(ContactInfo contact);
    }

    private static ContactManager instance;

    /**
     * Keyed by the "userid" string of each stored object; written only through put while the
     * instance is locked.
     */
    private final Map<String, ContactInfo> contacts = new HashMap<String, ContactInfo>();
    /**
     * Set only after a successful friend-list reply, so a failed load leaves it false and the next
     * non-forced refresh tries again.
     */
    private boolean loaded = false;

    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /** Reloads the friend list when forced or not loaded yet. */
    public boolean refresh(boolean force, boolean notify, final ApiCallbacks.ResultCallback callback) {
        // Answers 0 at once and sends nothing, so the callback may run before refresh returns.
        if (loaded && !force) {
            if (callback != null) {
                callback.onResult(0);
            }
            return true;
        }
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_MOMENTS, ApiEndpoints.snsFriendList);
        req.addParam("token", LoginManager2.getToken());
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                if (ResultUtils.isSuccess(error) && resp != null) {
                    JSONArray data = resp.optJSONArray("data");
                    // Entries are added or overwritten by userid, never cleared, so users from
                    // earlier loads stay cached.
                    synchronized (ContactManager.this) {
                        for (int i = 0; data != null && i < data.length(); i++) {
                            put(data.optJSONObject(i));
                        }
                        loaded = true;
                    }
                }
                if (callback != null) {
                    callback.onResult(error);
                }
            }
        });
    }

    private ContactInfo put(JSONObject obj) {
        // Objects without a userid are dropped and yield null, which getContact passes on as "not
        // loaded".
        if (obj == null || obj.optString("userid").isEmpty()) {
            return null;
        }
        // Gson maps the whole JSON object onto ContactInfo, so fields the reply lacks keep their
        // defaults.
        ContactInfo info = new Gson().fromJson(obj.toString(), ContactInfo.class);
        contacts.put(obj.optString("userid"), info);
        return info;
    }

    /** Answers from the cache, or loads the user's public page first. */
    public void getContact(final String userId, final ContactListener listener) {
        ContactInfo known;
        // The lock covers only the read; the request is sent outside it, so two calls for the same
        // unknown id both send one.
        synchronized (this) {
            known = contacts.get(userId);
        }
        if (known != null) {
            if (listener != null) {
                listener.onResult(known);
            }
            return;
        }
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_MOMENTS, ApiEndpoints.snsUserPage);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("userid", userId);
        boolean sent = HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                ContactInfo info = null;
                if (ResultUtils.isSuccess(error) && resp != null && resp.optJSONObject("data") != null) {
                    synchronized (ContactManager.this) {
                        info = put(resp.optJSONObject("data"));
                    }
                }
                if (listener != null) {
                    listener.onResult(info);
                }
            }
        });
        // When the request was not sent, no reply will come, so the listener gets null here
        // instead.
        if (!sent && listener != null) {
            listener.onResult(null);
        }
    }
}
