/*
 * Serves the list of time zones a device can be set to, and zone offsets computed from the
 * platform's time zone data. getTimeZoneList fetches the list from the user-manager host once and
 * caches it in a static field, so later calls answer on the caller's thread before returning.
 * matchTimeZone maps a platform TimeZone onto an entry of such a list. getTimeOffset computes an
 * offset locally and always answers through a main-thread post.
 */
package com.cydedex.helper;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cydedex.config.ApiEndpoints;
import com.cydedex.config.ApiRequest;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.TimeZoneItem;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * The time zones a device can be set to (from /common/timezone_list, loaded once) and the current
 * offset of a zone.
 */
public class TimeZoneManager {

    /**
     * The result is the error code; zones is null when the request fails.
     */
    public interface TimeZoneListener {
        void onResult(int result, List<TimeZoneItem> zones);
    }

    public interface TimeZoneCallback {
        /** offset in milliseconds from UTC, now */
        void onResult(int result, long offset);
    }

    /**
     * Null until the first successful load, and shared by all callers; it is not guarded by a
     * lock.
     */
    private static List<TimeZoneItem> zones;

    public static void getTimeZoneList(final TimeZoneListener listener) {
        // A cached list is delivered at once with result 0, before the method returns.
        if (zones != null) {
            listener.onResult(0, zones);
            return;
        }
        ApiRequest req = new ApiRequest(ApiEndpoints.HostType.HOST_TYPE_USER_MGR, ApiEndpoints.timezoneList);
        boolean sent = HttpCallbacks.send(req, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int error, JSONObject resp) {
                List<TimeZoneItem> list = null;
                // A successful reply caches a list even when "data" is absent; in that case the
                // cached list is empty and no later request is made.
                if (ResultUtils.isSuccess(error) && resp != null) {
                    list = new ArrayList<TimeZoneItem>();
                    JSONArray data = resp.optJSONArray("data");
                    Gson gson = new Gson();
                    for (int i = 0; data != null && i < data.length(); i++) {
                        list.add(gson.fromJson(data.optJSONObject(i).toString(), TimeZoneItem.class));
                    }
                    zones = list;
                }
                listener.onResult(error, list);
            }
        });
        // When send does not accept the request, the listener hears at once with error code 1001
        // and a null list.
        if (!sent) {
            listener.onResult(1001, null);
        }
    }

    /** The list entry of this zone: the same id, else the first with the same offset now, else null. */
    public static TimeZoneItem matchTimeZone(List<TimeZoneItem> list, TimeZone zone) {
        // A single instant is used for every offset comparison, so zones with daylight saving time
        // are compared at the same moment.
        long now = System.currentTimeMillis();
        TimeZoneItem sameOffset = null;
        for (TimeZoneItem item : list) {
            // An exact id match is returned even after an offset match was seen. For example, with
            // the list [Europe/Berlin, Europe/Paris] and the zone Europe/Paris, Paris is returned
            // although Berlin has the same offset.
            if (zone.getID().equals(item.getTimezone())) {
                return item;
            }
            // Only the first entry with an equal offset is kept. TimeZone.getTimeZone gives GMT
            // for an id it does not know, so such an entry compares as offset 0.
            if (sameOffset == null && !TextUtils.isEmpty(item.getTimezone())
                    && TimeZone.getTimeZone(item.getTimezone()).getOffset(now) == zone.getOffset(now)) {
                sameOffset = item;
            }
        }
        return sameOffset;
    }

    /** Answers (on the main thread) with the zone's offset now; an unknown id fails. */
    public static void getTimeOffset(String zoneId, final TimeZoneCallback callback) {
        // TimeZone.getTimeZone falls back to GMT for an unknown id, whose ID then differs from the
        // one asked for. For example, "Asia/Tokyo" is known, while "Mars/Base" becomes GMT and is
        // reported as result 1 with offset 0.
        final boolean known = !TextUtils.isEmpty(zoneId) && TimeZone.getTimeZone(zoneId).getID().equals(zoneId);
        final long offset = known ? TimeZone.getTimeZone(zoneId).getOffset(System.currentTimeMillis()) : 0;
        // The answer is posted even when the caller is on the main thread, so the callback always
        // runs after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(known ? 0 : 1, offset);
            }
        });
    }
}
