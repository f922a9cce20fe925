/*
 * STAND-IN (part of CloudServer): the water timers (irrigation accessories, device type 25) of a
 * hub. Their zones ("holes"), watering schedules and watering history, kept in memory per
 * accessory and read back from there.
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.obj;
import static standin.cloud.CloudServer.ok;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.putTyped;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudWater {
    /** Zones of a water timer. */
    static final int ZONES = 4;
    /** Fields of a zone that water_hole_set may change. */
    static final String[] HOLE_FIELDS = {"enabled", "default_time", "name", "image_url"};

    final CloudServer cloud;
    final Map<String, List<JsonObject>> schedules = new HashMap<>();
    final Map<String, List<JsonObject>> history = new HashMap<>();

    CloudWater(CloudServer cloud) {
        this.cloud = cloud;
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        if (!path.startsWith("/device/water_")) {
            return null;
        }
        CloudDevices.Device hub = cloud.devices.visible(a, p.get("hub_id"));
        JsonObject acc = hub == null ? null : hub.accessories.get(p.get("physical_id"));
        if (path.equals("/device/water_schedule_set") && intOf(p, "flag", 1) != 1) {
            return changeSchedule(p);
        }
        if (acc == null) {
            return error(NOT_FOUND);
        }
        switch (path) {
            case "/device/water_hole_get":
                return ok().put("data", holes(acc).deepCopy());
            case "/device/water_hole_set":
                return setHole(acc, p);
            case "/device/water_schedule_get":
                return ok().put("data", CloudServer.copies(list(schedules, acc)));
            case "/device/water_schedule_set":
                return addSchedule(acc, p);
            case "/device/water_history":
                return historyPage(acc, p);
            case "/device/water_history_del":
                list(history, acc).clear();
                return ok();
        }
        return null;
    }

    /** The zones of a water timer, made on first use: all in use, ten minutes a manual start. */
    static JsonArray holes(JsonObject acc) {
        if (!acc.has("hole_list")) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < ZONES; i++) {
                list.add(obj("hole_id", i).put("name", "").put("enabled", 1).put("default_time", 600).json);
            }
            acc.add("hole_list", list);
        }
        return acc.getAsJsonArray("hole_list");
    }

    static JsonObject hole(JsonObject acc, int holeId) {
        for (JsonElement e : holes(acc)) {
            if (e.getAsJsonObject().get("hole_id").getAsInt() == holeId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static List<JsonObject> list(Map<String, List<JsonObject>> by, JsonObject acc) {
        return by.computeIfAbsent(acc.get("physical_id").getAsString(), k -> new ArrayList<>());
    }

    private Reply setHole(JsonObject acc, Map<String, String> p) {
        JsonObject h = hole(acc, intOf(p, "hole_id", -1));
        if (h == null) {
            return error(NOT_FOUND);
        }
        for (String k : HOLE_FIELDS) {
            if (p.containsKey(k)) {
                putTyped(h, k, p.get(k));
            }
        }
        return ok().put("data", h.deepCopy());
    }

    /** flag 1: a new schedule of the zones and seconds water_times names. */
    Reply addSchedule(JsonObject acc, Map<String, String> p) {
        JsonObject s = new JsonObject();
        s.addProperty("schedule_id", cloud.nextId++);
        s.addProperty("physical_id", acc.get("physical_id").getAsString());
        if (!fill(s, p)) {
            return error(BAD_PARAM);
        }
        s.add("canceled_dates", new JsonArray());
        list(schedules, acc).add(s);
        return ok().put("data", obj("schedule_id", s.get("schedule_id").getAsInt()));
    }

    private boolean fill(JsonObject s, Map<String, String> p) {
        for (String k : new String[]{"schedule_name", "start_time", "repeat_day"}) {
            putTyped(s, k, p.get(k));
        }
        try {
            JsonElement times = JsonParser.parseString(p.getOrDefault("water_times", "{}"));
            if (!times.isJsonObject()) {
                return false;
            }
            s.add("water_times", times);
        } catch (Exception e) {
            return false;
        }
        return s.has("start_time");
    }

    /** flag 2 changes a schedule, 3 deletes it, 4 skips it on canceled_date. */
    private Reply changeSchedule(Map<String, String> p) {
        int id = intOf(p, "schedule_id", -1);
        for (List<JsonObject> list : schedules.values()) {
            for (JsonObject s : list) {
                if (s.get("schedule_id").getAsInt() != id) {
                    continue;
                }
                switch (intOf(p, "flag", 0)) {
                    case 2:
                        return fill(s, p) ? ok() : error(BAD_PARAM);
                    case 3:
                        list.remove(s);
                        return ok();
                    case 4:
                        s.getAsJsonArray("canceled_dates").add(p.get("canceled_date"));
                        return ok();
                    default:
                        return error(BAD_PARAM);
                }
            }
        }
        return error(NOT_FOUND);
    }

    /** Newest first, count entries that started before max_time (0: from the newest). */
    private Reply historyPage(JsonObject acc, Map<String, String> p) {
        long max = intOf(p, "max_time", 0);
        int count = intOf(p, "count", 20);
        JsonArray page = new JsonArray();
        List<JsonObject> all = new ArrayList<>(list(history, acc));
        all.sort((x, y) -> Long.compare(y.get("start_time").getAsLong(), x.get("start_time").getAsLong()));
        for (JsonObject h : all) {
            if (page.size() < count && (max == 0 || h.get("start_time").getAsLong() < max)) {
                page.add(h.deepCopy());
            }
        }
        return ok().put("data", page);
    }

    /** The timer reports a finished watering of a zone (seconds since 1970, seconds run). */
    void addHistory(String accId, int holeId, long startTime, int runTime, String scheduleName) {
        CloudDevices.Device hub = cloud.devices.hubOf(accId);
        JsonObject acc = hub.accessories.get(accId);
        JsonObject h = hole(acc, holeId);
        Reply r = obj("start_time", startTime).put("run_time", runTime).put("hole_id", holeId)
                .put("hole_name", h.get("name").getAsString()).put("from", scheduleName == null ? 0 : 100);
        if (scheduleName != null) {
            r.put("schedule_name", scheduleName);
        }
        list(history, acc).add(r.json);
    }
}
