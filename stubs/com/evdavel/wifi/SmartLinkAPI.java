package com.evdavel.wifi;

/**
 * Stand-in for SmartLinkAPI, the native smart-link sender (not served by a registry) that
 * broadcasts a Wi-Fi name and password for a camera in pairing mode to pick up. No radio is
 * reached here: the stand-in keeps whether it is set up, whether it is sending, and what it
 * sends, and refuses to send before SmartLinkStartup. What it sends reaches the devices of the
 * device stand-in (com.libcore.PairingDevice) that listen for smart link.
 */
public class SmartLinkAPI {

    protected static boolean startedUp;
    protected static boolean sending;
    protected static String sentSsid;
    protected static String sentPassword;
    protected static int sentChannel;

    public static int SmartLinkStartup() {
        startedUp = true;
        return 0;
    }

    public static int SmartLinkRun(String ssid, String password, int channel) {
        if (!startedUp) {
            return -1;
        }
        sentSsid = ssid;
        sentPassword = password;
        sentChannel = channel;
        sending = true;
        com.libcore.PairingDevice.hearSmartLink(ssid, password);
        return 0;
    }

    public static int SmartLinkStop() {
        sending = false;
        return 0;
    }

    public static int SmartLinkClearup() {
        sending = false;
        startedUp = false;
        sentSsid = null;
        sentPassword = null;
        return 0;
    }
}
