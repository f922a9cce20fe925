/*
 * Keeps one process-wide list of HoleItem entries, filled from a server response and then read or
 * patched in place. loadHoles first hands any cached list to the listener, then sends a request
 * and refills the list when the response arrives. findHole and updateHole search that same list by
 * hole_id.
 */
package com.cydedex.data.Irrigation;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.HoleItem;
import com.cydedex.library.event.EventBus;
import com.cydedex.library.event.EventMessage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoleManager
{
    /**
     * Every caller shares this one list. loadHoles clears and refills it in place, so references
     * handed out earlier see the new contents.
     */
    private static ArrayList<HoleItem> holes = new ArrayList<HoleItem>();

    /**
     * Copies only name and enabled. Every entry with a matching hole_id is updated, and nothing
     * changes when none matches.
     */
    public static void updateHole(HoleItem holeInfo)
    {
        for (HoleItem holeItem : holes)
        {
            if (holeItem.hole_id == holeInfo.hole_id)
            {
                holeItem.name = holeInfo.name;
                holeItem.enabled = holeInfo.enabled;
            }
        }
    }

    public static HoleItem findHole(int hole_id)
    {
        for (HoleItem item: holes)
        {
            if (item.hole_id == hole_id)
                return item;
        }

        return null;
    }

    /**
     * Only the most recent listener is kept, so a response to an earlier loadHoles call reaches
     * whichever listener was set last.
     */
    static HoleListener listener;
    public static void loadHoles(String device_id, String physical_id, HoleListener listener)
    {
        HoleManager.listener = listener;
        if (!holes.isEmpty())
            HoleManager.listener.onCached(holes);

        DeviceRequests.bindDeviceToHub(device_id, physical_id, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int nResult, JSONObject jsonBody) {
                if (ResultUtils.isSuccess(nResult))
                {
                    try
                    {
                        // The list is cleared before parsing, so a JSONException midway leaves it
                        // partly filled and onLoaded is not called.
                        holes.clear();
                        JSONArray jsonArray = jsonBody.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++)
                        {
                            HoleItem holeItem = HoleItem.createFromJson((JSONObject) jsonArray.get(i));
                            holes.add(holeItem);
                        }
                        HoleManager.listener.onLoaded(holes);
                        EventBus.post(new EventMessage(400));
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    // A failed result reports null rather than the cached list.
                    HoleManager.listener.onLoaded(null);
                }
            }
        });
    }

    public static interface HoleListener
    {
        public void onCached(ArrayList<HoleItem> holes);

        public void onLoaded(ArrayList<HoleItem> holes);
    }
}
