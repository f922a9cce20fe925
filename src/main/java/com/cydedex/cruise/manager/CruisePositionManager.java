package com.cydedex.cruise.manager;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.HttpCallbacks;
import com.cydedex.config.ResultUtils;
import com.cydedex.cruise.model.PositionListResponse;
import com.cydedex.cruise.preset.PresetStore;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads a camera's preset positions (preset_pos_list) into PresetStore and reports them.
 */
public class CruisePositionManager {

    public interface OnPositionsLoadedListener {
        /** the positions in cruise order, or null when the list could not be loaded */
        void onPositionsLoaded(ArrayList<PositionListResponse.Position> positions);
    }

    /** false when the request was not sent (no valid token); the listener is then not called. */
    public static boolean loadPositions(String physicalId, final OnPositionsLoadedListener listener) {
        return DeviceRequests.getPresetPositions(physicalId, new HttpCallbacks.HttpResultListener() {
            @Override
            public void onHttpResult(int result, JSONObject response) {
                ArrayList<PositionListResponse.Position> positions = null;
                if (ResultUtils.isSuccess(result) && response != null) {
                    try {
                        PositionListResponse parsed = new Gson().fromJson(response.toString(), PositionListResponse.class);
                        positions = parsed.getData() != null ? parsed.getData() : new ArrayList<PositionListResponse.Position>();
                        PresetStore.setPositions(positions);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onPositionsLoaded(positions);
                }
            }
        });
    }
}
