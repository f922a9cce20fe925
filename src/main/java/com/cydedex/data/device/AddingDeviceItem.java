package com.cydedex.data.device;

import com.cydedex.data.base.JsonBean;

/**
 * A device reported to the server while it is being added to the account.
 */
public class AddingDeviceItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String physical_id;
    public int device_type;
    public String pic_url;
    /** Days of free cloud trial. */
    public int trial_duration;
    /** 2 when the device is already bound to another account. */
    public int device_state;
}
