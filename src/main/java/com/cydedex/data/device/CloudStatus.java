package com.cydedex.data.device;

import java.io.Serializable;
import java.util.List;

/**
 * A notice of the cloud plan of the account: page template to show, the devices it is about and
 * the days left (type 0 expired, other types expiring).
 */
public class CloudStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    public int type;
    public String template;
    public int day;
    public List<String> pid;
}
