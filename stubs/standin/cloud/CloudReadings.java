/*
 * STAND-IN (part of CloudServer): the temperature and humidity readings a device reports, kept per
 * device and read back by device/video_clip: flag 1 temperature, 2 humidity; type 2 every reading,
 * 4 the high and low of each day, 1 the mean of each day (days in the device's time_zone).
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.obj;
import static standin.cloud.CloudServer.ok;

import com.google.gson.JsonArray;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudReadings {
    final CloudServer cloud;
    /** {flag, time in seconds, value} by device id, in the order reported. */
    final Map<String, List<double[]>> readings = new HashMap<>();

    CloudReadings(CloudServer cloud) {
        this.cloud = cloud;
    }

    void add(String deviceId, int flag, long time, double value) {
        readings.computeIfAbsent(deviceId, k -> new ArrayList<>()).add(new double[]{flag, time, value});
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        if (!path.equals("/device/video_clip")) {
            return null;
        }
        CloudDevices.Device d = cloud.devices.visible(a, p.get("physical_id"));
        if (d == null) {
            return error(NOT_FOUND);
        }
        int flag = intOf(p, "flag", 0);
        int type = intOf(p, "type", 0);
        long from = intOf(p, "start_time", 0);
        long to = intOf(p, "end_time", Integer.MAX_VALUE);
        String zone = d.props.has("time_zone") ? d.props.get("time_zone").getAsString() : "UTC";
        // Readings of the period, grouped by the device's local day for the daily types.
        Map<Object, List<double[]>> groups = new LinkedHashMap<>();
        for (double[] r : readings.getOrDefault(d.id, new ArrayList<>())) {
            if (r[0] == flag && r[1] >= from && r[1] <= to) {
                Object key = type == 2 ? (Object) r : Instant.ofEpochSecond((long) r[1]).atZone(ZoneId.of(zone)).toLocalDate();
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(r);
            }
        }
        if (type != 1 && type != 2 && type != 4) {
            return error(BAD_PARAM);
        }
        JsonArray data = new JsonArray();
        int start = intOf(p, "start", 0);
        int count = intOf(p, "count", 50);
        int i = 0;
        for (List<double[]> g : groups.values()) {
            if (i++ < start || data.size() >= count) {
                continue;
            }
            Reply item = obj("physical_id", d.id).put("channel_id", intOf(p, "channel_id", 0))
                    .put("time", (long) g.get(0)[1]).put("type", type);
            double high = -Double.MAX_VALUE;
            double low = Double.MAX_VALUE;
            double sum = 0;
            for (double[] r : g) {
                high = Math.max(high, r[2]);
                low = Math.min(low, r[2]);
                sum += r[2];
            }
            if (type == 4) {
                item.put("max_value", high).put("min_value", low);
            } else {
                item.put("value", flag == 2 ? Math.round(sum / g.size()) : sum / g.size());
            }
            data.add(item.json);
        }
        return ok().put("data", data);
    }
}
