package com.cydedex.data;

import com.cydedex.data.base.JsonBean;

/**
 * Heating and cooling run time of a thermostat on one day (minutes), and the part saved by the
 * schedule.
 */
public class ThermostatUsageData extends JsonBean {
    private static final long serialVersionUID = 1L;

    public int year;
    public int mon;
    public int day;
    public int cooltime;
    public int heattime;
    public int coolsavetime;
    public int heatsavetime;
}
