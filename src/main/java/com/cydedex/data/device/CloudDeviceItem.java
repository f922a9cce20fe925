package com.cydedex.data.device;

import com.cydedex.data.base.JsonBean;

/**
 * Cloud-recording state of one device.
 */
public class CloudDeviceItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String physical_id;
    public int support_cvr;
    /**
     * 0 never subscribed, 2 and 7 recording, 4 subscribed (must be cancelled before the device is
     * deleted), 6 payment failed.
     */
    public int status;
}
