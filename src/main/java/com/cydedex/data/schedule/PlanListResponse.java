package com.cydedex.data.schedule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The reply of a schedule_type 6 query: the alert plans of a device under "data".
 */
public class PlanListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    List<LowPowerPlan> data;

    public List<LowPowerPlan> getPlans() {
        if (data == null) {
            data = new ArrayList<LowPowerPlan>();
        }
        return data;
    }
}
