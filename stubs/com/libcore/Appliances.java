package com.libcore;

import android.os.SystemClock;

import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.cloud.CloudServer;

/**
 * Part of the ClientCore stand-in: the devices that answer "op_type" commands on their own
 * terms. A thermostat (device type 19) reports its readings and runs its fan and vent
 * calibration; a hub with a smart lock (type 29) enrols and deletes the lock's fingerprints.
 * Like the real ones they follow the settings the cloud holds for them (mode, set points,
 * which lock is behind which hub), read from the cloud stand-in, and report what changed on the
 * device (a new or deleted fingerprint) back to it. Their own state (readings, fan run,
 * enrolment) is kept in ClientCore's per-device state.
 */
final class Appliances {
    static final int TYPE_THERMOSTAT = 19;
    static final int TYPE_SMART_LOCK = 29;
    /** The fan runs with no end when asked for this many seconds. */
    static final int FAN_ALWAYS = 65535;
    /** Readings of a thermostat nobody set one for. */
    static final double DEFAULT_TEMP_F = 72.0;
    static final int DEFAULT_HUMIDITY = 45;
    /** How long the lock takes to read a finger (three touches). */
    static final long ENROL_MS = 4000;
    static final int CMD_LOCK_SET = 31;
    static final int CMD_LOCK_QUERY = 32;

    private Appliances() {
    }

    /** The answer of a thermostat or lock hub, or null when the command is not theirs. */
    static JSONObject command(String deviceId, JSONObject state, JSONObject req) throws JSONException {
        if (req.has("cmd") || !req.has("op_type")) {
            return null;
        }
        JSONObject data = req.optJSONObject("request_data");
        if (data != null && data.has("passive_id")) {
            JsonObject lock = fields(data.getString("passive_id"));
            if (lock != null && typeOf(lock) == TYPE_SMART_LOCK) {
                return lock(data.getString("passive_id"), state, req.getInt("op_type"), data);
            }
        }
        JsonObject own = fields(deviceId);
        if (own != null && typeOf(own) == TYPE_THERMOSTAT) {
            return thermostat(deviceId, own, state, req);
        }
        return null;
    }

    private static JsonObject fields(String id) {
        CloudServer cloud = CloudServer.current();
        return cloud == null ? null : cloud.deviceFields(id);
    }

    private static int typeOf(JsonObject fields) {
        return fields.has("device_type") ? fields.get("device_type").getAsInt() : -1;
    }

    private static int intField(JsonObject f, String key, int def) {
        return f.has(key) && !f.get(key).isJsonNull() ? f.get(key).getAsInt() : def;
    }

    // ---- thermostat: 1 reads the status (or, with fan_mode, runs the fan), 2 calibrates the vents, 3 stops the fan

    private static JSONObject thermostat(String id, JsonObject cloudFields, JSONObject state, JSONObject req)
            throws JSONException {
        int op = req.getInt("op_type");
        long now = SystemClock.uptimeMillis();
        if (op == 1 && !req.has("fan_mode")) {
            return new JSONObject().put("op_type", 1).put("result_code", 0).put("desc", "common get ok")
                    .put("result_data", new JSONArray().put(status(id, cloudFields, state, now)));
        }
        if (op == 1) {
            int seconds = req.getInt("fan_mode");
            state.put("fan_always", seconds >= FAN_ALWAYS);
            state.put("fan_until", now + seconds * 1000L);
        } else if (op == 3) {
            state.put("fan_always", false);
            state.put("fan_until", now);
        } else if (op == 2) {
            state.put("vent_calibrations", state.optInt("vent_calibrations") + 1);
        } else {
            return new JSONObject().put("op_type", op).put("result_code", 1).put("desc", "unknown op").put("failed", true);
        }
        return new JSONObject().put("op_type", op).put("result_code", 0).put("desc", "common set ok");
    }

    /** What the thermostat reports: its readings, and the mode and set points the cloud gave it (°F). */
    private static JSONObject status(String id, JsonObject f, JSONObject state, long now) throws JSONException {
        double temp = state.optDouble("current_temp", DEFAULT_TEMP_F);
        int mode = intField(f, "work_mode", 0);
        int cool = intField(f, "cool_temp", 78);
        int heat = intField(f, "heat_temp", 68);
        if (mode == 0 && f.has("auto_temp") && f.get("auto_temp").getAsString().contains("-")) {
            String[] range = f.get("auto_temp").getAsString().split("-");
            cool = Integer.parseInt(range[0].trim());
            heat = Integer.parseInt(range[1].trim());
        }
        // In auto the thermostat cools above the range and heats below it.
        int running = mode;
        if (mode == 0) {
            running = temp > Math.max(cool, heat) ? 1 : temp < Math.min(cool, heat) ? 2 : 0;
        }
        int fanLeft;
        if (state.optBoolean("fan_always")) {
            fanLeft = FAN_ALWAYS;
        } else {
            fanLeft = (int) Math.max(0, (state.optLong("fan_until") - now) / 1000);
        }
        return new JSONObject().put("physical_id", id).put("device_type", TYPE_THERMOSTAT)
                .put("work_mode", mode).put("current_work_mode", running)
                .put("current_temp", temp).put("current_hum", state.optInt("current_hum", DEFAULT_HUMIDITY))
                .put("cool_temp", cool).put("heat_temp", heat)
                .put("fan_mode", fanLeft > 0 ? 1 : 0).put("fan_remain_time", fanLeft);
    }

    // ---- smart lock behind a hub: 4 starts enrolling a finger, 3 asks how far it got, 5 cancels, 7 deletes fingers

    private static JSONObject lock(String lockId, JSONObject hubState, int op, JSONObject data) throws JSONException {
        String key = "enrolling_" + lockId;
        long now = SystemClock.uptimeMillis();
        switch (op) {
            case 4:
                hubState.put(key, now);
                return new JSONObject().put("cmd", CMD_LOCK_SET).put("op_type", 4);
            case 5:
                hubState.remove(key);
                return new JSONObject().put("cmd", CMD_LOCK_SET).put("op_type", 5);
            case 3: {
                if (!hubState.has(key)) {
                    return new JSONObject().put("cmd", CMD_LOCK_QUERY).put("op_type", 3)
                            .put("reason", "not enrolling").put("failed", true);
                }
                JSONObject result = new JSONObject();
                if (now - hubState.getLong(key) < ENROL_MS) {
                    result.put("cur_fingerprint_status", 2);
                } else {
                    hubState.remove(key);
                    result.put("cur_fingerprint_status", 1);
                    result.put("finger_id", CloudServer.current().fingerprintEnrolled(lockId));
                }
                return new JSONObject().put("cmd", CMD_LOCK_QUERY).put("op_type", 3).put("result_data", result);
            }
            case 7: {
                JSONArray ids = data.getJSONArray("finger_id");
                for (int i = 0; i < ids.length(); i++) {
                    if (!CloudServer.current().fingerprintDeleted(lockId, ids.getString(i))) {
                        return new JSONObject().put("cmd", CMD_LOCK_SET).put("op_type", 7)
                                .put("reason", "no such fingerprint").put("failed", true);
                    }
                }
                return new JSONObject().put("cmd", CMD_LOCK_SET).put("op_type", 7);
            }
            default:
                return new JSONObject().put("cmd", CMD_LOCK_SET).put("op_type", op)
                        .put("reason", "unknown op").put("failed", true);
        }
    }
}
