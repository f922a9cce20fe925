/*
 * STAND-IN (part of CloudServer): the alarm messages the devices report, kept per device and
 * read by the owner and the accounts the device is shared with: search (newest first, paged
 * backwards by create time), mark read, delete; the files they name (/storage/get_file).
 */
package standin.cloud;

import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.copies;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.ids;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.ok;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudDevices.Device;
import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudEvents {
    final CloudServer cloud;
    /** Uploaded files by the url the events name (video_url, image_url). */
    final Map<String, byte[]> files = new HashMap<>();

    CloudEvents(CloudServer cloud) {
        this.cloud = cloud;
    }

    /**
     * Stores the event under the device (under its hub, with passive_id, for an accessory) with
     * the keys AlarmItem reads; create_time in milliseconds, now unless given.
     */
    String add(String physicalId, JsonObject event) {
        // An accessory with a list row of its own (addAccessory) still reports through its hub.
        Device hub = cloud.devices.hubOf(physicalId);
        Device d = hub != null ? hub : cloud.devices.device(physicalId);
        JsonObject e = event.deepCopy();
        String id = String.valueOf(cloud.nextId++);
        e.addProperty("id", id);
        e.addProperty("from_id", d.id);
        if (hub != null) {
            e.addProperty("passive_id", physicalId);
        }
        if (!e.has("create_time")) {
            e.addProperty("create_time", System.currentTimeMillis());
        }
        e.addProperty("if_read", 0);
        d.events.add(e);
        return id;
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        switch (path) {
            case "/message/search":
                return search(a, p);
            case "/message/update":
                for (JsonObject e : byIds(a, p.get("ids"))) {
                    e.addProperty("if_read", intOf(p, "if_read", 1));
                }
                return ok();
            case "/message/delete":
                List<String> ids = ids(p.get("ids"));
                for (Device d : cloud.devices.visibleDevices(a)) {
                    d.events.removeIf(e -> ids.contains(e.get("id").getAsString()));
                }
                return ok();
            case "/storage/get_file":
                return file(a, p.get("url"));
        }
        return null;
    }

    /** The bytes stored under url, when an event of a device the account sees names it; else 404. */
    private Reply file(Account a, String url) {
        for (Device d : cloud.devices.visibleDevices(a)) {
            for (JsonObject e : d.events) {
                if (files.containsKey(url) && (matches(e, "video_url", url) || matches(e, "image_url", url))) {
                    Reply r = ok();
                    r.body = files.get(url);
                    r.type = "application/octet-stream";
                    return r;
                }
            }
        }
        Reply r = error(NOT_FOUND);
        r.status = 404;
        return r;
    }

    /**
     * Filters: physical_id (+ passive_id), gid (its members), id, type (comma list), sub_type,
     * keyword (finger_id, sender name or a comma list of types), cloud_playback. start_time 0 gives the newest; otherwise
     * those older than it (seconds or milliseconds). count is the whole match.
     */
    private Reply search(Account a, Map<String, String> p) {
        List<Device> from = new ArrayList<>();
        if (p.containsKey("physical_id")) {
            Device d = cloud.devices.visible(a, p.get("physical_id"));
            if (d == null) {
                return error(NOT_FOUND);
            }
            from.add(d);
        } else if (p.containsKey("gid")) {
            JsonObject g = a.groups.get(p.get("gid"));
            if (g == null) {
                return error(NOT_FOUND);
            }
            g.getAsJsonArray("members").forEach(m -> {
                Device d = cloud.devices.visible(a, m.getAsString());
                if (d != null) {
                    from.add(d);
                }
            });
        } else {
            from.addAll(cloud.devices.visibleDevices(a));
        }
        long start = Long.parseLong(p.getOrDefault("start_time", "0"));
        long before = start <= 0 ? Long.MAX_VALUE : start < 100000000000L ? start * 1000 : start;
        List<String> types = p.containsKey("type") ? ids(p.get("type")) : null;
        String keyword = p.get("keyword");
        List<JsonObject> found = new ArrayList<>();
        for (Device d : from) {
            for (JsonObject e : d.events) {
                if (matches(e, "passive_id", p.get("passive_id")) && matches(e, "id", p.get("id"))
                        && matches(e, "sub_type", p.get("sub_type"))
                        && (types == null || types.contains(e.get("type").getAsString()))
                        && (keyword == null || keyword.isEmpty() || matches(e, "finger_id", keyword)
                            || (e.has("from_username") && e.get("from_username").getAsString().contains(keyword))
                            || ids(keyword).contains(e.get("type").getAsString()))
                        && (intOf(p, "cloud_playback", 0) == 0 || (e.has("cloud_playback") && e.get("cloud_playback").getAsInt() > 0))
                        && e.get("create_time").getAsLong() < before) {
                    found.add(e);
                }
            }
        }
        found.sort((x, y) -> Long.compare(y.get("create_time").getAsLong(), x.get("create_time").getAsLong()));
        int count = intOf(p, "count", found.size());
        return ok().put("data", copies(found.subList(0, Math.min(count, found.size())))).put("count", found.size());
    }

    private static boolean matches(JsonObject e, String key, String value) {
        return value == null || value.isEmpty() || (e.has(key) && e.get(key).getAsString().equals(value));
    }

    private List<JsonObject> byIds(Account a, String idList) {
        List<String> ids = ids(idList);
        List<JsonObject> list = new ArrayList<>();
        for (Device d : cloud.devices.visibleDevices(a)) {
            for (JsonObject e : d.events) {
                if (ids.contains(e.get("id").getAsString())) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    /** Unread events of the device (of one of its accessories when passiveId is given). */
    int unread(Device d, String passiveId) {
        int n = 0;
        for (JsonObject e : d.events) {
            if (e.get("if_read").getAsInt() == 0 && (passiveId == null || matches(e, "passive_id", passiveId))) {
                n++;
            }
        }
        return n;
    }

    int unread(Account a) {
        int n = 0;
        for (Device d : cloud.devices.visibleDevices(a)) {
            n += unread(d, null);
        }
        return n;
    }
}
