/*
 * Holds the app's server addresses and request paths as public static strings, and builds the web
 * page URLs that the app opens. loadHostConfig reads address lists from a server JSON object
 * through parseHostList, which shuffles each list, and stores them in hostsByType. It then calls
 * applyHosts, which copies the first address of each list into the matching host field. Later,
 * refreshHost rotates one field to the next address in its stored list, and hostUrl reads
 * whichever field is current, so callers see a switch without holding any list. The page builders
 * combine webHost, baseUrl() or partnerHost with the login token and app details read at call
 * time, so hostsByType must be loaded before refreshHost or hostsJson run.
 */
package com.cydedex.config;

import android.text.TextUtils;

import com.cydedex.AppConfig;
import com.cydedex.CydedexApp;
import com.cydedex.helper.LoginManager2;
import com.cydedex.storage.prefs.AppSettings;
import com.cydedex.support.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiEndpoints {
    /**
     * Null until the first loadHostConfig call. After that it holds one shuffled address list per
     * loaded type, and an entry is null when its JSON key was missing or unreadable. hostCount and
     * hostCountOrDefault check for a null map; nextHost and hostsJson read it directly.
     */
    public static HashMap<HostType, ArrayList<String>> hostsByType = null;

    /**
     * Path constants like this one are appended by callers to a host taken from hostUrl. Like the
     * host fields, they are public and non-final, so any code can reassign them.
     */
    public static String get_devadd_info = "/device/get_devadd_info";
    /**
     * Default used until applyHosts replaces it with the first shuffled app_address entry.
     * userMgrHost starts from the same value and is loaded from the same key.
     */
    public static String accessHost = "https://11-app-mop.vendor.example";
    public static String activateEmail = "/user/activate_email";
    public static String addByPhone = "/user/addbyphone";
    public static String addRelationGet = "/device/add_relation_get";
    public static String addRelationListen = "/device/add_relation_listen";
    public static String addingDevsGet = "/device/get_adding_devs";
    public static String aiHost = "https://13-face.vendor.example";
    public static String alertHost = "https://11-alarm-mop.vendor.example";
    public static String bindDeviceToken = "/user/bind_device_token";
    public static String checkBind = "/device/checkbind";
    public static String checkRegister = "/user/check_register";
    public static String checkUpgrade = "/device/check_upgrade";
    public static String checkVerification = "/user/check_verification";
    public static String clipResources = "/video_base/clip_resources";
    public static String cloudServiceOpen = "/cloud/service_open";
    public static String cloudValidDays = "/cloud/valid_days";
    public static String cloudDeviceList = "/cloud/device_list";
    public static String cloudDiskUpload = "/clouddisk/upload";
    public static String cloudDiskUploadApply = "/clouddisk/upload_apply";
    public static String cloudDiskUploadReport = "/clouddisk/upload_report";
    public static String connectedDevGet = "/device/connected_dev_get";
    public static String deletePushMessage = "/user/delete_pushmessage";
    public static String detectAreaGet = "/device/detect_area_get";
    public static String detectAreaSet = "/device/detect_area_set";
    public static String deviceAdd = "/device/device_add";
    public static String deviceApMode = "/device/device_apmode";
    public static String deviceCount = "/device/device_count";
    public static String deviceDel = "/device/device_del";
    public static String deviceList = "/device/device_list";
    public static String deviceMgrHost = "https://11-mng-mop.vendor.example";
    public static String deviceModeBuzzer = "/device/device_mode_buzzer";
    public static String deviceModeGet = "/mode/device_mode_get";
    public static String deviceModeReset = "/mode/device_mode_reset";
    public static String deviceModeSet = "/mode/device_mode_set";
    public static String deviceModeSets = "/mode/device_mode_sets";
    public static String deviceModify = "/device/device_modify";
    public static String deviceModifyAlt = "/device/device_modify";
    public static String deviceSearch = "/device/device_search";
    public static String deviceSettings = "/device/device_settings";
    public static String deviceSync = "/device/device_sync";
    public static String deviceReset = "/device/device_reset";
    public static String deviceUpgrade = "/device/device_upgrade";
    public static String deviceVolume = "/device/device_volume";
    public static String devsCheckUpgrade = "/upgrade/devscheck";
    public static String devTriggerGet = "/device/dev_trigger_get";
    public static String devTriggerSet = "/device/dev_trigger_set";
    public static String devUpdate = "/device/devupdate";
    public static String discoverHost = "https://11-appsdiscover.vendor.example";
    public static String diskHost = "https://diskservice.vendor.example";
    public static String doorLightSet = "/device/door_light_set";
    public static String faceDelete = "/face/facedelete";
    public static String faceInfo = "/face/faceinfo";
    public static String faceModify = "/face/facemodify";
    public static String faceReg = "/face/facereg";
    public static String faceRecognition = "/face/facerecognition";
    public static String faceSwitch = "/face/faceswitch";
    /**
     * Suffix that hostUrl appends to most host fields; no shown code assigns it.
     */
    private static String fallbackHost = "";
    public static String fileServerHost = "https://11-alertsfile.vendor.example";
    public static String forgetPasswd = "/user/forget_passwd";
    public static String friendAccept = "/user/friendaccept";
    public static String friendAdd = "/user/friendadd";
    public static String friendDelete = "/user/frienddelete";
    public static String friendModify = "/user/friendmodify";
    public static String friendRequest = "/user/friendrequest";
    public static String friendSearch = "/user/friendsearch";
    public static String gpaCharge = "/cloud/gpa_charge";
    public static String gpaConfirm = "/cloud/gpa_confirm";
    public static String gpaOrderFail = "/cloud/gpa_order_fail";
    public static String groupAdd = "/device/group_add";
    public static String groupAddAlias = "/device/group_add";
    public static String groupDel = "/device/group_del";
    public static String groupDelAlias = "/device/group_del";
    public static String groupInfo = "/device/group_info";
    public static String groupModify = "/device/groupmodify";
    public static String groupSet = "/device/group_set";
    /**
     * Not part of hostsByType, so loadHostConfig and refreshHost never change it. It is read by
     * partnerCloudUrl and by one branch of detailUrl.
     */
    public static String partnerHost = "https://partner.vendor.example/partner";
    public static String hubDetail = "/device/hub_detail";
    public static String imageList = "/common/image_list";
    public static String imgRefresh = "/device/img_refresh";
    public static String lockFingerList = "/device/lock_finger_list";
    public static String lockFingerSet = "/device/lock_finger_set";
    public static String login = "/user/login";
    public static String logout = "/user/logout";
    public static String mediafileAdd = "/device/mediafile_add";
    public static String mediafileDel = "/device/mediafile_del";
    public static String mediafileGet = "/device/mediafile_get";
    public static String mediafileSet = "/device/mediafile_set";
    public static String messageDelete = "/message/delete";
    public static String messageSearch = "/message/search";
    public static String messageUpdate = "/message/update";
    public static String modifyAccount = "/user/modify_account";
    public static String modifyEmail = "/user/modify_email";
    public static String modifyPasswd = "/user/modify_passwd";
    public static String modifyProfile = "/user/modify_profile";
    public static String momentsHost = "https://11-APPsShare.vendor.example";
    public static String newAccessGet = "/device/new_access_get";
    public static String oldAppHost = "https://app.vendor.example";
    public static String oldDeviceUpgrade = "/device/device_upgrade";
    public static String opReport = "/app/op_report";
    public static String otherLogin = "/user/otherlogin";
    public static String pacifyMusicList = "/device/pacify_music_list";
    public static String phoneLogin = "/user/phonelogin";
    public static String pivotWeatherList = "/device/pivot_weather_list";
    public static String propertySet = "/user/property_set";
    public static String ptPresetGet = "/device/pt_preset_get";
    public static String ptPresetSet = "/device/pt_preset_set";
    public static String ptPresetTriggers = "/device/pt_preset_triggers";
    public static String pubDevOperate = "/device/pub_dev_operate";
    public static String recordDate = "/device/record_date";
    public static String recordList = "/device/record_list";
    public static String register = "/user/register";
    public static String relationBind = "/device/relation_bind";
    public static String relationBindAlt = "/device/relation_bind";
    public static String relationDetail = "/device/relation_detail";
    public static String relationList = "/device/relation_list";
    public static String relationSet = "/device/relation_set";
    public static String resendVerification = "/user/resend_verification";
    public static String resetPasswd = "/user/reset_passwd";
    public static String resetPasswdAlt = "/user/reset_passwd";
    public static String roomConfSet = "/device/room_conf_set";
    public static String SL_alarmer_get = "/device/SL_alarmer_get";
    public static String SL_alarmer_set = "/device/SL_alarmer_set";
    public static String schedulesGetV2 = "/device/schedules_get_v2";
    public static String schedulesSetV2 = "/device/schedules_set_v2";
    public static String scheduleGet = "/device/schedule_get";
    public static String scheduleSet = "/device/schedule_set";
    public static String sendVerification = "/user/send_verification";
    public static String setMute = "/device/set_mute";
    public static String shareAdd = "/device/share_add";
    public static String shareDel = "/device/share_del";
    public static String shareList = "/device/share_list";
    public static String shareSet = "/device/share_set";
    /**
     * Loaded from the inner_resource list. hostUrl returns it without the fallback suffix, and
     * iconUrl uses it as the base of icon file paths.
     */
    public static String skuHost = "https://10.80.6.30:88/v1/swift";
    public static String smartLink = "/device/smartlink";
    public static String snsAlbum = "/user/snsalbum";
    public static String snsComment = "/user/snscomment";
    public static String snsDelete = "/user/snsdelete";
    public static String snsFriendList = "/sns/friend_list";
    public static String snsGetMoment = "/user/snsgetmoment";
    public static String snsNewComment = "/user/snsnewcomment";
    public static String snsPost = "/user/snspost";
    public static String snsUserPage = "/user/snsuserpage";
    public static String startupInfo = "/user/startup_info";
    public static String statReport = "/app/stat_report";
    public static String storageAppUploadFile = "/storage/app_upload_file";
    public static String storageDownloadFile = "/storage/download_file";
    public static String storageGetFile = "/storage/get_file";
    public static String storageList = "/device/storage_list";
    public static String storagePlan = "/device/storageplan";
    public static String supportHost = "https://11-appssupport.vendor.example";
    public static String thermostatInfo = "/device/thmstat_info";
    public static String thermostatScheduleSet = "/device/thmstat_schedule_set";
    public static String thermostatUsage = "/device/thermostat_usage";
    public static String timezoneGet = "/common/timezone_get";
    public static String timezoneList = "/common/timezone_list";
    public static String tryRegister = "/user/try_register";
    public static String unbindDeviceToken = "/user/unbind_device_token";
    public static String upgradeGetSt = "/upgrade/getst";
    public static String upgradeHost = "https://11-upgrade-mop.vendor.example";
    public static String urgentFlagClear = "/user/urgent_flag_clear";
    public static String userConfigGet = "/mode/user_config_get";
    public static String userConfigSet = "/mode/user_config_set";
    /**
     * Unlike the other hosts, this value has no scheme. hostUrl returns it bare, and applyHosts
     * and refreshHost switch it between entries of the user_conn list.
     */
    public static String userConnHost = "203.0.113.10:6202";
    public static String userDeviceSet = "/device/user_device_set";
    public static String userMgrHost = "https://11-app-mop.vendor.example";
    public static String userModeAdd = "/mode/user_mode_add";
    public static String userModeDel = "/mode/user_mode_del";
    public static String userModeGet = "/mode/user_mode_get";
    public static String userModeScheduleAdd = "/mode/user_mode_schedule_add";
    public static String userModeScheduleDel = "/mode/user_mode_schedule_del";
    public static String userModeScheduleGet = "/mode/user_mode_schedule_get";
    public static String userModeScheduleSet = "/mode/user_mode_schedule_set";
    public static String usrLogin = "/user/usrlogin";
    public static String verifyEmail = "/user/verify_email";
    public static String videoClip = "/device/video_clip";
    public static String wakeup = "/device/wakeup";
    public static String waterHistory = "/device/water_history";
    public static String waterHistoryDel = "/device/water_history_del";
    public static String waterHoleGet = "/device/water_hole_get";
    public static String waterHoleSet = "/device/water_hole_set";
    public static String waterScheduleGet = "/device/water_schedule_get";
    public static String waterScheduleSet = "/device/water_schedule_set";
    /**
     * Never loaded from host JSON. baseUrl overwrites it in debug builds, so diskUrl, bundleUrl
     * and deviceIntroduceUrl, which read it directly, see the debug choice only after baseUrl has
     * run at least once.
     */
    public static String webHost = "https://11-web.vendor.example";
    public static String zinkHost = "https://11-tasksadddev.vendor.example";

    /**
     * Only fifteen of these types are filled by loadHostConfig. HOST_TYPE_OLD_APP keeps its
     * address unless the host JSON names one; the other OLD_* types map to fixed addresses in
     * hostUrl. HOST_TYPE_ACCESS_OLD and HOST_TYPE_NULL have no host at all.
     */
    public enum HostType {
        HOST_TYPE_ACCESS_OLD,
        HOST_TYPE_ACCESS,
        HOST_TYPE_ALERT,
        HOST_TYPE_USER_MGR,
        HOST_TYPE_FILE_SERVER,
        HOST_TYPE_ZINK,
        HOST_TYPE_DEVICE_MGR,
        HOST_TYPE_MOMENTS,
        HOST_TYPE_USER_CONNECTION,
        HOST_TYPE_UPGRADE,
        /**
         * Has no list of its own; hostUrl answers it with the current deviceMgrHost, so it follows
         * every change to that field.
         */
        HOST_TYPE_UPGRADE_Leftrice_checkupgrade,
        HOST_TYPE_SKU,
        HOST_TYPE_SUPPORT,
        HOST_TYPE_DISCOVERY,
        HOST_TYPE_AI,
        HOST_TYPE_CLOUD_DISK,
        /**
         * Loaded and applied like the others, but refreshHost has no case for it and hostsJson
         * does not write it out.
         */
        HOST_TYPE_OLD_APP,
        HOST_TYPE_OLD_MISC,
        HOST_TYPE_OLD_UPGRADE,
        HOST_TYPE_NULL
    }

    /**
     * Expects each listed key to map to a JSON array of address strings. A missing key stores null
     * for its type, so applyHosts leaves that field at its previous value. ACCESS and USER_MGR
     * both read app_address, but each parseHostList call shuffles on its own, so their first
     * addresses can differ.
     */
    public static void loadHostConfig(JSONObject hosts) {
        // In debug builds with the debug-mode setting on, the whole object is serialized and the
        // domain suffix is replaced everywhere in the text before reparsing. If reparsing throws,
        // the unmodified object is used.
        if (CydedexApp.isDebugBuild && AppSettings.getBoolean("key_is_mode_debug", false)) {
            try {
                String flg = hosts.toString();
                flg = flg.replace("-app-mop.vendor.example", "-app-mop.vendor-cn.example");
                hosts = new JSONObject(flg);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The map is reused between loads and each put overwrites its type. Types not listed
        // below, such as OLD_MISC and OLD_UPGRADE, are never stored.
        if (hostsByType == null) {
            // Created once and reused, so a later load overwrites entries by type rather than
            // starting a fresh map.
            hostsByType = new HashMap<>();
        }
        hostsByType.put(HostType.HOST_TYPE_ACCESS, parseHostList(hosts, "app_address"));
        hostsByType.put(HostType.HOST_TYPE_ALERT, parseHostList(hosts, "alarm_address"));
        hostsByType.put(HostType.HOST_TYPE_USER_MGR, parseHostList(hosts, "app_address"));
        hostsByType.put(HostType.HOST_TYPE_FILE_SERVER, parseHostList(hosts, "file_server"));
        hostsByType.put(HostType.HOST_TYPE_ZINK, parseHostList(hosts, "device_add"));
        hostsByType.put(HostType.HOST_TYPE_DEVICE_MGR, parseHostList(hosts, "mng_address"));
        hostsByType.put(HostType.HOST_TYPE_MOMENTS, parseHostList(hosts, "moments"));
        hostsByType.put(HostType.HOST_TYPE_USER_CONNECTION, parseHostList(hosts, "user_conn"));
        hostsByType.put(HostType.HOST_TYPE_UPGRADE, parseHostList(hosts, "upgrade_address"));
        hostsByType.put(HostType.HOST_TYPE_SKU, parseHostList(hosts, "inner_resource"));
        hostsByType.put(HostType.HOST_TYPE_SUPPORT, parseHostList(hosts, "support"));
        hostsByType.put(HostType.HOST_TYPE_DISCOVERY, parseHostList(hosts, "discover"));
        hostsByType.put(HostType.HOST_TYPE_AI, parseHostList(hosts, "ai_server"));
        hostsByType.put(HostType.HOST_TYPE_CLOUD_DISK, parseHostList(hosts, "clouddisk_server"));
        hostsByType.put(HostType.HOST_TYPE_OLD_APP, parseHostList(hosts, "old_app_address"));
        // Must come after all the puts, because applyHosts reads the map to set the host fields.
        applyHosts();
    }

    /**
     * Copies the first address of each stored list into its host field. HashMap iteration order is
     * unspecified, but each case writes a different field, so the order does not affect the
     * result.
     */
    private static void applyHosts() {
        Logger.logLocation();
        for (Map.Entry<HostType, ArrayList<String>> entry : hostsByType.entrySet()) {
            HostType type = entry.getKey();
            ArrayList<String> addrList = entry.getValue();
            // A null or empty list leaves the field at its default or previously applied value.
            if (addrList != null && addrList.size() > 0) {
                String addr = addrList.get(0);
                switch (type) {
                    case HOST_TYPE_ACCESS:
                        accessHost = addr;
                        break;
                    case HOST_TYPE_ALERT:
                        alertHost = addr;
                        break;
                    case HOST_TYPE_USER_MGR:
                        userMgrHost = addr;
                        break;
                    case HOST_TYPE_FILE_SERVER:
                        fileServerHost = addr;
                        break;
                    case HOST_TYPE_ZINK:
                        zinkHost = addr;
                        break;
                    case HOST_TYPE_DEVICE_MGR:
                        deviceMgrHost = addr;
                        break;
                    case HOST_TYPE_MOMENTS:
                        momentsHost = addr;
                        break;
                    case HOST_TYPE_USER_CONNECTION:
                        // If the current address is already the first one, move on to the second
                        if (userConnHost != null && userConnHost.equals(addr)) {
                            ArrayList<String> hostList = entry.getValue();
                            // With three addresses, 1 % 3 is 1, so the second entry is taken; with
                            // one address, 1 % 1 is 0, so the same host is kept. The list was just
                            // reshuffled, so which entry matches the current host changes from
                            // load to load.
                            int indexIncre = 1 % hostList.size();
                            userConnHost = hostList.get(indexIncre);
                            break;
                        } else {
                            userConnHost = addr;
                            break;
                        }
                    case HOST_TYPE_UPGRADE:
                        upgradeHost = addr;
                        break;
                    case HOST_TYPE_SKU:
                        skuHost = addr;
                        break;
                    case HOST_TYPE_SUPPORT:
                        supportHost = addr;
                        break;
                    case HOST_TYPE_DISCOVERY:
                        discoverHost = addr;
                        break;
                    case HOST_TYPE_AI:
                        aiHost = addr;
                        break;
                    case HOST_TYPE_CLOUD_DISK:
                        diskHost = addr;
                        break;
                    case HOST_TYPE_OLD_APP:
                        oldAppHost = addr;
                        break;
                }
            }
        }
    }

    /**
     * Moves one host field to the next address in its stored list, wrapping at the end; for
     * example, from the last of three entries back to the first. OLD_APP, the OLD_* types, the
     * alias type, ACCESS_OLD and NULL have no case and are left unchanged.
     */
    public static void refreshHost(HostType type) {
        switch (type) {
            case HOST_TYPE_ACCESS:
                String n = nextHost(type, accessHost);
                // nextHost returns null when the type has no stored list, and isEmpty treats that
                // like an empty string, so the current address is kept.
                if (!TextUtils.isEmpty(n)) {
                    accessHost = n;
                    break;
                }
                break;
            case HOST_TYPE_ALERT:
                String n2 = nextHost(type, alertHost);
                if (!TextUtils.isEmpty(n2)) {
                    alertHost = n2;
                    break;
                }
                break;
            case HOST_TYPE_USER_MGR:
                String n3 = nextHost(type, userMgrHost);
                if (!TextUtils.isEmpty(n3)) {
                    userMgrHost = n3;
                    break;
                }
                break;
            case HOST_TYPE_FILE_SERVER:
                String n4 = nextHost(type, fileServerHost);
                if (!TextUtils.isEmpty(n4)) {
                    fileServerHost = n4;
                    break;
                }
                break;
            case HOST_TYPE_ZINK:
                String n5 = nextHost(type, zinkHost);
                if (!TextUtils.isEmpty(n5)) {
                    zinkHost = n5;
                    break;
                }
                break;
            case HOST_TYPE_DEVICE_MGR:
                String n6 = nextHost(type, deviceMgrHost);
                if (!TextUtils.isEmpty(n6)) {
                    deviceMgrHost = n6;
                    break;
                }
                break;
            case HOST_TYPE_MOMENTS:
                String n7 = nextHost(type, momentsHost);
                if (!TextUtils.isEmpty(n7)) {
                    momentsHost = n7;
                    break;
                }
                break;
            // This rotation uses the same list order that applyHosts used, so repeated calls walk
            // through every user_conn entry in turn.
            case HOST_TYPE_USER_CONNECTION:
                String n8 = nextHost(type, userConnHost);
                if (!TextUtils.isEmpty(n8)) {
                    userConnHost = n8;
                    break;
                }
                break;
            case HOST_TYPE_UPGRADE:
                String n9 = nextHost(type, upgradeHost);
                if (!TextUtils.isEmpty(n9)) {
                    upgradeHost = n9;
                    break;
                }
                break;
            case HOST_TYPE_SKU:
                String n10 = nextHost(type, skuHost);
                if (!TextUtils.isEmpty(n10)) {
                    skuHost = n10;
                    break;
                }
                break;
            case HOST_TYPE_SUPPORT:
                String n11 = nextHost(type, supportHost);
                if (!TextUtils.isEmpty(n11)) {
                    supportHost = n11;
                    break;
                }
                break;
            case HOST_TYPE_DISCOVERY:
                String n12 = nextHost(type, discoverHost);
                if (!TextUtils.isEmpty(n12)) {
                    discoverHost = n12;
                    break;
                }
                break;
            case HOST_TYPE_AI:
                String n13 = nextHost(type, aiHost);
                if (!TextUtils.isEmpty(n13)) {
                    aiHost = n13;
                    break;
                }
                break;
            case HOST_TYPE_CLOUD_DISK:
                String n14 = nextHost(type, diskHost);
                if (!TextUtils.isEmpty(n14)) {
                    diskHost = n14;
                    break;
                }
                break;
        }
    }

    /**
     * Reads the current field at each call, so a refreshHost or a new loadHostConfig changes what
     * later calls return. Most types get getFallbackHost() appended. USER_CONNECTION, SKU and
     * OLD_APP return their fields bare, and the two other OLD_* types return fixed literal
     * addresses.
     */
    public static String hostUrl(HostType type) {
        switch (type) {
            case HOST_TYPE_ACCESS:
                return accessHost + getFallbackHost();
            case HOST_TYPE_ALERT:
                return alertHost + getFallbackHost();
            case HOST_TYPE_USER_MGR:
                return userMgrHost + getFallbackHost();
            case HOST_TYPE_FILE_SERVER:
                return fileServerHost + getFallbackHost();
            case HOST_TYPE_ZINK:
                return zinkHost + getFallbackHost();
            case HOST_TYPE_DEVICE_MGR:
                return deviceMgrHost + getFallbackHost();
            case HOST_TYPE_MOMENTS:
                return momentsHost + getFallbackHost();
            case HOST_TYPE_USER_CONNECTION:
                return userConnHost;
            case HOST_TYPE_UPGRADE:
                return upgradeHost + getFallbackHost();
            case HOST_TYPE_SKU:
                return skuHost;
            case HOST_TYPE_SUPPORT:
                return supportHost + getFallbackHost();
            case HOST_TYPE_DISCOVERY:
                return discoverHost + getFallbackHost();
            case HOST_TYPE_AI:
                return aiHost + getFallbackHost();
            case HOST_TYPE_CLOUD_DISK:
                return diskHost + getFallbackHost();
            case HOST_TYPE_OLD_APP:
                return oldAppHost;
            case HOST_TYPE_OLD_MISC:
                return "https://misc.vendor.example";
            case HOST_TYPE_OLD_UPGRADE:
                return "https://devupgrade.vendor.example";
            case HOST_TYPE_UPGRADE_Leftrice_checkupgrade:
                return deviceMgrHost;
            default:
                return "";
        }
    }

    /**
     * Returns the size of the loaded list for the type. It returns -1 when nothing has been loaded
     * or the key was missing, while an empty JSON array gives 0, so 0 and -1 mean different
     * things.
     */
    public static int hostCount(HostType type) {
        if (hostsByType != null && hostsByType.containsKey(type) && hostsByType.get(type) != null) {
            return hostsByType.get(type).size();
        }
        return -1;
    }

    /**
     * The token is fetched from LoginManager2 on each call, so the URL reflects the current login
     * rather than the one at load time.
     */
    public static String diskUrl() {
        return webHost + "/application/disk/index.html?tokenid=" + LoginManager2.getToken();
    }

    /**
     * The first true brand check wins. The fixed-support and service builds get fixed pages.
     * Direct-support uses AppConfig.supportUrl as is. Token-support appends version, token and
     * platform parameters. Every other build appends only the version.
     */
    public static String supportPageUrl() {
        return AppConfig.isFixedSupportBrand() ? "https://11-web.vendor.example/app/support?pf=24hcam" : AppConfig.isServiceBuild() ? "https://11-web.vendor.example/app/support?pf=Cartu" : AppConfig.isDirectSupportBrand() ? AppConfig.supportUrl : AppConfig.isTokenSupportBrand() ? (AppConfig.supportUrl + "?version=" + CydedexApp.getVersionName()) + "&token=" + LoginManager2.getToken() + "&platform=" + AppConfig.productType : AppConfig.supportUrl + "?version=" + CydedexApp.getVersionName();
    }

    /**
     * Builds the brand-specific root for the web pages below. In debug builds it first resets
     * webHost from the debug-mode setting, which is a side effect on a shared field.
     */
    public static String baseUrl() {
        if (CydedexApp.isDebugBuild) {
            webHost = AppSettings.getBoolean("key_is_mode_debug", false) ? "https://11-web.vendor-cn.example" : "https://11-web.vendor.example";
        }
        // The checks run in this fixed order, so if a build matched more than one brand predicate,
        // the earliest listed path segment would be used.
        if (AppConfig.isSwitchableTrialBrand()) {
            return webHost + "/smartz";
        }
        if (AppConfig.isDirectSupportBrand()) {
            return webHost + "/leftrice";
        }
        if (AppConfig.isSecondaryBrand()) {
            return webHost + "/zmd";
        }
        if (AppConfig.isPrimaryBrand()) {
            return webHost + "/cydedex";
        }
        if (AppConfig.isPrimaryBrandVariant()) {
            return webHost + "/mekeep";
        }
        if (AppConfig.isBasicBrand()) {
            return webHost + "/sho";
        }
        if (AppConfig.isProductVariantSix()) {
            return webHost + "/hubell";
        }
        if (AppConfig.isTokenSupportBrand()) {
            return webHost + "/funlux";
        }
        if (AppConfig.isFixedSupportBrand()) {
            return webHost + "/24hcam";
        }
        if (AppConfig.isServiceBuild()) {
            return webHost + "/cartu";
        }
        // Reached when no brand check matches; every page built on baseUrl then starts directly
        // with its path.
        return "";
    }

    public static String partnerCloudUrl() {
        return partnerHost + "/application/cloud/index.html?tokenid=" + LoginManager2.getToken();
    }

    public static String bundleUrl() {
        return webHost + "/application/bundle/index.html?tokenid=" + LoginManager2.getToken();
    }

    public static String discoveryUrl() {
        return baseUrl() + "/application/discovery/index.html?tokenid=" + LoginManager2.getToken();
    }

    public static String userSupportUrl() {
        // The offset is the zone's raw offset in seconds, with daylight saving ignored. For UTC+8,
        // 28800000 ms / 1000 gives 28800; for UTC-5 it gives -18000.
        return baseUrl() + "/application/user/support/index.html?token=" + LoginManager2.getToken() + "&lang=" + CydedexApp.getLanguage() + "&platform=" + AppConfig.productType + "&clienttype=0&offset=" + (TimeZone.getDefault().getRawOffset() / 1000);
    }

    public static String payManageUrl() {
        // Primary, secondary and token-support brands each get their own payment domain. Any other
        // build falls through to the same address as the secondary brand.
        return AppConfig.isPrimaryBrand() ? "https://payment.vendor.example/manage?tokenid=" + LoginManager2.getToken() : AppConfig.isSecondaryBrand() ? "https://payment.brandtwo.example/manage?tokenid=" + LoginManager2.getToken() : AppConfig.isTokenSupportBrand() ? "https://payment.brandthree.example/manage?tokenid=" + LoginManager2.getToken() : "https://payment.brandtwo.example/manage?tokenid=" + LoginManager2.getToken();
    }

    public static String paymentManagementUrl() {
        // Unlike payManageUrl, this page sits under baseUrl and passes the token as token rather
        // than tokenid.
        return baseUrl() + "/application/user/paymentmanagement.html?token=" + LoginManager2.getToken();
    }

    public static String paymentCheckoutUrl() {
        // Same brand order and fallback as payManageUrl, but it points at the checkout path.
        return AppConfig.isPrimaryBrand() ? "https://payment.vendor.example/checkout?tokenid=" + LoginManager2.getToken() : AppConfig.isSecondaryBrand() ? "https://payment.brandtwo.example/checkout?tokenid=" + LoginManager2.getToken() : AppConfig.isTokenSupportBrand() ? "https://payment.brandthree.example/checkout?tokenid=" + LoginManager2.getToken() : "https://payment.brandtwo.example/checkout?tokenid=" + LoginManager2.getToken();
    }

    public static String iconUrlById(int deviceId) {
        // For example, deviceId 42 becomes "42", and iconUrl then yields skuHost followed by
        // /icons/42.png.
        return iconUrl(Integer.toString(deviceId));
    }

    public static String iconUrl(String fileId) {
        // skuHost is read at call time, so icons follow any host switch made by applyHosts or
        // refreshHost.
        return String.format(skuHost + "/icons/%s.png", fileId);
    }

    public static String cardsUrl() {
        return baseUrl() + "/application/cloud/cards.html?token=" + LoginManager2.getToken();
    }

    public static String detailUrl() {
        // The result still contains a %s placeholder for physical_id, which the caller fills in
        // with String.format. Variant six uses partnerHost with a tokenid parameter; the others
        // use baseUrl with token.
        return AppConfig.isProductVariantSix() ? partnerHost + "/application/cloud/detail.html?tokenid=" + LoginManager2.getToken() + "&physical_id=%s" : baseUrl() + "/application/cloud/detail.html?token=" + LoginManager2.getToken() + "&physical_id=%s";
    }

    public static String deviceIntroduceUrl() {
        // Also leaves %s for physical_id; it uses webHost directly rather than the brand root.
        return webHost + "/application/cloud/introduce.html?tokenid=" + LoginManager2.getToken() + "&physical_id=%s";
    }

    public static String trialOrSubscribeUrl() {
        // Switchable-trial builds get the subscribe page with is_trial 0 and switchable 1. The
        // rest get the trial page, which here has no physical_id placeholder.
        return AppConfig.isSwitchableTrialBrand() ? subscribeUrlWithOptions(0, 1) : baseUrl() + "/application/cloud/trial.html?token=" + LoginManager2.getToken();
    }

    public static String trialUrl() {
        // The %s sits between the token and the lang parameter, so the caller must format it
        // before the URL is used.
        return baseUrl() + "/application/cloud/trial.html?token=" + LoginManager2.getToken() + "&physical_id=%s&lang=" + CydedexApp.getLanguage();
    }

    public static String notificationUrl() {
        return baseUrl() + "/application/user/notification.html?token=" + LoginManager2.getToken();
    }

    public static String orderListUrl() {
        return baseUrl() + "/application/cloud/order-list.html?token=" + LoginManager2.getToken() + "&from=app";
    }

    public static String introduceUrl(int orderStatus, int isTrial) {
        // Both ints go into the query unchanged; isTrial becomes the what_type value.
        return baseUrl() + "/application/cloud/introduce.html?token=" + LoginManager2.getToken() + "&order_status=" + orderStatus + "&what_type=" + isTrial;
    }

    public static String subscribeUrlWithOptions(int isTrial, int isSmartz) {
        // Same page as subscribeServiceUrl, but it passes the token as token and adds the two
        // option flags.
        return baseUrl() + "/application/cloud/clips-service-androidsubscribe.html?token=" + LoginManager2.getToken() + "&is_trial=" + isTrial + "&switchable=" + isSmartz;
    }

    public static String subscribeServiceUrl() {
        // Passes the token as tokenid and adds no options, unlike subscribeUrlWithOptions.
        return baseUrl() + "/application/cloud/clips-service-androidsubscribe.html?tokenid=" + LoginManager2.getToken();
    }

    public static String dealsUrl() {
        return baseUrl() + "/application/discovery/deals.html?token=" + LoginManager2.getToken() + "&lang=" + CydedexApp.getLanguage();
    }

    public static String propagandaUrl() {
        return baseUrl() + "/application/discovery/propaganda.html?token=" + LoginManager2.getToken() + "&lang=" + CydedexApp.getLanguage();
    }

    public static String liveChatUrl() {
        // The direct-support brand gets a fixed support page. Everyone else gets the chat dialog
        // with the same language, platform and raw-offset parameters as userSupportUrl.
        return AppConfig.isDirectSupportBrand() ? "https://11-web.vendor.example/app/support?pf=leftrice" : baseUrl() + "/application/livechat/dialog.html?token=" + LoginManager2.getToken() + "&lang=" + CydedexApp.getLanguage() + "&platform=" + AppConfig.productType + "&clienttype=0&offset=" + (TimeZone.getDefault().getRawOffset() / 1000);
    }

    public static String cloudIndexUrl() {
        return baseUrl() + "/application/cloud/index.html?token=" + LoginManager2.getToken();
    }

    // Returns the address after currentUrl in the list for this type, wrapping around.
    private static String nextHost(HostType type, String currentUrl) {
        // Looks up the list stored by loadHostConfig; a type with no entry or an empty list yields
        // null.
        ArrayList<String> urlList = hostsByType.get(type);
        if (urlList != null && !urlList.isEmpty()) {
            if (urlList.size() > 1) {
                // Stays 0 when currentUrl is not in the list, so the result is then the second
                // entry. For example, with [a, b, c] and an unknown current value, b is returned.
                int index = 0;
                for (int i = 0; i < urlList.size(); i++) {
                    // The loop does not stop at a match, so if an address appears twice, the last
                    // position counts.
                    if (urlList.get(i).equals(currentUrl)) {
                        index = i;
                    }
                }
                // From index 2 of a three-entry list, (2 + 1) % 3 is 0, which wraps back to the
                // first address.
                int newIndex2 = (index + 1) % urlList.size();
                return urlList.get(newIndex2);
            }
            if (urlList.size() <= 0) {
                return null;
            }
            // A one-entry list always returns its only address, so rotation is a no-op.
            int newIndex3 = 0;
            return urlList.get(newIndex3);
        }
        return null;
    }

    /**
     * Returns null when the key is absent, so callers and applyHosts can tell a missing key from
     * an empty array, which gives an empty list.
     */
    public static ArrayList<String> parseHostList(JSONObject json, String key) {
        try {
            if (json.has(key)) {
                ArrayList<String> hosts = new ArrayList<>();
                JSONArray jArray = json.getJSONArray(key);
                int size = jArray.length();
                // Reading the array through shuffled indices spreads clients across the listed
                // addresses, since applyHosts takes the first entry.
                int[] indices = shuffledIndices(size);
                for (int i = 0; i < size; i++) {
                    hosts.add(jArray.getString(indices[i]));
                }
                return hosts;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Returns the numbers 0..length-1 in random order.
    public static int[] shuffledIndices(int length) {
        // Fills each slot by removing a random element from the shrinking pool of unused indices,
        // so every index appears exactly once. With length 0 it returns an empty array.
        int[] indices = new int[length];
        List<Integer> set = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            set.add(Integer.valueOf(i));
        }
        for (int i2 = 0; i2 < length; i2++) {
            // Math.random() is below 1, so index is in the range 0 to (length - i2 - 1). For
            // length 3, the first pick is from 0 to 2, the second from 0 to 1, and the third is
            // always 0.
            int index = (int) (Math.random() * (length - i2));
            indices[i2] = set.remove(index).intValue();
        }
        return indices;
    }

    /**
     * The brands are checked in a different order from baseUrl, and there are fewer checks:
     * switchable-trial, variant six and service builds are never matched and get an empty string.
     * For the secondary brand, the name differs from the path segment used by baseUrl.
     */
    public static String platformName() {
        if (AppConfig.isDirectSupportBrand()) {
            return "leftrice";
        }
        if (AppConfig.isSecondaryBrand()) {
            return "evdavel";
        }
        if (AppConfig.isPrimaryBrand()) {
            return "cydedex";
        }
        if (AppConfig.isPrimaryBrandVariant()) {
            return "mekeep";
        }
        if (AppConfig.isTokenSupportBrand()) {
            return "funlux";
        }
        if (AppConfig.isBasicBrand()) {
            return "sho";
        }
        return AppConfig.isFixedSupportBrand() ? "24hcam" : "";
    }

    /**
     * Builds the stored lists as JSON for output. Its keys, such as app_access and alerts, differ
     * from the keys loadHostConfig reads, and OLD_APP is left out. A type with no list passes null
     * to put, which in org.json removes the key rather than writing a null value.
     */
    public static JSONObject hostsJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("app_access", toJsonArray(hostsByType.get(HostType.HOST_TYPE_ACCESS)));
            json.put("alerts", toJsonArray(hostsByType.get(HostType.HOST_TYPE_ALERT)));
            json.put("user_mng", toJsonArray(hostsByType.get(HostType.HOST_TYPE_USER_MGR)));
            json.put("file_server", toJsonArray(hostsByType.get(HostType.HOST_TYPE_FILE_SERVER)));
            json.put("device_add", toJsonArray(hostsByType.get(HostType.HOST_TYPE_ZINK)));
            json.put("dev_mng", toJsonArray(hostsByType.get(HostType.HOST_TYPE_DEVICE_MGR)));
            json.put("moments", toJsonArray(hostsByType.get(HostType.HOST_TYPE_MOMENTS)));
            json.put("user_conn", toJsonArray(hostsByType.get(HostType.HOST_TYPE_USER_CONNECTION)));
            json.put("upgrade", toJsonArray(hostsByType.get(HostType.HOST_TYPE_UPGRADE)));
            json.put("inner_resource", toJsonArray(hostsByType.get(HostType.HOST_TYPE_SKU)));
            json.put("support", toJsonArray(hostsByType.get(HostType.HOST_TYPE_SUPPORT)));
            json.put("discover", toJsonArray(hostsByType.get(HostType.HOST_TYPE_DISCOVERY)));
            json.put("ai_server", toJsonArray(hostsByType.get(HostType.HOST_TYPE_AI)));
            json.put("clouddisk_server", toJsonArray(hostsByType.get(HostType.HOST_TYPE_CLOUD_DISK)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keeps the list's order, which is the shuffled order from parseHostList. A null list returns
     * null so that hostsJson omits the key.
     */
    private static JSONArray toJsonArray(ArrayList<String> list) {
        if (list != null) {
            JSONArray arr = new JSONArray();
            for (String val : list) {
                arr.put(val);
            }
            return arr;
        }
        return null;
    }

    /**
     * Gives the stored list's size when one exists, and otherwise 1, unlike hostCount's -1.
     * Callers can therefore treat an unloaded type as having a single address.
     */
    public static synchronized int hostCountOrDefault(HostType type) {
        if (LoginManager2.getOrLoadLoginInfo() != null || hostsByType != null) {
            if (hostsByType != null && hostsByType.containsKey(type) && hostsByType.get(type) != null) {
                return hostsByType.get(type).size();
            }
        }
        return 1;
    }

    /**
     * Returns fallbackHost, the suffix that hostUrl appends to most host fields.
     */
    private static String getFallbackHost() {
        TextUtils.isEmpty(fallbackHost);
        return fallbackHost;
    }
}
