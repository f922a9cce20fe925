package com.cydedex.data.device;

import com.cydedex.data.base.JsonBean;

/**
 * A preset position of a camera, linked to the accessory whose alarm turns the camera to it.
 */
public class PresetItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String preset_name;
    public String trigger_id;
}
