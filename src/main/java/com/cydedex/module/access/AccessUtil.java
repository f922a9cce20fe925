package com.cydedex.module.access;

/**
 * <p>Which device types are accessories: sensors and vents that sit on a hub or thermostat and
 * have no video of their own. The device lists show them without live and playback buttons, with
 * the built-in accessory icon (AccessItem.getAccIcon) when they have no model picture.</p>
 *
 * <p>The types are the thermostat's passive sensors (10) and vents (21), and the sensor types that
 * have a built-in accessory icon: door (12, 13), smoke (17), gas (18), sound and light (24),
 * PIR (26) and remote control (27). Not accessories here: hubs (15, 16, 30), the thermostat (19),
 * the hub camera (31, which has live view) and the devices with screens of their own (irrigation 25,
 * curtains 28 and 33, lock 29, ceiling lamp 32).</p>
 */
public class AccessUtil {

    private static final int[] ACCESS_TYPES = {10, 12, 13, 17, 18, 21, 24, 26, 27};

    public static boolean isAccessType(int type) {
        for (int accessType : ACCESS_TYPES) {
            if (accessType == type) {
                return true;
            }
        }
        return false;
    }
}
