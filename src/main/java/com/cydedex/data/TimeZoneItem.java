package com.cydedex.data;

import com.cydedex.data.base.JsonBean;

/**
 * A time zone a device can be set to: its id (as stored in a device's time_zone) and the offset
 * shown for it.
 */
public class TimeZoneItem extends JsonBean {
    private static final long serialVersionUID = 1L;

    public String timezone;
    public String offset;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }
}
