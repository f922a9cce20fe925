/*
 * STAND-IN (part of CloudServer): the devices of the cloud. Adding, the device list, settings,
 * hubs and their accessories, groups, shares, schedules, scene modes, presets and the
 * cloud-recording service, all kept in memory and read back from there.
 */
package standin.cloud;

import static standin.cloud.CloudServer.BAD_PARAM;
import static standin.cloud.CloudServer.BOUND_ELSEWHERE;
import static standin.cloud.CloudServer.NOT_ALLOWED;
import static standin.cloud.CloudServer.NOT_FOUND;
import static standin.cloud.CloudServer.NO_ACCOUNT;
import static standin.cloud.CloudServer.array;
import static standin.cloud.CloudServer.copies;
import static standin.cloud.CloudServer.error;
import static standin.cloud.CloudServer.ids;
import static standin.cloud.CloudServer.intOf;
import static standin.cloud.CloudServer.obj;
import static standin.cloud.CloudServer.ok;
import static standin.cloud.CloudServer.putTyped;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.cloud.CloudServer.Account;
import standin.cloud.CloudServer.Reply;

class CloudDevices {
    static final int ALL_TYPES = 131059;
    static final int TRIAL_DAYS = 30;
    static final long DAY_MILLIS = 24L * 3600 * 1000;
    /** Request keys that address a device rather than set one of its fields. */
    static final String NOT_SETTINGS = "token|physical_id|dev_type|device_type|hub_id|language|list";
    static final String[] MODE_KEYS = {"device_on", "use_on", "alarm_push", "motion_detection", "share_on", "light_switch"};

    final CloudServer cloud;
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<Integer, Share> shares = new LinkedHashMap<>();
    final Map<String, Account> addingTokens = new HashMap<>();
    final Map<String, Integer> products = new HashMap<>();
    /** Devices that joined Wi-Fi by smart link, by "task|gateway_mac". */
    final Map<String, List<JsonObject>> smartLinked = new HashMap<>();
    /** Schedules by "id|kind|user"; scene-mode settings by "user|mode|id". */
    final Map<String, JsonArray> schedules = new HashMap<>();
    final Map<String, JsonObject> modeSettings = new LinkedHashMap<>();
    /** The newest firmware of each model ({version, notes}), as the upgrade service offers it. */
    final Map<String, JsonObject> firmware = new HashMap<>();
    /** How long a device takes to fetch and flash a firmware. */
    static final long FLASH_MILLIS = 1500;

    static class Device {
        String id;
        Account owner;
        final JsonObject props = new JsonObject();
        final Map<String, JsonObject> accessories = new LinkedHashMap<>();
        final Map<String, JsonObject> newAccess = new LinkedHashMap<>();
        final List<JsonObject> events = new ArrayList<>();
        final List<JsonObject> presets = new ArrayList<>();
        final List<JsonObject> positions = new ArrayList<>();
        /** What a repeater reports as connected to it: mac, device_name, pic_url. */
        final List<JsonObject> clients = new ArrayList<>();
        /** The detection areas by area_type: the area_data text detect_area_set was given. */
        final Map<Integer, String> areas = new HashMap<>();
        int cloudStatus;
        long trialStart;
        boolean trialUsed;
        /** The firmware version being flashed (null when none) and since when. */
        String flashing;
        long flashStart;
        /** The settings the user set through the cloud, which a reset takes back off the device. */
        final java.util.Set<String> userSet = new java.util.HashSet<>();
        /** A chime's doorbells that ring it (trigger_on 1) or not (0), by doorbell id. */
        final Map<String, Integer> triggers = new HashMap<>();
        /** What the hub was last told to pair: an accessory (add_relation_listen) or cameras (device_count). */
        boolean pairsAccessories;
    }

    static class Share {
        int id;
        Device device;
        Account to;
        JsonObject permission;
    }

    CloudDevices(CloudServer cloud) {
        this.cloud = cloud;
    }

    Reply handle(Account a, String path, Map<String, String> p) {
        switch (path) {
            case "/device/device_list":
                return list(a, p);
            case "/device/get_adding_devs":
                return adding(a);
            case "/device/device_add":
                return add(a, p);
            case "/device/device_search":
                return search(a, p);
            case "/device/smartlink":
                return smartLinkFound(p);
            case "/device/checkbind":
                return checkBind(a, p);
            case "/device/device_count":
                return pair(a, p.get("physical_id"), intOf(p, "device_count", 1), modify(a, p));
            case "/device/add_relation_listen":
                return pair(a, p.get("hub_id"), 0, ok());
            case "/device/device_del":
                return delete(a, p);
            case "/device/device_modify":
            case "/device/user_device_set":
            case "/device/door_light_set":
            case "/device/set_mute":
            case "/device/device_volume":
            case "/device/device_mode_buzzer":
                return modify(a, p);
            case "/device/room_conf_set":
                return modify(a, withTarget(p, p.containsKey("physical_id") ? p.get("physical_id") : p.get("hub_id")));
            case "/device/wakeup":
                return wakeUp(a, p);
            case "/device/pacify_music_list":
                return pacifyMusic(a, p);
            case "/device/relation_list":
            case "/device/hub_detail":
            case "/device/relation_detail":
            case "/device/relation_bind":
            case "/device/relation_set":
            case "/device/new_access_get":
                return relation(a, path, p);
            case "/device/group_add":
            case "/device/group_set":
            case "/device/groupmodify":
            case "/device/group_del":
            case "/device/group_info":
                return group(a, path, p);
            case "/device/share_add":
                return shareAdd(a, p);
            case "/device/share_list":
                return shareList(a, p);
            case "/device/share_del":
                return shareDelete(a, p);
            case "/device/share_set":
                return shareSet(a, p);
            case "/device/schedule_get":
            case "/device/schedule_set":
                return schedule(a, path.endsWith("set"), p);
            case "/device/preset_pos_list":
            case "/device/preset_pos_change":
            case "/device/pt_preset_get":
            case "/device/pt_preset_set":
                return preset(a, path, p);
            case "/upgrade/devscheck":
            case "/device/check_upgrade":
                return checkUpgrade(a, p);
            case "/device/device_upgrade":
                return upgrade(a, p);
            case "/upgrade/getst":
                return visible(a, p.get("physical_id")) == null ? error(NOT_FOUND)
                        : ok().put("data", upgradeInfo(visible(a, p.get("physical_id"))));
            case "/device/device_reset":
                return reset(a, p);
            case "/device/detect_area_get":
            case "/device/detect_area_set":
                return area(a, path.endsWith("set"), p);
            case "/device/device_settings":
                return visible(a, p.get("physical_id")) == null ? error(NOT_FOUND)
                        : ok().put("data", copies(visible(a, p.get("physical_id")).clients));
            case "/device/dev_trigger_get":
            case "/device/dev_trigger_set":
                return trigger(a, path.endsWith("set"), p);
            case "/cloud/cloud_status":
                return ok().put("data", obj("cloud_status", accountCloudStatus(a)));
            case "/cloud/device_list":
                return cloudDevices(a, p);
            case "/cloud/service_open":
                return serviceOpen(a, p);
        }
        return path.startsWith("/mode/") ? mode(a, path, p) : null;
    }

    // ---- devices ----

    Device device(String id) {
        Device d = devices.get(id);
        if (d == null) {
            d = new Device();
            d.id = id;
            d.props.addProperty("device_type", 0);
            devices.put(id, d);
        }
        return d;
    }

    /** The device if the account owns it or it is shared with the account. */
    Device visible(Account a, String id) {
        Device d = devices.get(id);
        return d != null && (d.owner == a || shareOf(a, d) != null) ? d : null;
    }

    List<Device> visibleDevices(Account a) {
        List<Device> list = new ArrayList<>();
        for (Device d : devices.values()) {
            if (d.owner == a) {
                list.add(d);
            }
        }
        for (Share s : shares.values()) {
            if (s.to == a) {
                list.add(s.device);
            }
        }
        return list;
    }

    Share shareOf(Account a, Device d) {
        for (Share s : shares.values()) {
            if (s.to == a && s.device == d) {
                return s;
            }
        }
        return null;
    }

    /** The fields of a visible device, or of an accessory of one of its hubs. */
    JsonObject target(Account a, String id) {
        Device d = id == null ? null : visible(a, id);
        if (d != null) {
            return d.props;
        }
        for (Device hub : visibleDevices(a)) {
            if (id != null && hub.accessories.containsKey(id)) {
                return hub.accessories.get(id);
            }
        }
        return null;
    }

    /** The hub (or NVR) an accessory belongs to, or null. */
    Device hubOf(String accessoryId) {
        for (Device d : devices.values()) {
            if (d.accessories.containsKey(accessoryId)) {
                return d;
            }
        }
        return null;
    }

    void setField(String id, String key, Object value) {
        Device hub = devices.containsKey(id) ? null : hubOf(id);
        JsonObject o = hub != null ? hub.accessories.get(id) : device(id).props;
        new Reply(null).put(key, value).json.entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
    }

    void announce(String userOrToken, String id, int type) {
        Account a = cloud.accountsById.containsKey(userOrToken) ? cloud.accountsById.get(userOrToken) : addingTokens.get(userOrToken);
        Device d = device(id);
        if (d.owner == null) {
            d.props.addProperty("device_type", type);
        }
        a.adding.put(id, obj("physical_id", id).put("device_type", type).json);
    }

    void bind(Account a, String id, int type, String name, JsonObject extra) {
        Device d = device(id);
        d.owner = a;
        if (type >= 0) {
            d.props.addProperty("device_type", type);
        }
        d.props.addProperty("device_name", name != null && !name.isEmpty() ? name : id);
        if (extra != null) {
            for (String k : new String[]{"time_zone", "local_pwd"}) {
                if (extra.has(k)) {
                    d.props.add(k, extra.get(k));
                }
            }
        }
        if (!d.props.has("device_online")) {
            d.props.addProperty("device_online", 1);
        }
        d.props.addProperty("create_time", System.currentTimeMillis());
        a.adding.remove(id);
    }

    /** One entry of the list, with the keys DeviceItem reads. */
    JsonObject entry(Account a, Device d) {
        JsonObject o = d.props.deepCopy();
        o.addProperty("physical_id", d.id);
        o.addProperty("owner_id", d.owner.userId);
        o.addProperty("no_read_num", cloud.events.unread(d, null));
        if (o.has("capacity_setting_switch")) {
            o.addProperty("capacity_setting_switch_status", switchStatus(o));
        }
        upgradeInfo(d).entrySet().forEach(e -> o.add(e.getKey(), e.getValue()));
        if (!o.has("if_cvr")) {
            // records to the cloud: a subscription or trial in force
            int cvr = status(d);
            o.addProperty("if_cvr", cvr == 2 || cvr == 4 || cvr == 7 ? 1 : 0);
        }
        // a repeater's (30) channels are the cameras that joined it
        if (o.get("device_type").getAsInt() == 30) {
            o.addProperty("device_channel", d.accessories.size());
        }
        // a thermostat (19) lists its sensors and vents even while it has none, and its priority
        // room (empty until one is chosen); an NVR (1) lists its channels even while it has none
        if (o.get("device_type").getAsInt() == 19 && !o.has("priority_did")) {
            o.addProperty("priority_did", "");
        }
        if (!d.accessories.isEmpty() || o.get("device_type").getAsInt() == 19 || o.get("device_type").getAsInt() == 1) {
            JsonArray accs = new JsonArray();
            for (JsonObject acc : d.accessories.values()) {
                JsonObject c = acc.deepCopy();
                c.addProperty("no_read_num", cloud.events.unread(d, acc.get("physical_id").getAsString()));
                accs.add(c);
            }
            o.add("passive_device", accs);
        }
        Share s = shareOf(a, d);
        o.addProperty("is_owner", s == null ? 1 : 0);
        if (s != null) {
            o.addProperty("share_id", s.id);
            o.addProperty("from_email", d.owner.email != null ? d.owner.email : d.owner.phoneNumber);
            o.add("permission", s.permission.deepCopy());
        }
        return o;
    }

    /** The switch row's states, one bit per slot, from the fields its switches set (flip is on at 3, infrared at 1). */
    static long switchStatus(JsonObject o) {
        String[] fields = {"light_switch", "mute", "imageflip", "chime", "nightvision", "microwave_switch", "device_pilot"};
        long status = 0;
        for (int slot = 0; slot < fields.length; slot++) {
            int v = o.has(fields[slot]) ? o.get(fields[slot]).getAsInt() : 0;
            if (fields[slot].equals("imageflip") ? v != 0 : v == 1) {
                status |= 1L << slot;
            }
        }
        return status;
    }

    JsonObject groupEntry(Account a, JsonObject g) {
        JsonObject o = g.deepCopy();
        JsonArray members = new JsonArray();
        for (JsonElement id : g.getAsJsonArray("members")) {
            if (visible(a, id.getAsString()) != null) {
                members.add(id.getAsString());
            }
        }
        o.add("members", members);
        return o;
    }

    /** The whole list (groups apart), or the devices and groups physical_ids names, paged. */
    private Reply list(Account a, Map<String, String> p) {
        List<JsonObject> entries = new ArrayList<>();
        JsonArray groups = new JsonArray();
        if (p.containsKey("physical_ids")) {
            for (String id : ids(p.get("physical_ids"))) {
                JsonObject g = a.groups.get(id);
                if (g != null) {
                    entries.add(groupEntry(a, g));
                    for (JsonElement m : g.getAsJsonArray("members")) {
                        Device d = visible(a, m.getAsString());
                        if (d != null) {
                            entries.add(entry(a, d));
                        }
                    }
                } else if (visible(a, id) != null) {
                    entries.add(entry(a, visible(a, id)));
                }
            }
        } else {
            int types = intOf(p, "device_types", ALL_TYPES);
            for (Device d : visibleDevices(a)) {
                if (types == ALL_TYPES || d.props.get("device_type").getAsInt() == types) {
                    entries.add(entry(a, d));
                }
            }
            for (JsonObject g : a.groups.values()) {
                groups.add(groupEntry(a, g));
            }
        }
        int start = Math.min(intOf(p, "start", 0), entries.size());
        int end = Math.min(start + intOf(p, "count", entries.size()), entries.size());
        Reply r = ok().put("data", copies(entries.subList(start, end))).put("count", entries.size())
                .put("addition", entries.size() - end);
        return p.containsKey("physical_ids") ? r : r.put("group", groups);
    }

    private Reply adding(Account a) {
        JsonArray list = new JsonArray();
        for (JsonObject item : a.adding.values()) {
            Device d = devices.get(item.get("physical_id").getAsString());
            JsonObject o = item.deepCopy();
            o.addProperty("device_state", d.owner != null && d.owner != a ? 2 : 0);
            o.addProperty("trial_duration", d.trialUsed ? 0 : TRIAL_DAYS);
            list.add(o);
        }
        return ok().put("data", list).put("total", list.size());
    }

    /** list: [{physical_id, device_name, time_zone, local_pwd}]; each gets its own result. */
    private Reply add(Account a, Map<String, String> p) {
        JsonArray results = new JsonArray();
        int firstError = BAD_PARAM;
        boolean any = false;
        for (JsonElement e : array(p.get("list"))) {
            JsonObject item = e.getAsJsonObject();
            String id = item.has("physical_id") ? item.get("physical_id").getAsString() : "";
            Device d = devices.get(id);
            int result = d == null ? NOT_FOUND : d.owner != null && d.owner != a ? BOUND_ELSEWHERE : 0;
            if (result == 0) {
                bind(a, id, -1, item.has("device_name") ? item.get("device_name").getAsString() : null, item);
                any = true;
            } else if (firstError == BAD_PARAM) {
                firstError = result;
            }
            results.add(obj("physical_id", id).put("result", result).json);
        }
        return (any ? ok() : error(firstError)).put("data", results);
    }

    /** What the add flow needs for a product (by model, or the model of a known device id). */
    private Reply search(Account a, Map<String, String> p) {
        String model = p.get("device_model");
        Device d = devices.get(p.get("physical_id"));
        if ((model == null || model.isEmpty()) && (p.get("physical_id") == null || p.get("physical_id").isEmpty())) {
            // nothing to look up: a fresh adding token for the device the user is about to pair
            String fresh = UUID.randomUUID().toString().replace("-", "");
            addingTokens.put(fresh, a);
            return ok().put("data", obj("adding_token", fresh));
        }
        if ((model == null || model.isEmpty()) && d != null && d.props.has("device_model")) {
            model = d.props.get("device_model").getAsString();
        }
        Integer mode = model == null ? null : products.get(model.trim());
        if (mode == null) {
            return error(NOT_FOUND);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        addingTokens.put(token, a);
        return ok().put("data", obj("adding_token", token).put("add_mode", mode));
    }

    void reportSmartLink(String task, String gatewayMac, String id, int type, String model) {
        List<JsonObject> list = smartLinked.computeIfAbsent(task + "|" + String.valueOf(gatewayMac).toUpperCase(), k -> new ArrayList<>());
        list.removeIf(o -> o.get("physical_id").getAsString().equals(id));
        list.add(obj("physical_id", id).put("device_type", type).put("device_model", model).json);
    }

    /** The devices that reported this smart-link task from the router the phone is on. */
    private Reply smartLinkFound(Map<String, String> p) {
        List<JsonObject> list = smartLinked.get(p.get("smartlink_task") + "|" + String.valueOf(p.get("gateway_mac")).toUpperCase());
        return ok().put("data", list == null ? new JsonArray() : copies(list));
    }

    /** bind_status 0 unbound, 1 bound to this account, 2 to another. */
    private Reply checkBind(Account a, Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (String id : ids(p.get("physical_id_list"))) {
            Device d = devices.get(id);
            int status = d == null || d.owner == null ? 0 : d.owner == a ? 1 : 2;
            list.add(obj("physical_id", id).put("bind_status", status).json);
        }
        return ok().put("data", list);
    }

    /** physical_ids: the account's own devices are unbound, shared ones dropped from it. "id" (banner ids) closes nothing here. */
    private Reply delete(Account a, Map<String, String> p) {
        int removed = 0;
        for (String id : ids(p.get("physical_ids"))) {
            Device d = visible(a, id);
            if (d == null) {
                continue;
            }
            removed++;
            if (d.owner == a) {
                devices.remove(id);
                shares.values().removeIf(s -> s.device == d);
                modeSettings.keySet().removeIf(k -> k.endsWith("|" + id));
                for (JsonObject g : a.groups.values()) {
                    removeMember(g.getAsJsonArray("members"), id);
                }
            } else {
                shares.remove(shareOf(a, d).id);
            }
        }
        return removed > 0 || !p.containsKey("physical_ids") ? ok() : error(NOT_FOUND);
    }

    /** Stores every field the request sets on the device (or accessory) physical_id names. */
    /** The lullabies a baby monitor can play ("pacify_music": [{id, name}], as it reports them). */
    private Reply pacifyMusic(Account a, Map<String, String> p) {
        JsonObject d = target(a, p.get("physical_id"));
        if (d == null) {
            return error(NOT_FOUND);
        }
        return ok().put("data", d.has("pacify_music") ? d.get("pacify_music").deepCopy() : new JsonArray());
    }

    /** A sleeping (low-power) device is told to wake up; it counts the calls ("wakeups"). */
    private Reply wakeUp(Account a, Map<String, String> p) {
        JsonObject d = target(a, p.get("physical_id"));
        if (d == null) {
            return error(NOT_FOUND);
        }
        d.addProperty("wakeups", d.has("wakeups") ? d.get("wakeups").getAsInt() + 1 : 1);
        return ok();
    }

    private Reply modify(Account a, Map<String, String> p) {
        JsonObject o = target(a, p.get("physical_id"));
        if (o == null) {
            return error(NOT_FOUND);
        }
        Device d = visible(a, p.get("physical_id"));
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().matches(NOT_SETTINGS)) {
                putTyped(o, e.getKey(), e.getValue());
                if (d != null) {
                    d.userSet.add(e.getKey());
                }
            }
        }
        return ok().put("data", o.deepCopy());
    }

    /** op_type 1: the device goes back to its factory settings (the name the cloud keeps for it stays). */
    private Reply reset(Account a, Map<String, String> p) {
        Device d = visible(a, p.get("physical_id"));
        if (d == null || d.owner != a) {
            return error(d == null ? NOT_FOUND : NOT_ALLOWED);
        }
        if (intOf(p, "op_type", 0) != 1) {
            return error(BAD_PARAM);
        }
        d.userSet.remove("device_name");
        for (String k : d.userSet) {
            d.props.remove(k);
        }
        d.userSet.clear();
        return ok();
    }

    /**
     * The doorbells that may ring a chime: the owner's devices of the doorbell types (3, 8), each
     * with trigger_on as last set (1 until switched off).
     */
    private Reply trigger(Account a, boolean set, Map<String, String> p) {
        Device chime = visible(a, p.get("physical_id"));
        if (chime == null) {
            return error(NOT_FOUND);
        }
        JsonArray list = new JsonArray();
        for (Device d : devices.values()) {
            int type = d.props.get("device_type").getAsInt();
            if (d.owner == chime.owner && d != chime && (type == 3 || type == 8)) {
                list.add(obj("trigger_device_id", d.id).put("trigger_device_type", type)
                        .put("trigger_on", chime.triggers.getOrDefault(d.id, 1)).json);
            }
        }
        if (!set) {
            return ok().put("data", list);
        }
        String id = p.get("trigger_device_id");
        for (JsonElement e : list) {
            if (e.getAsJsonObject().get("trigger_device_id").getAsString().equals(id)) {
                chime.triggers.put(id, intOf(p, "trigger_on", 1));
                return ok();
            }
        }
        return error(NOT_FOUND);
    }

    /** For tests: whether this doorbell rings the chime. */
    int triggerOn(String chimeId, String doorbellId) {
        return device(chimeId).triggers.getOrDefault(doorbellId, 1);
    }

    // ---- firmware ----

    /** A firmware newer than the device runs, for its model, or null. */
    JsonObject newerFirmware(Device d) {
        JsonObject f = d.props.has("device_model") ? firmware.get(d.props.get("device_model").getAsString()) : null;
        String running = d.props.has("device_version") ? d.props.get("device_version").getAsString() : "";
        return f != null && compareVersions(f.get("version").getAsString(), running) > 0 ? f : null;
    }

    static int compareVersions(String x, String y) {
        String[] a = x.split("\\."), b = y.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int m = i < a.length ? intOr0(a[i]) : 0, n = i < b.length ? intOr0(b[i]) : 0;
            if (m != n) {
                return Integer.compare(m, n);
            }
        }
        return 0;
    }

    private static int intOr0(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * update_state 0 up to date, 1 flashing (with progress), 3 a newer firmware is out (its
     * last_version, update_url, update_description). A flash that has run its time leaves the
     * new version on the device.
     */
    JsonObject upgradeInfo(Device d) {
        long flashed = System.currentTimeMillis() - d.flashStart;
        if (d.flashing != null && flashed >= FLASH_MILLIS) {
            d.props.addProperty("device_version", d.flashing);
            d.flashing = null;
        }
        JsonObject o = obj("physical_id", d.id).json;
        JsonObject f = newerFirmware(d);
        o.addProperty("update_state", d.flashing != null ? 1 : f != null ? 3 : 0);
        if (d.flashing != null) {
            o.addProperty("progress", (int) (flashed * 100 / FLASH_MILLIS));
        }
        if (f != null) {
            String model = d.props.get("device_model").getAsString();
            o.addProperty("last_version", f.get("version").getAsString());
            o.addProperty("update_url", "firmware/" + model + "/" + f.get("version").getAsString() + ".bin");
            o.addProperty("update_description", f.get("notes").getAsString());
            o.addProperty("silence_upgrade", 0);
        }
        return o;
    }

    /** devs: [{physical_id, device_model, device_version}]; the upgrade state of each visible one. */
    private Reply checkUpgrade(Account a, Map<String, String> p) {
        JsonArray list = new JsonArray();
        for (JsonElement e : array(p.get("devs"))) {
            JsonObject item = e.getAsJsonObject();
            Device d = item.has("physical_id") ? visible(a, item.get("physical_id").getAsString()) : null;
            if (d != null) {
                list.add(upgradeInfo(d));
            }
        }
        return ok().put("data", list);
    }

    /** The owner starts flashing the newest firmware (version_latest must name it); an accessory by passive_id. */
    private Reply upgrade(Account a, Map<String, String> p) {
        Device d = visible(a, p.containsKey("passive_id") ? p.get("passive_id") : p.get("physical_id"));
        if (d == null || d.owner != a) {
            return error(d == null ? NOT_FOUND : NOT_ALLOWED);
        }
        JsonObject f = newerFirmware(d);
        if (f == null || !f.get("version").getAsString().equals(p.get("version_latest"))) {
            return error(BAD_PARAM);
        }
        if (d.flashing == null) {
            d.flashing = f.get("version").getAsString();
            d.flashStart = System.currentTimeMillis();
        }
        return ok();
    }

    private static Map<String, String> withTarget(Map<String, String> p, String id) {
        Map<String, String> q = new HashMap<>(p);
        q.put("physical_id", id);
        return q;
    }

    private static void removeMember(JsonArray list, String id) {
        for (Iterator<JsonElement> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getAsString().equals(id)) {
                it.remove();
            }
        }
    }

    // ---- hubs and accessories ----

    void addAccessory(String hubId, String id, int type, String name) {
        Device hub = device(hubId);
        bind(hub.owner, id, type, name, null);
        // One record: what the hub keeps of the accessory is what the device list shows of it.
        Device d = device(id);
        d.props.addProperty("physical_id", id);
        d.props.addProperty("hub_id", hubId);
        d.props.addProperty("hub_type", hub.props.get("device_type").getAsInt());
        hub.accessories.put(id, d.props);
    }

    void announceAccessory(String hubId, String id, int type) {
        device(hubId).newAccess.put(id, obj("physical_id", id).put("device_type", type).json);
    }

    /**
     * The app puts a hub into pairing: count 0 to listen for one accessory, else for count
     * cameras. The command reaches the hub (the device stand-in) a moment after the reply.
     */
    private Reply pair(Account a, final String hubId, final int count, Reply reply) {
        Device hub = visible(a, hubId);
        if (hub == null) {
            return error(NOT_FOUND);
        }
        hub.pairsAccessories = count == 0;
        new java.util.Timer(true).schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                com.libcore.PairingDevice.hubPairs(hubId, Math.max(count, 1));
            }
        }, 100);
        return reply;
    }

    /**
     * A device joined the hub over its radio, in the pairing the app asked for: an accessory is
     * reported as new (new_access_get); a camera becomes a channel of a repeater (30) or an NVR
     * (1), or else, on a base station (one-key pairing), is being added to the hub owner's account
     * (get_adding_devs) for the app to bind.
     */
    void joined(String hubId, String id, int type) {
        Device hub = device(hubId);
        int hubType = hub.props.get("device_type").getAsInt();
        if (hub.pairsAccessories) {
            announceAccessory(hubId, id, type);
        } else if (hubType == 30 || hubType == 1) {
            addAccessory(hubId, id, type, null);
        } else {
            announce(hub.owner.userId, id, type);
        }
    }

    private Reply relation(Account a, String path, Map<String, String> p) {
        Device hub = visible(a, p.get("hub_id"));
        if (hub == null) {
            return error(NOT_FOUND);
        }
        switch (path) {
            case "/device/relation_list":
            case "/device/hub_detail":
                JsonArray list = new JsonArray();
                for (JsonObject acc : hub.accessories.values()) {
                    if ((!p.containsKey("passive_id") || acc.get("physical_id").getAsString().equals(p.get("passive_id")))
                            && (!p.containsKey("passive_type") || acc.get("device_type").getAsInt() == intOf(p, "passive_type", -1))) {
                        list.add(acc.deepCopy());
                    }
                }
                if (path.equals("/device/hub_detail")) {
                    // a camera's preset is triggered by an accessory; one already bound is not free
                    for (JsonElement e : list) {
                        JsonObject acc = e.getAsJsonObject();
                        String trigger = acc.has("trigger_id") ? acc.get("trigger_id").getAsString() : acc.get("physical_id").getAsString();
                        acc.addProperty("trigger_id", trigger);
                        acc.addProperty("hub_id", p.get("hub_id"));
                        acc.addProperty("free", hub.presets.stream().anyMatch(o -> o.has("trigger_id")
                                && o.get("trigger_id").getAsString().equals(trigger)) ? 0 : 1);
                    }
                }
                return ok().put("data", list);
            case "/device/relation_detail":
                JsonObject acc = hub.accessories.get(p.get("physical_id"));
                return acc == null ? error(NOT_FOUND) : ok().put("data", acc.deepCopy());
            case "/device/new_access_get":
                return ok().put("data", copies(hub.newAccess.values())).put("total", hub.newAccess.size());
            case "/device/relation_bind":
                String op = p.getOrDefault("op_type", "");
                for (JsonElement e : array(p.get("list"))) {
                    JsonObject item = e.getAsJsonObject();
                    String id = item.has("physical_id") ? item.get("physical_id").getAsString() : null;
                    if (id == null) {
                        continue;
                    }
                    if (op.equals("del")) {
                        JsonObject gone = hub.accessories.remove(id);
                        // an accessory that had its own list row (addAccessory) leaves the list too
                        if (gone != null && devices.containsKey(id) && devices.get(id).props == gone) {
                            devices.remove(id);
                        }
                    } else if (op.equals("add")) {
                        JsonObject found = hub.newAccess.remove(id);
                        JsonObject added = found != null ? found : obj("device_type", 0).json;
                        item.entrySet().forEach(f -> added.add(f.getKey(), f.getValue()));
                        hub.accessories.put(id, added);
                    } else {
                        return error(BAD_PARAM);
                    }
                }
                return ok();
            default: // relation_set: fields of the accessories (or the hub) listed
                for (JsonElement e : array(p.get("list"))) {
                    JsonObject item = e.getAsJsonObject();
                    String id = item.has("physical_id") ? item.get("physical_id").getAsString() : hub.id;
                    JsonObject into = id.equals(hub.id) ? hub.props : hub.accessories.get(id);
                    if (into == null) {
                        return error(NOT_FOUND);
                    }
                    item.entrySet().forEach(f -> into.add(f.getKey(), f.getValue()));
                }
                return ok();
        }
    }

    // ---- groups ----

    private Reply group(Account a, String path, Map<String, String> p) {
        JsonObject g = path.endsWith("group_add") ? new JsonObject() : a.groups.get(p.get("gid"));
        if (g == null) {
            return error(NOT_FOUND);
        }
        switch (path) {
            case "/device/group_add":
                g.addProperty("gid", "g" + (cloud.nextId++));
                g.add("members", new JsonArray());
                a.groups.put(g.get("gid").getAsString(), g);
                // fall through: name and members as group_set
            case "/device/group_set":
                if (p.containsKey("gname")) {
                    g.addProperty("gname", p.get("gname"));
                }
                if (p.containsKey("physical_ids") || path.endsWith("group_set")) {
                    JsonArray members = new JsonArray();
                    for (String id : ids(p.get("physical_ids"))) {
                        if (visible(a, id) != null) {
                            members.add(id);
                        }
                    }
                    g.add("members", members);
                }
                return ok().put("data", groupEntry(a, g));
            case "/device/groupmodify":
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().matches("token|gid")) {
                        putTyped(g, e.getKey(), e.getValue());
                    }
                }
                return ok();
            case "/device/group_del":
                a.groups.remove(p.get("gid"));
                return ok();
            default:
                return ok().put("data", groupEntry(a, g));
        }
    }

    // ---- shares ----

    private Reply shareAdd(Account a, Map<String, String> p) {
        Account to = cloud.accountsByLogin.get(p.getOrDefault("to_email", "").trim().toLowerCase());
        if (to == null) {
            return error(NO_ACCOUNT);
        }
        if (to == a) {
            return error(BAD_PARAM);
        }
        JsonArray made = new JsonArray();
        for (String id : ids(p.get("physical_ids"))) {
            Device d = devices.get(id);
            if (d == null || d.owner != a) {
                return error(NOT_FOUND);
            }
            made.add(share(d, to));
        }
        return ok().put("data", made);
    }

    /** The share of the device with this account, made when there is none yet; its id. */
    int share(Device d, Account to) {
        Share s = shareOf(to, d);
        if (s == null) {
            s = new Share();
            s.id = cloud.nextId++;
            s.device = d;
            s.to = to;
            // a new share may watch live video; the owner changes this with share_set
            s.permission = obj("rb", 1).json;
            shares.put(s.id, s);
        }
        return s.id;
    }

    /** The shares of the account's devices (of one device when physical_id is given), paged. */
    private Reply shareList(Account a, Map<String, String> p) {
        List<JsonObject> list = new ArrayList<>();
        for (Share s : shares.values()) {
            if (s.device.owner == a && (!p.containsKey("physical_id") || s.device.id.equals(p.get("physical_id")))) {
                JsonObject o = obj("id", s.id).put("physical_id", s.device.id).put("user_id", s.to.userId)
                        .put("to_email", s.to.email).put("to_phone", s.to.phoneNumber).put("permission", s.permission.deepCopy()).json;
                JsonElement nick = s.to.profile.get("nick_name");
                o.addProperty("friend_name", nick != null ? nick.getAsString() : s.to.email != null ? s.to.email : s.to.phoneNumber);
                list.add(o);
            }
        }
        int start = Math.min(intOf(p, "start", 0), list.size());
        int end = Math.min(start + intOf(p, "count", list.size()), list.size());
        return ok().put("data", copies(list.subList(start, end))).put("total", list.size());
    }

    private Reply shareDelete(Account a, Map<String, String> p) {
        for (String id : ids(p.get("ids"))) {
            Share s = shares.get(Integer.valueOf(id));
            if (s != null && (s.device.owner == a || s.to == a)) {
                shares.remove(s.id);
            }
        }
        return ok();
    }

    /**
     * The recipient accepts (type 4) or declines (type 3), as the home page's share invite sends
     * them from its accept and no-thanks buttons; the owner sets permissions, one or more at a time.
     */
    private Reply shareSet(Account a, Map<String, String> p) {
        Share s = shares.get(intOf(p, "id", -1));
        if (s == null) {
            return error(NOT_FOUND);
        }
        if (p.containsKey("permission")) {
            if (s.device.owner != a) {
                return error(NOT_ALLOWED);
            }
            JsonObject perm = new JsonObject();
            putTyped(perm, "p", p.get("permission"));
            if (!perm.get("p").isJsonObject()) {
                return error(BAD_PARAM);
            }
            // the page sends the one permission that changed; the others stay as they were
            perm.getAsJsonObject("p").entrySet().forEach(e -> s.permission.add(e.getKey(), e.getValue()));
            return ok();
        }
        if (s.to != a) {
            return error(NOT_ALLOWED);
        }
        int type = intOf(p, "type", 0);
        if (type == 3) {
            shares.remove(s.id);
        } else if (type != 4) {
            return error(BAD_PARAM);
        }
        return ok();
    }

    // ---- schedules ----

    /** The list schedule_set stored for the device, its kind (schedule_type or flag) and user_id. */
    private Reply schedule(Account a, boolean set, Map<String, String> p) {
        if (target(a, p.get("physical_id")) == null) {
            return error(NOT_FOUND);
        }
        String key = p.get("physical_id") + "|" + p.getOrDefault("schedule_type", "f" + p.get("flag")) + "|" + p.getOrDefault("user_id", "");
        if (!set) {
            JsonArray stored = schedules.get(key);
            if (stored == null && "7".equals(p.get("schedule_type"))) {
                // a camera's cruise time plan until one is set: all day, every day, 10 s at each position
                stored = new JsonArray();
                stored.add(obj("on_at", "00:00").put("off_at", "23:59").put("repeat_day", 127).put("interval", 10).json);
            }
            return ok().put("data", stored != null ? stored.deepCopy() : new JsonArray());
        }
        JsonArray list = array(p.get("list"));
        for (JsonElement e : list) {
            if (e.isJsonObject() && !e.getAsJsonObject().has("id")) {
                e.getAsJsonObject().addProperty("id", cloud.nextId++);
            }
        }
        schedules.put(key, list);
        return ok().put("data", list.deepCopy());
    }

    // ---- scene modes ----

    String modeName(Account a, int mode) {
        for (JsonObject m : a.modes) {
            if (m.get("mode_type").getAsInt() == mode) {
                return m.get("mode_name").getAsString();
            }
        }
        return null;
    }

    /** Puts the mode in force: the settings stored for it go onto the devices. */
    void switchMode(Account a, int mode) {
        a.currentMode = mode;
        String prefix = a.userId + "|" + mode + "|";
        for (Map.Entry<String, JsonObject> e : modeSettings.entrySet()) {
            JsonObject into = e.getKey().startsWith(prefix) ? target(a, e.getKey().substring(prefix.length())) : null;
            if (into != null) {
                e.getValue().entrySet().forEach(f -> into.add(f.getKey(), f.getValue().deepCopy()));
            }
        }
    }

    private JsonObject modeSettingsOf(Account a, int mode, String id) {
        return modeSettings.computeIfAbsent(a.userId + "|" + mode + "|" + id, k -> new JsonObject());
    }

    private Reply mode(Account a, String path, Map<String, String> p) {
        int mode = intOf(p, p.containsKey("mode_type") ? "mode_type" : "mode", -1);
        switch (path) {
            case "/mode/user_mode_get":
                JsonArray list = new JsonArray();
                for (JsonObject m : a.modes) {
                    JsonObject o = m.deepCopy();
                    o.addProperty("isSelect", m.get("mode_type").getAsInt() == a.currentMode);
                    list.add(o);
                }
                return ok().put("data", list).put("mode", a.currentMode);
            case "/mode/user_mode_add":
                int type = 2;
                for (JsonObject m : a.modes) {
                    type = Math.max(type, m.get("mode_type").getAsInt() + 1);
                }
                JsonObject added = obj("mode_type", type).put("mode_name", p.getOrDefault("mode_name", "")).json;
                a.modes.add(added);
                return ok().put("data", added.deepCopy());
            case "/mode/user_mode_del":
                if (mode < 2 || modeName(a, mode) == null) {
                    return error(NOT_ALLOWED);
                }
                final int gone = mode;
                a.modes.removeIf(m -> m.get("mode_type").getAsInt() == gone);
                a.modeSchedules.removeIf(s -> s.get("mode").getAsInt() == gone);
                modeSettings.keySet().removeIf(k -> k.startsWith(a.userId + "|" + gone + "|"));
                if (a.currentMode == mode) {
                    switchMode(a, 1);
                }
                return ok();
            case "/mode/device_mode_reset":
                if (modeName(a, mode) == null) {
                    return error(NOT_FOUND);
                }
                switchMode(a, mode);
                return ok();
            case "/mode/user_mode_schedule_get":
                JsonArray found = new JsonArray();
                for (JsonObject s : a.modeSchedules) {
                    if (mode == -1 || s.get("mode").getAsInt() == mode) {
                        found.add(s.deepCopy());
                    }
                }
                return ok().put("data", found);
            case "/mode/user_mode_schedule_add":
            case "/mode/user_mode_schedule_set":
                JsonObject s = null;
                for (JsonObject o : a.modeSchedules) {
                    if (path.endsWith("set") && o.get("id").getAsInt() == intOf(p, "id", -1)) {
                        s = o;
                    }
                }
                if (s == null) {
                    if (path.endsWith("set")) {
                        return error(NOT_FOUND);
                    }
                    s = obj("id", cloud.nextId++).json;
                    a.modeSchedules.add(s);
                }
                for (String k : new String[]{"mode", "start_time", "end_time", "repeat_day"}) {
                    if (p.containsKey(k)) {
                        putTyped(s, k, p.get(k));
                    }
                }
                return ok().put("data", s.deepCopy());
            case "/mode/user_mode_schedule_del":
                List<String> ids = ids(p.get("ids"));
                a.modeSchedules.removeIf(o -> ids.contains(o.get("id").getAsString()));
                return ok();
            case "/mode/device_mode_get":
                if (mode != -1) {
                    return deviceModes(a, p.get("physical_id"), mode);
                }
                // no mode_type: the items of every mode, in the order of the account's modes
                JsonArray all = new JsonArray();
                for (JsonObject m : a.modes) {
                    all.addAll(deviceModes(a, p.get("physical_id"), m.get("mode_type").getAsInt()).json.getAsJsonArray("data"));
                }
                return ok().put("data", all);
            case "/mode/device_mode_set":
                if (target(a, p.get("physical_id")) == null || modeName(a, mode) == null) {
                    return error(NOT_FOUND);
                }
                JsonObject settings = modeSettingsOf(a, mode, p.get("physical_id"));
                for (Map.Entry<String, String> e : p.entrySet()) {
                    if (!e.getKey().matches(NOT_SETTINGS + "|mode_type")) {
                        putTyped(settings, e.getKey(), e.getValue());
                    }
                }
                if (mode == a.currentMode) {
                    switchMode(a, mode);
                }
                return ok();
            case "/mode/device_mode_sets":
                if (modeName(a, mode) == null) {
                    return error(NOT_FOUND);
                }
                for (JsonObject m : a.modes) {
                    if (m.get("mode_type").getAsInt() == mode && p.containsKey("mode_name")) {
                        m.addProperty("mode_name", p.get("mode_name"));
                    }
                }
                for (JsonElement e : array(p.get("list"))) {
                    JsonObject item = e.getAsJsonObject();
                    if (item.has("physical_id")) {
                        JsonObject into = modeSettingsOf(a, mode, item.get("physical_id").getAsString());
                        item.entrySet().forEach(f -> {
                            if (!f.getKey().equals("physical_id")) {
                                into.add(f.getKey(), f.getValue());
                            }
                        });
                    }
                }
                if (mode == a.currentMode) {
                    switchMode(a, mode);
                }
                return ok();
        }
        return null;
    }

    /** PushAlarmItem per device and accessory: its switches as set now, then as the mode sets them. */
    private Reply deviceModes(Account a, String only, int mode) {
        JsonArray list = new JsonArray();
        for (Device d : visibleDevices(a)) {
            List<JsonObject> items = new ArrayList<>();
            items.add(d.props);
            items.addAll(d.accessories.values());
            for (JsonObject o : items) {
                String id = o == d.props ? d.id : o.get("physical_id").getAsString();
                if (only != null && !only.equals(id)) {
                    continue;
                }
                JsonObject e = obj("physical_id", id).put("device_type", o.get("device_type"))
                        .put("device_name", o.get("device_name")).put("is_owner", d.owner == a ? 1 : 0)
                        .put("is_passive", o == d.props ? 0 : 1).put("mode_type", mode).json;
                for (String k : MODE_KEYS) {
                    if (o.has(k)) {
                        e.add(k, o.get(k).deepCopy());
                    }
                }
                JsonObject set = modeSettings.get(a.userId + "|" + mode + "|" + id);
                if (set != null) {
                    set.entrySet().forEach(f -> e.add(f.getKey(), f.getValue().deepCopy()));
                }
                list.add(e);
            }
        }
        return ok().put("data", list);
    }

    // ---- presets ----

    String addPosition(String id, String name) {
        String ppId = String.valueOf(cloud.nextId++);
        device(id).positions.add(obj("pp_id", ppId).put("name", name).json);
        return ppId;
    }

    private Reply area(Account a, boolean set, Map<String, String> p) {
        Device d = target(a, p.get("physical_id")) == null ? null : device(p.get("physical_id"));
        if (d == null) {
            return error(NOT_FOUND);
        }
        int type = intOf(p, "area_type", 0);
        if (set) {
            d.areas.put(type, p.getOrDefault("area_data", "[]"));
            return ok();
        }
        // until one is set, the area is the whole picture (its four corners)
        String whole = "[[{\"x\":\"0\",\"y\":\"0\"},{\"x\":\"0\",\"y\":\"1\"},{\"x\":\"1\",\"y\":\"1\"},{\"x\":\"1\",\"y\":\"0\"}]]";
        JsonArray list = new JsonArray();
        list.add(obj("area_type", type).put("area_data", d.areas.getOrDefault(type, whole)).json);
        return ok().put("data", list);
    }

    /** A preset the camera saved replaces the one named oldName (or its own name), else it is added. */
    void reportPreset(String id, String oldName, String name, String triggerId) {
        List<JsonObject> presets = device(id).presets;
        JsonObject preset = obj("preset_name", name).put("trigger_id", triggerId).put("preset_on", 1).json;
        for (int i = 0; i < presets.size(); i++) {
            String n = presets.get(i).get("preset_name").getAsString();
            if (n.equals(oldName) || n.equals(name)) {
                presets.set(i, preset);
                return;
            }
        }
        presets.add(preset);
    }

    boolean renamePosition(String id, String ppId, String name) {
        for (JsonObject o : device(id).positions) {
            if (o.get("pp_id").getAsString().equals(ppId)) {
                o.addProperty("name", name);
                return true;
            }
        }
        return false;
    }

    private Reply preset(Account a, String path, Map<String, String> p) {
        Device d = visible(a, p.containsKey("hub_id") ? p.get("hub_id") : p.get("physical_id"));
        if (d == null) {
            return error(NOT_FOUND);
        }
        switch (path) {
            case "/device/preset_pos_list":
                return ok().put("data", copies(d.positions));
            case "/device/preset_pos_change":
                List<String> ppIds = ids(p.get("pp_ids"));
                if (p.getOrDefault("op_type", "").equals("delete")) {
                    d.positions.removeIf(o -> ppIds.contains(o.get("pp_id").getAsString()));
                } else if (p.getOrDefault("op_type", "").equals("reorder")) {
                    d.positions.sort((x, y) -> Integer.compare(order(ppIds, x), order(ppIds, y)));
                } else {
                    return error(BAD_PARAM);
                }
                return ok().put("data", copies(d.positions));
            case "/device/pt_preset_get":
                return ok().put("data", copies(d.presets));
            default: // pt_preset_set
                String name = p.getOrDefault("preset_name", "");
                d.presets.removeIf(o -> o.get("preset_name").getAsString().equals(name));
                if (p.getOrDefault("op_type", "").equals("set")) {
                    d.presets.add(obj("preset_name", name).put("preset_on", intOf(p, "preset_on", 0)).json);
                }
                return ok();
        }
    }

    private static int order(List<String> ppIds, JsonObject position) {
        int i = ppIds.indexOf(position.get("pp_id").getAsString());
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    // ---- cloud recording ----

    /** A free trial ends after TRIAL_DAYS; the device is then unsubscribed again. */
    int status(Device d) {
        if (d.trialStart > 0 && System.currentTimeMillis() > d.trialStart + TRIAL_DAYS * DAY_MILLIS) {
            d.trialStart = 0;
            d.cloudStatus = 0;
        }
        return d.cloudStatus;
    }

    /** 1 some device records to the cloud, -1 a payment failed, -2 the trial is used up, 0 none yet. */
    int accountCloudStatus(Account a) {
        int result = 0;
        for (Device d : devices.values()) {
            if (d.owner != a) {
                continue;
            }
            int s = status(d);
            if (s == 2 || s == 4 || s == 7) {
                return 1;
            }
            result = s == 6 ? -1 : result == 0 && d.trialUsed ? -2 : result;
        }
        return result;
    }

    /** Days left of the account's running free trial, or -1 when none runs. */
    int trialDaysLeft(Account a) {
        int days = -1;
        for (Device d : devices.values()) {
            if (d.owner == a && status(d) != 0 && d.trialStart > 0) {
                long left = d.trialStart + TRIAL_DAYS * DAY_MILLIS - System.currentTimeMillis();
                days = Math.max(days, (int) ((left + DAY_MILLIS - 1) / DAY_MILLIS));
            }
        }
        return days;
    }

    private Reply cloudDevices(Account a, Map<String, String> p) {
        String only = p.get("physical_id");
        JsonArray list = new JsonArray();
        JsonArray failed = new JsonArray();
        for (Device d : visibleDevices(a)) {
            if (only == null || only.isEmpty() || only.equals(d.id)) {
                list.add(obj("physical_id", d.id).put("status", status(d))
                        .put("support_cvr", d.props.has("support_cvr") ? d.props.get("support_cvr").getAsInt() : 0).json);
                if (d.cloudStatus == 6) {
                    failed.add(d.id);
                }
            }
        }
        Reply r = ok().put("data", list).put("client_time", System.currentTimeMillis() / 1000);
        // a notice of the plan: type 0 (expired) for the devices whose payment failed
        return failed.size() == 0 ? r : r.put("cloud_status_info", obj("type", 0).put("day", 0).put("pid", failed));
    }

    /** Opens the free trial (is_trial 1) once per device; a paid plan comes through the store, not here. */
    private Reply serviceOpen(Account a, Map<String, String> p) {
        Device d = devices.get(p.get("physical_id"));
        if (d == null || d.owner != a) {
            return error(NOT_FOUND);
        }
        if (intOf(p, "is_trial", 0) != 1 || d.trialUsed) {
            return error(NOT_ALLOWED);
        }
        d.trialUsed = true;
        d.trialStart = System.currentTimeMillis();
        d.cloudStatus = 2;
        return ok().put("data", obj("physical_id", d.id).put("status", d.cloudStatus));
    }
}
