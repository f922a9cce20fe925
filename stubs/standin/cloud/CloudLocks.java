/*
 * STAND-IN (part of CloudServer): the fingerprints of the smart locks (device type 29, behind a
 * hub). The hub reports each finger the lock enrols or deletes (the device stand-in calls
 * enrolled/deleted); the app lists them and names them.
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.array;
import static standin.cloud.CloudServer.copies;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.obj;
import static standin.cloud.CloudServer.ok;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudLocks {
    final CloudServer cloud;
    /** {finger_id, finger_name} by lock id, in enrolment order. */
    final Map<String, List<JsonObject>> fingers = new HashMap<>();
    private int nextFinger = 1;

    CloudLocks(CloudServer cloud) {
        this.cloud = cloud;
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        boolean names = path.equals("/device/relation_bind") && "2".equals(p.get("op_type"));
        if (!path.equals("/device/lock_finger_list") && !names) {
            return null;
        }
        CloudDevices.Device hub = cloud.devices.visible(a, p.get("hub_id"));
        if (hub == null || !hub.accessories.containsKey(p.get("physical_id"))) {
            return error(NOT_FOUND);
        }
        List<JsonObject> list = of(p.get("physical_id"));
        if (!names) {
            return ok().put("data", copies(list));
        }
        // op_type 2: [{finger_id, finger_name}] names fingers the lock has enrolled.
        for (JsonElement e : array(p.get("list"))) {
            JsonObject item = e.getAsJsonObject();
            if (!item.has("finger_id") || !item.has("finger_name")) {
                return error(BAD_PARAM);
            }
            JsonObject finger = find(list, item.get("finger_id").getAsString());
            if (finger == null) {
                return error(NOT_FOUND);
            }
            finger.add("finger_name", item.get("finger_name"));
        }
        return ok();
    }

    List<JsonObject> of(String lockId) {
        return fingers.computeIfAbsent(lockId, k -> new ArrayList<>());
    }

    static JsonObject find(List<JsonObject> list, String fingerId) {
        for (JsonObject f : list) {
            if (f.get("finger_id").getAsString().equalsIgnoreCase(fingerId)) {
                return f;
            }
        }
        return null;
    }

    /** The lock enrolled a finger: it gets an id and no name yet. */
    String enrolled(String lockId, String name) {
        String id = String.valueOf(nextFinger++);
        of(lockId).add(obj("finger_id", id).put("finger_name", name).json);
        return id;
    }

    boolean deleted(String lockId, String fingerId) {
        List<JsonObject> list = of(lockId);
        return list.remove(find(list, fingerId));
    }
}
