package com.cydedex.data;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids of the devices the user chose to leave out of the play screens for this run of the app
 * (a device that was removed or unshared while it was open).
 */
public class DeviceDataStore {
    private static final DeviceDataStore instance = new DeviceDataStore();

    private final Set<String> hiddenIds = new HashSet<String>();

    public static DeviceDataStore getInstance() {
        return instance;
    }

    public synchronized void hideDevice(String physicalId) {
        if (physicalId != null) {
            hiddenIds.add(physicalId);
        }
    }

    public synchronized boolean isHidden(String physicalId) {
        return physicalId != null && hiddenIds.contains(physicalId);
    }
}
