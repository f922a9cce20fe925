package com.libcore;

import org.json.JSONException;
import org.json.JSONObject;

import standin.cloud.CloudServer;

/**
 * Part of the ClientCore stand-in: a PTZ camera's preset positions, asked for with "msg_type"
 * commands. The camera saves its current view as a position under a name (preset_add) and renames
 * one (preset_set), and reports both to the cloud stand-in, which lists the positions
 * (preset_pos_list); ptz_move_to turns it to a stored coordinate.
 */
final class Presets {

    private Presets() {
    }

    /** The camera's answer, or null when the command is not a preset command. */
    static JSONObject command(String deviceId, JSONObject state, JSONObject req) throws JSONException {
        String type = req.optString("msg_type");
        CloudServer cloud = CloudServer.current();
        switch (type) {
            case "preset_add": {
                String ppId = cloud == null ? null : cloud.addPresetPosition(deviceId, req.getString("preset_name"));
                return ppId == null ? failed(type, "preset_add_result")
                        : new JSONObject().put("msg_type", type).put("preset_add_result", "ok").put("preset_id", ppId);
            }
            case "preset_set": {
                boolean renamed = cloud != null && cloud.renamePresetPosition(deviceId, req.getString("preset_id"),
                        req.getString("preset_name"));
                return renamed ? new JSONObject().put("preset_set_result", "ok").put("result_reason", "OK")
                        : failed(type, "preset_set_result");
            }
            case "ptz_move_to":
                state.put("ptz_coord", req.opt("coord"));
                return new JSONObject().put("msg_type", type).put("ptz_move_to_result", "ok");
            default:
                return null;
        }
    }

    private static JSONObject failed(String type, String resultKey) throws JSONException {
        return new JSONObject().put("msg_type", type).put(resultKey, "fail").put("result_reason", "no such preset")
                .put("failed", true);
    }
}
