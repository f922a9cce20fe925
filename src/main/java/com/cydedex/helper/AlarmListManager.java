/*
 * Builds every alarm query through searchRequest, which adds the token, the optional device and
 * sub-device ids, the start time and a page size. The load methods differ only in the filters they
 * add before search sends the request and parses the reply. Deletion and read marking send their
 * own requests. Only when those succeed does notifyListeners tell each registered
 * AlarmChangeListener, and that happens before the caller's callback runs. The manager is a lazily
 * created singleton whose listener list is guarded by its own monitor.
 */
package com.cydedex.helper;

import android.text.TextUtils;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.AlarmItem;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Loads alarm messages from the alert service (/message/search, paged by create time in
 * seconds), deletes them and marks them read, and tells the listeners what changed.
 */
public class AlarmListManager {

    public interface AlarmListCallback {
        void onResult(int result, List<AlarmItem> alarms, int count);
    }

    public interface AlarmResultCallback {
        void onResult(int result, List<String> ids);
    }

    public interface AlarmChangeListener {
        /** type 1: the alarms with these ids were deleted; type 2: this alarm changed. */
        void onAlarmChanged(int type, List<String> ids, AlarmItem alarm);
    }

    /**
     * The number of alarms asked for in each search request.
     */
    private static final int PAGE_COUNT = 20;

    private static AlarmListManager instance;

    private final List<AlarmChangeListener> listeners = new ArrayList<AlarmChangeListener>();

    /**
     * The method is synchronized so that two threads calling it at once cannot create two
     * instances.
     */
    public static synchronized AlarmListManager getInstance() {
        if (instance == null) {
            instance = new AlarmListManager();
        }
        return instance;
    }

    /** Alarms of a device (or a hub's sub-device) matching a keyword, older than startTime (0: newest). */
    public boolean loadAlarms(String deviceId, String subId, String type, String keyword, long startTime, AlarmListCallback callback) {
        ApiRequest req = searchRequest(deviceId, subId, startTime);
        if (!TextUtils.isEmpty(type)) {
            req.addParam("type", type);
        }
        if (!TextUtils.isEmpty(keyword)) {
            req.addParam("keyword", keyword);
        }
        return search(req, callback);
    }

    /** The newest alarms of every device of the account. */
    public boolean loadAlarms(AlarmListCallback callback) {
        // Null ids add neither physical_id nor passive_id, so no device filter is sent.
        return search(searchRequest(null, null, 0), callback);
    }

    /** Alarms of a device filtered by event type and sub-type. */
    public boolean loadDeviceAlarms(String deviceId, String subId, String type, String subType, long startTime, AlarmListCallback callback) {
        ApiRequest req = searchRequest(deviceId, subId, startTime);
        addFilter(req, type, subType);
        return search(req, callback);
    }

    /** Alarms of every member of a group filtered by event type and sub-type. */
    public boolean loadGroupAlarms(String groupId, String type, String subType, long startTime, AlarmListCallback callback) {
        // Null device ids leave gid as the only limit on which devices' alarms come back.
        ApiRequest req = searchRequest(null, null, startTime);
        req.addParam("gid", groupId);
        addFilter(req, type, subType);
        return search(req, callback);
    }

    /** Alarms that have cloud recordings. */
    public boolean loadCloudAlarms(String deviceId, String subId, String keyword, long startTime, AlarmListCallback callback) {
        ApiRequest req = searchRequest(deviceId, subId, startTime);
        req.addIntParam("cloud_playback", 1);
        if (!TextUtils.isEmpty(keyword)) {
            req.addParam("keyword", keyword);
        }
        return search(req, callback);
    }

    /** One alarm of a device, by its id. */
    public boolean getAlarmList(String deviceId, String alarmId, AlarmListCallback callback) {
        // Start time 0 together with the id filter makes this a lookup of one alarm. The reply
        // still arrives as a list, which may be empty.
        ApiRequest req = searchRequest(deviceId, null, 0);
        req.addParam("id", alarmId);
        return search(req, callback);
    }

    private ApiRequest searchRequest(String deviceId, String subId, long startTime) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, ApiEndpoints.messageSearch);
        req.addParam("token", LoginManager2.getToken());
        if (!TextUtils.isEmpty(deviceId)) {
            req.addParam("physical_id", deviceId);
        }
        if (!TextUtils.isEmpty(subId)) {
            req.addParam("passive_id", subId);
        }
        // start_time is always sent, even when it is 0.
        req.addLongParam("start_time", startTime);
        req.addIntParam("count", PAGE_COUNT);
        return req;
    }

    private void addFilter(ApiRequest req, String type, String subType) {
        if (!TextUtils.isEmpty(type)) {
            req.addParam("type", type);
        }
        if (!TextUtils.isEmpty(subType)) {
            req.addParam("sub_type", subType);
        }
    }

    private boolean search(ApiRequest req, final AlarmListCallback callback) {
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // The callback always gets a non-null list. On failure the list is empty and count
                // is 0.
                List<AlarmItem> alarms = new ArrayList<AlarmItem>();
                int count = 0;
                if (ResultUtils.isSuccess(error) && resp != null) {
                    JSONArray data = resp.optJSONArray("data");
                    Gson gson = new Gson();
                    // A missing data array gives an empty list, and entries that are not objects
                    // are skipped instead of failing the parse.
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject obj = data.optJSONObject(i);
                        if (obj != null) {
                            alarms.add(gson.fromJson(obj.toString(), AlarmItem.class));
                        }
                    }
                    // Without a count field the number parsed is used: 7 items and no count give
                    // 7.
                    count = resp.optInt("count", alarms.size());
                }
                if (callback != null) {
                    callback.onResult(error, alarms, count);
                }
            }
        });
    }

    public boolean deleteAlarm(AlarmItem alarm, AlarmResultCallback callback) {
        List<AlarmItem> list = new ArrayList<AlarmItem>();
        list.add(alarm);
        return deleteAlarms(list, callback);
    }

    public boolean deleteAlarms(Collection<AlarmItem> alarms, final AlarmResultCallback callback) {
        // The ids are collected before sending, so the listeners and the callback get exactly the
        // ids that were requested.
        final List<String> ids = new ArrayList<String>();
        for (AlarmItem alarm : alarms) {
            ids.add(alarm.id);
        }
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, ApiEndpoints.messageDelete);
        req.addParam("token", LoginManager2.getToken());
        // The ids are sent as one comma-joined string: ids a and b become "a,b", and an empty
        // collection sends an empty string.
        req.addParam("ids", TextUtils.join(",", ids));
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // Listeners hear of a deletion only when it succeeds, but the caller's callback
                // runs on every result.
                if (ResultUtils.isSuccess(error)) {
                    notifyListeners(1, ids, null);
                }
                if (callback != null) {
                    callback.onResult(error, ids);
                }
            }
        });
    }

    /** Sets the alarm's read flag (1 read) in the service and tells the listeners. */
    public boolean markRead(final AlarmItem alarm, final int read, final AlarmResultCallback callback) {
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_ALERT, ApiEndpoints.messageUpdate);
        req.addParam("token", LoginManager2.getToken());
        req.addParam("ids", alarm.id);
        req.addIntParam("if_read", read);
        return HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // The list is built inside the reply handler and holds only this alarm's id.
                List<String> ids = new ArrayList<String>();
                ids.add(alarm.id);
                if (ResultUtils.isSuccess(error)) {
                    // The local item is changed only after the service accepts the update, so on
                    // failure it keeps its old flag.
                    alarm.if_read = read;
                    notifyListeners(2, ids, alarm);
                }
                if (callback != null) {
                    callback.onResult(error, ids);
                }
            }
        });
    }

    public synchronized void addListener(AlarmChangeListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(AlarmChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * The listeners are copied under the lock and called outside it. A listener can therefore add
     * or remove listeners during a notification, and no lock is held while the callbacks run.
     */
    private void notifyListeners(int type, List<String> ids, AlarmItem alarm) {
        List<AlarmChangeListener> copy;
        synchronized (this) {
            copy = new ArrayList<AlarmChangeListener>(listeners);
        }
        for (AlarmChangeListener l : copy) {
            l.onAlarmChanged(type, ids, alarm);
        }
    }
}
