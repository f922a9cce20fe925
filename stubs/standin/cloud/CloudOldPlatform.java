/*
 * STAND-IN (part of CloudServer): the old platform's app server (HOST_TYPE_OLD_APP), which
 * res/raw/default_host ("old_app_address") points at this stand-in under /old. It signs in the
 * accounts of this cloud with the same e-mail or phone and password (sent as typed, not hashed),
 * with sessions of its own, and lists the account's devices that are on the old platform
 * (is_new 0). What the app asks it for pairing a hub's cameras and accessories, adding devices,
 * groups and upgrades it answers through CloudDevices, from the same state as the new platform.
 */
package standin.cloud;

import static standin.cloud.CloudServer.NO_ACCOUNT;
import static standin.cloud.CloudServer.TOKEN_INVALID;
import static standin.cloud.CloudServer.WRONG_PASSWORD;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.ok;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudOldPlatform {
    final CloudServer cloud;
    /** The old platform's sessions: its tokens and the accounts they sign in. */
    final Map<String, Account> sessions = new HashMap<>();

    CloudOldPlatform(CloudServer cloud) {
        this.cloud = cloud;
    }

    Reply handle(String path, Map<String, String> p) {
        if (path.equals("/user/login")) {
            Account a = cloud.accountsByLogin.get(CloudServer.loginKey(p));
            if (a == null || !a.active) {
                return error(NO_ACCOUNT);
            }
            if (!CloudServer.hash(CloudServer.md5(String.valueOf(p.get("password")))).equals(a.passwordHash)) {
                return error(WRONG_PASSWORD);
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            sessions.put(token, a);
            return ok().put("token", token).put("user_id", a.userId).put("email", a.email);
        }
        // some of the app's calls send the session as "tokenid"
        Account a = sessions.get(p.containsKey("token") ? p.get("token") : p.get("tokenid"));
        if (a == null) {
            return error(TOKEN_INVALID);
        }
        if (path.equals("/user/logout")) {
            sessions.remove(p.get("token"));
            return ok();
        }
        if (path.matches("/device/(device_count|add_relation_listen|get_adding_devs|device_add|relation_bind"
                + "|new_access_get|group_add|device_upgrade)")) {
            // pairing, adding, groups and upgrades: the same devices and state as the new platform's
            return cloud.devices.handle(a, path, p);
        }
        if (!path.equals("/device/device_list")) {
            return CloudServer.httpError(404);
        }
        int type = intOf(p, "dev_type", CloudDevices.ALL_TYPES);
        List<JsonObject> entries = new ArrayList<>();
        for (CloudDevices.Device d : cloud.devices.visibleDevices(a)) {
            boolean old = d.props.has("is_new") && d.props.get("is_new").getAsInt() == 0;
            if (old && (type == CloudDevices.ALL_TYPES || d.props.get("device_type").getAsInt() == type)) {
                entries.add(cloud.devices.entry(a, d));
            }
        }
        int start = Math.min(intOf(p, "start", 0), entries.size());
        int end = Math.min(start + intOf(p, "count", entries.size()), entries.size());
        return ok().put("data", CloudServer.copies(entries.subList(start, end))).put("count", entries.size())
                .put("addition", entries.size() - end);
    }
}
