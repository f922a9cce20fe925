/*
 * STAND-IN (part of CloudServer): what the cloud keeps for thermostats (device type 19) beyond
 * their own fields: the weekly schedule (schedules_get_v2 / schedules_set_v2), the vents bound to
 * a room (room_conf_set with a list), the usage the thermostat reported (thermostat_usage type 2) and
 * the set points of its day schedule (thmstat_schedule_set, read by thermostat_usage type 1).
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.array;
import static standin.cloud.CloudServer.copies;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.ok;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudThermostats {
    final CloudServer cloud;
    /**
     * Schedule entries by thermostat id: {schedule_id, start_time (minutes of the day, UTC),
     * repeat_day (bit 0 Sunday), heat_temp, cool_temp (°F), work_mode (the mode they are for)}.
     */
    final Map<String, List<JsonObject>> schedules = new HashMap<>();
    /** Days of usage by thermostat id, oldest first: {year, mon, day, cooltime, heattime, coolsavetime, heatsavetime} (minutes). */
    final Map<String, List<JsonObject>> usage = new HashMap<>();
    /** Set points of the day schedule by thermostat id: per work mode (0 cool, 1 heat) minute-of-week/value pairs. */
    final Map<String, List<Integer>[]> setPoints = new HashMap<>();

    CloudThermostats(CloudServer cloud) {
        this.cloud = cloud;
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        switch (path) {
            case "/device/schedules_get_v2":
            case "/device/schedules_set_v2": {
                // dev_type names the kind of device the schedule belongs to: it must be this one's
                CloudDevices.Device d = cloud.devices.visible(a, p.get("physical_id"));
                if (d == null || intOf(p, "dev_type", -1) != d.props.get("device_type").getAsInt()) {
                    return error(NOT_FOUND);
                }
                return path.endsWith("get_v2") ? schedulesGet(p) : schedulesSet(p);
            }
            case "/device/room_conf_set":
                return p.containsKey("list") ? bindVents(a, p) : null;
            case "/device/thermostat_usage":
                if (cloud.devices.visible(a, p.get("physical_id")) == null) {
                    return error(NOT_FOUND);
                }
                // type 2: the days the thermostat reported, oldest first
                if (intOf(p, "type", 0) == 2) {
                    JsonObject data = new JsonObject();
                    data.add("MultiUsage", copies(usage.computeIfAbsent(p.get("physical_id"), k -> new ArrayList<>())));
                    return ok().put("data", data);
                }
                // type 1: the set points of the day schedule, as thmstat_schedule_set stored them
                if (intOf(p, "type", 0) == 1) {
                    return ok().put("data", points(p.get("physical_id")));
                }
                return error(BAD_PARAM);
            case "/device/thmstat_schedule_set":
                if (cloud.devices.visible(a, p.get("physical_id")) == null) {
                    return error(NOT_FOUND);
                }
                return setPoints(p);
            default:
                return null;
        }
    }

    /** {coolans, heatans}: each "[minute of the week, value, ...]" of one work mode (0 cool, 1 heat). */
    private Reply points(String id) {
        List<Integer>[] modes = setPoints.computeIfAbsent(id, k -> new List[]{new ArrayList<>(), new ArrayList<>()});
        return CloudServer.obj("coolans", modes[0].toString().replace(" ", "")).put("heatans", modes[1].toString().replace(" ", ""));
    }

    /**
     * content holds every point of one mode ({mode, week, hour, min, value}) and replaces that
     * mode's points; an empty content empties the mode specialday names (0 cool, 1 heat).
     */
    private Reply setPoints(Map<String, String> p) {
        JsonArray content = array(p.get("content"));
        int mode = content.size() > 0 ? content.get(0).getAsJsonObject().get("mode").getAsInt() : intOf(p, "specialday", -1);
        if (mode != 0 && mode != 1) {
            return error(BAD_PARAM);
        }
        List<Integer> list = new ArrayList<>();
        for (JsonElement e : content) {
            JsonObject o = e.getAsJsonObject();
            list.add((o.get("week").getAsInt() * 24 + o.get("hour").getAsInt()) * 60 + o.get("min").getAsInt());
            list.add(o.get("value").getAsInt());
        }
        points(p.get("physical_id"));
        setPoints.get(p.get("physical_id"))[mode] = list;
        return ok().put("data", points(p.get("physical_id")).json);
    }

    /**
     * Vents of the thermostat (hub_id) taken into the room physical_id names (the thermostat's own
     * room without it): op_type 1 a free vent, 2 one of another room, 3 lets one go.
     */
    private Reply bindVents(Account a, Map<String, String> p) {
        CloudDevices.Device hub = cloud.devices.visible(a, p.get("hub_id"));
        if (hub == null) {
            return error(NOT_FOUND);
        }
        String room = p.containsKey("physical_id") ? p.get("physical_id") : hub.id;
        if (!room.equals(hub.id) && !hub.accessories.containsKey(room)) {
            return error(NOT_FOUND);
        }
        for (JsonElement e : array(p.get("list"))) {
            JsonObject op = e.getAsJsonObject();
            JsonObject vent = op.has("physical_id") ? hub.accessories.get(op.get("physical_id").getAsString()) : null;
            int type = op.has("op_type") ? op.get("op_type").getAsInt() : 0;
            if (vent == null) {
                return error(NOT_FOUND);
            }
            String bound = vent.has("bind_did") ? vent.get("bind_did").getAsString() : "";
            if (type == 1 && bound.isEmpty() || type == 2) {
                vent.addProperty("bind_did", room);
            } else if (type == 3 && bound.equalsIgnoreCase(room)) {
                vent.addProperty("bind_did", "");
            } else {
                return error(BAD_PARAM);
            }
        }
        return ok();
    }

    List<JsonObject> schedulesOf(String id) {
        return schedules.computeIfAbsent(id, k -> new ArrayList<>());
    }

    /** The entries made for the work mode the thermostat is in (the request's work_mode), or all. */
    private Reply schedulesGet(Map<String, String> p) {
        int mode = intOf(p, "work_mode", -1);
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject s : schedulesOf(p.get("physical_id"))) {
            if (mode < 0 || !s.has("work_mode") || s.get("work_mode").getAsInt() == mode) {
                list.add(s);
            }
        }
        return ok().put("data", copies(list));
    }

    /**
     * list: op_type 1 adds an entry (start_time "H:mm" UTC), op_type 2 changes the entry
     * schedule_id names (an entry left with no day is gone). The reply's data holds the added ones.
     */
    private Reply schedulesSet(Map<String, String> p) {
        List<JsonObject> stored = schedulesOf(p.get("physical_id"));
        JsonArray added = new JsonArray();
        for (JsonElement e : array(p.get("list"))) {
            JsonObject item = e.getAsJsonObject();
            int op = item.has("op_type") ? item.get("op_type").getAsInt() : 0;
            if (op == 1) {
                JsonObject s = new JsonObject();
                s.addProperty("schedule_id", String.valueOf(cloud.nextId++));
                s.addProperty("work_mode", item.has("work_mode") ? item.get("work_mode").getAsInt() : intOf(p, "work_mode", 0));
                copy(item, s);
                stored.add(s);
                added.add(s.deepCopy());
            } else if (op == 2 && item.has("schedule_id")) {
                JsonObject s = find(stored, item.get("schedule_id").getAsString());
                if (s == null) {
                    return error(NOT_FOUND);
                }
                copy(item, s);
                if (s.get("repeat_day").getAsInt() == 0) {
                    stored.remove(s);
                }
            } else {
                return error(BAD_PARAM);
            }
        }
        return ok().put("data", added);
    }

    private static void copy(JsonObject from, JsonObject to) {
        for (String k : new String[]{"repeat_day", "heat_temp", "cool_temp"}) {
            if (from.has(k)) {
                to.add(k, from.get(k));
            }
        }
        if (from.has("start_time")) {
            String t = from.get("start_time").getAsString();
            to.addProperty("start_time", t.contains(":")
                    ? Integer.parseInt(t.split(":")[0].trim()) * 60 + Integer.parseInt(t.split(":")[1].trim())
                    : Integer.parseInt(t.trim()));
        }
    }

    static JsonObject find(List<JsonObject> list, String scheduleId) {
        for (JsonObject s : list) {
            if (s.get("schedule_id").getAsString().equals(scheduleId)) {
                return s;
            }
        }
        return null;
    }
}
