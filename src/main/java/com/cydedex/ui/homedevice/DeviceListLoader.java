package com.cydedex.ui.homedevice;

import com.cydedex.api.DeviceRequests;
import com.cydedex.config.ResultUtils;
import com.cydedex.data.device.DeviceItem;
import com.cydedex.engine.oldplatform.OldPlatformBridge;
import com.cydedex.helper.DeviceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads the device list that the home screen and the group pickers show. The sources are chosen
 * by bits: SOURCE_OLD_PLATFORM (the devices of the old platform account, when it is signed in)
 * and SOURCE_ACCOUNT (this account's groups and devices, through DeviceManager, whose cache is
 * refreshed too). A combined list has the account's entries first.
 * With the list comes the id of a device that is shared with this account and was not in the
 * previous list, so that the user can answer the share; null when there is none.
 */
public class DeviceListLoader {

    public interface DeviceListListener {
        void onResult(int result, List<DeviceItem> devices, String sharedPhysicalId);
    }

    public static final int SOURCE_OLD_PLATFORM = 1;
    public static final int SOURCE_ACCOUNT = 2;

    private static final int PAGE_COUNT = 300;
    private static final int ALL_TYPES = 131059;

    private static DeviceListLoader instance;

    /** ids of the last list; null until a list has loaded */
    private Set<String> knownIds;

    public static synchronized DeviceListLoader getInstance() {
        if (instance == null) {
            instance = new DeviceListLoader();
        }
        return instance;
    }

    public void requestList(final int sources, final DeviceListListener listener) {
        if ((sources & SOURCE_ACCOUNT) != 0) {
            DeviceManager.getInstance().getDeviceList(new DeviceManager.DeviceListCallback() {
                @Override
                public void onResult(int result, List<DeviceItem> list) {
                    if ((sources & SOURCE_OLD_PLATFORM) != 0) {
                        loadOldPlatform(result, list, listener);
                    } else {
                        deliver(result, list, listener);
                    }
                }
            });
        } else {
            loadOldPlatform(-1, null, listener);
        }
    }

    /** Appends the old platform's devices; result is the account list's, or -1 when not asked. */
    private void loadOldPlatform(final int result, final List<DeviceItem> list, final DeviceListListener listener) {
        final List<DeviceItem> merged = new ArrayList<DeviceItem>();
        if (list != null) {
            merged.addAll(list);
        }
        boolean sent = OldPlatformBridge.isLoggedIn() && DeviceRequests.loadDevicePage(0, PAGE_COUNT, ALL_TYPES,
                new DeviceRequests.DeviceListListener() {
                    @Override
                    public void onDevicesLoaded(int error, List<DeviceItem> devices, int addition) {
                        if (devices != null) {
                            merged.addAll(devices);
                        }
                        deliver(result == -1 ? error : result, merged, listener);
                    }
                });
        if (!sent) {
            deliver(result == -1 ? 0 : result, merged, listener);
        }
    }

    private void deliver(int result, List<DeviceItem> list, DeviceListListener listener) {
        String shared = null;
        if (ResultUtils.isSuccess(result) && list != null) {
            Set<String> ids = new HashSet<String>();
            for (DeviceItem item : list) {
                ids.add(item.physical_id);
                if (shared == null && knownIds != null && item.isShared() && !item.isGroup()
                        && !knownIds.contains(item.physical_id)) {
                    shared = item.physical_id;
                }
            }
            knownIds = ids;
        }
        if (listener != null) {
            listener.onResult(result, list, shared);
        }
    }
}
