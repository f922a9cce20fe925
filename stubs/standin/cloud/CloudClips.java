/*
 * STAND-IN (part of CloudServer): clips cut out of a camera's cloud recording. The app asks for a
 * clip (start, length); the cloud answers its clip_id at once, cuts it from what the camera
 * recorded to the cloud (the ClientCore stand-in draws those frames), and when it is made pushes
 * the clip's urls over the server channel (common message, msg_type 6). The clip file is then
 * served by /storage/download_file. Only a camera with a running cloud plan records to the cloud.
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.NOT_ALLOWED;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.ok;

import com.libcore.ClientCore;
import com.libcore.ZEventCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudClips {
    /** How long cutting a clip takes before its push goes out. */
    static final long MAKING_MS = 1000;

    final CloudServer cloud;
    /** Clip files by their video_url. */
    final Map<String, byte[]> files = new HashMap<>();
    private final Timer timer = new Timer("cloud clips", true);

    CloudClips(CloudServer cloud) {
        this.cloud = cloud;
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        switch (path) {
            case "/video_base/clip_resources":
                return make(a, p);
            case "/storage/download_file": {
                byte[] bytes = files.get(p.get("url"));
                if (bytes == null || cloud.devices.visible(a, p.get("physical_id")) == null) {
                    return error(NOT_FOUND);
                }
                Reply r = ok();
                r.body = bytes;
                r.type = "application/octet-stream";
                return r;
            }
        }
        return null;
    }

    private Reply make(Account a, Map<String, String> p) {
        CloudDevices.Device d = cloud.devices.visible(a, p.get("physical_id"));
        if (d == null) {
            return error(NOT_FOUND);
        }
        int status = cloud.devices.status(d);
        if (status != 2 && status != 4 && status != 7) {
            return error(NOT_ALLOWED);
        }
        long start = Long.parseLong(p.getOrDefault("start_time", "-1"));
        int length = intOf(p, "clip_length", 0);
        if (start < 0 || length <= 0) {
            return error(BAD_PARAM);
        }
        final String clipId = String.valueOf(cloud.nextId++);
        final String videoUrl = "clips/" + d.id + "/" + clipId + ".mp4";
        files.put(videoUrl, ClientCore.cloudRecording(d.id, start, length));
        final JSONObject made = new JSONObject();
        try {
            made.put("clip_id", clipId).put("status", 1).put("physical_id", d.id)
                    .put("picture_url", "clips/" + d.id + "/" + clipId + ".jpg").put("video_url", videoUrl)
                    .put("clip_name", p.getOrDefault("clip_name", "")).put("start_time", start).put("clip_length", length);
            final String push = new JSONObject().put("msg_type", 6).put("content", made.toString()).toString();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ClientCore.serverPush(ZEventCode.Z_RECV_COMMON_MSG, push);
                }
            }, MAKING_MS);
        } catch (JSONException e) {
            return error(BAD_PARAM);
        }
        return ok().put("clip_id", clipId);
    }
}
