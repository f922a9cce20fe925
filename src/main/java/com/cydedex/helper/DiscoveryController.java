package com.cydedex.helper;

import com.cydedex.api.DeviceRequests;

/**
 * Reports what the user does with a public (discovery) camera: 1 a view, 2 a like. The discovery
 * service counts it and answers with the new total of that kind.
 */
public class DiscoveryController {

    public interface ActionListener {
        void onActionResult(int actionType, int count);
    }

    private static DiscoveryController instance;

    public static synchronized DiscoveryController getInstance() {
        if (instance == null) {
            instance = new DiscoveryController();
        }
        return instance;
    }

    /** false when the request was not sent (no valid token). */
    public boolean report(final int actionType, String physicalId, final ActionListener listener) {
        return DeviceRequests.searchLocalDevices(actionType, physicalId, new DeviceRequests.OnResultCallback() {
            @Override
            public void onResult(int count) {
                // a failed report comes back as 0; the shown total is kept then
                if (count > 0 && listener != null) {
                    listener.onActionResult(actionType, count);
                }
            }
        });
    }
}
