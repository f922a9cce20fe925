/*
 * Holds the device list in one process-wide instance and keeps every caller on one loading path:
 * getDeviceList queues callbacks, sends at most one request at a time, and onListLoaded replaces
 * the cache on success, links group members, then answers the queued callbacks and the one-shot
 * group callbacks with a copy of the list. Lookups by id ignore case. Requests that change a
 * device either update the cached item and tell the change listeners, or reload the whole list on
 * success. Shared state is guarded by the instance's monitor, and callbacks run outside it.
 */
package com.cydedex.helper;

import android.text.TextUtils;

import com.cydedex.api.ApiCallbacks;
import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.PushAlarmItem;
import com.cydedex.data.device.DeviceItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the account's device list (groups first, then devices, as /device/device_list returns
 * them), serves lookups from it, and sends the device, group and upgrade requests whose results
 * change it.
 */
public class DeviceManager {

    public interface DeviceCallback {
        void onDeviceLoaded(DeviceItem device);
    }

    public interface DeviceListCallback {
        void onResult(int result, List<DeviceItem> list);
    }

    public interface DeviceListCallback2 {
        void onResult(List<DeviceItem> list);
    }

    public interface DeviceChangeListener {
        /**
         * @param event change mask; -1 means every field may have changed
         */
        void onDeviceChanged(String physicalId, int event, DeviceItem item);
    }

    public interface DeviceGroupCallback {
        void onGroupsLoaded(boolean byUser, List<DeviceItem> groups);

        void onLoadResult(int result, boolean byUser, List<DeviceItem> groups);
    }

    public interface UpgradeStatusListener {
        void onUpgradeStatus(int result, String physicalId, int status, int progress);
    }

    public interface DeviceModeCallback {
        void onResult(int result, Map<String, List<PushAlarmItem>> switches);
    }

    public interface DeviceAddCallback {
        void onResult(int result, List<DeviceAddResult> results, JSONObject json);
    }

    /** One entry of a device_add reply. */
    public static class DeviceAddResult {
        public String physical_id;
        public int result;
    }

    /**
     * Passed with start 0 to the list request; each load sends one such request.
     */
    private static final int PAGE_COUNT = 300;
    /**
     * Type filter passed to the list request as it stands.
     */
    private static final int ALL_TYPES = 131059;

    private static DeviceManager instance;

    /**
     * Replaced only by a successful load; updateDevice and removeDevice edit single entries.
     */
    private final List<DeviceItem> devices = new ArrayList<DeviceItem>();
    /**
     * True while a list request is outstanding; cleared in onListLoaded whether or not the request
     * succeeded.
     */
    private boolean loading = false;
    /**
     * Callbacks waiting for the running load; each is answered once and removed.
     */
    private final List<DeviceListCallback> pending = new ArrayList<DeviceListCallback>();
    private final List<DeviceChangeListener> changeListeners = new ArrayList<DeviceChangeListener>();
    /**
     * One-shot: notifyGroups answers and empties this list after each load.
     */
    private final List<DeviceGroupCallback> groupCallbacks = new ArrayList<DeviceGroupCallback>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) {
            instance = new DeviceManager();
        }
        return instance;
    }

    /** The cached item with this id, or null before the list is loaded or when there is none. */
    public synchronized DeviceItem getDevice(String physicalId) {
        // A null or empty id matches nothing.
        if (TextUtils.isEmpty(physicalId)) {
            return null;
        }
        for (DeviceItem item : devices) {
            // Case is ignored, and the first match in list order wins.
            if (physicalId.equalsIgnoreCase(item.physical_id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Answers from the cache at once when the device is there; otherwise loads the list and
     * answers with the device, or null when the account has none with this id.
     */
    public void getDevice(final String physicalId, final DeviceCallback callback) {
        // A cache hit answers synchronously, on the caller's thread.
        DeviceItem item = getDevice(physicalId);
        if (item != null) {
            if (callback != null) {
                callback.onDeviceLoaded(item);
            }
            return;
        }
        getDeviceList(new DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                if (callback != null) {
                    // Looks the id up again after the load; if the load failed the cache is
                    // unchanged, so the answer can still be null.
                    callback.onDeviceLoaded(getDevice(physicalId));
                }
            }
        });
    }

    /** Loads the whole list from the cloud and reports it; a failed load reports the cached list. */
    public void getDeviceList(final DeviceListCallback2 callback) {
        // The result code is dropped; on failure the callback still gets the cached list.
        getDeviceList(new DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                if (callback != null) {
                    callback.onResult(list);
                }
            }
        });
    }

    /**
     * Loads the whole list from the cloud. Requests made while a load is running share its reply.
     */
    public void getDeviceList(DeviceListCallback callback) {
        synchronized (this) {
            // Added even while a load runs, so this caller shares that load's reply instead of
            // sending its own.
            if (callback != null) {
                pending.add(callback);
            }
            if (loading) {
                return;
            }
            loading = true;
        }
        // Sent outside the lock; only the caller that set loading gets here.
        boolean sent = DeviceRequests.getDeviceList(0, PAGE_COUNT, ALL_TYPES, new DeviceRequests.DeviceListListener() {
            @Override
            public void onDevicesLoaded(int result, List<DeviceItem> list, int addition) {
                onListLoaded(result, list);
            }
        });
        if (!sent) {
            // With no request out, no reply will come, so the queue is answered now with code 1001
            // and the cached list, and loading is reset.
            onListLoaded(1001, null);
        }
    }

    private void onListLoaded(int result, List<DeviceItem> list) {
        List<DeviceListCallback> callbacks;
        List<DeviceItem> snapshot;
        synchronized (this) {
            loading = false;
            // A failed result or a null list keeps the old cache; callbacks then get that copy.
            if (ResultUtils.isSuccess(result) && list != null) {
                devices.clear();
                devices.addAll(list);
                for (DeviceItem item : devices) {
                    // Member ids are resolved against the list just stored; ids not in it are
                    // skipped.
                    if (item.isGroup() && item.members != null) {
                        item.fillDevices(findAll(item.members));
                    }
                }
            }
            // Callbacks get a copy of the list, not the cache itself; the items in it are the
            // cached objects.
            snapshot = new ArrayList<DeviceItem>(devices);
            callbacks = new ArrayList<DeviceListCallback>(pending);
            pending.clear();
        }
        // Run outside the lock; pending callbacks come first, then the group callbacks.
        for (DeviceListCallback cb : callbacks) {
            cb.onResult(result, snapshot);
        }
        notifyGroups(result, snapshot);
    }

    /**
     * Keeps the order of ids, skips ids not cached, and returns an empty list for null.
     */
    private synchronized List<DeviceItem> findAll(List<String> ids) {
        List<DeviceItem> result = new ArrayList<DeviceItem>();
        if (ids != null) {
            for (String id : ids) {
                DeviceItem item = getDevice(id);
                if (item != null) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * Reports the devices with these ids, in the order given: from the cache when it holds them
     * all, otherwise after reloading the list.
     */
    public void queryDevices(final List<String> ids, final DeviceListCallback2 callback) {
        List<DeviceItem> found = findAll(ids);
        // The cache counts as complete when every id resolved: for ids a, b, c with b missing, 2
        // of 3 are found, so the list is reloaded.
        if (ids == null || found.size() == ids.size()) {
            if (callback != null) {
                callback.onResult(found);
            }
            return;
        }
        getDeviceList(new DeviceListCallback() {
            @Override
            public void onResult(int result, List<DeviceItem> list) {
                if (callback != null) {
                    // After the reload, whatever is found is reported, whatever the result, so the
                    // list can be shorter than ids.
                    callback.onResult(findAll(ids));
                }
            }
        });
    }

    /**
     * Asks the upgrade service about this device, and with withSubDevices also about its group
     * members and the devices behind it (NVR channels, hub accessories). The versions found are
     * written into the cached items, which are then reported.
     */
    public boolean checkUpgrade(final DeviceItem device, boolean withSubDevices, final DeviceListCallback callback) {
        final List<DeviceItem> items = new ArrayList<DeviceItem>();
        DeviceItem cached = getDevice(device.physical_id);
        // The cached item is preferred so the versions written below land in the cache.
        items.add(cached != null ? cached : device);
        if (withSubDevices) {
            synchronized (this) {
                for (DeviceItem item : devices) {
                    boolean member = device.members != null && device.members.contains(item.physical_id);
                    // Takes group members of the device and items whose hub_id is the device's id,
                    // skipping any item already in the list.
                    if ((member || device.physical_id.equals(item.hub_id)) && !items.contains(item)) {
                        items.add(item);
                    }
                }
            }
        }
        JSONArray devs = new JSONArray();
        try {
            for (DeviceItem item : items) {
                JSONObject obj = new JSONObject();
                obj.put("physical_id", item.physical_id);
                obj.put("device_model", item.device_model);
                obj.put("device_version", item.device_version);
                devs.put(obj);
            }
        } catch (JSONException e) {
            // A failure here leaves devs with the entries built before it.
            e.printStackTrace();
        }
        return DeviceRequests.checkUpgrade(devs.toString(), new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                if (ResultUtils.isSuccess(error) && resp != null) {
                    JSONArray data = resp.optJSONArray("data");
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject obj = data.optJSONObject(i);
                        if (obj == null) {
                            continue;
                        }
                        for (DeviceItem item : items) {
                            // Matches ids exactly; each optional field falls back to the item's
                            // current value when the reply lacks it.
                            if (item.physical_id.equals(obj.optString("physical_id"))) {
                                item.last_version = obj.optString("last_version", item.last_version);
                                item.update_url = obj.optString("update_url", item.update_url);
                                item.update_state = obj.optInt("update_state", item.update_state);
                                item.silence_upgrade = obj.optInt("silence_upgrade", item.silence_upgrade);
                                // -1 tells listeners that any field may have changed.
                                notifyChanged(item, -1);
                            }
                        }
                    }
                }
                if (callback != null) {
                    // The items are reported on failure too, then without new versions.
                    callback.onResult(error, items);
                }
            }
        });
    }

    /** Starts the firmware upgrade of a device; a hub's sub-device is upgraded through its hub. */
    public boolean upgradeDevice(DeviceItem device, final ApiCallbacks.ResultCallback callback) {
        // A sub-device with a hub_id is upgraded through its hub: for a device X with hub_id H,
        // the request goes to H with X as the passive id.
        boolean viaHub = !TextUtils.isEmpty(device.hub_id);
        String physicalId = viaHub ? device.hub_id : device.physical_id;
        String passiveId = viaHub ? device.physical_id : null;
        return DeviceRequests.upgradeDevice(physicalId, passiveId, device.last_version, device.update_url,
                null, !device.isNewPlatformDevice(), new HttpCallbacks.HttpResultListener() {
                    @Override
                    public void onHttpResult(int error, JSONObject resp) {
                        if (callback != null) {
                            callback.onResult(error);
                        }
                    }
                });
    }

    /** Reports the device's upgrade state (0 done, 1 upgrading, 2 failed, 3 available) and progress. */
    public boolean getUpgradeStatus(final String physicalId, boolean oldPlatform, final UpgradeStatusListener listener) {
        return DeviceRequests.getUpgradeInfo(physicalId, !oldPlatform, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // Defaults for a failed reply: the requested id, status -1, progress 0.
                String id = physicalId;
                int status = -1;
                int progress = 0;
                if (ResultUtils.isSuccess(error) && resp != null) {
                    JSONObject data = resp.optJSONObject("data");
                    // The reply may carry the fields under "data" or at its top level.
                    if (data == null) {
                        data = resp;
                    }
                    id = data.optString("physical_id", physicalId);
                    status = data.optInt("update_state", -1);
                    progress = data.optInt("progress", 0);
                }
                if (listener != null) {
                    listener.onUpgradeStatus(error, id, status, progress);
                }
            }
        });
    }

    /** Writes one numeric attribute to the device through /device/device_modify. */
    public boolean modifyDeviceAttr(DeviceItem device, String key, int value, ApiCallbacks.ResultCallback callback) {
        return DeviceRequests.setDeviceProperty(device, key, value, callback);
    }

    public boolean setMute(DeviceItem device, int mute, ApiCallbacks.ResultCallback callback) {
        return DeviceRequests.setMute(device, mute, callback);
    }

    /** Renames the device in the cloud; on success the cached copy takes the new name. */
    public boolean setDeviceName(final DeviceItem device, final String name, final ApiCallbacks.ResultCallback callback) {
        return DeviceRequests.setDeviceStringValue(device, "device_name", name, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    // The caller's item is changed and then stored in place of the cached copy.
                    device.device_name = name;
                    updateDevice(device, -1, null);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /** Switches the camera on; on success the cached copy is marked on. */
    public boolean openCamera(final DeviceItem device, final ApiCallbacks.ResultCallback callback) {
        return DeviceRequests.setDeviceProperty(device, "device_on", 1, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    // Same pattern as setDeviceName: change the passed item, then store and
                    // announce it.
                    device.device_on = 1;
                    updateDevice(device, -1, null);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Stores a changed item in the cache in place of the copy with the same id and tells the
     * change listeners.
     */
    public void updateDevice(DeviceItem device, int event, ApiCallbacks.ResultCallback callback) {
        // Reports 1 only for a null device; a device not in the cache still reports 0 and is
        // announced, but is not added.
        int result = 1;
        if (device != null) {
            synchronized (this) {
                for (int i = 0; i < devices.size(); i++) {
                    if (device.physical_id.equalsIgnoreCase(devices.get(i).physical_id)) {
                        devices.set(i, device);
                        break;
                    }
                }
            }
            // Listeners are told outside the lock.
            notifyChanged(device, event);
            result = 0;
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public void updateDevice(DeviceItem device, ApiCallbacks.ResultCallback callback) {
        updateDevice(device, -1, callback);
    }

    /** Deletes a device from the account and drops it from the cache. */
    public boolean removeDevice(final String physicalId, final ApiCallbacks.ResultCallback callback) {
        return DeviceRequests.deleteDevices(physicalId, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                // The cache entry is dropped only on success, by case-insensitive id; change
                // listeners are not told.
                if (ResultUtils.isSuccess(result)) {
                    synchronized (DeviceManager.this) {
                        DeviceItem item = getDevice(physicalId);
                        if (item != null) {
                            devices.remove(item);
                        }
                    }
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    /** Accepts (3) or declines (4) a device shared with this account. */
    public boolean doDeviceAction(DeviceItem device, int action, ApiCallbacks.ResultCallback callback) {
        return DeviceRequests.removeDevices(device.share_id, action, callback);
    }

    /** Adds devices (a JSON list of physical_id, device_name, time_zone, local_pwd) to the account. */
    public boolean addDevice(boolean newPlatform, String list, final DeviceAddCallback callback) {
        return DeviceRequests.setSharingList(newPlatform, list, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                // Per-device results are parsed from any "data" array, even when the call failed.
                List<DeviceAddResult> results = new ArrayList<DeviceAddResult>();
                JSONArray data = resp != null ? resp.optJSONArray("data") : null;
                for (int i = 0; data != null && i < data.length(); i++) {
                    JSONObject obj = data.optJSONObject(i);
                    if (obj != null) {
                        DeviceAddResult r = new DeviceAddResult();
                        r.physical_id = obj.optString("physical_id");
                        r.result = obj.optInt("result");
                        results.add(r);
                    }
                }
                if (ResultUtils.isSuccess(error)) {
                    // A successful add reloads the list in the background with no callback.
                    getDeviceList((DeviceListCallback) null);
                }
                if (callback != null) {
                    // The callback never gets a null JSON object.
                    callback.onResult(error, results, resp != null ? resp : new JSONObject());
                }
            }
        });
    }

    /** Creates a group of the devices in ids ("-"-joined physical ids). */
    public boolean createGroup(String name, String ids, final ApiCallbacks.ResultCallback2<DeviceItem> callback) {
        return DeviceRequests.setGroupDevices(name, ids, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                DeviceItem group = null;
                if (ResultUtils.isSuccess(error) && resp != null && resp.optJSONObject("data") != null) {
                    // The new group is built from the reply's "data"; without it the callback gets
                    // null.
                    group = DeviceItem.createFromJson(resp.optJSONObject("data"));
                }
                onGroupChanged(error, group, callback);
            }
        });
    }

    public boolean updateGroup(String gid, String name, String ids, final ApiCallbacks.ResultCallback2<DeviceItem> callback) {
        return DeviceRequests.updateGroup(gid, name, ids, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                onGroupChanged(error, null, callback);
            }
        });
    }

    public boolean deleteGroup(DeviceItem group, final ApiCallbacks.ResultCallback callback) {
        // On success the list is reloaded so the cache follows the cloud.
        return DeviceRequests.getGroupMembers(group.gid, new ApiCallbacks.ResultCallback() {
            @Override
            public void onResult(int result) {
                if (ResultUtils.isSuccess(result)) {
                    getDeviceList((DeviceListCallback) null);
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    private void onGroupChanged(int error, DeviceItem group, ApiCallbacks.ResultCallback2<DeviceItem> callback) {
        if (ResultUtils.isSuccess(error)) {
            // The reload is only started here, so the callback runs before the new list arrives.
            getDeviceList((DeviceListCallback) null);
        }
        if (callback != null) {
            callback.onResult(error, group);
        }
    }

    /** Reloads the list and answers the callback once with the groups in it. */
    public void addGroupListener(DeviceGroupCallback callback) {
        synchronized (this) {
            // Registered before the load starts so that load's notifyGroups finds it; if a load is
            // already running, that load answers it.
            groupCallbacks.add(callback);
        }
        getDeviceList((DeviceListCallback) null);
    }

    private void notifyGroups(int result, List<DeviceItem> list) {
        List<DeviceGroupCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<DeviceGroupCallback>(groupCallbacks);
            groupCallbacks.clear();
        }
        // No group list is built when nobody is waiting.
        if (callbacks.isEmpty()) {
            return;
        }
        List<DeviceItem> groups = new ArrayList<DeviceItem>();
        for (DeviceItem item : list) {
            if (item.isGroup()) {
                groups.add(item);
            }
        }
        for (DeviceGroupCallback cb : callbacks) {
            // onLoadResult always runs; onGroupsLoaded only on success, with the same group list;
            // byUser is always true.
            cb.onLoadResult(result, true, groups);
            if (ResultUtils.isSuccess(result)) {
                cb.onGroupsLoaded(true, groups);
            }
        }
    }

    /** Loads the device's alarm switches per scene mode (mode -1: all modes), keyed by physical id. */
    public boolean loadModeSwitches(final String physicalId, int mode, final DeviceModeCallback callback) {
        return DeviceRequests.getPushAlarms(physicalId, mode, new ApiCallbacks.ListListener<PushAlarmItem>() {
            @Override
            public void onResult(int result, List<PushAlarmItem> list) {
                // The map has one entry, keyed by the requested id, or none when the list is null.
                Map<String, List<PushAlarmItem>> switches = new HashMap<String, List<PushAlarmItem>>();
                if (list != null) {
                    switches.put(physicalId, list);
                }
                if (callback != null) {
                    callback.onResult(result, switches);
                }
            }
        });
    }

    public synchronized void addDeviceChangeListener(DeviceChangeListener listener) {
        // Null listeners and listeners already registered are ignored.
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    public synchronized void removeDeviceChangeListener(DeviceChangeListener listener) {
        changeListeners.remove(listener);
    }

    private void notifyChanged(DeviceItem device, int event) {
        List<DeviceChangeListener> listeners;
        synchronized (this) {
            // Listeners are called on a copy, so they can register or remove themselves during the
            // call.
            listeners = new ArrayList<DeviceChangeListener>(changeListeners);
        }
        for (DeviceChangeListener l : listeners) {
            l.onDeviceChanged(device.physical_id, event, device);
        }
    }
}
