package com.cydedex.data.device;

import com.cydedex.data.base.JsonBean;

/**
 * A device that can ring the chime of a doorbell, and whether it does.
 */
public class DoorChimeInfo extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String trigger_device_id;
    public int trigger_device_type;
    public int trigger_on;
}
