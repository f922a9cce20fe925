/*
 * Holds the lock's enrolled fingerprints as id and name pairs, each exposed only through getters
 * on the list that getData returns.
 */
package com.cydedex.data.smartlock;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The fingerprints enrolled in a smart lock (lock_finger_list reply), under "data".
 */
public class FingerListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<FingerItem> data;

    public List<FingerItem> getData() {
        // A reply without "data" leaves the field null, so an empty list is made and kept here and
        // callers can iterate without a null check.
        if (data == null) {
            data = new ArrayList<FingerItem>();
        }
        return data;
    }

    public static class FingerItem implements Serializable {
        private static final long serialVersionUID = 1L;

        private String finger_id;
        private String finger_name;

        public String getFinger_id() {
            return finger_id;
        }

        public String getFinger_name() {
            return finger_name;
        }
    }
}
