package com.cydedex.data.device;

import com.cydedex.data.base.JsonBean;

/**
 * An accessory that has just joined a hub or thermostat.
 */
public class NewAccessInfo extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String physical_id;
    public int device_type;
    public String pic_url;
}
