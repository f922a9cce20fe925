package com.cydedex.ui.event.status;

/**
 * State of an alarm video on the detail screen: nothing going on, or being downloaded.
 */
public enum PlayStatus {
    INVALID,
    DOWNLOADING
}
