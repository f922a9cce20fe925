package com.cydedex.cruise.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The preset positions of a camera, in cruise order (preset_pos_list reply), under "data".
 */
public class PositionListResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private ArrayList<Position> data;

    public ArrayList<Position> getData() {
        return data;
    }

    /** One preset position: its id (pp_ids of the change requests) and name. */
    public static class Position implements Serializable {
        private static final long serialVersionUID = 1L;

        public String pp_id;
        public String name;
    }
}
