package com.cydedex.helper;

import com.cydedex.data.device.CloudDeviceItem;
import com.cydedex.data.device.DeviceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the account's cloud-storage entries (one per device, as the cloud service lists them) for
 * status lookups and for the channel order of cloud playback.
 */
public class CloudDeviceManager {

    private static CloudDeviceManager instance;

    /** null until the cloud list has been loaded once. */
    private List<CloudDeviceItem> cloudDevices;

    public static synchronized CloudDeviceManager getInstance() {
        if (instance == null) {
            instance = new CloudDeviceManager();
        }
        return instance;
    }

    public synchronized void setCloudDevices(List<CloudDeviceItem> items) {
        cloudDevices = items == null ? null : new ArrayList<CloudDeviceItem>(items);
    }

    /** The cached cloud list, or null before it was loaded. */
    public synchronized List<CloudDeviceItem> getCloudDevices() {
        return cloudDevices;
    }

    public synchronized CloudDeviceItem getCloudDevice(String physicalId) {
        int index = indexOf(physicalId);
        return index >= 0 ? cloudDevices.get(index) : null;
    }

    /** The device's cloud status, or -1 when the cloud list has no entry for it. */
    public synchronized int getCloudStatus(DeviceItem device) {
        CloudDeviceItem item = getCloudDevice(device.physical_id);
        return item != null ? item.status : -1;
    }

    /** The device's position in the cloud list (its cloud playback channel), or -1. */
    public synchronized int channelIndexOf(DeviceItem device) {
        return indexOf(device.physical_id);
    }

    /** Adds an entry for a device the cloud list does not hold yet. */
    public synchronized void addDevice(DeviceItem device) {
        if (cloudDevices == null) {
            cloudDevices = new ArrayList<CloudDeviceItem>();
        }
        if (indexOf(device.physical_id) < 0) {
            CloudDeviceItem item = new CloudDeviceItem();
            item.physical_id = device.physical_id;
            item.support_cvr = device.support_cvr;
            cloudDevices.add(item);
        }
    }

    private int indexOf(String physicalId) {
        for (int i = 0; cloudDevices != null && physicalId != null && i < cloudDevices.size(); i++) {
            if (physicalId.equals(cloudDevices.get(i).physical_id)) {
                return i;
            }
        }
        return -1;
    }
}
