package com.cydedex.cruise.manager;

import com.cydedex.cruise.model.PositionListResponse;
import com.cydedex.cruise.preset.PresetStore;

import java.util.ArrayList;

/**
 * Cruise state of the camera being watched: start() loads its preset positions, and adding a
 * position from the live view is allowed once they are known. Positions added since the load
 * (prepareAdd) count towards getCount() until the next start().
 */
public class CruiseManager {

    public static final int ERROR_NONE = 0;
    /** start() was never called */
    public static final int ERROR_NOT_STARTED = 1;
    /** the positions are still loading */
    public static final int ERROR_LOADING = 2;
    /** the positions could not be loaded */
    public static final int ERROR_LOAD_FAILED = 3;

    /** why the last checkCondition() failed */
    public static int errorCode = ERROR_NONE;

    private static String physicalId;
    private static boolean loading;
    private static boolean loaded;
    private static int added;

    public static void start(final String deviceId, final CruisePositionManager.OnPositionsLoadedListener listener) {
        physicalId = deviceId;
        loading = true;
        loaded = false;
        added = 0;
        boolean sent = CruisePositionManager.loadPositions(deviceId, new CruisePositionManager.OnPositionsLoadedListener() {
            @Override
            public void onPositionsLoaded(ArrayList<PositionListResponse.Position> positions) {
                if (!deviceId.equals(physicalId)) {
                    // This reply has put another camera's positions in PresetStore; once the
                    // current camera's own have loaded, they are loaded again.
                    if (loaded && positions != null) {
                        start(physicalId, null);
                    }
                    return;
                }
                loading = false;
                loaded = positions != null;
                if (listener != null) {
                    listener.onPositionsLoaded(positions);
                }
            }
        });
        if (!sent) {
            loading = false;
        }
    }

    /** Counts a position that is being added to the device. */
    public static void prepareAdd() {
        added++;
    }

    /** Whether a position may be added now; errorCode tells why not. */
    public static boolean checkCondition() {
        if (physicalId == null) {
            errorCode = ERROR_NOT_STARTED;
        } else if (loading) {
            errorCode = ERROR_LOADING;
        } else if (!loaded) {
            errorCode = ERROR_LOAD_FAILED;
        } else {
            errorCode = ERROR_NONE;
        }
        return errorCode == ERROR_NONE;
    }

    /** Positions of the device: those loaded (less any deleted since) and those added since. */
    public static int getCount() {
        return PresetStore.getCount() + added;
    }
}
